/*
 * Plays generated clips in each format through the sound device. It checks both the byte count
 * reported to the callback and the time each play took. Other tests check the player events seen
 * by an update adapter, that a play runs normally after a line failed to open, and that data which
 * is not audio is refused. Every test ends by restoring the audio state.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.synorel.iset.audio.AudioUtil.AudioDataFormat;
import org.synorel.iset.audio.AudioUtil.UpdateEvent;
import org.synorel.iset.audio.AudioUtil.UpdateListenerAdapter;

/**
 * Playing each format through the sound device.
 */
class PlayTest {

    @TempDir
    File dir;

    @AfterEach
    void restore() throws Exception {
        AudioUtil.closeAllAndRestoreState();
    }

    /** Plays and returns how long it took, in seconds, checking the reported byte count. */
    private static double playTimed(AudioDataFormat format, byte[] data, long pcmBytes) throws Exception {
        // The callback adds up the byte counts reported during the play, so counted ends at the
        // total amount of PCM played.
        AtomicLong counted = new AtomicLong();
        long start = System.nanoTime();
        AudioUtil.playBlockUntilEnd(format, data, counted::addAndGet);
        double took = (System.nanoTime() - start) / 1e9;
        // The count may differ from the expected one by up to 2 percent. For example, 88200
        // expected allows a difference of 1764.
        assertEquals(pcmBytes, counted.get(), pcmBytes / 50.0, format.toString());
        return took;
    }

    /** Playing takes at least the clip's length; a slow machine adds to that, but less than playing at half the rate would. */
    private static void assertPlayedIn(double seconds, double took) {
        // A 1.0 s clip must take more than 0.9 s and less than 1.9 s.
        assertTrue(took > seconds - 0.1 && took < seconds * 1.9, "played " + seconds + " s in " + took + " s");
    }

    @Test
    void everyFormatPlaysInAboutItsLength() throws Exception {
        byte[] tone16k = TestAudio.tone(16000, 1000);
        // 44100 frames of two bytes each give 88200 bytes per second.
        assertPlayedIn(1.0, playTimed(AudioDataFormat.PCM, TestAudio.wav(TestAudio.tone(44100, 1000), 44100), 88200));
        // The 8 kHz u-law clip is counted as 16000 bytes for its second, which is two bytes per
        // frame after decoding.
        assertPlayedIn(1.0, playTimed(AudioDataFormat.AU, TestAudio.ulaw(TestAudio.tone(8000, 1000)), 16000));
        // The 16 kHz Speex clip is counted as 32000 bytes per second.
        assertPlayedIn(1.0, playTimed(AudioDataFormat.SPEEX, TestAudio.speex(tone16k, 16000), 32000));
        byte[] ogg = TestAudio.vorbis(TestAudio.noise(44100, 1000), 44100, dir);
        // The encoded Vorbis length can differ from the 1 s of input, so the byte count and the
        // timing use the measured length.
        double oggSeconds = TestAudio.seconds(ogg);
        assertEquals(1.0, oggSeconds, 0.25);
        // 1.02 s, for example, expects Math.round(1.02 × 88200) = 89964 bytes.
        assertPlayedIn(oggSeconds, playTimed(AudioDataFormat.VORBIS, ogg, Math.round(oggSeconds * 88200)));
        // playBlockUntilEnd returns only after the player has stopped.
        assertFalse(AudioUtil.isRunningPlayer());
    }

    @Test
    void streamPlaysAndAdaptersHearStartStopAndFinished() throws Exception {
        List<Object> events = new CopyOnWriteArrayList<>();
        UpdateListenerAdapter adapter = AudioUtil.createUpdateListenerAdapter(e -> events.add(e.getType()));
        AudioUtil.addPlayerUpdateAdapter(adapter);
        try {
            AudioUtil.play(AudioDataFormat.PCM,
                new ByteArrayInputStream(TestAudio.wav(TestAudio.tone(44100, 500), 44100)), null);
            assertTrue(AudioUtil.isRunningPlayer());
            // play returns while the clip is still playing, so the test polls for up to 5 s until
            // the player stops.
            long deadline = System.currentTimeMillis() + 5000;
            while (AudioUtil.isRunningPlayer() && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertFalse(AudioUtil.isRunningPlayer());
            assertTrue(events.contains(UpdateEvent.START), events.toString());
            assertTrue(events.contains(UpdateEvent.STOP), events.toString());
            // FINISHED must be the last event. START and STOP only have to appear somewhere in the
            // list.
            assertEquals(UpdateEvent.FINISHED, events.get(events.size() - 1));
        } finally {
            AudioUtil.removePlayerUpdateAdapter(adapter);
        }
    }

    @Test
    void aLineThatFailsToOpenIsLetGoSoTheNextPlayRuns() throws Exception {
        byte[] wav = TestAudio.wav(TestAudio.tone(44100, 200), 44100);
        // the stand-in's line can't open when its playback file is a folder
        System.setProperty("standin.playback", dir.getPath());
        try {
            assertThrows(AudioPlayer.AudioPlayerException.class, () -> AudioUtil.playBlockUntilEnd(AudioDataFormat.PCM, wav, null));
        } finally {
            System.clearProperty("standin.playback");
        }
        // 17640 is 0.2 × 88200, the bytes of the 200 ms clip. It must play now that the failed
        // line has been let go.
        assertEquals(0.2, playTimed(AudioDataFormat.PCM, wav, 17640), 0.5);
    }

    @Test
    void bytesThatAreNoAudioAreRefused() {
        // Eight arbitrary bytes are not a Vorbis stream, so the player refuses them with
        // AudioPlayerException.
        assertThrows(AudioPlayer.AudioPlayerException.class,
            () -> AudioUtil.playBlockUntilEnd(AudioDataFormat.VORBIS, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, null));
    }
}
