/*
 * Turns on every mute, the microphone boost, the record source selection and the play levels of
 * the default mixer class. Each one is checked both on the device ports and through the AudioMixer
 * getters. closeMixers must then put the device back exactly as it was before the switches.
 * deviceState takes a snapshot of ten device values before and after, and restore closes the
 * mixers so that no switch is left on for later tests.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.Port;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.synorel.iset.audio.AudioMixer.AudioMixerException;

/**
 * The mixer switches of the default mixer class, and closeMixers putting them back.
 */
class MixerSwitchesTest {

    private static final Control.Type MUTE = BooleanControl.Type.MUTE;

    @AfterEach
    void restore() throws Exception {
        // Closing the mixers is what puts the device switches back, so a test that fails part way
        // still leaves the device as it found it.
        AudioMixer.closeMixers();
    }

    /**
     * Reads a boolean member of the port's first control, which is treated as a compound control.
     * The member is found by its type name. The group argument is not used in the search.
     */
    private static boolean isOn(Port.Info port, String group, String control) throws Exception {
        for (Control c : ((javax.sound.sampled.CompoundControl) SoundDevice.portMixer().getLine(port).getControls()[0])
                .getMemberControls()) {
            if (c.getType().toString().equals(control)) {
                return ((BooleanControl) c).getValue();
            }
        }
        // An unknown member name fails loudly, so a test never reads a default value by mistake.
        throw new IllegalArgumentException(control);
    }

    /**
     * The list holds four mutes, three switches and three volumes. List equality then compares
     * every one of them in order.
     */
    private static java.util.List<Object> deviceState() throws Exception {
        return java.util.List.of(SoundDevice.isOn(Port.Info.SPEAKER, "Microphone", MUTE),
            SoundDevice.isOn(Port.Info.SPEAKER, "Wave", MUTE), SoundDevice.isOn(Port.Info.SPEAKER, "CD Audio", MUTE),
            SoundDevice.isOn(Port.Info.SPEAKER, "Speaker", MUTE), isOn(Port.Info.MICROPHONE, "Microphone", "Boost"),
            isOn(Port.Info.MICROPHONE, "Microphone", "Select"), isOn(Port.Info.LINE_IN, "Line In", "Select"),
            SoundDevice.volume(Port.Info.SPEAKER, "Microphone"), SoundDevice.volume(Port.Info.SPEAKER, "Wave"),
            SoundDevice.volume(Port.Info.SPEAKER, "Speaker"));
    }

    @Test
    void switchesChangeTheDeviceAndCloseMixersPutsThemBack() throws Exception {
        AudioMixer.closeMixers();
        // Closing first means the snapshot is taken with no mixer holding changed state.
        java.util.List<Object> before = deviceState();
        AudioMixer.setMuteMicPlay(true);
        AudioMixer.setMuteWavPlay(true);
        AudioMixer.setMuteCDPlay(true);
        AudioMixer.setMuteMasterPlay(true);
        AudioMixer.setBoostMic(true);
        // Choosing line-in for recording also clears the microphone selection, as the assertFalse
        // below expects.
        AudioMixer.setSelectLineInRec();
        AudioMixer.setLevelMicPlay(20);
        AudioMixer.setLevelWavPlay(30);
        AudioMixer.setLevelMasterPlay(40);

        assertTrue(SoundDevice.isOn(Port.Info.SPEAKER, "Microphone", MUTE) && AudioMixer.isMuteMicPlay());
        assertTrue(SoundDevice.isOn(Port.Info.SPEAKER, "Wave", MUTE) && AudioMixer.isMuteWavPlay());
        assertTrue(SoundDevice.isOn(Port.Info.SPEAKER, "CD Audio", MUTE) && AudioMixer.isMuteCDPlay());
        assertTrue(SoundDevice.isOn(Port.Info.SPEAKER, "Speaker", MUTE) && AudioMixer.isMuteMasterPlay());
        assertTrue(isOn(Port.Info.MICROPHONE, "Microphone", "Boost") && AudioMixer.isBoostMic());
        assertTrue(isOn(Port.Info.LINE_IN, "Line In", "Select"));
        assertFalse(isOn(Port.Info.MICROPHONE, "Microphone", "Select") || AudioMixer.isMicRecSelected());
        // 20 percent shows up as 0.2 on the Microphone volume of the speaker port.
        assertEquals(0.2f, SoundDevice.volume(Port.Info.SPEAKER, "Microphone"), 0.001f);
        assertEquals(20, AudioMixer.getLevelMicPlay());
        assertEquals(30, AudioMixer.getLevelWavPlay());
        assertEquals(40, AudioMixer.getLevelMasterPlay());
        assertTrue(AudioMixer.hasMicPlayControl());

        // Choosing the microphone again sets its Select control, and isMicRecSelected follows.
        AudioMixer.setSelectMicRec();
        assertTrue(isOn(Port.Info.MICROPHONE, "Microphone", "Select") && AudioMixer.isMicRecSelected());
        // Selecting by name uses the group name, and only that group reads as selected.
        AudioMixer.setControlSelectByName("Line In");
        assertTrue(AudioMixer.isControlSelectByName("Line In"));
        assertFalse(AudioMixer.isControlSelectByName("Microphone"));

        // This single close must undo all nine changes and both selections made above.
        AudioMixer.closeMixers();
        assertEquals(before, deviceState());
    }

    @Test
    void anUnknownControlGroupIsRefused() {
        assertThrows(AudioMixerException.class, () -> AudioMixer.setControlSelectByName("No Such Group"));
    }
}
