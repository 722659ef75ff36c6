/*
 * Builds test clips of 16-bit signed mono little-endian PCM, either tones or seeded noise. It
 * turns them into streams, WAV bytes or files, Speex, mu-law, or Ogg Vorbis through the native
 * oggenc, and measures the decoded length of encoded bytes. Speex and mu-law go through Java
 * Sound's format conversion, so they rely on the providers on the class path.
 */
package org.synorel.iset.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.xiph.speex.spi.SpeexEncoding;
import org.xiph.speex.spi.SpeexFileFormatType;

/**
 * Test helper: makes short clips, as 16-bit mono little-endian PCM, and encodes them.
 */
final class TestAudio {

    private TestAudio() {
    }

    static AudioFormat pcm(final float rate) {
        return new AudioFormat(rate, 16, 1, true, false);
    }

    /**
     * A 440 Hz tone, sounding in bursts of onMillis with offMillis of silence between them (0 for
     * a steady tone), at the given share of full scale.
     */
    static byte[] tone(final float rate, final int millis, final double amplitude, final int onMillis, final int offMillis) {
        // For example, 16000 Hz and 100 ms give 1600 frames, or 3200 bytes.
        final int frames = (int) (rate * millis / 1000);
        final byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            // Long arithmetic keeps i * 1000 from overflowing on long clips.
            final int ms = (int) (i * 1000L / (long) rate);
            // With 200 ms on and 100 ms off, ms 250 gives 250 % 300 = 250, which is not under 200,
            // so that sample is silent.
            final boolean on = offMillis == 0 || ms % (onMillis + offMillis) < onMillis;
            final double v = on ? amplitude * Math.sin(2 * Math.PI * 440 * i / rate) : 0;
            // Clamping to [-1, 1] before scaling makes an amplitude above 1 clip instead of
            // wrapping.
            final int s = (int) Math.round(Math.max(-1, Math.min(1, v)) * 32767);
            // Low byte first, for little-endian order.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    static byte[] tone(final float rate, final int millis) {
        return tone(rate, millis, 0.5, 0, 0);
    }

    /** White noise at a quarter of full scale: it keeps its size when encoded. */
    static byte[] noise(final float rate, final int millis) {
        // The fixed seed gives the same noise on every run.
        final java.util.Random random = new java.util.Random(1);
        final byte[] pcm = new byte[(int) (rate * millis / 1000) * 2];
        for (int i = 0; i < pcm.length; i += 2) {
            final int s = (int) (random.nextGaussian() * 8192);
            pcm[i] = (byte) s;
            pcm[i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    static AudioInputStream stream(final byte[] pcm, final float rate) {
        // Frame length is the byte count halved, since each mono 16-bit frame is 2 bytes.
        return new AudioInputStream(new ByteArrayInputStream(pcm), pcm(rate), pcm.length / 2);
    }

    static byte[] wav(final byte[] pcm, final float rate) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(stream(pcm, rate), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    static File wavFile(final byte[] pcm, final float rate, final File file) throws IOException {
        Files.write(file.toPath(), wav(pcm, rate));
        return file;
    }

    static byte[] speex(final byte[] pcm, final float rate) throws IOException {
        // Conversion to SPEEX_Q5 is found through Java Sound's format converters.
        final AudioInputStream spx = AudioSystem.getAudioInputStream(SpeexEncoding.SPEEX_Q5, stream(pcm, rate));
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(spx, SpeexFileFormatType.SPEEX, out);
        return out.toByteArray();
    }

    /** Raw mu-law bytes, no header, of 8 kHz PCM. */
    static byte[] ulaw(final byte[] pcm8000) throws IOException {
        // The input is read as 8000 Hz PCM, whatever rate it was made at.
        return AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, stream(pcm8000, 8000)).readAllBytes();
    }

    /** Ogg Vorbis through the native oggenc. */
    static byte[] vorbis(final byte[] pcm, final float rate, final File dir) throws Exception {
        final File wav = wavFile(pcm, rate, new File(dir, "in.wav"));
        final File ogg = new File(dir, "out.ogg");
        // Needs oggenc on the PATH. -Q silences progress output, and stderr is merged into stdout.
        final Process p = new ProcessBuilder("oggenc", "-Q", "-o", ogg.getPath(), wav.getPath())
            .redirectErrorStream(true).start();
        // Reading the merged output keeps the process from stalling on a full pipe before waitFor.
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("oggenc failed");
        }
        return Files.readAllBytes(ogg.toPath());
    }

    /** Seconds of audio in a stream of the given bytes, decoded to PCM. */
    static double seconds(final byte[] encoded) throws Exception {
        // Java Sound detects the container from the bytes themselves.
        final AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(encoded));
        final AudioFormat f = in.getFormat();
        final AudioInputStream pcm = AudioSystem.getAudioInputStream(pcm(f.getSampleRate()), in);
        // Decodes to mono 16-bit PCM at the same rate, so the time is bytes / 2 / rate. For
        // example, 64000 bytes at 16 kHz is 2.0 s.
        return pcm.readAllBytes().length / 2.0 / f.getSampleRate();
    }
}
