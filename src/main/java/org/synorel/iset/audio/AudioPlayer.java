package org.synorel.iset.audio;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstraction of functionality that provides core audio playback capabilities.
 *
 * The audio player is implemented as a singleton; the implementation class is chosen by name and instantiated reflectively.
 */
abstract class AudioPlayer {

    private static final Logger LOG = LoggerFactory.getLogger(AudioPlayer.class);

    static void initDefaultImplementation() {
        setSingletonClassname(AudioPlayerJavasound.class.getName());
    }

    //------------------------------------
    // Singleton Class Definitions
    //------------------------------------

    private static final String DEFAULT_SINGLETON_CLASSNAME;

    static {
        // Static initializers run in textual order, and this block comes before the declarations
        // of singletonClassname, constructing and instance, so those fields must stay without
        // initializers: an initializer on singletonClassname would run after this block and
        // overwrite the name set here. While this call runs, DEFAULT_SINGLETON_CLASSNAME is still
        // null, so the reset inside setSingletonClassname briefly stores null before the Javasound
        // class name is assigned.
        initDefaultImplementation();
        // Captures the name chosen by initDefaultImplementation; resetSingleton restores this
        // value later.
        DEFAULT_SINGLETON_CLASSNAME = getSingletonClassname();
        singletonClassname = DEFAULT_SINGLETON_CLASSNAME;
    }

    // The constructor is not private so that subclasses can be instantiated
    // reflectively while keeping the singleton behavior.
    //
    /**
     * Abstract superclass constructor to support the singleton instantiation and protect against incorrect use of operators.
     */
    AudioPlayer() {
        // Only createInstance raises the flag. isConstructing needs the class lock that
        // createInstance holds, so a constructor call from another thread during creation waits,
        // then sees false and fails.
        if (!AudioPlayer.isConstructing()) {
            throw new IllegalStateException("Invalid attempt to call singleton constructor.");
        }

    }

    /**
     * Whether the singleton instance is currently being constructed. Only used to protect against accidental attempts to directly
     * call the constructor.
     *
     * @return true if in the constructor.
     */
    private synchronized static boolean isConstructing() {
        return AudioPlayer.constructing;
    }

    private static boolean constructing;

    /**
     * Set the flag that indicates if the type is currently in its constructor.
     */
    private synchronized static void setConstructing(boolean value) {
        AudioPlayer.constructing = value;
    }

    synchronized static void setSingletonClassname(String singletonClassname) {
        if (singletonClassname == null) {
            throw new IllegalArgumentException("singletonClassname parameter must not be null.");
        }

        // This must come before the assignment. resetSingleton restores the default name, so
        // swapping the two lines would lose the new name. It also drops the current instance, so
        // the next getInstance builds the newly named class.
        resetSingleton();
        AudioPlayer.singletonClassname = singletonClassname;
    }

    private synchronized static String getSingletonClassname() {
        return AudioPlayer.singletonClassname;
    }

    private static String singletonClassname;

    /**
     * Remove the current instance and restore the default implementation class name.
     */
    synchronized static void resetSingleton() {
        AudioPlayer.singletonClassname = DEFAULT_SINGLETON_CLASSNAME;
        AudioPlayer.instance = null;
    }

    /**
     * Return the current singleton instance, creating it if needed.
     *
     * @return AudioPlayer
     */
    synchronized static AudioPlayer getInstance() throws AudioPlayerException {
        // A failed creation leaves instance null, so the next call tries again.
        if (AudioPlayer.instance == null) {
            setInstance(createInstance());
        }
        return AudioPlayer.instance;
    }

    private static void setInstance(AudioPlayer instance) {
        AudioPlayer.instance = instance;
    }

