/*
 * Tests the mixer chooser end to end. When it finds no multiple devices, its selection call stores
 * nothing. When its selection dialog shows, a helper thread presses OK, which must store the first
 * record mixer as both the microphone and the speaker preference. A mixer base forced to the basic
 * Java Sound class must then pick that stored mixer. Both preferences are saved before each test,
 * emptied so that only what the test stores is seen, and put back afterwards.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The mixer chooser finds the mixers, and OK in its dialog stores the chosen ones, which
 * the next mixer search picks up.
 */
class MixerChooserTest {

    private String microphone;
    private String speaker;

    @BeforeEach
    void keep() {
        microphone = AudioMixerFinder.getSourceMicrophoneMixerPreference();
        speaker = AudioMixerFinder.getTargetSpeakerMixerPreference();
        AudioMixerFinder.setSourceMicrophoneMixerPreference("");
        AudioMixerFinder.setTargetSpeakerMixerPreference("");
    }

    @AfterEach
    void restore() throws Exception {
        AudioMixerFinder.setSourceMicrophoneMixerPreference(microphone);
        AudioMixerFinder.setTargetSpeakerMixerPreference(speaker);
        AudioMixer.closeMixers();
        System.clearProperty(AudioMixer.PROP_NAME_FORCE_MIXER_CLASSNAME);
    }

    /** Presses OK in the dialog once it shows. */
    private static Thread pressOkWhenShown() {
        // Checks every 50 ms, up to 200 times (about ten seconds), for a showing JDialog, then
        // queues an OK on the Swing event thread and ends.
        Thread presser = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows()) {
                    // A dialog is made visible and its shown event, which clears the pane's value,
                    // is queued under the tree lock, so a press queued under it comes after.
                    synchronized (w.getTreeLock()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            JOptionPane pane = find(((JDialog) w).getContentPane());
                            // Setting the option pane's value to OK is what closes the dialog with
                            // that answer.
                            SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        presser.start();
        return presser;
    }

    private static JOptionPane find(Container c) {
        if (c instanceof JOptionPane) {
            return (JOptionPane) c;
        }
        for (java.awt.Component child : c.getComponents()) {
            // find runs twice on the matching child, once to test it and once to return the
            // result; it gives null when no JOptionPane lies in the tree.
            if (child instanceof Container && find((Container) child) != null) {
                return find((Container) child);
            }
        }
        return null;
    }

    @Test
    void okStoresTheChosenMixersAndTheNextSearchUsesThem() throws Exception {
        AudioMixerChooser chooser = new AudioMixerChooser(null);
        // With no multiple devices found, the selection call leaves the microphone preference
        // empty.
        assertFalse(chooser.isMultipleDevicesFound());
        chooser.doMixerPreferenceSelection();
        assertEquals("", AudioMixerFinder.getSourceMicrophoneMixerPreference());

        AudioMixerFinder finder = new AudioMixerFinder();
        finder.findAllMixers();
        Thread presser = pressOkWhenShown();
        chooser.new MixerSelectionPane(finder).displayWindow();
        // Joining the presser makes sure the OK was queued and the helper thread has ended before
        // the preferences are read.
        presser.join();
        // The expected value is the first record mixer's info string, read before the finder
        // closes its mixers.
        String portMixer = finder.getListRecordMixers().get(0).getMixerInfo().toString();
        finder.closeAllMixers();
        assertEquals(portMixer, AudioMixerFinder.getSourceMicrophoneMixerPreference());
        assertEquals(portMixer, AudioMixerFinder.getTargetSpeakerMixerPreference());

        AudioMixer.closeMixers();
        // After closeMixers, forcing the basic Java Sound class makes getInstance build a fresh
        // base. Its preference search must select the stored mixer, and both its record and play
        // mixers must then be the device's port mixer.
        System.setProperty(AudioMixer.PROP_NAME_FORCE_MIXER_CLASSNAME, AudioMixerJavasoundBasic.class.getName());
        AudioMixerBase base = (AudioMixerBase) AudioMixer.getInstance();
        base.findPortMixersUsingPreference();
        assertEquals(portMixer, base.mixerFinder.getSelectedRecordMixer());
        assertSame(SoundDevice.portMixer(), base.getRecordMixer());
        assertSame(SoundDevice.portMixer(), base.getPlayMixer());
    }
}
