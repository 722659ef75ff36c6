/*
 * Runs the whole PC check against a speech capture file and a playback file, then checks the
 * events it reports, how much audio reached the playback line, and that the mixer state was put
 * back. A second test drives the capture-to-array helpers directly. Capture, playback, speech
 * threshold and record time all come from system properties, which restore clears, along with the
 * DSP listener and the captured data.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Port;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.synorel.audiodsp.AudioProblemDetector.Problem;
import org.synorel.iset.audio.AudioUtil.AudioDataFormat;
import org.synorel.iset.audio.AudioUtil.PCCheckEvent;

import com.jcraft.jorbis.VorbisByteArray;

/**
 * The whole PC check, and the capture helpers it uses.
 */
class PCCheckTest {

    @TempDir
    File dir;

    @AfterEach
    void restore() throws Exception {
        System.clearProperty("standin.capture");
        System.clearProperty("standin.playback");
        System.clearProperty(AudioLevel.PROP_NAME_AUDIO_LEVEL_MINIMUM_SPEECH_TO_PASS);
        System.clearProperty(PCCheckAudio.PROP_RECORD_TIME_MILLIS);
        AudioUtil.setRecorderDSPListener(null);
        PCCheckAudio.clearCapturedData();
        AudioUtil.closeAllAndRestoreState();
    }

    @Test
    void pcCheckRunsToItsEndAndRestoresTheAudioState() throws Exception {
        System.setProperty("standin.capture", MicCheckTest.speech(dir).getPath());
        // A speech threshold of 1000 lets the speech file pass the microphone check.
        System.setProperty(AudioLevel.PROP_NAME_AUDIO_LEVEL_MINIMUM_SPEECH_TO_PASS, "1000");
        // The record time also sets how much the check records and plays back. 1500 ms is used
        // here and again in the byte count below.
        System.setProperty(PCCheckAudio.PROP_RECORD_TIME_MILLIS, "1500");
        File played = new File(dir, "played.pcm");
        System.setProperty("standin.playback", played.getPath());
        AudioMixer.closeMixers();
        // The microphone volume is read after closing the mixers, so it is the device's own value
        // that the check must put back.
        float micVolume = SoundDevice.volume(Port.Info.MICROPHONE, "Microphone");
        // CopyOnWriteArrayList lets the listener append from another thread while the test reads
        // the list.
        List<Object> events = new CopyOnWriteArrayList<>();
        AudioUtil.doPCCheck(new AudioUtil.PCCheckListener() {
            public void pcCheckActionPerformed(PCCheckEvent evt) {
                events.add(evt);
            }

            public void audioProblemDetected(Problem problem) {
                events.add(problem);
            }
        }, null);
        // A problem or an extra event would make the lists differ, so this also shows that no
        // audio problem was reported.
        assertEquals(List.of(PCCheckEvent.PCC_EVENT_MICCHECK_SUCCESS, PCCheckEvent.PCC_EVENT_RECORD_STOPPED), events);
        // the clips (the short one twice) and the recording reached the line, 16 kHz mono 16-bit
        long clipsMillis = 2 * new VorbisByteArray(PCCheckAudio.readShortClip()).getDurationMillis()
            + new VorbisByteArray(PCCheckAudio.readRecording()).getDurationMillis()
            + new VorbisByteArray(PCCheckAudio.readRecordStop()).getDurationMillis();
        // At 16 kHz mono 16-bit the line takes 32 bytes per millisecond. For example, 3000 ms of
        // clips plus the 1500 ms recording need at least 144000 bytes.
        assertTrue(played.length() >= (clipsMillis + 1500) * 32, played.length() + " bytes played");
        assertEquals(micVolume, SoundDevice.volume(Port.Info.MICROPHONE, "Microphone"));
        assertEquals(false, SoundDevice.isOn(Port.Info.SPEAKER, "Wave", BooleanControl.Type.MUTE));
    }

    @Test
    void capturedRecordingPlaysBackWithinTheLengthRule() throws Exception {
        System.setProperty("standin.capture", MicCheckTest.speech(dir).getPath());
        System.setProperty(PCCheckAudio.PROP_RECORD_TIME_MILLIS, "1500");
        AudioUtil.record(AudioDataFormat.getDefaultRecordFormat());
        // Capture to the array starts only after the recorder is running. The sleep then gives
        // about 1.5 s of data before the close.
        PCCheckAudio.startCaptureToArray();
        Thread.sleep(1500);
        AudioUtil.recorderClose();
        PCCheckAudio.playbackRecordedAudio();

        // With the record time raised to 6000 ms, the same 1.5 s of captured data is refused by
        // the length rule.
        System.setProperty(PCCheckAudio.PROP_RECORD_TIME_MILLIS, "6000");
        assertThrows(AudioUtil.AudioUtilException.class, PCCheckAudio::playbackRecordedAudio);
        PCCheckAudio.clearCapturedData();
        assertNull(PCCheckAudio.getCapturedData());
    }
}