    /**
     * Creates the singleton instance reflectively from the configured implementation class name, using its public no-argument constructor.
     *
     * @throws AudioPlayerException
     */
    private synchronized static AudioPlayer createInstance() throws AudioPlayerException {
        if (AudioPlayer.instance != null) {
            throw new AudioPlayerException(new IllegalStateException("A singleton instance already exists: " + AudioPlayer.instance.toString()));
        }

        String className = getSingletonClassname();
        if (className == null) {
            throw new AudioPlayerException(new IllegalStateException("Missing singleton implementation class name."));
        }

        Class implClass;
        try {
            implClass = Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new AudioPlayerException(cnfe);
        }

        Constructor constructor;
        try {
            // getConstructor finds only a public no-argument constructor, so every implementation
            // class needs one.
            constructor = implClass.getConstructor();
        } catch (NoSuchMethodException nsme) {
            throw new AudioPlayerException(nsme);
        }

        // The flag is raised only after the class and constructor are found, so lookup failures
        // never leave it set. The finally below clears it on every outcome.
        setConstructing(true);

        AudioPlayer singletonInstance = null;
        try {
            singletonInstance = (AudioPlayer) constructor.newInstance();
        } catch (InstantiationException ie) {
            throw new AudioPlayerException(ie);
        } catch (IllegalAccessException iae) {
            throw new AudioPlayerException(iae);
        } catch (IllegalArgumentException iae) {
            throw new AudioPlayerException(iae);
        } catch (InvocationTargetException ite) {
            throw new AudioPlayerException(ite);
        } finally {
            setConstructing(false);
        }

        return singletonInstance;

    }

    private static AudioPlayer instance;

    //------------------------------------
    // Coordinator Method Definitions
    //------------------------------------

    private final List<AudioUtil.UpdateListenerAdapter> updateListeners =
            Collections.synchronizedList(new ArrayList<AudioUtil.UpdateListenerAdapter>());

    // A single audio source (byte array or stream) and its format.
    //
    private AudioUtil.AudioDataFormat audioDataFormat;
    private byte[] audioDataBytes;
    private InputStream audioDataStream;
    private ProgressListener progressListener;

    /**
     * Apply the specified audio playback monitoring callback listener to the singleton instance.
     *
     * @param progressListener
     * @throws AudioPlayerException
     */
    static void setProgressListener(ProgressListener progressListener) throws AudioPlayerException {
        // Creates the singleton if needed. The listener stays until replaced or cleared by close.
        AudioPlayer.getInstance().applyProgressListener(progressListener);
    }

    private void applyProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    final ProgressListener getProgressListener() {
        return this.progressListener;
    }

    private void setAudioDataFormat(AudioUtil.AudioDataFormat audioDataFormat) {
        this.audioDataFormat = audioDataFormat;
    }

    final AudioUtil.AudioDataFormat getAudioDataFormat() {
        return this.audioDataFormat;
    }

    /**
     * String literals are interned, so every instance, and any other code that locks on
     * "dataLock", shares this one monitor.
     */
    private final String dataLockName = "dataLock";

    private void setAudioDataBytes(byte[] audioDataBytes) {
        // Synchronize changes with synchronized getAudioDataBytes method.
        //
        synchronized (dataLockName) {
            this.audioDataBytes = audioDataBytes;

            // Byte data and stream data are mutually exclusive.
            if (getAudioDataStream() != null) {
                this.audioDataStream = null;
            }
        }
    }

    final byte[] getAudioDataBytes() {
        synchronized (dataLockName) {
            return this.audioDataBytes;
        }
    }

    private void setAudioDataStream(InputStream audioDataStream) {
        // Synchronize changes with synchronized getAudioDataStream method.
        //
        synchronized (dataLockName) {
            this.audioDataStream = audioDataStream;

            // Stream data and byte data are mutually exclusive.
            if (getAudioDataBytes() != null) {
                this.audioDataBytes = null;
            }
        }
    }

    final InputStream getAudioDataStream() {
        synchronized (dataLockName) {
            return this.audioDataStream;
        }
    }

    /**
     * Configure the format and byte array that can be used to support future playback operations.
     *
     * @param audioDataFormat
     * @param audioDataBytes
     * @throws AudioPlayerException
     */
    static void setAudioData(AudioUtil.AudioDataFormat audioDataFormat, byte[] audioDataBytes) throws AudioPlayerException {
        // getInstance creates the singleton if none exists yet. The format is set outside
        // dataLockName, in a separate step from the data.
        AudioPlayer.getInstance().setAudioDataFormat(audioDataFormat);
        AudioPlayer.getInstance().setAudioDataBytes(audioDataBytes);
    }

    /**
     * Configure the stream that can be used to support future playback operations.
     *
     * @param audioDataFormat
     * @param inputStream
     * @throws AudioPlayerException
     */
    static void setAudioStream(AudioUtil.AudioDataFormat audioDataFormat, InputStream inputStream) throws AudioPlayerException {
        AudioPlayer.getInstance().setAudioDataFormat(audioDataFormat);
        AudioPlayer.getInstance().setAudioDataStream(inputStream);
    }

