/*
 * Checks what AudioUtil reports about audio data: a WAV's format string, the PCM byte count of
 * Vorbis, Speex, AU and GSM data, and the errors for data it refuses to count. It also checks how
 * the default record format and buffer size follow two system properties, what play demands of its
 * arguments, and that a progress stream reports every byte read. Both properties are cleared after
 * each test, so a value set in one test cannot change the defaults another test sees.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.synorel.iset.audio.AudioUtil.AudioDataFormat;
import org.synorel.iset.audio.AudioUtil.AudioUtilException;

import com.jcraft.jorbis.VorbisByteArray;

/**
 * Format facts, and the progress stream.
 */
class FormatFactsTest {

    @TempDir
    File dir;

    @AfterEach
    void restore() {
        System.clearProperty(AudioDataFormat.PROPNAME_RECORD_FORMAT_DEFAULT);
        System.clearProperty(AudioDataFormat.PROPNAME_RECORD_BUFSIZE);
    }

    @Test
    void formatInfoTotalsAndDurationOfClips() throws Exception {
        assertEquals("PCM_SIGNED 16000.0 Hz, 16 bit, mono, 2 bytes/frame, little-endian",
            AudioUtil.getAudioFormatInfo(TestAudio.wav(TestAudio.tone(16000, 100), 16000)));
        byte[] ogg = TestAudio.vorbis(TestAudio.noise(44100, 1000), 44100, dir);
        // 88200 is 44100 samples of two bytes each, one second at 44100 Hz, which matches the 1000
        // ms duration checked on the next line.
        assertEquals(88200, AudioUtil.getPCMTotalBytes(AudioDataFormat.VORBIS, ogg));
        assertEquals(1000, new VorbisByteArray(ogg).getDurationMillis());
        VorbisByteArray.SeekableByteArray oggIn = new VorbisByteArray(ogg).getSeekableInputStream();
        // Seeking to the very end leaves nothing to read: read gives -1, and tell still reports
        // the full length.
        oggIn.seek(ogg.length);
        assertEquals(-1, oggIn.read());
        assertEquals(ogg.length, oggIn.tell());
        // Speex and mu-law AU count the 16-bit PCM bytes that Java Sound decodes from them
        byte[] spx = TestAudio.speex(TestAudio.tone(16000, 1000), 16000);
        // The expected count is the clip's length in seconds times 2 bytes a sample times the
        // rate; for a one-second clip at 16000 Hz that is 2 × 16000 = 32000 bytes.
        assertEquals(TestAudio.seconds(spx) * 2 * 16000, AudioUtil.getPCMTotalBytes(AudioDataFormat.SPEEX, spx));
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        // Java Sound converts the tone to mu-law and writes it as an AU file in memory, so the
        // count must come back as 16-bit PCM at 8000 Hz.
        AudioSystem.write(AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW,
            TestAudio.stream(TestAudio.tone(8000, 1000), 8000)), AudioFileFormat.Type.AU, au);
        assertEquals(TestAudio.seconds(au.toByteArray()) * 2 * 8000, AudioUtil.getPCMTotalBytes(AudioDataFormat.AU, au.toByteArray()));
    }

    @Test
    void pcmTotalsFollowTheFormatRules() throws Exception {
        byte[] data = new byte[1000];
        // Raw PCM read from a stream, with its length given, counts as exactly that length.
        assertEquals(1000L, AudioUtil.getPCMTotalBytes(AudioDataFormat.PCM, new ByteArrayInputStream(data), 1000L));
        // GSM is counted from the number of bytes alone: 1000 bytes give 9000.
        assertEquals(9000L, AudioUtil.getPCMTotalBytes(AudioDataFormat.GSM, data));
        // PCM given only as bytes, MP3 bytes, and Speex given as a stream with a length all throw
        // AudioUtilException instead of returning a count.
        assertThrows(AudioUtilException.class, () -> AudioUtil.getPCMTotalBytes(AudioDataFormat.PCM, data));
        assertThrows(AudioUtilException.class, () -> AudioUtil.getPCMTotalBytes(AudioDataFormat.MP3, data));
        assertThrows(AudioUtilException.class,
            () -> AudioUtil.getPCMTotalBytes(AudioDataFormat.SPEEX, new ByteArrayInputStream(data), 1000L));
    }

    @Test
    void defaultRecordFormatAndBufferSizeFollowTheirProperties() {
        // The buffer size follows the default record format unless the size property is set:
        // switching the format to VORBIS moves it from 2176 to 4096, and setting the size property
        // to 100 overrides either value.
        assertEquals(AudioDataFormat.SPEEX, AudioDataFormat.getDefaultRecordFormat());
        assertEquals(2176, AudioDataFormat.getRecordBufferSize());
        System.setProperty(AudioDataFormat.PROPNAME_RECORD_FORMAT_DEFAULT, "VORBIS");
        assertEquals(AudioDataFormat.VORBIS, AudioDataFormat.getDefaultRecordFormat());
        assertEquals(4096, AudioDataFormat.getRecordBufferSize());
        System.setProperty(AudioDataFormat.PROPNAME_RECORD_BUFSIZE, "100");
        assertEquals(100, AudioDataFormat.getRecordBufferSize());
        // A format name the enum does not accept makes getRecordBufferSize throw even though the
        // size property is still 100, so the format is looked up before the explicit size is used.
        System.setProperty(AudioDataFormat.PROPNAME_RECORD_FORMAT_DEFAULT, "mp3");
        assertThrows(IllegalArgumentException.class, AudioDataFormat::getRecordBufferSize);
    }

    @Test
    void playbackNeedsAFormatAndData() {
        // A null format and null data are each refused, with a message that names the missing
        // argument.
        AudioPlayer.AudioPlayerException noFormat = assertThrows(AudioPlayer.AudioPlayerException.class,
            () -> AudioUtil.play(null, new byte[10], null));
        assertTrue(noFormat.getMessage().contains("audioDataFormat"), noFormat.getMessage());
        AudioPlayer.AudioPlayerException noData = assertThrows(AudioPlayer.AudioPlayerException.class,
            () -> AudioUtil.play(AudioDataFormat.PCM, (byte[]) null, null));
        assertTrue(noData.getMessage().contains("audioData"), noData.getMessage());
    }

    @Test
    void progressCountsAddUpToTheBytesRead() throws Exception {
        AtomicLong counted = new AtomicLong();
        byte[] pcm = TestAudio.tone(16000, 1000);
        // The listener adds each reported count into one total, so after reading to the end the
        // total must equal the tone's byte count.
        AudioInputStreamWithProgressListener in =
            new AudioInputStreamWithProgressListener(counted::addAndGet, TestAudio.stream(pcm, 16000));
        byte[] buffer = new byte[1000];
        // Reading in 1000-byte pieces, with pauses between reads, checks that the counts still add
        // up across many reads.
        while (in.read(buffer, 0, buffer.length) != -1) {
            Thread.sleep(20);
        }
        // The total is checked only after close, so counts reported up to the close are included.
        in.close();
        assertEquals(pcm.length, counted.get());
    }
}
