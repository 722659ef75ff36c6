/*
 * Test helper that finds the mixer whose name equals PORT_MIXER and reads values from controls on
 * its port lines. A control is reached in two steps: first a compound control whose type name
 * equals the group string, then a member of it whose type name matches the requested type. volume
 * and isOn cast that member to a FloatControl or a BooleanControl.
 */
package org.synorel.iset.audio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;

/**
 * Test helper: reads the controls of the sound device, as Java Sound shows them.
 */
final class SoundDevice {

    static final String PORT_MIXER = "Port Stand-in Sound Card";

    private SoundDevice() {
    }

    static Mixer portMixer() {
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (info.getName().equals(PORT_MIXER)) {
                return AudioSystem.getMixer(info);
            }
        }
        // If no installed mixer has exactly this name, the helper throws instead of returning
        // null, so a test fails here rather than later.
        throw new IllegalStateException("No port mixer");
    }

    static Control control(final Port.Info port, final String group, final Control.Type type) throws Exception {
        for (Control c : portMixer().getLine(port).getControls()) {
            // Types are compared by their toString names, so a type object built elsewhere with
            // the same name still matches.
            if (c.getType().toString().equals(group)) {
                // This cast assumes a control with the group's name is compound; any other kind
                // fails with ClassCastException.
                for (Control member : ((CompoundControl) c).getMemberControls()) {
                    if (member.getType().toString().equals(type.toString())) {
                        return member;
                    }
                }
            }
        }
        // Reached when the group is absent or has no member of that type. When two groups share a
        // name, the first one that holds the member wins.
        throw new IllegalArgumentException(group + " has no " + type);
    }

    static float volume(final Port.Info port, final String group) throws Exception {
        return ((FloatControl) control(port, group, FloatControl.Type.VOLUME)).getValue();
    }

    static boolean isOn(final Port.Info port, final String group, final Control.Type type) throws Exception {
        return ((BooleanControl) control(port, group, type)).getValue();
    }
}
