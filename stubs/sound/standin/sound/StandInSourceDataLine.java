/*
 * Stands in for a sound card, which these machines lack: see "Stand-ins" in the README.
 */
package standin.sound;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Playback line of the stand-in sound card: plays the written bytes at the format's byte rate.
 * Where the system property standin.playback names a file, every byte written is appended to it.
 */
final class StandInSourceDataLine extends StandInDataLine implements SourceDataLine {

    /** System property naming the file that receives the played bytes. */
    static final String PROP_PLAYBACK = "standin.playback";

    private long written;
    private OutputStream playbackFile;

    StandInSourceDataLine(final DataLine.Info info, final AudioFormat format) {
        super(info, format, StandInControls.mute(), StandInControls.masterGain());
    }

    @Override
    void opened() throws LineUnavailableException {
        written = 0;
        final String file = System.getProperty(PROP_PLAYBACK);
        if (file != null) {
            try {
                playbackFile = new FileOutputStream(file, true);
            } catch (IOException e) {
                throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
            }
        }
    }

    @Override
    public void close() {
        super.close();
        synchronized (this) {
            if (playbackFile != null) {
                try {
                    playbackFile.close();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                playbackFile = null;
            }
        }
    }

    private synchronized long played() {
        return Math.min(written, clockBytes());
    }

    public int write(final byte[] b, final int off, final int len) {
        final int frameSize = getFormat().getFrameSize();
        if (len % frameSize != 0) {
            throw new IllegalArgumentException("Not whole frames: " + len);
        }
        int done = 0;
        while (done < len && isOpen()) {
            final int n;
            synchronized (this) {
                if (clockBytes() > written) {
                    // the line ran dry: playing resumes from here
                    setClock(written);
                }
                final long free = getBufferSize() - (written - played());
                n = (int) Math.min(free - free % frameSize, len - done);
                if (n > 0) {
                    append(b, off + done, n);
                    written += n;
                }
            }
            if (n > 0) {
                done += n;
            } else {
                pause();
            }
        }
        return done;
    }

    /**
     * Written bytes reach no speaker: they are only appended to the standin.playback file, or
     * dropped when that property is unset.
     */
    private void append(final byte[] b, final int off, final int n) {
        if (playbackFile != null) {
            try {
                playbackFile.write(b, off, n);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void drain() {
        while (isRunning() && played() < written) {
            pause();
        }
    }

    public synchronized void flush() {
        // Flushed bytes were already appended to the playback file in write, so the file keeps
        // them though they never count as played.
        written = played();
    }

    public synchronized int available() {
        return (int) (getBufferSize() - (written - played()));
    }

    public boolean isActive() {
        return isRunning() && played() < written;
    }

    @Override
    public long getLongFramePosition() {
        return played() / getFormat().getFrameSize();
    }
}