    /**
     * Configure the format and byte array, set the listener and begin non-blocking playback.
     */
    static void playAudioData(AudioUtil.AudioDataFormat audioDataFormat, byte[] audioDataBytes, ProgressListener progressListener) throws AudioPlayerException {
        AudioPlayer.setAudioData(audioDataFormat, audioDataBytes);
        AudioPlayer.setProgressListener(progressListener);
        AudioPlayer.startPlayback();
    }

    /**
     * Configure the format and stream, set the listener and begin non-blocking playback.
     *
     * @param audioStream
     * @param progressListener
     * @throws AudioPlayerException
     */
    static void playAudioStream(AudioUtil.AudioDataFormat audioDataFormat, InputStream audioStream, ProgressListener progressListener) throws AudioPlayerException {
        AudioPlayer.setAudioStream(audioDataFormat, audioStream);
        AudioPlayer.setProgressListener(progressListener);
        AudioPlayer.startPlayback();
    }

    /**
     * Validate the configured audio data and start playback on the singleton instance.
     *
     * @throws AudioPlayerException
     */
    static void startPlayback() throws AudioPlayerException {
        // The format is checked first. Only null data is rejected, so an empty byte array passes.
        if (AudioPlayer.getInstance().getAudioDataFormat() == null) {
            throw new AudioPlayerException(new IllegalStateException("<audioDataFormat> can not be null"));
        } else if (AudioPlayer.getInstance().getAudioDataBytes() == null && AudioPlayer.getInstance().getAudioDataStream() == null) {
            throw new AudioPlayerException(new IllegalStateException("<audioData>/<audioDataStream> can not be null"));
        } else {
            AudioPlayer.getInstance().playInternal();
        }
    }

    abstract void playInternal() throws AudioPlayerException;

