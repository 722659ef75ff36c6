/*
 * Offers one static front end for audio playback, recording, mixer routing, volume levels and
 * microphone checks, backed by a lazily created singleton whose concrete class is loaded by
 * reflection. The player, recorder, level and listener methods first call getInstance, so the
 * platform subclass exists and has run initialize before the static AudioPlayer, AudioRecorder and
 * AudioMixer helpers are touched. Playback methods route the mixer through setupMixerPlayback;
 * record switches it to microphone capture through setupMixerRecording, and recorderClose switches
 * it back. Volume defaults come from system properties and user preferences, while other tuning
 * values are read once from system properties at class load. doPCCheck chains playback, a
 * microphone check and a timed recording, then always tries closeAllAndRestoreState.
 */
package org.synorel.iset.audio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;

import org.synorel.audiodsp.AudioDSPListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for controlling audio playback and recording.
 * Use factory method {@link #getInstance()} to return the platform specific implementation of this class.
 */
public abstract class AudioUtil
{

    private static final Logger logger = LoggerFactory.getLogger(AudioUtil.class);


    /** The concrete class name of the platform implementation of this class. */
    private static final String defaultImplClassName = AudioUtilJavasound.class.getName();

    /**
     * Holds the class name used by createInstance. It is read under the class lock through
     * getImplClassName, and createInstance rejects a null value with an AudioUtilException.
     */
    private static       String implClassName        = defaultImplClassName;

    /**
     * True only while createInstance runs the reflective constructor call. The AudioUtil
     * constructor reads it to refuse construction from anywhere else.
     */
    private static boolean constructing;

    /**
     * The single shared instance, null until the first getInstance call succeeds; it is read and
     * written only from synchronized static methods.
     */
    private static AudioUtil instance;


    /**
     * Groups the stored recording and playback volumes, kept in the user preferences node for this
     * package, with system-property overrides for their defaults.
     */
    public static class AudioSettings {
        private static final Preferences prefs    = Preferences.userNodeForPackage(AudioUtil.class);

        /**
         * Preference keys; a value stored under either key takes priority over any default
         * computed below.
         */
        public static final String PREF_VTOOL_AUDIO_RECORDING_VOLUME  = "VTOOL.AUDIO.RECORDING.VOLUME";
        public static final String PREF_VTOOL_AUDIO_PLAYBACK_VOLUME   = "VTOOL.AUDIO.PLAYBACK.VOLUME";

        /**
         * Defaults on a 0 to 100 scale, used when neither a preference nor a valid system property
         * supplies a value.
         */
        public static final int DEFAULT_RECORDING_VOLUME = 75;
        public static final int DEFAULT_PLAYBACK_VOLUME = 15;
        
        /**
         * Works out a default first and then asks the preference store, so the default matters
         * only when no recording volume has been saved.
         */
        public static int getRecordingVolumFromPreference() {
        	int defRecVlum = DEFAULT_RECORDING_VOLUME;
        	
			 try {
				 // An empty or absent property leaves the default at 75. A value such as "abc"
				 // makes parseInt throw before the assignment, so the catch below logs it and 75
				 // remains.
				 String tmpRecVlum = System.getProperty("ibt.recording.volume");
				 if(tmpRecVlum != null && tmpRecVlum.length() > 0) {
					 defRecVlum = Integer.parseInt(tmpRecVlum);
					 // Out-of-range values fall back too: a property of "120" parses to 120, fails
					 // the 0 to 100 check and becomes 75, while "40" is kept as 40.
					 if(defRecVlum < 0 || defRecVlum > 100) {
						 defRecVlum = DEFAULT_RECORDING_VOLUME;
					 }
				 } 
			} catch(Throwable th) {
				// Any Throwable is caught and only logged, so a bad property never stops the
				// volume lookup.
				logger.info("Passed recording volume is not valid.  Error {}", th.getMessage());
			} 
        	
        	// A saved preference wins over the computed default; for example, if 60 was saved
        	// earlier, 60 comes back even when the property says 40.
        	return prefs.getInt(PREF_VTOOL_AUDIO_RECORDING_VOLUME, defRecVlum);
        }
        
        /**
         * Same steps as the recording version, with the "ibt.playback.volume" property and a
         * built-in default of 15.
         */
        public static int getPlaybackVolumFromPreference() {
        	int defPlayVlum = DEFAULT_PLAYBACK_VOLUME;
        	try {
				 String tmpPlayVlum = System.getProperty("ibt.playback.volume");
				 if(tmpPlayVlum != null && tmpPlayVlum.length() > 0) {
					 defPlayVlum = Integer.parseInt(tmpPlayVlum);
					 if(defPlayVlum < 0 || defPlayVlum > 100) {
						 defPlayVlum = DEFAULT_PLAYBACK_VOLUME;
					 }
				 } 
			} catch(Throwable th) {
				logger.info("Passed playback volume is not valid.  Error {}", th.getMessage());
			} 
        	
        	
        	// A saved playback preference overrides the system property, which only shapes the
        	// fallback.
        	return prefs.getInt(PREF_VTOOL_AUDIO_PLAYBACK_VOLUME, defPlayVlum);
        }
        
        /**
         * Stores the value exactly as given; the 0 to 100 range check applies only to the
         * system-property defaults, not to values saved here.
         */
        public static void setRecordingVolumInPreference(int volume) {
        	prefs.putInt(PREF_VTOOL_AUDIO_RECORDING_VOLUME, volume);
        }
        
        public static void setPlaybackVolumInPreference(int volume) {
        	prefs.putInt(PREF_VTOOL_AUDIO_PLAYBACK_VOLUME, volume);
        }
    }
    
    /**
     * Returns whether {@link #createInstance()} is currently constructing
     * the singleton instance.
     */

    private static synchronized boolean isConstructing()
    {
        // Shares the class lock with getInstance and createInstance; Java locks are reentrant, so
        // the constructor can call this while createInstance holds the lock in the same thread.
        return constructing;
    }


    /**
     * Set whether {@link #createInstance()} is currently constructing
     * the singleton instance.
     */

    private static synchronized void setConstructing(boolean constructing)
    {
        AudioUtil.constructing = constructing;
    }


    /**
     * Constructor that should only be called by {@link #createInstance()}
     * or {@link #getInstance()}.
     */

    AudioUtil()
    {
        // A subclass constructor reaches this check through its super call, so any construction
        // outside createInstance throws, because the flag is raised only around
        // constructor.newInstance().
        if (!isConstructing()) {

            throw new IllegalStateException(
                    "Invalid attempt to call singleton constructor.");
        }
    }


    /**
     * Returns the classname of the singleton's desired concrete
     * implementation class.
     */

    private static synchronized String getImplClassName()
    {
        return implClassName;
    }


    /**
     * Returns the singleton instance.  If the singleton was not
     * previously instantiated, invokes {@link #createInstance()} to
     * create it.
     *
     * @throws AudioUtilException If there is a problem creating
     * the singleton instance.
     */

    static synchronized AudioUtil getInstance()
        throws AudioUtilException  {

        // Lazy creation happens at most once under the class lock; later calls return the stored
        // instance without running initialize again.
        if (instance == null) {
            // The instance is stored before initialize runs, so code inside initialize that calls
            // getInstance gets this object rather than starting a second creation.
            setInstance(createInstance());
            instance.initialize();
        }

        return instance;
    }

    private static void setInstance(AudioUtil instance) {
        AudioUtil.instance = instance;
    }



    /**
     * Factory method that dynamically loads and instantiates
     * the concrete implementation of this abstract class.
     *
     * @throws AudioUtilException If a previous call created an
     * instance, or if the instance cannot be created.
     */

    private static synchronized AudioUtil createInstance()
        throws AudioUtilException {

        // Guards against a second instance even if createInstance is reached while one is already
        // stored.
        if (instance != null) {
            throw new AudioUtilException(
                new IllegalStateException(
                    "A singleton instance already exists: "
                    + instance.toString()));
        }

        String className = getImplClassName();

        if (className == null) {
            throw new AudioUtilException(
                new IllegalStateException(
                    "Missing singleton implementation class name."));
        }

        Class impl;
        try {
            // Loads the class named by implClassName, by default AudioUtilJavasound; a missing
            // class becomes an AudioUtilException.
            impl = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new AudioUtilException(e);
        }

        Constructor constructor;
        try {
            // getConstructor finds only a public no-argument constructor, so the implementation
            // class must declare one.
            constructor = impl.getConstructor();
        }
        catch (NoSuchMethodException e) {
            throw new AudioUtilException(e);
        }

        // The flag is raised right before the reflective call and cleared in finally, so a failed
        // construction cannot leave it set for later direct construction attempts.
        setConstructing(true);
        try {
            return (AudioUtil) constructor.newInstance();
        }
        catch (InstantiationException e) {
            throw new AudioUtilException(e);
        }
        catch (IllegalAccessException e) {
            throw new AudioUtilException(e);
        }
        catch (IllegalArgumentException e) {
            throw new AudioUtilException(e);
        }
        catch (InvocationTargetException e) {
            // An exception thrown inside the subclass constructor, including the
            // IllegalStateException from the guard above, arrives wrapped in
            // InvocationTargetException and is wrapped once more here.
            throw new AudioUtilException(e);
        }
        finally {
            setConstructing(false);
        }
    }



    /**
     * Finish initialization of this class.
     */

    abstract void initialize();


    /**
     * Sets the playback volumes and path for playing system sound.
     */
    static void setupMixerPlayback() throws AudioUtilException {
        try {
            // Routes the mixer for output: CD muted where supported, master and WAV unmuted, and
            // microphone monitoring muted when that control exists, then WAV is aligned with
            // master.
            logger.info("setupMixerPlayback");
            // Only the CD mute depends on isSupported; the master, WAV and level calls below run
            // whatever isSupported returns.
            if(AudioMixer.isSupported()) {
                AudioMixer.setMuteCDPlay(true);
            }
            AudioMixer.setMuteMasterPlay(false);
            logger.info("setupMixerPlayback : UNMUTE Playback");
            AudioMixer.setMuteWavPlay(false);
            if(AudioMixer.hasMicPlayControl()) {
                logger.info("setupMixerPlayback : MUTE Recording");
                AudioMixer.setMuteMicPlay(true);
            }
            // Runs last so any difference between WAV and master left by earlier routing is
            // settled with master's level.
            syncPlaybackLevels();
        }
        catch (AudioMixer.AudioMixerException e) {
            throw new AudioUtilException(e);
        }
    }

    /**
     * Sets the playback volumes and path for recording audio.
     */
    static void setupMixerRecording() throws AudioUtilException {
        try {
            // Routes the mixer for capture: sets the microphone record level from preferences,
            // selects the microphone as source and mutes WAV playback so played audio is not
            // captured.
            logger.info("setupMixerRecording");
            if(AudioMixer.isSupported()) {
                AudioMixer.setMuteCDPlay(true);
            }
            // Uses the stored or property-derived recording volume (75 by default), not whatever
            // level the mixer last had.
            AudioMixer.setLevelMicRec(AudioSettings.getRecordingVolumFromPreference());
            AudioMixer.setSelectMicRec();
            AudioMixer.setMuteMasterPlay(false);
            logger.info("setupMixerRecording : MUTE Playback");
            AudioMixer.setMuteWavPlay(true);
            // When a microphone monitoring control exists it is unmuted at the feedback level, 30
            // unless the MicFeedbackLevelDuringRecord property was set at class load.
            if(AudioMixer.hasMicPlayControl()) {
                logger.info("setupMixerRecording : UNMUTE Recording");
                AudioMixer.setMuteMicPlay(false);
                AudioMixer.setLevelMicPlay(getMicFeedbackLevelDuringRecord());

            }
            syncPlaybackLevels();
        }
        catch (AudioMixer.AudioMixerException e) {
            throw new AudioUtilException(e);
        }
    }

    /**
     * Sets the volume level of WAV and master volumes to the specified value. If no mutes or playback paths have been changed,
     * this will set the global playback volume to the specified value.
     */
    public static void setLevelPlay(int nLevel)
    throws AudioUtilException {
        // Called only for its side effect of making sure the singleton exists and is initialized;
        // the returned instance is not used here or in the similar calls below.
        getInstance();

        try {
            // Master and WAV are both set to the same value so that syncPlaybackLevels then finds
            // them equal.
            AudioMixer.setLevelMasterPlay(nLevel);
            AudioMixer.setLevelWavPlay(nLevel);
        }
        catch (AudioMixer.AudioMixerException e) {
            throw new AudioUtilException(e);
        }
    }

    /**
     * @returns the WAV and Master playback volume level. If they differ, the WAV level will be set to match the Master level
     */
    public static int getLevelPlay()
    throws AudioUtilException {
        getInstance();
        try {
            // Returns master's level and, as a side effect, may change the WAV level to match it.
            return syncPlaybackLevels();
        }
        catch (AudioMixer.AudioMixerException e) {
            throw new AudioUtilException(e);
        }
    }

    /**
     * Sets the recording volume to the specified value.
     */
    public static void setLevelRecord(int nLevel)
    throws AudioUtilException
    {
        getInstance();
        try { AudioMixer.setLevelMicRec(nLevel); }
        catch (AudioMixer.AudioMixerException e) {
            throw new AudioUtilException(e);
        }
    }

    /**
     * @returns the current recording volume.
     */
    public static int getLevelRecord()
    throws AudioUtilException {
        getInstance();
        try { return AudioMixer.getLevelMicRec(); }
        catch (AudioMixer.AudioMixerException e) {
            throw new AudioUtilException(e);
        }
    }

    /**
     * Helper function to examine the master and WAV playback levels, and if they are different,
     * use the master value and set the WAV value.
     * @return The currently set playback level.
     * @throws AudioMixer.AudioMixerException
     * @throws AudioUtilException
     */
    private static int syncPlaybackLevels()
    throws AudioMixer.AudioMixerException, AudioUtilException {
        // Master is the reference: with master at 40 and WAV at 55, setLevelPlay(40) sets both to
        // 40 and 40 is returned; with both at 40 nothing is written.
        int nMaster = AudioMixer.getLevelMasterPlay();
        int nWav = AudioMixer.getLevelWavPlay();
        if (nMaster != nWav) {
            logger.debug("setting Wav volume level ({}) to match Master volume level: {}", nWav, nMaster);
            // setLevelPlay calls getInstance again; the class lock is reentrant and the instance
            // already exists, so this only reaches the mixer calls.
            setLevelPlay(nMaster);
        }
        return nMaster;
    }

    /**
     * Plays the byte array as audio data.
     */
    public static void play(AudioDataFormat type, byte[] audioArray, ProgressListener listener)
        throws AudioUtilException, AudioPlayer.AudioPlayerException {
        getInstance();
        setupMixerPlayback();
        // Mixer routing is set before the data reaches the player, so the WAV path is unmuted when
        // playback starts.
        AudioPlayer.playAudioData(type, audioArray, listener);
    }

    /**
     * Stream form of play; it sets up the mixer the same way and hands the InputStream to
     * AudioPlayer.playAudioStream.
     */
    public static void play(AudioDataFormat type, InputStream audioInStream, ProgressListener listener)
        throws AudioUtilException, AudioPlayer.AudioPlayerException {
        getInstance();
        setupMixerPlayback();
        AudioPlayer.playAudioStream(type, audioInStream, listener);
    }

    /**
     * Plays the byte array as audio data. This method does not return until the playback is complete.
     */
    public static void playBlockUntilEnd(AudioDataFormat type, byte[] audioArray, ProgressListener listener)
        throws AudioUtilException, AudioPlayer.AudioPlayerException {
        getInstance();
        setupMixerPlayback();
        // Uses the blocking player call, which doPCCheck relies on so that one clip ends before
        // the next step starts.
        AudioPlayer.playAudioDataBlocking(type, audioArray, listener);
    }



    /**
     * Stops/closes the audio player.
     *
     * @throws AudioPlayer.AudioPlayerException when there is an error
     */
    public static void playerClose()
        throws AudioUtilException, AudioPlayer.AudioPlayerException {
        getInstance();
        // Closes the player only; mixer routing is left as it was.
        AudioPlayer.close();
    }


    /**
     * Returns whether the player is running.
     */
    public static boolean isRunningPlayer()
        throws AudioUtilException, AudioPlayer.AudioPlayerException {
        getInstance();
        return AudioPlayer.isPlaying();
    }

    /**
     * Returns a description of the audio format and other information of the data
     */
    public static String getAudioFormatInfo(byte[] audioArray)
        throws IllegalArgumentException, AudioPlayer.AudioPlayerException, AudioUtilException {
        getInstance();
        // Builds the description through AudioPlayer.encodeAudioData; no mixer setup is done.
        return AudioPlayer.encodeAudioData(audioArray);
    }

    /**
     * Records audio to the AudioDataStream whose contents can be returned by <tt>getAudioDataStreamRecorder()</tt>.
     */
    public static void record(AudioDataFormat type)
        throws AudioUtilException, AudioRecorder.AudioRecorderException {
        getInstance();
        // Mixer routing for capture is set up before the format is chosen and recording starts.
        setupMixerRecording();
        // The format must be set before record() so the recorder uses it for this recording.
        AudioRecorder.setDataFormat(type);
        AudioRecorder.record();
    }

    /**
     * Returns an InputStream with access to the contents of the last recording.
     */
    public static InputStream getAudioDataStreamRecorder()
        throws AudioUtilException, AudioRecorder.AudioRecorderException {
        getInstance();
        // Returns the recorder's stream for the last recording; read it after recording has
        // stopped to get the whole capture.
        return AudioRecorder.getInputStream();
    }


    /**
     * Stops/closes the audio recorder.
     *
     * @throws AudioRecorder.AudioRecorderException when there is an error
     */
    public static void recorderClose()
        throws AudioUtilException, AudioRecorder.AudioRecorderException {
        getInstance();
        // Shuts the recorder down first and then puts the mixer back on the playback path, undoing
        // setupMixerRecording.
        AudioRecorder.shutdown();
        setupMixerPlayback();
    }


    /**
     * Returns whether the recorder is running.
     */
    public static boolean isRunningRecorder()
        throws AudioUtilException, AudioRecorder.AudioRecorderException {
        getInstance();
        return AudioRecorder.isRecording();
    }



    public static UpdateListenerAdapter createUpdateListenerAdapter(
            UpdateListener listener)
        throws AudioUtilException {

        // Creates the singleton if needed and lets the platform subclass build the adapter that
        // wraps the listener.
        return getInstance().adapt(listener);
    }


    /**
     * Each platform subclass supplies its own adapter type, since UpdateListenerAdapter is
     * abstract and its constructor is package-private.
     */
    abstract UpdateListenerAdapter adapt(UpdateListener listener);


    public static void addPlayerUpdateAdapter(UpdateListenerAdapter adapter)
        throws AudioUtilException, AudioPlayer.AudioPlayerException {
        getInstance();
        AudioPlayer.addUpdateListener(adapter);
    }


    public static void removePlayerUpdateAdapter(UpdateListenerAdapter adapter)
        throws AudioUtilException, AudioPlayer.AudioPlayerException {
        getInstance();
        AudioPlayer.removeUpdateListener(adapter);
    }


    public static void addRecorderUpdateAdapter(UpdateListenerAdapter adapter)
        throws AudioUtilException, AudioRecorder.AudioRecorderException {

        getInstance();
        AudioRecorder.addUpdateListener(adapter);
    }


    public static void removeRecorderUpdateAdapter(UpdateListenerAdapter adapter)
        throws AudioUtilException, AudioRecorder.AudioRecorderException {

        getInstance();
        AudioRecorder.removeUpdateListener(adapter);
    }

    /**
     * Passes the listener to AudioRecorder; doPCCheck uses this to attach its PCCheckListener
     * before the microphone check.
     */
    public static void setRecorderDSPListener(AudioDSPListener dspListener)
            throws AudioUtilException {

        getInstance();
        AudioRecorder.setDspListener(dspListener);
    }

    public static AudioDSPListener getRecorderDSPListener()
            throws AudioUtilException {
        getInstance();
        return AudioRecorder.getDspListener();
    }


    public static void closeAllAndRestoreState()
        throws AudioUtilException  {

        // Stops any running mic check first, so no analysis still owns audio input while player,
        // recorder and mixers are closed.
        resetMicCheck();

        // If playerClose throws, pausePlayback is skipped; any exception here also skips the
        // recorder and mixer steps below.
        try { AudioUtil.playerClose(); AudioPlayer.pausePlayback();        }
        catch (AudioPlayer.AudioPlayerException e) {
            throw new AudioUtilException(e);
        }
        // recorderClose also switches the mixer back to playback routing before the mixers are
        // closed.
        try { AudioUtil.recorderClose();  }
        catch (AudioRecorder.AudioRecorderException e) {
            throw new AudioUtilException(e);
        }
        // Closing the mixers comes last, after both player and recorder have let go of them.
        try { AudioMixer.closeMixers(); }
        catch (AudioMixer.AudioMixerException e) {
            throw new AudioUtilException(e);
        }

    }

    /**
     * Start doing a mic check (recording and analyzing the incoming audio).
     *
     * @return The audio level determined by the check, or -1 when a forced test
     * pause was requested.
     *
     * @param micCheckListener a listener that will be notified about the mic check.
     *
     * @throws MicrophoneCheckException If the microphone check fails.
     */

    public static int checkMicrophone(AudioLevel.MicCheckListener micCheckListener)
        throws MicrophoneCheckException {

        // Notify AudioLevel Class that the mic check is starting
        AudioLevel.setMicCheckInProgress(true);

        // The finally clears the in-progress flag on every path: forced failure, forced pause, a
        // normal result or an exception from examineInputLevel.
        try {


            // Test hooks for introducing error conditions.
            if (Boolean.getBoolean(UTEST_FORCE_MIC_LEVEL_FAIL)) {
                // Pause for an amount of time determined by system property.
                try {
                    // First test hook: when the ForceMicFail property equals "true" (any case),
                    // sleep for ForceMicPauseMillis, 10000 ms if unset, and then fail.
                    Thread.sleep(
                            Long.getLong(UTEST_SYSPROP_FORCE_MIC_PAUSE_MILLIS,UTEST_FORCE_MIC_LEVEL_PAUSE_MILLIS));
                } catch (InterruptedException ex) {
                    // The interrupt is consumed here, and the forced failure below is still
                    // thrown.
                    ex.getMessage();
                }
                throw new MicrophoneCheckException(
                        new AudioLevel.AudioLevelException(
                                new RuntimeException("Forced failure of Microphone check.")));
            }
            else
            if (System.getProperty(UTEST_FORCE_MIC_LEVEL_FAIL) != null) {
                // Pause for an amount of time determined by system property.
                try {
                    // Second hook: any other non-null ForceMicFail value, such as "pause", sleeps
                    // the same way and returns -1 instead of a level, even when the sleep is
                    // interrupted.
                    Thread.sleep(
                            Long.getLong(UTEST_SYSPROP_FORCE_MIC_PAUSE_MILLIS,UTEST_FORCE_MIC_LEVEL_PAUSE_MILLIS));
                    return -1;
                } catch (InterruptedException ex) {
                    ex.getMessage();
                    return -1;
                }
            }
            // Normal path: the level comes from AudioLevel.examineInputLevel, and its
            // AudioLevelException is wrapped in MicrophoneCheckException.
            try { return AudioLevel.examineInputLevel(micCheckListener); }
            catch (AudioLevel.AudioLevelException e) {
                throw new MicrophoneCheckException(e);
            }

        } finally {

            // Notify AudioLevel Class that the mic check is done.
            AudioLevel.setMicCheckInProgress(false);

        }
    }

    public static boolean isRunningMicCheck() {
        // Reads the same flag that checkMicrophone sets on entry and clears in its finally.
        return AudioLevel.isMicCheckInProgress();
    }

    private static void resetMicCheck() {
        AudioLevel.stopMicCheckIfRunning();
    }



    /**
     * Reads a complete file into a byte array and returns the byte array.
     */
    public static byte [] getByteArrayFromFile(File file)
        throws IOException {

        // Opens the stream before the try, so a missing file throws without anything to close;
        // after that the stream is closed in finally whatever happens.
        FileInputStream fis = new FileInputStream(file);
        try {
            ByteArrayOutputStream out
                = new ByteArrayOutputStream((int) file.length());
            byte [] buf = new byte[1024];
            int len = 0;
            // Reads in 1024-byte chunks and writes only the len bytes actually read, so a short
            // final read adds no stale bytes.
            while ((len = fis.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
        finally {
            fis.close();
        }
    }



    /**
     * Wraps an exception accessing the singleton or its methods.
     */


    public static final class AudioUtilException
        extends Exception
    {

        static final long serialVersionUID = -2510293466086302016L;

        /**
         * The wrapped exception is kept only in this field and not passed to the superclass, so
         * getCause() returns null and the original is reached through getMessage and the
         * printStackTrace overrides.
         */
        private final Exception _origException;

        AudioUtilException(Exception e)
        {
            _origException = e;
        }

        @Override
        public String getMessage()
        {
            // Wrapping a ClassNotFoundException whose message is "com.x.Impl" gives "Original
            // Exception: com.x.Impl".
            return "Original Exception: " + _origException.getMessage();
        }

        @Override
        public void printStackTrace()
        {
            // Prints the original trace first and then the wrapper's own, so both the failure site
            // and the wrapping site show up.
            _origException.printStackTrace();
            super.printStackTrace();
        }

        @Override
        public void printStackTrace(PrintStream s)
        {
            _origException.printStackTrace(s);
            super.printStackTrace(s);
        }

        @Override
        public void printStackTrace(PrintWriter s)
        {
            _origException.printStackTrace(s);
            super.printStackTrace(s);
        }
    }


    /**
     * Callback for player and recorder updates; it is wrapped by an UpdateListenerAdapter before
     * registration.
     */
    public interface UpdateListener {
        public void audioUpdate(UpdateEvent evt);
    }

    /**
     * Holds one listener and forwards events to it; subclasses come from each platform's adapt
     * method.
     */
    abstract public static class UpdateListenerAdapter
    {
        private final UpdateListener listener;

        UpdateListenerAdapter(UpdateListener listener)
        {
            this.listener = listener;
        }

        final UpdateListener getListener()
        {
            return listener;
        }

        /**
         * Calls the wrapped listener directly in the caller's thread with no filtering.
         */
        final void dispatch(UpdateEvent event)
        {
            getListener().audioUpdate(event);
        }
    }

    /**
     * Extends AudioDSPListener so one object can serve both as the recorder's DSP listener and as
     * the receiver of PC check steps in doPCCheck.
     */
    public interface PCCheckListener extends AudioDSPListener {
        public void pcCheckActionPerformed(PCCheckEvent evt);
    }


    /**
     * The private constructor means the two constants below are the only instances, so events can
     * be compared by identity.
     */
    public final static class PCCheckEvent
    {
        /**
         * Sent by doPCCheck after the microphone check and the follow-up clip succeed, and the
         * record-stopped event after the timed recording ends.
         */
        public final static PCCheckEvent PCC_EVENT_MICCHECK_SUCCESS   = new PCCheckEvent("MicCheckSucceeded");
        public final static PCCheckEvent PCC_EVENT_RECORD_STOPPED = new PCCheckEvent("RecordingStopped");


        private final String name;

        private PCCheckEvent(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }


        @Override
        public String toString()
        {
            return getName();
        }

    }


    public final static class UpdateEvent
    {
        /**
         * Fixed set of event types, each created once with a private constructor so identity
         * comparison works.
         */
        public final static EventType PREFETCHED = new EventType("PrefetchComplete");
        public final static EventType START = new EventType("Start");
        public final static EventType STOP = new EventType("Stop");
        public final static EventType ENDOFMEDIA = new EventType("EndOfMedia");
        public final static EventType FINISHED = new EventType("Finished");
        /**
         * The constant name is spelled as shown, and callers must use that spelling.
         */
        public final static EventType UNKONWN = new EventType("Unknown");

        private final EventType type;
        private final Object source;
        private final String msg;

        public final static class EventType
        {
            private final String name;

            private EventType(String name)
            {
                this.name = name;
            }

            @Override
            public String toString()
            {
                return name;
            }
        }

        UpdateEvent(EventType type, Object source)
        {
            // Events built this way have a null message, which toString then leaves out.
            this(type, source, null);
        }
        
        UpdateEvent(EventType type, Object source, String msg)
        {
            this.type = type;
            this.source = source;
            this.msg = msg;
        }

        public EventType getType()
        {
            return type;
        }

        public Object getSource()
        {
            return source;
        }

        public Object getMsg()
        {
            return msg;
        }


        @Override
        public String toString()
        {
            // The message is appended without a separator: type START, source "p" and message
            // "done" give "...;Type:Start;Source:pdone".
            return super.toString()
                    + ";Type:" + getType()
                    + ";Source:" + getSource()
                    + (getMsg() == null ? "" : getMsg());
                    
        }

    }
    /**
     * Exception for when {@link AudioUtil#checkMicrophone(AudioLevel.MicCheckListener)} fails.
     */

    public final static class MicrophoneCheckException
        extends Exception
    {

        static final long serialVersionUID = 3766575959413313138L;

        private final AudioLevel.AudioLevelException _origException;

        MicrophoneCheckException(AudioLevel.AudioLevelException e)
        {
            // The superclass gets the plain original message, but the getMessage override below
            // still returns it with the "Original Exception: " prefix.
            super(e.getMessage());
            _origException = e;
        }

        @Override
        public String getMessage()
        {
            return "Original Exception: " + _origException.getMessage();
        }

        @Override
        public void printStackTrace()
        {
            _origException.printStackTrace();
            super.printStackTrace();
        }

        @Override
        public void printStackTrace(PrintStream s)
        {
            _origException.printStackTrace(s);
            super.printStackTrace(s);
        }

        @Override
        public void printStackTrace(PrintWriter s)
        {
            _origException.printStackTrace(s);
            super.printStackTrace(s);
        }
    }



	/**
	 * Property names and default read by the checkMicrophone test hooks; the pause default is
	 * 10000 ms.
	 */
	public static final String UTEST_FORCE_MIC_LEVEL_FAIL = AudioUtil.class.getName() + ".ForceMicFail";
	public static final long UTEST_FORCE_MIC_LEVEL_PAUSE_MILLIS = 10000;
    public static final String UTEST_SYSPROP_FORCE_MIC_PAUSE_MILLIS = AudioUtil.class.getName() + ".ForceMicPauseMillis";

    /**
     * Play back the given data simulating an accelerated playback speed.  This is only
     * for use in unit tests.
     */
    public static final String UTEST_FORCE_FAST_PLAYBACK = AudioUtil.class.getName() + ".ForceFastPlayback";
    public static final String UTEST_FAST_PLAYBACK_SPEED = AudioUtil.class.getName() + ".FastPlaybackSpeed";

    public static final int DSPLISTNER_TYPE_VERIFICATION_TOOL = 1;
    public static final int DSPLISTNER_TYPE_MIC_CHECK = 2;
    public static final int DSPLISTNER_TYPE_AUDIO_RESPONSE = 3;

    public static final String PROP_MIC_FEEDBACK_LEVEL_DURING_RECORD = AudioUtil.class.getName() + ".MicFeedbackLevelDuringRecord";
    public static final int DEF_MIC_FEEDBACK_LEVEL_DURING_RECORD = 30;
    /**
     * Read once at class load; Integer.getInteger returns 30 if the property is missing or not a
     * valid integer, and later property changes have no effect.
     */
    private static final int micFeedbackLevelDuringRecord = Integer.getInteger(
            PROP_MIC_FEEDBACK_LEVEL_DURING_RECORD, AudioUtil.DEF_MIC_FEEDBACK_LEVEL_DURING_RECORD);

    static int getMicFeedbackLevelDuringRecord() {
        return micFeedbackLevelDuringRecord;
    }

    public static final String PROP_SKIP_THREAD_PRIORITY_PLAYBACK = AudioUtil.class.getName() + ".SkipThreadPriorityPlayback";
    /**
     * Boolean.getBoolean is true only when the property equals "true" ignoring case; it is read
     * once at class load.
     */
    private static final boolean skipThreadPriorityPlayback = Boolean.getBoolean(PROP_SKIP_THREAD_PRIORITY_PLAYBACK);

    public static boolean isSkipThreadPriorityPlayback() {
        return skipThreadPriorityPlayback;
    }

    public static final String PROP_THREAD_PRIORITY_PLAYBACK = AudioUtil.class.getName() + ".ThreadPriorityPlayback";
    /**
     * Defaults to 7 when unset or not an integer; read once at class load like the other settings
     * here.
     */
    private static final int threadPriorityPlayback = Integer.getInteger(PROP_THREAD_PRIORITY_PLAYBACK, 7);

    public static int getThreadPriorityPlayback() {
        return threadPriorityPlayback;
    }

    public static final String PROP_SKIP_THREAD_PRIORITY_RECORD = AudioUtil.class.getName() + ".SkipThreadPriorityRecord";
    /**
     * Same rule as the playback flag: only a value of "true" (any case) enables it.
     */
    private static final boolean skipThreadPriorityRecord = Boolean.getBoolean(PROP_SKIP_THREAD_PRIORITY_RECORD);

    public static boolean isSkipThreadPriorityRecord() {
        return skipThreadPriorityRecord;
    }

    public static final String PROP_THREAD_PRIORITY_RECORD = AudioUtil.class.getName() + ".ThreadPriorityRecord";
    /**
     * Defaults to 7, fixed at class load.
     */
    private static final int threadPriorityRecord = Integer.getInteger(PROP_THREAD_PRIORITY_RECORD, 7);

    public static int getThreadPriorityRecord() {
        return threadPriorityRecord;
    }

    
    
    /**
     * Closed set of audio formats, each with a name and a default record buffer size in bytes; the
     * private constructors keep the constants below as the only instances.
     */
    public static final class AudioDataFormat {

                        /**
                         * Buffer sizes: SPEEX 2176 bytes, VORBIS 1 << 12 = 4096, AU 10 << 10 =
                         * 10240, and MP3, PCM and GSM 1024 through the one-argument constructor.
                         */
                        public final static AudioDataFormat SPEEX
                            = new AudioDataFormat("spx", 2176);

                        public final static AudioDataFormat VORBIS
                            = new AudioDataFormat("vorbis", 1 << 12);

                        public final static AudioDataFormat AU
                            = new AudioDataFormat("au", 10 << 10);  // 10240

                        public final static AudioDataFormat MP3   = new AudioDataFormat("mp3");
                        public final static AudioDataFormat PCM   = new AudioDataFormat("pcm");
                        public final static AudioDataFormat GSM   = new AudioDataFormat("gsm");


                        /**
                         * System property that picks the default recording format by name.
                         */
                        public final static String PROPNAME_RECORD_FORMAT_DEFAULT
                            = AudioDataFormat.class.getName()
                                + ".RecordFormatDefault";

        /**
         * Starts from SPEEX's name "spx" and lets the RecordFormatDefault property replace it;
         * only "vorbis" or "spx" (any case) are accepted, and any other value, for example "mp3",
         * throws IllegalArgumentException.
         */
        public static AudioDataFormat getDefaultRecordFormat()
            throws IllegalArgumentException {

            AudioDataFormat defaultFormat = defaultRecordFormat;

            String formatName = defaultFormat.getName();

            formatName = System.getProperty(
                    PROPNAME_RECORD_FORMAT_DEFAULT,
                    formatName);
            
            if (VORBIS.getName().equalsIgnoreCase(formatName))
                defaultFormat = VORBIS;
            else if (SPEEX.getName().equalsIgnoreCase(formatName))
                defaultFormat = SPEEX;
            else
                throw new IllegalArgumentException(
                        "Invalid value for system property: "
                        + PROPNAME_RECORD_FORMAT_DEFAULT
                        + ": " + formatName);

            return defaultFormat;
        }
        /**
         * Declared after SPEEX, so static initialization runs in text order and this field
         * receives the already built SPEEX object.
         */
        private final static AudioDataFormat defaultRecordFormat = AudioDataFormat.SPEEX;
        public final static String PROPNAME_RECORD_BUFSIZE
            = AudioDataFormat.class.getName()
                + ".RecordBufferSize";

        public static int getRecordBufferSize()
            throws IllegalArgumentException {
            // The default argument is evaluated first, so an invalid format property throws even
            // when RecordBufferSize is set; with no size property and format "vorbis" the result
            // is 4096.
            return Integer.getInteger(PROPNAME_RECORD_BUFSIZE,
                    getDefaultRecordFormat().getDefaultRecordBufferSize());
        }


        private final String name;
        private final int defaultRecordBufferSize;


        private AudioDataFormat(String extension) {
            // Formats given only a name get a 1 << 10 = 1024-byte record buffer.
            this(extension, 1 << 10);  // 1K 
        }

        private AudioDataFormat(String extension, int defaultRecordBufferSize) {
            this.name = extension;
            this.defaultRecordBufferSize = defaultRecordBufferSize;
        }

        public String getName() {
            return name;
        }

        public int getDefaultRecordBufferSize() {
            return defaultRecordBufferSize;
        }

        @Override
        public String  toString() {
            return getName();
        }

    }


    /**
     * Runs the PC check: plays test audio, checks the microphone, records for a
     * fixed time and verifies the length of the recording. The audio state is
     * restored afterwards.
     */
    public static void doPCCheck(PCCheckListener pcCheckListener, AudioLevel.MicCheckListener micCheckListener)
        throws IOException, AudioUtilException, MicrophoneCheckException {

        // The outer finally always tries to restore audio state, and an error there is logged
        // rather than thrown, so the exception from the check itself is what the caller sees.
        try {
            // Step one tests playback with a short clip; the blocking call finishes before the
            // microphone check starts.
            try { playBlockUntilEnd(AudioDataFormat.VORBIS, PCCheckAudio.readShortClip(), null); }
            catch (AudioPlayer.AudioPlayerException e) {
                logger.error("PCCheck error testing playback.", e);
                throw new AudioUtilException(e);
            }
            logger.info("Playback check passed.");

            // The PC check listener is attached as the recorder's DSP listener before the
            // microphone check and recording run.
            setRecorderDSPListener(pcCheckListener);
            // The returned level is not used; only a MicrophoneCheckException stops the PC check
            // at this point.
            checkMicrophone(micCheckListener);
            logger.info("Microphone check passed.");

            // Plays a recorded clip, then tells the listener the microphone step succeeded, if a
            // listener was given.
            try { playBlockUntilEnd(AudioDataFormat.VORBIS, PCCheckAudio.readRecording(), null); }
            catch (AudioPlayer.AudioPlayerException e) {
                logger.error("PCCheck error testing playback.", e);
                throw new AudioUtilException(e);
            }
            if (pcCheckListener != null) {
                pcCheckListener.pcCheckActionPerformed(PCCheckEvent.PCC_EVENT_MICCHECK_SUCCESS);
            }

            // Another short clip marks the start of the timed recording.
            try { playBlockUntilEnd(AudioDataFormat.VORBIS, PCCheckAudio.readShortClip(), null); }
            catch (AudioPlayer.AudioPlayerException e) {
                logger.error("PCCheck error testing playback.", e);
                throw new AudioUtilException(e);
            }

            try {
                // Records in the default format, which throws IllegalArgumentException here if the
                // format property names anything other than vorbis or spx.
                record(AudioDataFormat.getDefaultRecordFormat());
                PCCheckAudio.startCaptureToArray();
                int recordTimeMillis = PCCheckAudio.getRecordTimeMillis();
                try {
                    // Recording runs for PCCheckAudio's record time; an interrupt ends the wait
                    // early, is logged at debug level and the recorder is still closed.
                    Thread.sleep(recordTimeMillis);
                } catch (InterruptedException e) {
                    logger.debug("PCCheck error: Wait for recordTime interrupted.", e);
                }
                // Stops capture and switches the mixer back to playback so the stop clip and the
                // measured playback below can be heard.
                recorderClose();

                try { playBlockUntilEnd(AudioDataFormat.VORBIS, PCCheckAudio.readRecordStop(), null); }
                catch (AudioPlayer.AudioPlayerException e) {
                    logger.error("PCCheck error testing playback.", e);
                    throw new AudioUtilException(e);
                }
                if (pcCheckListener != null) {
                    pcCheckListener.pcCheckActionPerformed(PCCheckEvent.PCC_EVENT_RECORD_STOPPED);
                }
            }
            catch (AudioRecorder.AudioRecorderException e) {
                logger.error("PCCheck error testing recording.", e);
                throw new AudioUtilException(e);
            }

            try {
                // Measures how long the captured data plays, using the same default format it was
                // recorded in.
                long recordedMillis = PCCheckAudio.playAndMeasure(AudioDataFormat.getDefaultRecordFormat(),
                        PCCheckAudio.getCapturedData());
                // Together with the next check, the recording passes only if expected <= actual <=
                // expected + 2500 ms: with 5000 expected, 6000 passes, 8000 fails here and 4900
                // fails below.
                if (Math.abs(PCCheckAudio.getRecordTimeMillis() - recordedMillis) > 2500L) {
                    throw new AudioUtilException(new RuntimeException(
                            "Recorded data had unexpected length (millis). actual: "
                            + recordedMillis + "; expected: " + PCCheckAudio.getRecordTimeMillis()));
                }
                if (recordedMillis < PCCheckAudio.getRecordTimeMillis()) {
                    throw new AudioUtilException(new RuntimeException(
                            "Recording time was too short (millis). actual: "
                            + recordedMillis + "; expected at least: " + PCCheckAudio.getRecordTimeMillis()));
                }
            }
            catch (AudioPlayer.AudioPlayerException e) {
                logger.error("PCCheck error testing playback of recording.", e);
                throw new AudioUtilException(e);
            }
            logger.info("Record check passed.");
        }
        finally {
            try {
                // Runs on success and failure alike, closing the player, recorder and mixers and
                // stopping any mic check.
                closeAllAndRestoreState();
            } catch (Throwable e) {
                logger.error("Error restoring audio settings.", e);
            }
        }
    }
    

    /**
     * Returns the total number of PCM bytes of the given audio stream.
     */
    public static long getPCMTotalBytes(final AudioDataFormat type, final InputStream audioInStream, final long length)
        throws AudioUtilException {

        // Delegates straight to AudioPlayerJavasound without calling getInstance, and wraps its
        // player exception in AudioUtilException.
        try { return AudioPlayerJavasound.getPCMTotalBytes(type, audioInStream, length); }
        catch (AudioPlayer.AudioPlayerException e) {
            throw new AudioUtilException(e);
        }
    }

    public static long getPCMTotalBytes(final AudioDataFormat type, final byte [] audioData)
    throws AudioUtilException {

        // Byte-array form of the same lookup, also called without getInstance and with the same
        // exception wrapping.
        try { return AudioPlayerJavasound.getPCMTotalBytes(type, audioData); }
        catch (AudioPlayer.AudioPlayerException e) {
            throw new AudioUtilException(e);
        }
    }


}
