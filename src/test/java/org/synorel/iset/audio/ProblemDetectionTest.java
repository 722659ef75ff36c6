/*
 * Records generated 16 kHz WAV input with a DSP listener set on the recorder, then compares the
 * problems the listener collected. Silence must give only NO_SIGNAL, clipping only CLIPPING, and
 * speech-like audio nothing at all.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.synorel.audiodsp.AudioDSPListener;
import org.synorel.audiodsp.AudioProblemDetector.Problem;
import org.synorel.iset.audio.AudioUtil.AudioDataFormat;

/**
 * The recorder's DSP listener hears the problems of the captured audio.
 */
class ProblemDetectionTest {

    @TempDir
    File dir;

    @AfterEach
    void restore() throws Exception {
        AudioUtil.setRecorderDSPListener(null);
        System.clearProperty("standin.capture");
        AudioUtil.closeAllAndRestoreState();
    }

    private List<Problem> problemsOf(byte[] pcm, int millis) throws Exception {
        List<Problem> heard = new CopyOnWriteArrayList<>();
        AudioDSPListener listener = heard::add;
        AudioUtil.setRecorderDSPListener(listener);
        // The getter returning the same object shows the listener is stored as it is, not wrapped.
        assertSame(listener, AudioUtil.getRecorderDSPListener());
        // Each call writes the input over the same in.wav in the temporary folder.
        RecordTest.record(AudioDataFormat.PCM, TestAudio.wavFile(pcm, 16000, new File(dir, "in.wav")), millis);
        return heard;
    }

    @Test
    void silenceAndClippingAreHeardAndCleanSpeechIsNot() throws Exception {
        // List equality needs each problem to be reported exactly once, with nothing else
        // alongside it.
        assertEquals(List.of(Problem.NO_SIGNAL), problemsOf(TestAudio.tone(16000, 1000, 0, 0, 0), 1500));
        assertEquals(List.of(Problem.CLIPPING), problemsOf(TestAudio.tone(16000, 1000, 2.0, 200, 100), 1500));
        // long enough for the gain control to have raised its gains over the pauses
        assertEquals(List.of(), problemsOf(TestAudio.tone(16000, 1000, 0.4, 200, 300), 6000));
    }
}
