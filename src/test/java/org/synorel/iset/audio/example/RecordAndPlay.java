/*
 * Example program: starts AudioUtil's recorder and PCCheckAudio's capture to an array, sleeps
 * three seconds, then closes the recorder. It prints the captured size, format info and PCM byte
 * total, then plays the bytes back and prints how long playback took.
 */
package org.synorel.iset.audio.example;

import org.synorel.iset.audio.AudioUtil;
import org.synorel.iset.audio.AudioUtil.AudioDataFormat;
import org.synorel.iset.audio.PCCheckAudio;

/**
 * The README example: records a few seconds in the default record format, plays them back and
 * prints what it measured.
 */
public final class RecordAndPlay {

    private RecordAndPlay() {
    }

    public static void main(final String[] args) throws Exception {
        final AudioDataFormat format = AudioDataFormat.getDefaultRecordFormat();
        try {
            AudioUtil.record(format);
            PCCheckAudio.startCaptureToArray();
            Thread.sleep(3000);
            // The recorder is closed before the captured bytes are read.
            AudioUtil.recorderClose();
            final byte[] recording = PCCheckAudio.getCapturedData();

            System.out.println("Recorded " + recording.length + " bytes of " + format);
            System.out.println("Format: " + AudioUtil.getAudioFormatInfo(recording));
            System.out.println("PCM total: " + AudioUtil.getPCMTotalBytes(format, recording));
            final long start = System.currentTimeMillis();
            // Playback blocks until it ends, so the elapsed time measures playback.
            AudioUtil.playBlockUntilEnd(format, recording, null);
            System.out.println("Playback took " + (System.currentTimeMillis() - start) + " ms");
        } finally {
            // Runs even when recording or playback throws.
            AudioUtil.closeAllAndRestoreState();
        }
    }
}
