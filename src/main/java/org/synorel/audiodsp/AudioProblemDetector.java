package org.synorel.audiodsp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches 16-bit PCM audio on its way through for problems: clipping, no signal, and background
 * noise. Each kind of problem is told once to every result listener.
 */
public final class AudioProblemDetector {

    private static final Logger LOG = LoggerFactory.getLogger(AudioProblemDetector.class);

    /**
     * The problems found.
     */
    public enum Problem {
        /** Samples run at full scale. */
        CLIPPING,
        /** A whole second without a sample above the silence threshold. */
        NO_SIGNAL,
        /** A whole second without a quiet chunk: sound never pauses. */
        BACKGROUND_NOISE
    }

    /** Magnitude at or above which a sample counts as clipped. */
    static final int CLIP_LEVEL = 32600;
    /** Number of clipped samples in a row that make clipping. */
    static final int CLIP_RUN = 3;
    /** Magnitude at or below which a sample counts as silence. */
    static final int SILENCE_LEVEL = 100;
    /** RMS under which a chunk counts as quiet. */
    static final double NOISE_RMS = 1000;
    /** Length of a chunk, in millis. */
    static final int CHUNK_MILLIS = 50;

    private final List<AudioDSPListener> listeners = new CopyOnWriteArrayList<AudioDSPListener>();
    private final boolean[] told = new boolean[Problem.values().length];
    private final Object doneLock = new Object();
    private boolean done;
    private AudioInputStream watched;

    public void addResultListener(final AudioDSPListener listener) {
        listeners.add(listener);
    }

    public void removeResultListener(final AudioDSPListener listener) {
        listeners.remove(listener);
    }

    /**
     * @param stream 16-bit PCM audio
     * @param bypassBackgroundNoiseDetect true to look for clipping and no signal only
     * @return a stream that passes the audio through unchanged while it is watched
     */
    public AudioInputStream connect(final AudioInputStream stream,
            final boolean bypassBackgroundNoiseDetect) {
        final AudioFormat format = stream.getFormat();
        final Watcher watcher = new Watcher(stream, format, bypassBackgroundNoiseDetect);
        watched = new AudioInputStream(watcher, format, stream.getFrameLength());
        return watched;
    }

    /**
     * Waits until the connected stream has ended or been closed, or the time is up.
     * @param millis longest wait
     * @throws InterruptedException if interrupted while waiting
     */
    public void blockUntilProcessingDone(final long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        synchronized (doneLock) {
            long left = millis;
            while (!done && left > 0) {
                doneLock.wait(left);
                left = end - System.currentTimeMillis();
            }
        }
    }

    /**
     * Ends the watched stream.
     */
    public void close() {
        if (watched != null) {
            try {
                watched.close();
            } catch (IOException e) {
                LOG.warn("Error closing watched stream.", e);
            }
        }
        setDone();
    }

    private void setDone() {
        synchronized (doneLock) {
            done = true;
            doneLock.notifyAll();
        }
    }

    private void tell(final Problem problem) {
        if (told[problem.ordinal()]) {
            return;
        }
        told[problem.ordinal()] = true;
        LOG.info("Audio problem detected: {}", problem);
        for (AudioDSPListener listener : listeners) {
            listener.audioProblemDetected(problem);
        }
    }

    /**
     * Passes the bytes through and looks at each whole sample of the first channel.
     */
    private final class Watcher extends FilterInputStream {
        private final boolean bigEndian;
        private final int frameSize;
        private final int chunkFrames;
        private final int secondChunks;
        private final boolean bypassNoise;
        private final byte[] frame;
        private int framePos;
        private int clipRun;
        private int chunkFrameCount;
        private double chunkSquares;
        private int silentFrames;
        private int loudChunks;

        Watcher(final AudioInputStream in, final AudioFormat format, final boolean bypassNoise) {
            super(in);
            this.bigEndian = format.isBigEndian();
            this.frameSize = format.getFrameSize();
            this.chunkFrames = Math.max(1, (int) (format.getFrameRate() * CHUNK_MILLIS / 1000));
            this.secondChunks = 1000 / CHUNK_MILLIS;
            this.bypassNoise = bypassNoise;
            this.frame = new byte[frameSize];
        }

        @Override
        public int read() throws IOException {
            final byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            final int n = super.read(b, off, len);
            if (n == -1) {
                setDone();
                return n;
            }
            for (int i = off; i < off + n; i++) {
                frame[framePos++] = b[i];
                if (framePos == frameSize) {
                    framePos = 0;
                    final int sample = bigEndian
                        ? (frame[0] << 8) | (frame[1] & 0xff)
                        : (frame[1] << 8) | (frame[0] & 0xff);
                    check(sample);
                }
            }
            return n;
        }

        private void check(final int sample) {
            final int magnitude = Math.abs(sample);
            clipRun = magnitude >= CLIP_LEVEL ? clipRun + 1 : 0;
            if (clipRun >= CLIP_RUN) {
                tell(Problem.CLIPPING);
            }
            silentFrames = magnitude <= SILENCE_LEVEL ? silentFrames + 1 : 0;
            if (silentFrames >= chunkFrames * secondChunks) {
                tell(Problem.NO_SIGNAL);
            }
            chunkSquares += (double) sample * sample;
            if (++chunkFrameCount == chunkFrames) {
                final double rms = Math.sqrt(chunkSquares / chunkFrames);
                loudChunks = rms >= NOISE_RMS ? loudChunks + 1 : 0;
                if (!bypassNoise && loudChunks >= secondChunks) {
                    tell(Problem.BACKGROUND_NOISE);
                }
                chunkFrameCount = 0;
                chunkSquares = 0;
            }
        }

        @Override
        public void close() throws IOException {
            try {
                super.close();
            } finally {
                setDone();
            }
        }
    }
}
