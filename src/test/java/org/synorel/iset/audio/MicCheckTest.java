/*
 * Runs the microphone check on audio files and checks its result, what the level listeners hear,
 * and the calibration file saved when the check times out. It also tests AudioLevel's rule for
 * counting speech through a SampleReader, and drives an AudioMeter directly for its value, peak
 * hold and colours. Each test clears the properties it sets and closes all audio afterwards, so
 * one test's threshold or timeout cannot leak into the next.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Port;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.synorel.iset.audio.AudioLevel.MCEventType;
import org.synorel.iset.audio.AudioUtil.MicrophoneCheckException;

/**
 * The microphone check, with level listeners and an AudioMeter; the meter; and the
 * rules of AudioLevel's reckoning.
 */
class MicCheckTest {

    @TempDir
    File dir;

    @AfterEach
    void restore() throws Exception {
        System.clearProperty("standin.capture");
        System.clearProperty(AudioLevel.PROP_NAME_AUDIO_LEVEL_MINIMUM_SPEECH_TO_PASS);
        System.clearProperty(AudioLevel.PROP_NAME_AUDIO_LEVEL_TIMEOUT);
        AudioUtil.closeAllAndRestoreState();
    }

    /** Speech-like audio: bursts of tone with shorter pauses than sound. */
    static File speech(File dir) throws Exception {
        return TestAudio.wavFile(TestAudio.tone(16000, 1000, 0.5, 100, 150), 16000, new File(dir, "speech.wav"));
    }

    @Test
    void speechPassesAndLevelListenersHearIt() throws Exception {
        System.setProperty("standin.capture", speech(dir).getPath());
        System.setProperty(AudioLevel.PROP_NAME_AUDIO_LEVEL_MINIMUM_SPEECH_TO_PASS, "1000");
        List<Integer> levels = new CopyOnWriteArrayList<>();
        AudioLevel.LevelListener listener = levels::add;
        AudioMeter meter = new AudioMeter();
        AudioLevel.addLevelListener(listener);
        AudioLevel.addLevelListener(meter);
        try {
            // checkMicrophone returns the microphone port volume as a whole percentage: a port
            // volume of 0.75 reads as 75.
            int volume = AudioUtil.checkMicrophone(null);
            assertEquals(Math.round(100 * SoundDevice.volume(Port.Info.MICROPHONE, "Microphone")), volume);
        } finally {
            AudioLevel.removeLevelListener(listener);
            AudioLevel.removeLevelListener(meter);
        }
        assertFalse(AudioUtil.isRunningMicCheck());
        // The first level reported is -1; later levels above 5 show that the speech reached both
        // the plain listener and the meter.
        assertEquals(-1, levels.get(0));
        assertTrue(levels.stream().anyMatch(l -> l > 5), levels.toString());
        assertTrue(meter.getPeak() > 5);
    }

    @Test
    void silenceTimesOutAndSavesTheCalibrationAudio() throws Exception {
        // With a 500 ms timeout and no audio file set, the check fails, and the listener must be
        // told exactly once, with the time-expired event and the file holding the calibration
        // audio.
        System.setProperty(AudioLevel.PROP_NAME_AUDIO_LEVEL_TIMEOUT, "500");
        List<Object> events = new CopyOnWriteArrayList<>();
        assertThrows(MicrophoneCheckException.class,
            () -> AudioUtil.checkMicrophone((type, file) -> events.add(List.of(type, file))));
        assertEquals(1, events.size());
        assertEquals(MCEventType.MIC_CHECK_TIME_EXPIRED, ((List<?>) events.get(0)).get(0));
        File saved = (File) ((List<?>) events.get(0)).get(1);
        assertNotNull(saved);
        // The saved file is named micCal_ with a .spx ending and holds more than two seconds of
        // audio; the test deletes it once checked.
        assertTrue(saved.getName().startsWith("micCal_") && saved.getName().endsWith(".spx"), saved.getName());
        assertTrue(TestAudio.seconds(java.nio.file.Files.readAllBytes(saved.toPath())) > 2);
        assertTrue(saved.delete());
    }

    /** Runs a SampleReader over the PCM and says whether it heard enough speech. */
    private static boolean passes(byte[] pcm, List<Integer> levels) throws Exception {
        System.setProperty(AudioLevel.PROP_NAME_AUDIO_LEVEL_MINIMUM_SPEECH_TO_PASS, "1000");
        // The passed flag is reset first, so the result comes only from this run.
        AudioLevel.setLevelPassed(false);
        AudioLevel.LevelListener listener = levels::add;
        AudioLevel.addLevelListener(listener);
        java.io.ByteArrayInputStream bytes = new java.io.ByteArrayInputStream(pcm);
        AudioLevel.SampleReader reader = new AudioLevel.SampleReader(
            new javax.sound.sampled.AudioInputStream(bytes, TestAudio.pcm(16000), AudioSystem.NOT_SPECIFIED), 10, 10, 20);
        reader.start();
        // Waiting until the byte stream is drained, then 100 ms more, gives the reader thread time
        // to handle the last bytes before it is stopped and joined.
        while (bytes.available() > 0) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        reader.stopRunning();
        reader.join();
        // The listener is removed before returning, so a later call does not add to a list the
        // caller has finished with.
        AudioLevel.removeLevelListener(listener);
        return AudioLevel.isLevelPassed();
    }

    @Test
    void speechIsReckonedAboveTheDominantLevelAcrossShortPauses() throws Exception {
        // One levels list is shared by all three runs; it is cleared before the steady tone, so
        // get(0) is that run's first report.
        List<Integer> levels = new CopyOnWriteArrayList<>();
        // pauses of 6 chunks, under the 10 allowed: one run of speech
        assertTrue(passes(TestAudio.tone(16000, 1600, 0.5, 80, 120), levels));
        // pauses of 16 chunks split the speech into runs too short to add up
        assertFalse(passes(TestAudio.tone(16000, 1600, 0.5, 80, 320), levels));
        // a steady tone is the dominant level itself, so nothing stands above it
        levels.clear();
        assertFalse(passes(TestAudio.tone(16000, 1600, 0.5, 0, 0), levels));
        // each read reports the average chunk peak: the tone's RMS, just under 11585, as a level of 34
        assertEquals(34, levels.get(0));
    }

    @Test
    void meterShowsTheLevelAndHoldsThePeak() {
        AudioMeter meter = new AudioMeter();
        // The meter is given a 20 × 160 area, the same size as the image it is painted into below.
        meter.setBounds(0, 0, 20, 160);
        meter.updatePeak(80);
        meter.updatePeak(40);
        assertEquals(40, meter.getValue());
        assertEquals(80, meter.getPeak());
        // Pixels are sampled on the middle column, x 10; y grows downward, so y 150 lies near the
        // bottom and y 15 near the top.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(20, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
        meter.paintComponent(image.getGraphics());
        assertEquals(java.awt.Color.green.getRGB(), image.getRGB(10, 150));
        assertEquals(java.awt.Color.black.getRGB(), image.getRGB(10, 15));
        assertEquals(java.awt.Color.red.getRGB(), image.getRGB(10, 35));
        // After five readings of 10 the held peak has dropped from 80 to 10, so the meter holds
        // its peak for a limited number of updates and then lets it fall.
        for (int i = 0; i < 5; i++) {
            meter.updatePeak(10);
        }
        assertEquals(10, meter.getPeak());
    }
}
