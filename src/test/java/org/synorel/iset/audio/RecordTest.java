/*
 * Records from the capture WAV named by the standin.capture property in each format, then checks
 * the length of what was recorded, the recorder events, and that GSM is refused. The static record
 * and assertRecordedLength helpers are also used by other tests. record starts the recorder,
 * drains its stream on its own thread, waits the given time, then closes the recorder and waits
 * for the drain to end.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.synorel.iset.audio.AudioUtil.AudioDataFormat;
import org.synorel.iset.audio.AudioUtil.AudioUtilException;
import org.synorel.iset.audio.AudioUtil.UpdateEvent;
import org.synorel.iset.audio.AudioUtil.UpdateListenerAdapter;

/**
 * Recording the capture input in each format.
 */
class RecordTest {

    @TempDir
    File dir;

    @AfterEach
    void restore() throws Exception {
        System.clearProperty("standin.capture");
        AudioUtil.closeAllAndRestoreState();
    }

    /**
     * Records the given capture WAV (silence for null) for the given time and returns what the
     * recorder gave.
     */
    static byte[] record(AudioDataFormat format, File capture, int millis) throws Exception {
        // A null capture clears the property, which the helper's own comment describes as
        // recording silence.
        if (capture == null) {
            System.clearProperty("standin.capture");
        } else {
            System.setProperty("standin.capture", capture.getPath());
        }
        AudioUtil.record(format);
        InputStream in = AudioUtil.getAudioDataStreamRecorder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is read on its own thread so the test thread can wait the recording time and
        // then close the recorder.
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                // The loop ends only when read returns -1, which must happen once recorderClose
                // has run.
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        reader.start();
        assertTrue(AudioUtil.isRunningRecorder());
        Thread.sleep(millis);
        AudioUtil.recorderClose();
        // The join waits up to 10 s. The check after it fails if the stream never ended.
        reader.join(10000);
        assertFalse(reader.isAlive());
        assertFalse(AudioUtil.isRunningRecorder());
        return out.toByteArray();
    }

    private File tone(float rate) throws Exception {
        // Each call writes one second of tone at the given rate over the same capture.wav.
        return TestAudio.wavFile(TestAudio.tone(rate, 1000), rate, new File(dir, "capture.wav"));
    }

    /**
     * The recorder lets the reader take a few more reads after the stop, so a recording runs past
     * the recorded time, by at most the given slack: the 2.5 s that the PC check allows, or the
     * 4 s that the stop waits for the reader of the Ogg encoder's output.
     */
    static void assertRecordedLength(double expected, double actual, double slack) {
        // The recording may be up to 0.3 s short and up to the slack long. For example, 1.5 s with
        // 2.5 s of slack accepts anything from 1.2 s to 4.0 s.
        assertTrue(actual > expected - 0.3 && actual < expected + slack, "recorded " + actual + " s");
    }

    @Test
    void everyFormatRecordsAboutTheRecordedLength() throws Exception {
        // 16 kHz 16-bit PCM is 32000 bytes per second. Speex is timed from its decoded length.
        assertRecordedLength(1.5, record(AudioDataFormat.PCM, tone(16000), 1500).length / 32000.0, 2.5);
        assertRecordedLength(1.5, TestAudio.seconds(record(AudioDataFormat.SPEEX, tone(16000), 1500)), 2.5);
        // AU at 8 kHz is counted as 8000 bytes per second.
        assertRecordedLength(1.5, record(AudioDataFormat.AU, tone(8000), 1500).length / 8000.0, 2.5);
        File noise = TestAudio.wavFile(TestAudio.noise(44100, 1000), 44100, new File(dir, "noise.wav"));
        // The 4.5 s slack covers the 4 s the stop waits for the Ogg reader.
        assertRecordedLength(2.0, TestAudio.seconds(record(AudioDataFormat.VORBIS, noise, 2000)), 4.5);
    }

    @Test
    void pcmCapturesAtTheRateOfTheDefaultRecordFormat() throws Exception {
        System.setProperty(AudioDataFormat.PROPNAME_RECORD_FORMAT_DEFAULT, "vorbis");
        try {
            // With vorbis as the default record format, PCM is captured at 44100 frames of two
            // bytes, so 88200 bytes per second.
            assertRecordedLength(1.0, record(AudioDataFormat.PCM, tone(44100), 1000).length / 88200.0, 2.5);
        } finally {
            System.clearProperty(AudioDataFormat.PROPNAME_RECORD_FORMAT_DEFAULT);
        }
    }

    @Test
    void adaptersHearTheLineAndFinished() throws Exception {
        List<Object> events = new CopyOnWriteArrayList<>();
        UpdateListenerAdapter adapter = AudioUtil.createUpdateListenerAdapter(e -> events.add(e.getType()));
        AudioUtil.addRecorderUpdateAdapter(adapter);
        try {
            record(AudioDataFormat.PCM, tone(16000), 300);
        } finally {
            AudioUtil.removeRecorderUpdateAdapter(adapter);
        }
        // The whole sequence is checked in order, from PREFETCHED through to FINISHED, with
        // nothing else in between.
        assertEquals(List.of(UpdateEvent.PREFETCHED, UpdateEvent.START, UpdateEvent.STOP, UpdateEvent.ENDOFMEDIA,
            UpdateEvent.FINISHED), events);
    }

    @Test
    void gsmIsRefused() {
        AudioRecorder.AudioRecorderException e = org.junit.jupiter.api.Assertions.assertThrows(
            AudioRecorder.AudioRecorderException.class, () -> AudioUtil.record(AudioDataFormat.GSM));
        // The refusal comes from record itself, before any stream is read.
        assertTrue(e.getMessage().contains("Unsupported record format"), e.getMessage());
    }
}
