/*
 * Checks how the stored recording and playback volumes in the package's user preferences node
 * combine with the ibt.*.volume properties and the defaults. It also checks that a stored volume
 * and the AGC bypass change the next recording, and that forcing no ports picks the no-ports mixer
 * until the flag is cleared. restore removes both stored values and every property so that each
 * test starts from the defaults.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.prefs.Preferences;

import javax.sound.sampled.Port;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.synorel.iset.audio.AudioUtil.AudioDataFormat;
import org.synorel.iset.audio.AudioUtil.AudioSettings;

/**
 * Stored settings persist in java.util.prefs and steer the next run.
 */
class SettingsTest {

    /**
     * This is the same node that AudioSettings uses, so removing keys here clears what the tests
     * store.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(AudioUtil.class);

    @TempDir
    File dir;

    @AfterEach
    void restore() throws Exception {
        PREFS.remove(AudioSettings.PREF_VTOOL_AUDIO_RECORDING_VOLUME);
        PREFS.remove(AudioSettings.PREF_VTOOL_AUDIO_PLAYBACK_VOLUME);
        System.clearProperty("ibt.recording.volume");
        System.clearProperty("ibt.playback.volume");
        System.clearProperty("standin.capture");
        AudioProcessing.setBypassAGC(false);
        AudioUtil.closeAllAndRestoreState();
    }

    @Test
    void volumesComeFromTheStoreThenAValidPropertyThenTheDefault() {
        // With nothing stored and no property set, the default is returned.
        assertEquals(AudioSettings.DEFAULT_RECORDING_VOLUME, AudioSettings.getRecordingVolumFromPreference());
        System.setProperty("ibt.recording.volume", "40");
        assertEquals(40, AudioSettings.getRecordingVolumFromPreference());
        // The property values 120, "abc" and, for playback, -1 are all ignored and the default is
        // returned.
        System.setProperty("ibt.recording.volume", "120");
        assertEquals(AudioSettings.DEFAULT_RECORDING_VOLUME, AudioSettings.getRecordingVolumFromPreference());
        System.setProperty("ibt.recording.volume", "abc");
        assertEquals(AudioSettings.DEFAULT_RECORDING_VOLUME, AudioSettings.getRecordingVolumFromPreference());
        // This is set while the property still holds "abc", so the value read back comes from the
        // store.
        AudioSettings.setRecordingVolumInPreference(55);
        assertEquals(55, AudioSettings.getRecordingVolumFromPreference());

        System.setProperty("ibt.playback.volume", "-1");
        assertEquals(AudioSettings.DEFAULT_PLAYBACK_VOLUME, AudioSettings.getPlaybackVolumFromPreference());
        AudioSettings.setPlaybackVolumInPreference(33);
        assertEquals(33, AudioSettings.getPlaybackVolumFromPreference());
    }

    @Test
    void storedRecordingVolumeSteersTheNextRecording() throws Exception {
        AudioSettings.setRecordingVolumInPreference(35);
        // The bypass keeps the gain control from moving the microphone volume. In the next test,
        // with the gain control on, the volume rises above 0.99.
        AudioProcessing.setBypassAGC(true);
        // A null capture clears the capture property, and 300 ms is enough for the stored volume
        // to be applied.
        RecordTest.record(AudioDataFormat.PCM, null, 300);
        assertEquals(0.35f, SoundDevice.volume(Port.Info.MICROPHONE, "Microphone"), 0.001f);
    }

    @Test
    void bypassingAgcLeavesQuietAudioAsItIs() throws Exception {
        File quiet = TestAudio.wavFile(TestAudio.tone(16000, 1000, 0.05, 0, 0), 16000, new File(dir, "quiet.wav"));
        // With the gain control on, the quiet input comes back with a peak above 3000.
        assertTrue(peak(RecordTest.record(AudioDataFormat.PCM, quiet, 2000)) > 3000);
        assertTrue(SoundDevice.volume(Port.Info.MICROPHONE, "Microphone") > 0.99f);
        AudioProcessing.setBypassAGC(true);
        assertTrue(AudioProcessing.isBypassAGC());
        // With the bypass on, the peak must stay within 2 of 1638, with no gain added.
        assertEquals(1638, peak(RecordTest.record(AudioDataFormat.PCM, quiet, 2000)), 2);
    }

    private static int peak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // Samples are little-endian and signed. The high byte keeps its sign when shifted, and
            // the low byte is masked to 0 to 255. An odd last byte is skipped.
            peak = Math.max(peak, Math.abs((pcm[i + 1] << 8) | (pcm[i] & 0xff)));
        }
        return peak;
    }

    @Test
    void forcingNoPortsChoosesTheNoPortsMixerNextTime() throws Exception {
        AudioMixer.closeMixers();
        try {
            AudioMixer.setForceNoPorts(true);
            assertTrue(AudioMixer.isForceNoPorts());
            // The flag only takes effect on the first getInstance call after closeMixers.
            assertEquals(AudioMixerJavasoundNoPorts.class, AudioMixer.getInstance().getClass());
        } finally {
            // Closing again drops the no-ports instance, so the check below makes a fresh choice.
            AudioMixer.closeMixers();
            AudioMixer.setForceNoPorts(false);
        }
        // With the flag cleared, the next choice is the default class again.
        assertEquals(AudioMixerJavasound.class, AudioMixer.getInstance().getClass());
    }
}
