package org.synorel.iset.audio;

import com.jcraft.jorbis.JOrbisException;
import com.jcraft.jorbis.VorbisByteArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.synorel.iset.audio.AudioMixer.AudioMixerException;
import org.synorel.iset.audio.AudioUtil.AudioDataFormat;
import org.synorel.iset.audio.AudioUtil.UpdateEvent;
import org.synorel.iset.audio.AudioUtil.UpdateListenerAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * AudioPlayer implementation that plays audio files to a line device.
 * 
 */

public class AudioPlayerJavasound extends AudioPlayer {
    private static final Logger log = LoggerFactory.getLogger(AudioPlayerJavasound.class);

    /**
     * Create a new ExecutorService.
     * 
     * @param threadName
     *            New thread name.
     * @return New ExecutorService.
     */
    static ExecutorService createExecutor(final String threadName) {
        ThreadFactory playerThreadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                log.debug("Thread factory for {} called.", threadName);
                Thread t = new Thread(r, threadName);
                if (!AudioUtil.isSkipThreadPriorityPlayback()) {
                    t.setPriority(AudioUtil.getThreadPriorityPlayback());
                }
                // Daemon threads do not keep the JVM alive if it exits during playback. The
                // executor is single-threaded, so its tasks run one at a time in submission order.
                t.setDaemon(true);
                return t;
            }
        };

        return Executors.newSingleThreadExecutor(playerThreadFactory);
    }

    private FutureTask<String> playFuture;

    private ExecutorService playExecutor;

    private FutureTask eventFuture;

    private ExecutorService eventExecutor;

    private synchronized ThreadPlayer getPlayThread() {
        return playThread;
    }

    private ExecutorService getEventExecutor() {
        // Executors are created lazily. After pauseInternal() has shut them down, a later call creates a new
        // one and clears shutDown.
        if (eventExecutor == null) {
            if (shutDown) {
                log.warn("(Event Executor)Player was shutdown. Should only occur in unit tests.");
                shutDown = false;
            }
            eventExecutor = createExecutor("PlayerEventExecutor");
        }

        return this.eventExecutor;
    }

    private void setEventFuture(FutureTask eventFuture) {
        this.eventFuture = eventFuture;
    }

    final FutureTask getEventFuture() {
        return eventFuture;
    }

    final ExecutorService getPlayExecutor() {
        if (playExecutor == null) {
            if (shutDown) {
                log.warn("(Player Executor)Player was shutdown. Should only occur in unit tests.");
                shutDown = false;
            }
            playExecutor = createExecutor("PlayerExecutor");
        }

        return this.playExecutor;
    }

    final FutureTask getPlayFuture() {
        return playFuture;
    }

    private void setPlayFuture(FutureTask<String> f) {
        this.playFuture = f;
    }

    /**
     * A non-null thread may only replace null. Passing null stores the finished thread's byte
     * count in framePosition.
     */
    private synchronized void setPlayThread(ThreadPlayer playThread) throws AudioPlayerException {
        if (this.playThread != null && playThread != null) {
            throw new AudioPlayerException(new RuntimeException("Play thread is not null."));
        }
        if (playThread == null && this.playThread != null) {
            setFramePosition(this.playThread.getBytesWritten());
        }
        this.playThread = playThread;
    }

    private void setFramePosition(long framePosition) {
        this.framePosition = framePosition;
    }

    private AtomicBoolean playing = new AtomicBoolean(false);

    private SourceDataLine sourceLine;

    private AudioInputStream inputStream;

    private boolean shutDown;

    private long framePosition;

    private ThreadPlayer playThread;

    private boolean isPlayingFlag() {
        return playing.get();
    }

    private void setPlaying(boolean playing) {
        this.playing.set(playing);
    }

    synchronized SourceDataLine getSourceLine() {
        return sourceLine;
    }

    private synchronized void setSourceLine(SourceDataLine sourceLine) throws AudioPlayerException {
        if (this.sourceLine != null && sourceLine != null) {
            throw new AudioPlayerException(new RuntimeException("SourceLine is not null."));
        }
        log.debug("setSourceLine() = {}", sourceLine);
        this.sourceLine = sourceLine;
    }

    private AudioInputStream getInputStream() {
        return inputStream;
    }

    final void setInputStream(AudioInputStream inputStream) throws AudioPlayerException {
        if (this.inputStream != null) {
            closeStream(this.inputStream);
        }
        this.inputStream = inputStream;
    }

    private AudioInputStreamWithProgressListener progressStream;

    /**
     * Start the play thread.
     * 
     * @throws AudioPlayerException
     *             Thrown by called methods.
     */
    @Override
    final void playInternal() throws AudioPlayerException {
        log.debug("entered implPlay");

        awaitPreviousPlay();

        // At this point the source line should not be busy (active state or busy), and
        // the previous playback thread should be complete.

        try {
            launchPlayThread();
        } catch (AudioPlayerException ape) {
            log.error("launchPlayThread() failed, resetting finished flag.", ape);
            throw ape;
        }

        log.debug("exited implPlay");
    }

    /**
     * Waits on the event future, not the play future. The event future completes only after the
     * play task's finish() and the listener notification, so a new play never overlaps the
     * previous line.
     */
    private void awaitPreviousPlay() throws AudioPlayerException {
        FutureTask f = getEventFuture();

        if (f != null) {

            try {
                // The 30-second limit bounds the whole remaining playback, drain included. A
                // longer clip still playing makes this throw.
                f.get(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                String msg = "Interrupted waiting for pending playback to finish.";
                log.error(msg);
                throw new AudioPlayerException(new RuntimeException(msg));
            } catch (TimeoutException e) {
                final String msg = "Timeout waiting for pending playback to finish.";
                log.error(msg);
                throw new AudioPlayerException(new RuntimeException(msg));
            } catch (ExecutionException e) {
                log.error("Exception Occurred in previous play.");
                // The cause is unwrapped, so a failure from finish() or a listener reaches the
                // caller as this exception's cause.
                throw new AudioPlayerException("Exception Occurred in previous play.", e.getCause());
            }
        }
    }

    private void launchPlayThread() throws AudioPlayerException {
        final String baseMessage = "Error playing audio format " + getAudioDataFormat() + " : ";

        AudioInputStream pcmInputStream = openPlaybackStream();

        // Target format: 16-bit signed little-endian PCM with the source's sample rate
        // and channel count.

        AudioFormat sourceFmt = new AudioFormat(pcmInputStream.getFormat().getSampleRate(), 16, pcmInputStream.getFormat()
                .getChannels(), true, false);

        AudioInputStream convertedInput = AudioSystem.getAudioInputStream(sourceFmt, pcmInputStream);

        progressStream = new AudioInputStreamWithProgressListener(getProgressListener(), convertedInput);
        pcmInputStream = progressStream;

        // This is where we find out if the system can handle our format or not.

        DataLine.Info sourceLineInfo = new DataLine.Info(SourceDataLine.class, sourceFmt);
        // This check runs before any line is obtained, so a rejected format leaves nothing to
        // release.
        if (!AudioSystem.isLineSupported(sourceLineInfo)) {
            throw new AudioPlayerException(new RuntimeException(baseMessage + "Format Unsupported: " + sourceLineInfo));
        }

        AudioInputStream playbackStream;

        // If the progress stream already reports the target format, it is played directly;
        // otherwise a further conversion to sourceFmt is applied.
        if (sourceFmt.matches(pcmInputStream.getFormat())) {
            playbackStream = pcmInputStream;
        } else {
            playbackStream = AudioSystem.getAudioInputStream(sourceFmt, pcmInputStream);
        }

        // We now have a player stream set on the available source line format.

        try {
            // setSourceLine() throws if a line is still held. The previous play's finish() must
            // therefore have cleared it, which awaitPreviousPlay() waits for.
            setSourceLine((SourceDataLine) AudioSystem.getLine(sourceLineInfo));
        } catch (LineUnavailableException e) {
            throw new AudioPlayerException(e);
        }

        // Listeners are attached only after a line is set, because addUpdateListenerInternal() does nothing while
        // getSourceLine() is null. Only entries that are also LineListeners are attached.
        for (int i = 0; i < getUpdateListeners().size(); i++) {
            if (getUpdateListeners().get(i) instanceof LineListener)
                addUpdateListenerInternal(getUpdateListeners().get(i));
        }

        // The line must be open before the play task calls getBufferSize(), so opening happens
        // here, before the task is submitted. A line that fails to open or attach is closed and
        // let go, so that the next play can set its own.
        try {
            getSourceLine().open(playbackStream.getFormat());
            attachMixer();
        } catch (LineUnavailableException e1) {
            getSourceLine().close();
            setSourceLine(null);
            throw new AudioPlayerException(e1);
        } catch (AudioPlayerException ape) {
            getSourceLine().close();
            setSourceLine(null);
            throw ape;
        }

        log.debug("starting ThreadPlayer");

        // The flag must be true before the play task starts, or playLoop would exit on its first
        // check without writing anything.
        setPlaying(true);

        setPlayThread(new ThreadPlayer(playbackStream, pcmInputStream));

        // The play future must be set before startEventTask(). The event task reads
        // getPlayFuture() and, if it finds null, finishes at once without waiting or notifying
        // listeners.
        setPlayFuture(new FutureTask<String>(getPlayThread()));

        startEventTask();

        // The event task is already queued on its own single-thread executor, where it blocks in
        // get() on this future. Submitting the play task on a separate executor keeps that wait
        // from stalling playback.
        getPlayExecutor().submit(getPlayFuture());

        log.debug("started ThreadPlayer");

    }

    void attachMixer() throws AudioPlayerException {
        try {
            AudioMixer.getInstance().setLine(getSourceLine());
        } catch (AudioMixerException ame) {
            throw new AudioPlayerException(ame);
        }
    }

    void detachMixer() throws AudioPlayerException {
        try {
            // We know we're removing the line.
            AudioMixer.getInstance().setLine(null);
        } catch (AudioMixerException ame) {
            throw new AudioPlayerException(ame);
        }
    }

    private AudioInputStream openPlaybackStream() throws AudioPlayerException {
        AudioInputStream returnStream = null;
        if (getInputStream() != null) {
            returnStream = getInputStream();
        } else {
            try {
                InputStream inputStream;
                if (getAudioDataBytes() != null) {
                    // Preloaded bytes take precedence over the stream. AudioSystem reads headers
                    // with mark/reset, so a stream without mark support is wrapped in a
                    // BufferedInputStream.
                    inputStream = new ByteArrayInputStream(getAudioDataBytes());
                } else if (getAudioDataStream().markSupported()) {
                    inputStream = getAudioDataStream();
                } else {
                    inputStream = new BufferedInputStream(getAudioDataStream());
                }

                // -1 is AudioSystem.NOT_SPECIFIED, so the wrapped raw stream has no known frame
                // length and is read until end of stream.
                int totalReadBytes = -1;

                if (AudioUtil.AudioDataFormat.AU.equals(getAudioDataFormat())) {
                    returnStream = new AudioInputStream(inputStream, AudioRecorderJavasound.FORMAT_ULAW_8000, totalReadBytes);

                } else {
                    if (AudioUtil.AudioDataFormat.PCM.equals(getAudioDataFormat())) {
                        // The header check reads through the same stream. It relies on mark/reset
                        // to leave the stream at its start before it is wrapped.
                        checkWavFormat(inputStream);
                        AudioInputStream audioStream = new AudioInputStream(inputStream, AudioRecorderJavasound.FORMAT_44100,
                                totalReadBytes);
                        if (Boolean.getBoolean(AudioUtil.UTEST_FORCE_FAST_PLAYBACK)) {
                            returnStream = fastPlaybackStream(inputStream);
                        } else {
                            returnStream = audioStream;
                        }
                    } else {
                        try {
                            if (Boolean.getBoolean(AudioUtil.UTEST_FORCE_FAST_PLAYBACK)) {
                                returnStream = fastPlaybackStream(inputStream);
                            } else {
                                returnStream = AudioSystem.getAudioInputStream(inputStream);
                            }
                        } catch (UnsupportedAudioFileException e) {
                            throw new AudioPlayerException("Expected format: " + getAudioDataFormat(), e);
                        }
                    }
                }
                log.debug("Playback audio format: {}", returnStream.getFormat());
            } catch (IOException e) {
                throw new AudioPlayerException(e);
            }
        }
        return returnStream;
    }

    private AudioInputStream fastPlaybackStream(InputStream input) throws IOException, AudioPlayerException {
        try {
            AudioInputStream originalStream = AudioSystem.getAudioInputStream(input);
            AudioFormat originalFormat = originalStream.getFormat();
            // The speed-up factor comes from a system property and defaults to 4. Example: 11025
            // Hz × 4 = 44100 Hz; 44100 Hz × 4 = 176400 Hz, which is capped at 96000 Hz.
            int speedUpFactor = Integer.getInteger(AudioUtil.UTEST_FAST_PLAYBACK_SPEED, 4);
            float modSpeedSampleRate = Math.min(originalFormat.getSampleRate() * speedUpFactor, 96000.0f);

            // Only the sample and frame rates change, with frame size and encoding kept. The same
            // bytes are therefore played back faster and at a higher pitch.
            AudioFormat modSpeedFormat = new AudioFormat(originalFormat.getEncoding(), modSpeedSampleRate,
                    originalFormat.getSampleSizeInBits(), originalFormat.getChannels(), originalFormat.getFrameSize(),
                    modSpeedSampleRate, originalFormat.isBigEndian());
            log.debug("Using Fast Playback, Original audio format: {}", originalFormat);
            return new AudioInputStream(originalStream, modSpeedFormat, originalStream.getFrameLength());
        } catch (UnsupportedAudioFileException e) {
            throw new AudioPlayerException("Error setting up fast playback with format: " + getAudioDataFormat(), e);
        }
    }

    /**
     * Validates this inputStream against the javax.sound.sampled.AudioFormat of
     * AudioRecorderJavasound.FORMAT_44100.
     * <em>This is a preliminary check. Most wave file problems will still not be detected until playback begins or fails.</em>
     * 
     * @param inputStream
     *            A raw input stream with a WAV header.
     * @throws AudioPlayerException
     *             Thrown from called methods.
     */
    static private void checkWavFormat(InputStream inputStream) throws AudioPlayerException {
        try {
            AudioFormat audioFormat;
            if (inputStream instanceof AudioInputStream) {
                audioFormat = ((AudioInputStream) inputStream).getFormat();
            } else {
                try {
                    AudioFileFormat audioFileFormat = AudioSystem.getAudioFileFormat(inputStream);
                    audioFormat = audioFileFormat.getFormat();
                } catch (UnsupportedAudioFileException e) {
                    // probably playing raw data.
                    log.debug("Wave playback format not checked. Probably playing raw capture.");
                    // A stream without a recognised file header is accepted without checking and
                    // played with the fixed format.
                    return;
                }

            }
            if (!AudioRecorderJavasound.FORMAT_44100.matches(audioFormat)) {
                throw new AudioPlayerException(new RuntimeException("Wrong WAV format. Expected format: "
                        + AudioRecorderJavasound.FORMAT_44100 + "; \nActual Format: " + audioFormat));
            }

        } catch (IOException e) {
            throw new AudioPlayerException("Expected format: " + AudioRecorderJavasound.FORMAT_44100, e);
        }
    }

    /**
     * Task that plays the audio stream through the source line.
     * 
     * It runs while the outer "playing" flag is set and cleans up the line and streams when done.
     * 
     */
    final private class ThreadPlayer implements Callable {
        private final AudioInputStream stream;

        private final AudioInputStream progressStream;

        private long bytesWritten;

        public ThreadPlayer(AudioInputStream stream, AudioInputStream progressStream) {
            this.stream = stream;
            this.progressStream = progressStream;
        }

        private void addBytes(long bytes) {
            bytesWritten += bytes;
        }

        long getBytesWritten() {
            return bytesWritten;
        }

        public String run() throws Exception {
            log.debug("ThreadPlayer.run() entered. Priority: {}", Thread.currentThread().getPriority());

            // One read fills at most the line's whole buffer, so each write() can block for up to
            // a buffer's playing time.
            byte buffer[] = new byte[getSourceLine().getBufferSize()];

            log.debug("Play buffer size: {}", buffer.length);

            try {

                getSourceLine().start();

                playLoop(buffer);

            } finally {

                log.debug("ThreadPlayer.run() in finally");
                finish();

            }

            log.debug("ThreadPlayer.run() exited");
            return "ok";
        }

        private void playLoop(byte[] buffer) throws IOException {
            int byteCount = 0;

            // The loop ends on end of stream (-1) or when stopInternal() or finish() clears the playing flag,
            // as an interrupt during the pause below also does.
            // write() blocks until the line accepts the data, which paces the loop to real-time
            // playback.
            while (isPlayingFlag()) {
                byteCount = stream.read(buffer, 0, buffer.length);

                if (byteCount == -1) {
                    // No data read and end of stream.
                    break;
                } else if (byteCount == 0) {
                    // If there's nothing in the output, wait a little bit and try again
                    try {
                        synchronized (this) {
                            // This is only a timed 100 ms pause before reading again; no code
                            // shown notifies this monitor.
                            wait(100);

                        }
                    } catch (InterruptedException ie) {
                        // Shutdown interrupts the task, which ends playback.
                        setPlaying(false);
                    }
                } else {
                    // The normal processing case. byteCount > 0
                    addBytes(byteCount);
                    getSourceLine().write(buffer, 0, byteCount);
                }

            }

            if (byteCount != -1 && !isPlayingFlag()) {
                log.debug("WARNING: Play thread ended stream before -1 read count.");
            }
        }

        /**
         * Stops playback, drains and closes the source line, removes the line listeners and closes the streams.
         */
        private void finish() throws AudioPlayerException {
            log.debug("Player run loop shutting down.");
            AudioPlayerException deferredException = null;
            try {
                log.debug("pre-set runnable false");
                // This is cleared first so that any reader of isPlayingFlag() sees playback as over
                // before the line is torn down.
                setPlaying(false); // For child threads to know we're done.
                try {
                    // Clearing the thread copies its bytesWritten into framePosition. A failure is
                    // deferred so the line and streams are still released, and it is rethrown at
                    // the end so the play future fails.
                    setPlayThread(null); // For this thread to know it's done.
                } catch (AudioPlayerException ape) {
                    deferredException = ape;
                    log.error(ape.getMessage(), ape);
                }
                log.debug("pre-sourceline drain stop flush close");

                SourceDataLine sourceLine = getSourceLine();

                if (sourceLine != null) {
                    // The mixer is detached while the line is still open. detachMixer() passes
                    // null, so it relies on the mixer holding only this line.
                    detachMixer();

                    boolean isActive = sourceLine.isActive();
                    boolean isRunning = sourceLine.isRunning();
                    boolean isOpen = sourceLine.isOpen();

                    String stateMessage = "SourceLine state:\n\t" + "isActive: " + isActive + "\n\t" + "isRunning: " + isRunning
                            + "\n\t" + "isOpen: " + isOpen + "\n";
                    log.debug(stateMessage);

                    // This version drains first.
                    log.debug("Performing drain.");
                    // drain() blocks until the queued audio has played, so the tail of the clip is
                    // heard before stop/flush/close discard the line.
                    sourceLine.drain();
                    log.debug("Finished drain.");
                    sourceLine.stop();
                    sourceLine.flush();
                    sourceLine.close();
                } else {
                    log.error("SourceLine was null in player finally. ************",
                            new IllegalStateException("sourceLine should not be null"));
                }

                log.debug("pre-remove adapter line listener");
                // Listeners must be removed before the line is cleared, because removeUpdateListenerInternal() does nothing
                // once getSourceLine() is null.
                for (int i = 0; i < getUpdateListeners().size(); i++) {
                    log.debug("pre-remove line listener");
                    if (getUpdateListeners().get(i) instanceof LineListener)
                        removeUpdateListenerInternal(getUpdateListeners().get(i));
                }

                log.debug("pre-set source line null");
                try {
                    setSourceLine(null);
                } catch (AudioPlayerException ape) {
                    log.error(ape.getMessage(), ape);
                }

                log.debug("pre-stream closes");
                try {
                    stream.close();
                    progressStream.close();
                } catch (IOException ioe) {
                    log.error(ioe.getMessage(), ioe);
                }
            } finally {
                log.debug("pre-set play finished true");
            }

            // A deferred failure makes the play future fail. The event task then throws instead of
            // sending FINISHED, and the next awaitPreviousPlay() reports it.
            if (deferredException != null) {
                throw deferredException;
            }
            log.debug("Player run loop shutting down completed.");

        }

        @Override
        public Object call() throws Exception {
            return run();
        }

    }

    private void startEventTask() {
        Callable eventTask = new Callable() {
            public String run() throws Exception {
                try {
                    if (getPlayFuture() != null) {
                        log.debug("PlayerEventExcecutor.run() waiting");

                        try {
                            // Wait for the play task to complete.
                            getPlayFuture().get();
                        } catch (InterruptedException ie) {
                            log.debug("Player event executor interrupted.", ie);
                            throw new AudioPlayerException(ie);
                        } catch (ExecutionException ee) {
                            log.debug("Player event executor exited with error.", ee);
                            throw new AudioPlayerException(ee);
                        }

                        // Notify the listeners that playback finished.
                        log.debug("pre-notify update listener adatpers");
                        UpdateEvent playFinishedEvent = new UpdateEvent(UpdateEvent.FINISHED, this);
                        // Every entry is cast to UpdateListenerAdapter, so the list must hold only
                        // adapters. Any other type throws ClassCastException here, and FINISHED is
                        // not delivered to later entries.
                        for (int i = 0; i < getUpdateListeners().size(); i++) {
                            log.debug("pre-notify update listener adatper: {}", i);
                            getUpdateListeners().get(i).dispatch(playFinishedEvent);
                        }
                    }

                    log.debug("PlayerEventExcecutor.run() exited");
                    return "ok";

                } finally {
                    // String literals are interned, so this monitor is shared with any code that
                    // synchronizes on the same "LOCK_PLAYTOEND" literal. Waiters are woken from
                    // the finally block whether playback ended normally, failed or was
                    // interrupted.
                    synchronized ("LOCK_PLAYTOEND") {
                        "LOCK_PLAYTOEND".notifyAll();
                    }
                }
            }

            @Override
            public Object call() throws Exception {
                return run();
            }
        };

        setEventFuture(new FutureTask(eventTask));

        getEventExecutor().submit(getEventFuture());
    }

    @Override
    final boolean isPlayingInternal() {
        FutureTask f = getEventFuture();
        // True from launch until playback, cleanup and the FINISHED notification are all complete.
        return f != null && !f.isDone();
    }

    @Override
    final void stopInternal() throws AudioPlayerException {

        // Clearing the flag makes the play loop stop at its next check. Audio already written is
        // still drained in finish() before the wait below returns.
        setPlaying(false); // For child threads to know we're done.

        try {
            awaitPreviousPlay();
        } catch (AudioPlayerException ape) {
            throw ape;
        } finally {
            // Using a new future for each provides a convenient signal to tell
            // when the previous play is complete.
            setPlayFuture(null); // Don't need the previous play instance any more.
            // The futures are cleared even when waiting failed, so the next play does not wait
            // again on a failed or timed-out task, and isPlayingInternal() reports false.
            setEventFuture(null); // Don't need the even instance any more.
        }

    }

    @Override
    final void releaseInternal() throws AudioPlayerException {
        setPlayThread(null); // For this thread to know it's done.
        setSourceLine(null);
        // setInputStream() closes the previously held stream before storing null.
        setInputStream(null);
    }

    @Override
    final void pauseInternal() {
        // shutdownNow() interrupts a running play or event task. The executors are then dropped so
        // the getters build new ones on next use.
        getPlayExecutor().shutdownNow();
        getEventExecutor().shutdownNow();
        playExecutor = null;
        eventExecutor = null;
        shutDown = true;
        log.debug("Player shutdown called.");
    }

    @Override
    final synchronized void addUpdateListenerInternal(UpdateListenerAdapter listener) {
        if (getSourceLine() != null) {
            LineListener playListener = (LineListener) listener;
            getSourceLine().addLineListener(playListener);
        }
    }

    @Override
    final synchronized void removeUpdateListenerInternal(UpdateListenerAdapter listener) {
        if (getSourceLine() != null) {
            LineListener playListener = (LineListener) listener;
            getSourceLine().removeLineListener(playListener);
        }
    }

    @Override
    final String encodeAudioDataInternal(byte[] inputAudio) throws AudioPlayerException {
        String formatString;

        AudioInputStream audioInputStream;
        try {
            audioInputStream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(inputAudio));
        } catch (UnsupportedAudioFileException e) {
            throw new AudioPlayerException(e);
        } catch (IOException e) {
            throw new AudioPlayerException(e);
        }

        try {
            formatString = audioInputStream.getFormat().toString();
        } finally {
            try {
                audioInputStream.close();
            } catch (IOException e) {
                // Unimportant error
            }
        }

        return formatString;
    }

    /**
     * Estimates the playback frame size for 16-bit samples: two bytes per channel.
     * 
     * @return Frame size in number of bytes.
     */
    public static int getPlaybackFrameSize(int channels) {
        // For example, 2 channels gives 4 and 1 channel gives 2.
        return 2 * channels;
    }

    static long getPCMTotalBytes(AudioDataFormat audioDataFormat, InputStream inputAudio, long totalBytes)
            throws AudioPlayerException {
        long returnTotal = 0L;

        if (AudioDataFormat.PCM.equals(audioDataFormat)) {
            // Only PCM is accepted here, and the given total is returned unchanged; every other
            // format is rejected.
            returnTotal = totalBytes;
        } else {
            throw new AudioPlayerException(new IllegalArgumentException("Invalid parameter value: audioDataFormat:"
                    + audioDataFormat + "\n" + "Use the Byte Array version of getPCMTotalBytes() instead."));
        }

        return returnTotal;

    }

    /**
     * This method calculate return PCM Byte count for several formats:
     * <ul>
     * <li>VORBIS</li>
     * <li>SPEEX</li>
     * <li>AU</li>
     * <li>GSM</li>
     * </ul>
     * 
     * For invalid formats, it will throw an AudioPlayerException with a IllegalArgumentException.
     * 
     * @param audioDataFormat
     *            - format (PCM format not supported)
     * @param inputAudio
     *            - Byte array with the encoded audio data
     * @return long - number of PCM Bytes
     * @throws AudioPlayerException
     *             For unsupported formats or unreadable audio.
     */
    static long getPCMTotalBytes(AudioDataFormat audioDataFormat, byte[] inputAudio) throws AudioPlayerException {
        long returnTotal;

        if (AudioDataFormat.PCM.equals(audioDataFormat)) {
            // Application using PCM format with method that only takes byte array.
            throw new AudioPlayerException(new IllegalArgumentException("Invalid parameter value: audioDataFormat:"
                    + audioDataFormat + "\nUse the InputStream version of getPCMTotalBytes() instead."));
        } else if (AudioDataFormat.VORBIS.equals(audioDataFormat)) {
            VorbisByteArray vba;
            try {
                vba = new VorbisByteArray(inputAudio);
            } catch (JOrbisException e) {
                throw new AudioPlayerException(e);
            } catch (IOException e) {
                throw new AudioPlayerException(e);
            }
            AudioInputStream audioInputStream = openStream(inputAudio);
            int channels;

            try {
                channels = audioInputStream.getFormat().getChannels();
                if (channels <= 0) {
                    // The stream is still closed by the finally block when this is thrown.
                    throw new IllegalStateException("Can't have zero or less audio channels");
                }
            } finally {
                closeStream(audioInputStream);
            }
            // The count from vba is multiplied by the frame size, 2 × channels. Example: 1000 × 4
            // = 4000 for stereo.
            returnTotal = vba.getPCMTotal() * getPlaybackFrameSize(channels);
        } else if (AudioDataFormat.SPEEX.equals(audioDataFormat)) {
            AudioInputStream speexStream = openStream(inputAudio);
            AudioFormat outputFormat = new AudioFormat(speexStream.getFormat().getSampleRate(), 16,
                    speexStream.getFormat().getChannels(), true, false);
            AudioInputStream inputStream = AudioSystem.getAudioInputStream(outputFormat, speexStream);
            long totalSpeexPCMBytes = 0;
            try {
                byte[] tmpPCMBytes = new byte[64 * 1024];
                int numRead;

                while ((numRead = inputStream.read(tmpPCMBytes, 0, tmpPCMBytes.length)) != -1) {
                    totalSpeexPCMBytes = totalSpeexPCMBytes + numRead;
                }
                // The bytes summed are the 16-bit PCM bytes, as outputFormat asks for.
                returnTotal = totalSpeexPCMBytes;

            } catch (IOException e) {
                throw new AudioPlayerException(e);
            } finally {
                try {
                    inputStream.close();
                    speexStream.close();
                } catch (IOException e) {
                    log.debug("Error closing audio stream.", e);
                }
            }
        } else if (AudioDataFormat.AU.equals(audioDataFormat)) {
            AudioInputStream audioInputStream = openStream(inputAudio);
            int channels;
            float au_length;
            try {
                channels = audioInputStream.getFormat().getChannels();
                au_length = audioInputStream.getFrameLength();
            } finally {
                closeStream(audioInputStream);
            }
            // Frames times the 16-bit frame size. Example: 8000 frames, mono: 8000 × 2 = 16000. If
            // the frame length is NOT_SPECIFIED (-1), the result is negative.
            returnTotal = (long) au_length * getPlaybackFrameSize(channels);
        } else if (AudioDataFormat.GSM.equals(audioDataFormat)) {
            // The GSM version of the audio has 9:1 compression ratio with PCM format
            returnTotal = 9 * inputAudio.length;
        } else {
            throw new AudioPlayerException(new IllegalArgumentException("Invalid parameter value: audioDataFormat:"
                    + audioDataFormat + "\n" + "Can't estimate decoded byte count."));
        }

        return returnTotal;
    }

    /**
     * Close Audio Stream.
     * 
     * @param audioInputStream
     *            Stream to close.
     * @throws AudioPlayerException
     *             IOException.
     */
    private static void closeStream(AudioInputStream audioInputStream) throws AudioPlayerException {
        try {
            audioInputStream.close();
        } catch (IOException e) {
            throw new AudioPlayerException(e);
        }
    }

    /**
     * Open an input stream from a byte array.
     * 
     * @param bytes
     *            Byte array
     * @return AudioInputStream.
     * @throws AudioPlayerException
     *             If the audio can't be read.
     */
    private static AudioInputStream openStream(byte[] bytes) throws AudioPlayerException {
        try {
            return AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes));
        } catch (UnsupportedAudioFileException e) {
            throw new AudioPlayerException(e);
        } catch (IOException e) {
            throw new AudioPlayerException(e);
        }
    }

}
