/*
 * Drives play and record levels through the default, basic, no-ports and Mac mixer classes and
 * reads the results back from the sound device. The mixer class is picked by closing the mixers
 * and then setting the force property or the no-ports flag, because getInstance makes its choice
 * on the first call after closeMixers. The default mixer sets port volumes. The no-ports and Mac
 * classes act on the playback line of a clip that is playing, checked by
 * assertPlaybackLineSteered.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.synorel.iset.audio.AudioUtil.AudioDataFormat;

/**
 * Play and record levels through each of the four mixer classes.
 */
class MixerLevelsTest {

    @AfterEach
    void restore() throws Exception {
        AudioUtil.closeAllAndRestoreState();
        // Both the forced class name and the no-ports flag are reset here, so the next test gets
        // the default class again.
        System.clearProperty(AudioMixer.PROP_NAME_FORCE_MIXER_CLASSNAME);
        AudioMixer.setForceNoPorts(false);
    }

    /**
     * Closing first is needed. Without it, getInstance would return the mixer left from an earlier
     * call and the class check would fail.
     */
    private static void use(Class<? extends AudioMixer> mixerClass) throws Exception {
        AudioMixer.closeMixers();
        System.setProperty(AudioMixer.PROP_NAME_FORCE_MIXER_CLASSNAME, mixerClass.getName());
        assertEquals(mixerClass, AudioMixer.getInstance().getClass());
    }

    @Test
    void defaultMixerSetsThePortVolumes() throws Exception {
        AudioMixer.closeMixers();
        // With no property and no flag set, the default class is chosen.
        assertEquals(AudioMixerJavasound.class, AudioMixer.getInstance().getClass());
        AudioUtil.setLevelPlay(70);
        assertEquals(0.7f, SoundDevice.volume(Port.Info.SPEAKER, "Speaker"), 0.001f);
        assertEquals(0.7f, SoundDevice.volume(Port.Info.SPEAKER, "Wave"), 0.001f);
        assertEquals(70, AudioUtil.getLevelPlay());
        // the record level through this class: MixerFinderTest
    }

    @Test
    void aSetupThatFailsIsDoneAgainOnTheNextUse() throws Exception {
        AudioMixer.closeMixers();
        // "en:WAVE" has no pattern field, so the control search setup fails.
        System.setProperty(MixerControlSearch.PROPERTY_NAME, "en:WAVE");
        try {
            assertThrows(IllegalArgumentException.class, () -> AudioUtil.setLevelPlay(70));
        } finally {
            System.clearProperty(MixerControlSearch.PROPERTY_NAME);
        }
        // This passes because the failed setup is not kept: the next use runs the setup again, now
        // without the bad property.
        AudioUtil.setLevelPlay(70);
        assertEquals(0.7f, SoundDevice.volume(Port.Info.SPEAKER, "Speaker"), 0.001f);
    }

    @Test
    void basicMixerSetsTheMatchedControls() throws Exception {
        use(AudioMixerJavasoundBasic.class);
        AudioUtil.setLevelPlay(60);
        assertEquals(0.6f, SoundDevice.volume(Port.Info.SPEAKER, "Speaker"), 0.001f);
        assertEquals(60, AudioUtil.getLevelPlay());
        AudioUtil.setLevelRecord(20);
        assertEquals(0.2f, SoundDevice.volume(Port.Info.MICROPHONE, "Microphone"), 0.001f);
        assertEquals(20, AudioUtil.getLevelRecord());
    }

    @Test
    void noPortsMixerSetsThePlaybackLine() throws Exception {
        AudioMixer.closeMixers();
        // Forcing no ports makes isNoPortsMixer true and makes getInstance choose the no-ports
        // class.
        AudioMixer.setForceNoPorts(true);
        assertTrue(AudioMixer.isNoPortsMixer());
        assertEquals(AudioMixerJavasoundNoPorts.class, AudioMixer.getInstance().getClass());
        assertPlaybackLineSteered();
    }

    @Test
    void macMixerSetsThePlaybackLine() throws Exception {
        use(AudioMixerJavasoundMacOSX.class);
        assertPlaybackLineSteered();
    }

    /** The play level and mute land on the playback line of a clip that plays. */
    private static void assertPlaybackLineSteered() throws Exception {
        // The level is set before any clip plays. It must still reach the line that opens later.
        AudioUtil.setLevelPlay(50);
        assertEquals(50, AudioUtil.getLevelPlay());
        AudioUtil.play(AudioDataFormat.PCM, TestAudio.wav(TestAudio.tone(44100, 2000), 44100), null);
        SourceDataLine line = ((AudioPlayerJavasound) AudioPlayer.getInstance()).getSourceLine();
        FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
        // The gain check uses the control's own range. For example, a range of -80 to 6 at 50
        // percent gives -37.
        assertEquals(AudioMixer.percentToValue(gain.getMinimum(), gain.getMaximum(), 50), gain.getValue(), 0.001f);
        // Setting the level while the clip plays must move the gain of that line right away.
        AudioUtil.setLevelPlay(80);
        assertEquals(AudioMixer.percentToValue(gain.getMinimum(), gain.getMaximum(), 80), gain.getValue(), 0.001f);
        AudioMixer.setMuteWavPlay(true);
        assertTrue(((BooleanControl) line.getControl(BooleanControl.Type.MUTE)).getValue());
        // Only the reported record level is checked for these classes, not a device control.
        AudioUtil.setLevelRecord(30);
        assertEquals(30, AudioUtil.getLevelRecord());
    }
}
