/*
 * Tests that closing all audio ends playback and recording and puts the speaker volume and the
 * Wave mute back as they were before the test, and that a file's bytes read back whole.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Port;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.synorel.iset.audio.AudioUtil.AudioDataFormat;

/**
 * Closing everything puts the device back as it was; a file's bytes.
 */
class CloseAllTest {

    @TempDir
    File dir;

    @Test
    void closeAllStopsPlayerAndRecorderAndRestoresTheControls() throws Exception {
        AudioMixer.closeMixers();
        // Both controls are read before anything changes, so the asserts after closing compare
        // against the state the test began with.
        float speaker = SoundDevice.volume(Port.Info.SPEAKER, "Speaker");
        boolean waveMuted = SoundDevice.isOn(Port.Info.SPEAKER, "Wave", BooleanControl.Type.MUTE);
        AudioUtil.setLevelPlay(90);
        AudioUtil.play(AudioDataFormat.PCM, TestAudio.wav(TestAudio.tone(44100, 3000), 44100), null);
        AudioUtil.record(AudioDataFormat.PCM);
        assertTrue(AudioUtil.isRunningPlayer());
        // Wave is muted at this point, so the matching assert after closing shows that the restore
        // undid a real change.
        assertTrue(SoundDevice.isOn(Port.Info.SPEAKER, "Wave", BooleanControl.Type.MUTE));

        AudioUtil.closeAllAndRestoreState();

        assertFalse(AudioUtil.isRunningPlayer());
        assertFalse(AudioUtil.isRunningRecorder());
        assertEquals(speaker, SoundDevice.volume(Port.Info.SPEAKER, "Speaker"));
        assertEquals(waveMuted, SoundDevice.isOn(Port.Info.SPEAKER, "Wave", BooleanControl.Type.MUTE));
    }

    @Test
    void fileBytesAreReadWhole() throws Exception {
        // Noise bytes written raw, with no header, must come back byte for byte, with nothing
        // added or cut.
        byte[] data = TestAudio.noise(8000, 500);
        File file = new File(dir, "data.raw");
        Files.write(file.toPath(), data);
        assertArrayEquals(data, AudioUtil.getByteArrayFromFile(file));
    }
}
