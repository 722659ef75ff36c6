/*
 * Stand-in for the automatic gain control library, which no registry serves: a small working
 * replacement written from its callers in this project.
 */
package com.wimba.tools.agc;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * Passes 16-bit PCM through; while the AGC processes audio, applies its software gain, fitted
 * so that it does not take the block past HIGH_PEAK, and lets it adjust after every block read.
 */
public class AudioInputStreamAGC extends AudioInputStream {

    public AudioInputStreamAGC(final AGC agc, final AudioInputStream stream) {
        super(new Gain(agc, stream, stream.getFormat()), stream.getFormat(), stream.getFrameLength());
    }

    private static final class Gain extends FilterInputStream {
        private final AGC agc;
        private final boolean bigEndian;

        Gain(final AGC agc, final InputStream in, final AudioFormat format) {
            super(in);
            this.agc = agc;
            this.bigEndian = format.isBigEndian();
        }

        @Override
        public int read() throws IOException {
            throw new IOException("cannot read a single byte of a frame");
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            final int n = super.read(b, off, len);
            if (n <= 0 || !agc.isProcessAudio()) {
                return n;
            }
            int peak = 0;
            for (int i = off; i + 1 < off + n; i += 2) {
                peak = Math.max(peak, Math.abs((b[bigEndian ? i : i + 1] << 8) | (b[bigEndian ? i + 1 : i] & 0xff)));
            }
            final float amp = agc.fitSwAmp(peak);
            peak = 0;
            for (int i = off; i + 1 < off + n; i += 2) {
                final int hi = bigEndian ? i : i + 1;
                final int lo = bigEndian ? i + 1 : i;
                int sample = (b[hi] << 8) | (b[lo] & 0xff);
                if (amp != 1f) {
                    sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * amp)));
                    b[hi] = (byte) (sample >> 8);
                    b[lo] = (byte) sample;
                }
                peak = Math.max(peak, Math.abs(sample));
            }
            try {
                agc.adjust(peak);
            } catch (AudioDeviceException e) {
                throw new IOException(e);
            }
            return n;
        }
    }
}
