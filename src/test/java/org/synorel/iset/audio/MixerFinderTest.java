/*
 * Checks that the mixer finder lists only the port mixer of the test sound device, for both
 * recording and playing, and that it opens and closes it. Also checks that the default mixer class
 * carries a record level down to the device's microphone port. Each test builds its own finder,
 * and restore puts the audio state back after every test.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The finder lists the port mixer; and the default mixer class reaches its controls.
 */
class MixerFinderTest {

    @AfterEach
    void restore() throws Exception {
        AudioUtil.closeAllAndRestoreState();
    }

    @Test
    void finderListsThePortMixerForRecordingAndPlayingThenClosesIt() {
        AudioMixerFinder finder = new AudioMixerFinder();
        // findAllMixers leaves the listed mixers open, so the isOpen checks that follow show what
        // closeAllMixers changes.
        finder.findAllMixers();
        assertEquals(1, finder.getListRecordMixers().size());
        assertEquals(1, finder.getListPlayMixers().size());
        Mixer mixer = finder.getListRecordMixers().get(0).getMixer();
        assertEquals(SoundDevice.PORT_MIXER, mixer.getMixerInfo().getName());
        assertTrue(mixer.isOpen());
        finder.closeAllMixers();
        assertFalse(mixer.isOpen());
    }

    @Test
    void aMixerChosenForPlayingStaysOpenWhenRecordingChoseAnother() {
        AudioMixerFinder finder = new AudioMixerFinder();
        finder.findAllMixers();
        Mixer ports = finder.getListPlayMixers().get(0).getMixer();
        Mixer other = AudioSystem.getMixer(Arrays.stream(AudioSystem.getMixerInfo())
            .filter(info -> !info.getName().equals(SoundDevice.PORT_MIXER)).findFirst().get());
        // The first argument is the recording choice and the second the playing choice. The port
        // mixer is kept open because it is still the playing choice.
        finder.closeAllUnusedMixers(other, ports);
        assertTrue(ports.isOpen());
        finder.closeAllMixers();
        assertFalse(ports.isOpen());
    }

    @Test
    void recordLevelLandsOnTheMicrophoneVolume() throws Exception {
        AudioUtil.setLevelRecord(40);
        // A record level of 40 percent reads back as 0.4 on the Microphone control of the
        // microphone port.
        assertEquals(0.4f, SoundDevice.volume(Port.Info.MICROPHONE, "Microphone"), 0.001f);
        assertEquals(40, AudioUtil.getLevelRecord());
    }
}
