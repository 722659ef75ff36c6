package org.synorel.iset.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.TargetDataLine;

/**
 * An {@link AudioInputStream} that reports the number of bytes read to a
 * {@link ProgressListener}. The counts are delivered by a background thread
 * while the stream is being read. If no listener is set, nothing is reported.
 *
 * @see javax.sound.sampled.AudioInputStream
 */
public final class AudioInputStreamWithProgressListener extends AudioInputStream {

    private final ProgressListener listener;

    /**
     * Creates an AudioInputStream with progress indication.
     *
     * @param listener a listener that will receive update events, can be null
     * @param inputStream the InputStream to read from and monitor.
     * @param format the format of the stream
     * @param length the length in sample frames of the data in the stream
     */
    public AudioInputStreamWithProgressListener(ProgressListener listener, InputStream inputStream, AudioFormat format, long length) {
        super(inputStream, format, length);
        this.listener = listener;
        // Starts the thread only when a listener is set. With no listener nothing is counted or
        // reported.
        startUpdater();
    }

    /**
     * Creates an AudioInputStream with progress indication.
     *
     * @param listener a listener that will receive update events, can be null.
     * @param audioInputStream the AudioInputStream to read from and monitor.
     */
    public AudioInputStreamWithProgressListener(ProgressListener listener, AudioInputStream audioInputStream) {
        this(listener, audioInputStream, audioInputStream.getFormat(), audioInputStream.getFrameLength());
    }

    /**
     * Creates an AudioInputStream with progress indication from the specified
     * <code>TargetDataLine</code>.
     *
     * @param listener a listener that will receive update events, can be null.
     * @param line the TargetDataLine to read from and monitor.
     */
    public AudioInputStreamWithProgressListener(ProgressListener listener, TargetDataLine line) {
        super(line);
        this.listener = listener;
        startUpdater();
    }

    private void startUpdater() {
        if (listener != null) {
            running.set(true);
            progressThread.setDaemon(true);
            progressThread.setPriority(Thread.NORM_PRIORITY);
            progressThread.start();
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        final int retval = super.read(b, off, len);
        // End of stream (-1) is not counted.
        if (retval != -1 && listener != null) {
            bytesPending.addAndGet(retval);
        }
        return retval;
    }
    private final AtomicLong bytesPending = new AtomicLong(0);
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Field initializers run after super() and before the constructor body, so this thread exists
     * when startUpdater runs.
     */
    private final Thread progressThread = new Thread("AudioProgressUpdater") {
        @Override
        public void run() {
            try {
                // Waits 500 ms before the first report.
                Thread.sleep(500);
            } catch (InterruptedException e) {
   
            }
            while (running.get()) {                
                if (bytesPending.get() > 0) {
                    // report half of the pending bytes per update
                    final long chunk = bytesPending.get() / 2;
                    listener.bytesRead(chunk);
                    // Subtracts rather than resets, so bytes added by read() in the meantime are
                    // kept.
                    bytesPending.addAndGet(-chunk);
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
            }
            // Once stopped, the remainder goes out in one call, so the reports add up to the bytes
            // counted.
            if (bytesPending.get() > 0) {
                listener.bytesRead(bytesPending.get());
            }
        }
    };

    @Override
    public void close() throws IOException {
        super.close();
        // The loop sees this within one 300 ms sleep. If no thread was started, join returns at
        // once.
        running.set(false);
        try {
            progressThread.join(5000); // wait 5 seconds for finish.
        } catch (InterruptedException e) {
        }
    }
}
