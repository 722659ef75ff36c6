/*
 * Stands in for a sound card, which these machines lack: see "Stand-ins" in the README.
 */
package standin.sound;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Capture line of the stand-in sound card: captures at the format's byte rate, from the WAV file
 * named by the system property standin.capture, looped, or silence without it.
 */
final class StandInTargetDataLine extends StandInDataLine implements TargetDataLine {

    /** System property naming the WAV file that is captured. */
    static final String PROP_CAPTURE = "standin.capture";

    private byte[] source = new byte[0];
    private long readBytes;
    private volatile boolean flushed;

    StandInTargetDataLine(final DataLine.Info info, final AudioFormat format) {
        super(info, format);
    }

    @Override
    void opened() throws LineUnavailableException {
        readBytes = 0;
        final String file = System.getProperty(PROP_CAPTURE);
        source = new byte[0];
        if (file == null) {
            return;
        }
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new File(file));
            if (!getFormat().matches(in.getFormat())
                    && AudioSystem.isConversionSupported(getFormat(), in.getFormat())) {
                in = AudioSystem.getAudioInputStream(getFormat(), in);
            }
            try {
                final byte[] all = in.readAllBytes();
                final int frameSize = getFormat().getFrameSize();
                source = java.util.Arrays.copyOf(all, all.length - all.length % frameSize);
            } finally {
                in.close();
            }
        } catch (IOException | UnsupportedAudioFileException e) {
            throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
        }
    }

    /** Captured bytes not read yet; beyond a buffer the oldest are lost. */
    public synchronized int available() {
        final long captured = clockBytes();
        if (captured - readBytes > getBufferSize()) {
            readBytes = captured - getBufferSize();
        }
        return (int) (captured - readBytes);
    }

    public int read(final byte[] b, final int off, final int len) {
        if (len % getFormat().getFrameSize() != 0) {
            throw new IllegalArgumentException("Not whole frames: " + len);
        }
        int done = 0;
        while (true) {
            synchronized (this) {
                final int n = Math.min(available(), len - done);
                for (int i = 0; i < n; i++) {
                    b[off + done + i] = source.length == 0 ? 0 : source[(int) ((readBytes + i) % source.length)];
                }
                readBytes += n;
                done += n;
            }
            if (done == len) {
                return done;
            }
            if (!isOpen()) {
                return done == 0 ? -1 : done;
            }
            if (!isRunning() || flushed) {
                flushed = false;
                return done;
            }
            pause();
        }
    }

    public void drain() {
        // nothing waits to be captured
    }

    public synchronized void flush() {
        readBytes = clockBytes();
        flushed = true;
    }

    public boolean isActive() {
        return isRunning();
    }

    @Override
    public long getLongFramePosition() {
        return clockBytes() / getFormat().getFrameSize();
    }
}
