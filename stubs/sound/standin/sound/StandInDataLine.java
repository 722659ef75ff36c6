/*
 * Stands in for a sound card, which these machines lack: see "Stand-ins" in the README.
 */
package standin.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;

/**
 * A data line of the stand-in sound card. Its clock runs at the format's byte rate while the line
 * is started: {@link #clockBytes()} counts the bytes that passed through it in real time.
 */
abstract class StandInDataLine extends StandInLine implements DataLine {

    /** How long a wait sleeps between looks at the clock. */
    static final long POLL_MILLIS = 5;

    private AudioFormat format;
    private int bufferSize;
    private volatile boolean running;
    /** Bytes counted when the clock last started or was set. */
    private long markBytes;
    private long markNanos;

    StandInDataLine(final DataLine.Info info, final AudioFormat format, final Control... controls) {
        super(info, controls);
        this.format = format;
    }

    public void open(final AudioFormat fmt, final int size) throws LineUnavailableException {
        synchronized (this) {
            format = fmt;
            bufferSize = Math.max(fmt.getFrameSize(), size - size % fmt.getFrameSize());
            markBytes = 0;
            opened();
        }
        open();
    }

    public void open(final AudioFormat fmt) throws LineUnavailableException {
        open(fmt, (int) byteRate(fmt));
    }

    @Override
    public void open() throws LineUnavailableException {
        if (bufferSize == 0) {
            open(format);
        } else {
            super.open();
        }
    }

    @Override
    public void close() {
        stop();
        super.close();
    }

    /** Called when the line opens with its format set. */
    abstract void opened() throws LineUnavailableException;

    public void start() {
        synchronized (this) {
            if (running || !isOpen()) {
                return;
            }
            markNanos = System.nanoTime();
            running = true;
        }
        send(LineEvent.Type.START);
    }

    public void stop() {
        synchronized (this) {
            if (!running) {
                return;
            }
            markBytes = clockBytes();
            running = false;
            notifyAll();
        }
        send(LineEvent.Type.STOP);
    }

    public boolean isRunning() {
        return running;
    }

    /** Bytes the clock has counted, whole frames only. */
    synchronized long clockBytes() {
        if (!running) {
            return markBytes;
        }
        final long bytes = markBytes + (long) ((System.nanoTime() - markNanos) * byteRate(format) / 1e9);
        return bytes - bytes % format.getFrameSize();
    }

    /** Sets the clock to the given count from now on. */
    synchronized void setClock(final long bytes) {
        markBytes = bytes;
        markNanos = System.nanoTime();
    }

    static double byteRate(final AudioFormat fmt) {
        return fmt.getFrameRate() * fmt.getFrameSize();
    }

    static void pause() {
        try {
            Thread.sleep(POLL_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public AudioFormat getFormat() {
        return format;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
    }

    public float getLevel() {
        return javax.sound.sampled.AudioSystem.NOT_SPECIFIED;
    }
}