    /**
     * Start playback and block until it ends, then stop playback.
     *
     * This implementation uses the wait-notify approach on the "LOCK_PLAYTOEND" lock.
     */
    static void playBlockUntilEnd() throws AudioPlayerException {
        AudioPlayer.startPlayback();

        // String literals are interned, so this local names one JVM-wide object. Whatever signals
        // the end of playback must call notify on the equal literal "LOCK_PLAYTOEND" while holding
        // its monitor.
        String LOCK_PLAYTOEND = "LOCK_PLAYTOEND";
        boolean interrupted = false;

        try {
            synchronized (LOCK_PLAYTOEND) {
                // Checking inside the lock skips the wait when playback has already ended, since
                // nothing would then be left to wake this thread. The loop waits again after a
                // wakeup that came before the end; its timeout covers a notify sent just before
                // the end is seen.
                if (AudioPlayer.isPlaying()) {
                    do {
                        LOCK_PLAYTOEND.wait(100);
                    } while (AudioPlayer.isPlaying());
                } else {
                    LOG.error("WARNING: playBlockUntilEnd is skipping wait.");
                }
            }
        } catch (final InterruptedException e) {
            // Let the method end, and keep the interrupt for the caller
            interrupted = true;
        }

        // Runs whether the wait ended by notify or by interruption.
        AudioPlayer.stopPlayback();
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Combination convenience method for setting audio data, setting listeners and blocking playback.
     *
     * @throws AudioPlayerException
     */
    static void playAudioDataBlocking(AudioUtil.AudioDataFormat audioDataFormat, byte[] audioDataBytes, ProgressListener progressListener) throws AudioPlayerException {
        AudioPlayer.setAudioData(audioDataFormat, audioDataBytes);
        AudioPlayer.setProgressListener(progressListener);

        AudioPlayer.playBlockUntilEnd();
    }

    static boolean isPlaying() throws AudioPlayerException {
        return AudioPlayer.getInstance().isPlayingInternal();
    }

    abstract boolean isPlayingInternal();

    static void stopPlayback() throws AudioPlayerException {
        AudioPlayer.getInstance().stopInternal();
    }

    abstract void stopInternal() throws AudioPlayerException;

    static void close() throws AudioPlayerException {
        // The finally releases the instance's resources and clears data, stream and progress
        // listener even if stopping throws. The singleton itself and its update listeners are
        // kept.
        try {
            AudioPlayer.stopPlayback();
        } finally {
            AudioPlayer.getInstance().releaseInternal();
            AudioPlayer.setAudioData(null, null);
            AudioPlayer.setAudioStream(null, null);
            AudioPlayer.setProgressListener(null);
        }
    }

    abstract void releaseInternal() throws AudioPlayerException;

    final List<AudioUtil.UpdateListenerAdapter> getUpdateListeners() {
        return this.updateListeners;
    }

    /**
     * Delegate pausing of playback to the singleton instance.
     *
     * @throws AudioPlayerException
     */
    static void pausePlayback() throws AudioPlayerException {
        AudioPlayer.getInstance().pauseInternal();
    }

    abstract void pauseInternal();

    /**
     * Register a listener with the audioPlayer for receiving playback update events.
     *
     * @param updateListener
     * @throws AudioPlayerException
     */
    static void addUpdateListener(AudioUtil.UpdateListenerAdapter updateListener) throws AudioPlayerException {
        // The synchronized list uses itself as its mutex. Holding it keeps the internal
        // registration and the list update together against other list operations. If
        // addUpdateListenerInternal throws, the listener is not added to the list. Duplicates are
        // kept, and removal drops one occurrence.
        synchronized (AudioPlayer.getInstance().getUpdateListeners()) {
            AudioPlayer.getInstance().addUpdateListenerInternal(updateListener);
            AudioPlayer.getInstance().getUpdateListeners().add(updateListener);
        }
    }

    abstract void addUpdateListenerInternal(AudioUtil.UpdateListenerAdapter updateListener) throws AudioPlayerException;

    /**
     * Unregister a listener with the audio player for receiving playback update events.
     *
     * @param updateListener
     * @throws AudioPlayerException
     */
    static void removeUpdateListener(AudioUtil.UpdateListenerAdapter updateListener) throws AudioPlayerException {
        synchronized (AudioPlayer.getInstance().getUpdateListeners()) {
            AudioPlayer.getInstance().removeUpdateListenerInternal(updateListener);
            AudioPlayer.getInstance().getUpdateListeners().remove(updateListener);
        }
    }

    abstract void removeUpdateListenerInternal(AudioUtil.UpdateListenerAdapter updateListener) throws AudioPlayerException;

    /**
     * Encodes the supplied byte array of audio into a string using the singleton instance.
     */
    static String encodeAudioData(byte[] audioData) throws IllegalArgumentException, AudioPlayerException {
        // Checked before getInstance, so null input never creates the singleton.
        if (audioData == null) {
            throw new IllegalArgumentException("audioData parameter cannot be null.");
        }

        return AudioPlayer.getInstance().encodeAudioDataInternal(audioData);
    }

    abstract String encodeAudioDataInternal(byte[] audioData) throws AudioPlayerException;

    //---------------------------
    // Exceptions
    //---------------------------

    /**
     * Checked exception to wrap errors occurring within the audio player.
     */
    public static final class AudioPlayerException extends Exception {

        static final long serialVersionUID = 5063301088725863345L;
        private final String _extraMsg;
        private final Throwable _origThrowable;

        AudioPlayerException(Throwable origThrowable) {
            this(null, origThrowable);
        }

        AudioPlayerException(String extraMessage, Throwable origThrowable) {
            super(origThrowable);
            this._extraMsg = extraMessage;
            this._origThrowable = origThrowable;
        }

        /**
         * Return the message of the wrapped exception, preceded by the extra message if one was given.
         *
         * @see Exception#getMessage()
         */
        @Override
        public String getMessage() {
            // Example: extra message "x" with a cause message "y" gives "x\nOriginal Exception:
            // y". With no extra message and no cause, the result is "Original Exception: is null".
            String extMsg = "Original Exception: " + (this._origThrowable == null ? "is null" : this._origThrowable.getMessage());

            if (this._extraMsg != null) {
                extMsg = this._extraMsg + "\n" + extMsg;
            }
            return extMsg;
        }

        /**
         * @see Exception#printStackTrace()
         */
        @Override
        public void printStackTrace() {
            this.printStackTrace(System.err);
        }

        /**
         * @see Exception#printStackTrace(PrintStream)
         */
        @Override
        public void printStackTrace(java.io.PrintStream printStream) {
            if (this._origThrowable == null) {
                printStream.println("Original Exception is null.");
            } else {
                this._origThrowable.printStackTrace(printStream);
            }

            // super(origThrowable) made the wrapped exception the cause, so this output prints it
            // again under "Caused by".
            super.printStackTrace(printStream);
        }

        /**
         * @see Exception#printStackTrace(PrintWriter)
         */
        @Override
        public void printStackTrace(java.io.PrintWriter printWriter) {
            if (this._origThrowable == null) {
                printWriter.println("Original Exception is null.");
            } else {
                this._origThrowable.printStackTrace(printWriter);
            }

            super.printStackTrace(printWriter);
        }
    }
}
