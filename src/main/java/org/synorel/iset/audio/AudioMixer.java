/*
 * Exposes static mixer controls for levels, mutes, record-source selection and availability
 * checks, each resolving one lazily built instance of a platform-specific subclass chosen by class
 * name. The name comes from a system property when set, otherwise from a stored preference that
 * forces a no-ports variant, otherwise from the operating system. getInstance builds the object by
 * reflection through its public no-argument constructor while a constructing flag is raised, then
 * runs initMixer and initMixerLines once. Closing the mixers, changing the no-ports preference or
 * reselecting the class drops the instance, so the next control call builds and initializes a new
 * one. The static instance, name and flag are changed only inside synchronized static methods or
 * the static initializer.
 */
package org.synorel.iset.audio;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.prefs.Preferences;

import javax.sound.sampled.SourceDataLine;

import org.synorel.util.os.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of mixer control utility methods.
 * 
 */

public abstract class AudioMixer {

  private static final Logger LOG =        
      LoggerFactory.getLogger(AudioMixer.class);        

  /**
   * A non-empty value of this system property names the subclass to build and outranks both the
   * preference and the platform choice.
   */
  public static final String PROP_NAME_FORCE_MIXER_CLASSNAME = "ibt.AudioMixer.ClassName";

 	/**
 	 * Per-user preference node holding the isForceNoPorts flag, so the no-ports choice persists
 	 * across runs.
 	 */
 	private static final Preferences PREFS = Preferences.userNodeForPackage(AudioMixer.class);  

  /**
   * The class picked when this class loads; resetClassName falls back to it.
   */
  private static final String defaultClassName;
  private static String className;
  private static AudioMixer instance = null;
  /**
   * True only while createInstance invokes a constructor; the AudioMixer constructor refuses to
   * run otherwise.
   */
  private static boolean constructing = false;

  static {
    // LOG and PREFS are declared above this block, so they are already set here. During this first
    // run resetClassName briefly sets className to the still-unassigned default, null, before
    // setClassName stores the chosen name; defaultClassName then copies that name.
    selectMixerClass();
    defaultClassName = getClassName();
    className = defaultClassName;
  }

  /**
   * Stores the choice, releases the lines of the current instance and drops it. The next
   * getInstance() builds the newly selected class.
   */
  public static synchronized void setForceNoPorts(final boolean b) {
    PREFS.putBoolean("isForceNoPorts", b);
    if (null != instance) {
      try {
        // closeMixers releases the lines and, through setInitialized(false), already drops the
        // instance. A failure here is only logged, so the reset and reselection below still run.
        closeMixers();
      } catch (AudioMixerException e) {
        LOG.error("Error releasing the lines of the current mixer.", e);
      }
    }
    resetClassName();
    // Reselecting right away updates className and the log for the new preference; the instance
    // stays null until the next getInstance.
    selectMixerClass();
  }

  public static boolean isForceNoPorts() {
    return PREFS.getBoolean("isForceNoPorts", false);
  }

  /* allow setting of class name via system property */
  static void selectMixerClass() {

    LOG.info("OS: {}", System.getProperty("os.name"));
    LOG.info("OS Ver: {}", System.getProperty("os.version"));

    // a non-empty system property overrides the mixer implementation
    String forcedMixerClassName = System.getProperty(PROP_NAME_FORCE_MIXER_CLASSNAME);
    // Precedence: the system property first, then the no-ports preference, then macOS, then
    // Vista-or-newer Windows, and otherwise the plain Javasound class.
    if ((null != forcedMixerClassName) && (!"".equals(forcedMixerClassName))) {
      LOG.info("Forcing overridden Mixer impl to: {}", forcedMixerClassName);
      setClassName(forcedMixerClassName);
    } else if (isForceNoPorts()) {
      LOG.info("Forcing NoPorts Mixer impl due to Prefs setting");
      setClassName(AudioMixerJavasoundNoPorts.class.getName());
    } else {
      if (Platform.getPlatform().equals(Platform.MACOS)) {
      	setClassName(AudioMixerJavasoundMacOSX.class.getName());
      } else {
      	if (Platform.isVistaOrNewer()) {
      		setClassName(AudioMixerJavasoundBasic.class.getName());
      	} else {
      		setClassName(AudioMixerJavasound.class.getName());
      	}
      }
    }

    LOG.info("****************************************");
    LOG.info("USING MIXER CLASS : {}", getClassName());
    LOG.info("****************************************");
    
  }

  public static boolean isNoPortsMixer() {
  	// Reads the selected name directly, so it answers even when no instance has been built yet.
  	return AudioMixerJavasoundNoPorts.class.getName().equals(AudioMixer.className);
  }

  AudioMixer() {
    // Subclasses can only be built through createInstance; a direct new of any subclass fails here
    // because the flag is false.
    if (!isConstructing())
        throw new IllegalStateException("Invalid attempt to call singleton constructor.");
  }

  private static synchronized boolean isConstructing() {
    return constructing;
  }

  private static synchronized void setConstructing(final boolean b) {
    constructing = b;
  }

  // call prior to getInstance()
  static synchronized void setClassName(
    final String singletonClassname) {

    if (null == singletonClassname) {
      throw new IllegalArgumentException("singletonClassname parameter must not be null.");
    }
    // Resetting first drops the current instance, so the new name applies at the next getInstance.
    resetClassName();
    className = singletonClassname;
  }

  private static synchronized String getClassName() {
      return className;
  }

  // restores the default class name and drops the current instance
  static synchronized void resetClassName() {
    className = defaultClassName;
    setInstance(null);
  }

  static synchronized AudioMixer getInstance() throws AudioMixerException {
    if (null == instance) {
        // The instance is stored before initialize(). If initMixer() reaches getInstance(), it
        // gets this object rather than creating a second one. A setup that fails drops it, so
        // the next call sets up anew.
        setInstance(createInstance());
        try {
          instance.initialize();
        } catch (AudioMixerException | RuntimeException e) {
          setInstance(null);
          // The original exception is rethrown unchanged after the half-initialized object has
          // been discarded.
          throw e;
        }
    }
    return instance;
  }

  private static void setInstance(final AudioMixer audioMixer) {
    // Not synchronized itself, but every caller already holds the class lock.
    AudioMixer.instance = audioMixer;
  }

  private static synchronized AudioMixer createInstance()
    throws AudioMixerException {
    // getInstance only calls this when instance is null, so this guard covers other callers.
    if (null != instance) {
      Exception e = new IllegalStateException(
          "A singleton instance already exists: " + instance.toString());
      throw new AudioMixerException(e);
    }
    // The name is chosen again here from the property, preference and platform, replacing whatever
    // className held before.
    selectMixerClass();  //force selection of proper mixer before testing getClassName
    String localClassname = getClassName();
    Class cls = null;
    if (null == localClassname) {
      Exception e = new IllegalStateException(
          "Missing singleton implementation class name.");
      throw new AudioMixerException(e);
    } else {
      Constructor constr = null;
      try {
        cls = Class.forName(localClassname);
      } catch (ClassNotFoundException cnfe) {
        throw new AudioMixerException(cnfe);
      }
      try {
        // getConstructor finds only public constructors, so each subclass needs a public
        // no-argument one.
        constr = cls.getConstructor();
      } catch (NoSuchMethodException nsme) {
        throw new AudioMixerException(nsme);
      }
      // The flag is raised only around newInstance and cleared in finally, so a failing
      // constructor does not leave it set.
      setConstructing(true);
      try {
        return (AudioMixer)constr.newInstance();
      } catch (InstantiationException ie) {
        throw new AudioMixerException(ie);
      } catch (IllegalAccessException iae) {
        throw new AudioMixerException(iae);
      } catch (IllegalArgumentException iae) {
        throw new AudioMixerException(iae);
      } catch (InvocationTargetException ite) {
        // An exception thrown inside the subclass constructor arrives wrapped in
        // InvocationTargetException and is wrapped once more here.
        throw new AudioMixerException(ite);
      } finally {
        setConstructing(false);
      }
    }
  }

  //-------------------------------------------------------------------------------------------------
  static float percentToValue(float low, float high, int percent) {
    // Linear map from percent to a control's range: low -64, high 0 and 25 percent give 64 * 25 /
    // 100 - 64 = -48.
    return (high - low) * percent / 100f + low;
  }

  static int valueToPercent(float low, float high, float value) {
    // Inverse of percentToValue, truncated toward zero: -48 in -64..0 gives 25, and -47.9 gives
    // 25.15, truncated to 25. If high equals low, the float division yields infinity or NaN, which
    // the cast turns into an extreme int or 0.
    return (int)(((value - low)  * 100f) / (high - low));
  }

  /**
   * Exceptions are public so that they can be caught by specific users.
   */
  public static final class AudioMixerException extends Exception {
    static final long serialVersionUID = -7238428150425253642L;
    /**
     * The wrapped exception is kept in this field while the implicit super() sets no cause, so the
     * overrides below are what expose it.
     */
    private final Exception _origException;

    public AudioMixerException(final Exception origException) {
      _origException = origException;
    }

    public String getMessage() {
      // The message is the original's message behind a fixed prefix, or "is null" when nothing was
      // wrapped.
      return "Original Exception: " + ((_origException == null) ? "is null" : _origException.getMessage());
    }

    public void printStackTrace() {
      printStackTrace(System.err);
    }

    /**
     * Prints the original trace first, then this wrapper's own trace.
     */
    public void printStackTrace(final PrintStream s) {
      if (_origException == null) {
        s.println("Original Exception is null.");
      } else {
        _origException.printStackTrace(s);
      }
      super.printStackTrace(s);
    }

    public void printStackTrace(final PrintWriter w) {
      if (_origException == null) {
        w.println("Original Exception is null.");
      } else {
        _origException.printStackTrace(w);
      }
      super.printStackTrace(w);
    }
  }


  abstract void setLine(final SourceDataLine sdl);


  static boolean isAvailable () throws AudioMixerException {
    // Like every static control call, this may first build and initialize the instance and so can
    // throw AudioMixerException.
    return getInstance().checkAvailable();
  }
  
  abstract boolean checkAvailable ();
  
  static boolean isSupported () throws AudioMixerException {
    return getInstance().checkSupported();
  }
  
  abstract boolean checkSupported ();
  
  public static boolean hasMicPlayControl() throws AudioMixerException {
    return getInstance().checkMicPlayControl();
  }

  abstract boolean checkMicPlayControl();

  //-------------------------------------------------------------------------------------------------
  private boolean initialized ;

  private void setInitialized(final boolean b) {
    // Clearing the flag also resets the class name and drops the instance, which is how closing
    // leads to a fresh instance on the next call.
    if(!b) resetClassName();
    initialized = b;
  }

  private boolean isInitialized() {
    return initialized;
  }

  protected abstract void initMixer() throws AudioMixerException;
  protected abstract void initMixerLines() throws AudioMixerException;

  private static void closeLines() throws AudioMixerException {
    getInstance().releaseLines();
  }

  protected abstract void releaseLines() throws AudioMixerException;

  private void initialize() throws AudioMixerException {
    if(!isInitialized()) {
      // initMixer runs before initMixerLines, and the flag is set only after both succeed, so a
      // failure leaves it false and getInstance discards the object.
      initMixer();
      initMixerLines();
      setInitialized(true);
    }
  }

  public static void closeMixers() throws AudioMixerException {
    // If no instance exists yet, getInstance first builds and initializes one, which is then
    // released.
    getInstance().closeIfInitialized();
  }

  private void closeIfInitialized() throws AudioMixerException {
    if(getInstance().isInitialized()) {
      closeLines();
      // Runs only after releaseLines returned; if it throws, the instance stays stored and marked
      // initialized.
      getInstance().setInitialized(false);
    }
  }

  //-------------------------------------------------------------------------------------------------
  static void setControlValue(          // use per specific control
      final Mode   mode
    , final String alpn
    , final int    value
  ) throws AudioMixerException {
    // The instance is resolved before the implementation is reached, so this may build it or fail
    // with AudioMixerException.
    getInstance().setControlValueImpl(mode, alpn, value);
  }

  abstract void setControlValueImpl(// use per specific control
      final Mode   mode
    , final String alpn
    , final int    value
  ) throws AudioMixerException ;

  static int getControlValue( final Mode mode, final String alpn ) throws AudioMixerException {
    return getInstance().getControlValueImpl(mode, alpn);
  }

  abstract int getControlValueImpl( final Mode mode, final String alpn ) throws AudioMixerException;

  static void setControlState(
      final Mode               mode
    , final String             alpn
    , final boolean            select
  ) throws AudioMixerException {
    getInstance().setControlStateImpl(mode, alpn, select);
  }

  abstract void setControlStateImpl(
      final Mode               mode
    , final String             alpn
    , final boolean            select
  ) throws AudioMixerException ;

  static boolean isControlSelected(
      final Mode   mode
    , final String alpn
  ) throws AudioMixerException {
    return getInstance().isControlSelectedImpl(mode, alpn);
  }

  abstract boolean isControlSelectedImpl(
      final Mode   mode
    , final String alpn
  ) throws AudioMixerException;

  public static void setControlSelectByName(final String alpn) throws AudioMixerException {
    // Selecting by name always targets RECORD mode with select set to true.
    setControlState(Mode.RECORD, alpn, true);
  }

  public static boolean isControlSelectByName(final String alpn) throws AudioMixerException {
    return isControlSelected(Mode.RECORD, alpn);
  }

  //-------------------------------------------------------------------
  private static void setMute(final Mode mode, final boolean mute) throws AudioMixerException {
    getInstance().setMuteImpl(mode, mute);
  }

  abstract void setMuteImpl(final Mode mode, final boolean mute) throws AudioMixerException;

  private static boolean isMute(final Mode mode) throws AudioMixerException {
    return getInstance().isMuteImpl(mode);
  }

  abstract boolean isMuteImpl(final Mode mode) throws AudioMixerException;

  //-------------------------------------------------------------------------------------------------
  public static void setMuteMicPlay(final boolean mute) throws AudioMixerException {
    setMute(Mode.PLAY, mute);
  }

  public static boolean isMuteMicPlay() throws AudioMixerException {
    return isMute(Mode.PLAY);
  }

  //-------------------------------------------------------------------------------------------------
  static boolean isMicRecSelected() throws AudioMixerException {
    return getInstance().isMicRecSelectedImpl();
  }

  abstract boolean isMicRecSelectedImpl() throws AudioMixerException;  

  public static void setSelectMicRec() throws AudioMixerException {
    getInstance().selectMicRecImpl();
  }

  abstract void selectMicRecImpl() throws AudioMixerException;

  abstract boolean checkMicRecAvailable() throws AudioMixerException;

  //-------------------------------------------------------------------------------------------------
  public static void setBoostMic(final boolean boost) throws AudioMixerException {
    getInstance().setBoostMicImpl(boost);
  }

  abstract void setBoostMicImpl(final boolean boost) throws AudioMixerException;

  public static boolean isBoostMic() throws AudioMixerException {
    return getInstance().isBoostMicImpl();
  }

  abstract boolean isBoostMicImpl() throws AudioMixerException;  
  
  //-------------------------------------------------------------------------------------------------
  // methods built on other utility methods.
  private static void setLevel(final Mode mode, int percent) throws AudioMixerException {
    getInstance().setLevelImpl(mode, percent);
  }

  abstract void setLevelImpl(final Mode mode, int percent) throws AudioMixerException;
  
  private static int getLevel(final Mode mode) throws AudioMixerException {
    return getInstance().getLevelImpl(mode);
  }

  abstract int getLevelImpl(final Mode mode) throws AudioMixerException;

  //-------------------------------------------------------------------------------------------------
  public static void setLevelMicRec(final int percent) throws AudioMixerException {
    // The public level calls fix the mode (mic rec uses RECORD, the play variants use PLAY) and
    // pass the percent on unchanged, with no clamping here.
    setLevel(Mode.RECORD, percent);
  }

  public static int getLevelMicRec() throws AudioMixerException {
    return getLevel(Mode.RECORD);
  }

  public static void setLevelMicPlay(final int percent) throws AudioMixerException {
    setLevel(Mode.PLAY, percent);
  }

  public static int getLevelMicPlay() throws AudioMixerException  {
    return getLevel(Mode.PLAY);
  }
  
  //=================================================================================================
  private static void setWavMute(final Mode mode, final boolean mute) throws AudioMixerException {
    getInstance().setWavMuteImpl(mode, mute);
  }

  abstract void setWavMuteImpl(final Mode mode, final boolean mute) throws AudioMixerException;

  private static boolean isWavMute(final Mode mode) throws AudioMixerException {
    return getInstance().isWavMuteImpl(mode);
  }

  abstract boolean isWavMuteImpl(final Mode mode) throws AudioMixerException;

  public static void setMuteWavPlay(final boolean mute) throws AudioMixerException {
    setWavMute(Mode.PLAY, mute);
  }

  public static boolean isMuteWavPlay() throws AudioMixerException {
    return isWavMute(Mode.PLAY);
  }

  //------------------------------------------------------------------------------------------
  private static void setCDMute(final Mode mode, final boolean mute) throws AudioMixerException {
    getInstance().setCDMuteImpl(mode, mute);
  }

  abstract void setCDMuteImpl(final Mode mode, final boolean mute) throws AudioMixerException;

  private static boolean isCDMute(final Mode mode) throws AudioMixerException {
    return getInstance().isCDMuteImpl(mode);
  }

  abstract boolean isCDMuteImpl(final Mode mode) throws AudioMixerException;

  public static void setMuteCDPlay(final boolean mute) throws AudioMixerException {
    setCDMute(Mode.PLAY, mute);
  }

  public static boolean isMuteCDPlay() throws AudioMixerException {
    return isCDMute(Mode.PLAY);
  }

  //------------------------------------------------------------------------------------------
  public static void setSelectLineInRec() throws AudioMixerException {
    getInstance().selectLineInRecImpl();
  }

  abstract void selectLineInRecImpl() throws AudioMixerException;

  abstract boolean isLineInSelectedImpl() throws AudioMixerException;

  //------------------------------------------------------------------------------------------
  private static void setWavLevel(final Mode mode, int percent) throws AudioMixerException {
    getInstance().setWavLevelImpl(mode, percent);
  }

  abstract void setWavLevelImpl(final Mode mode, int percent) throws AudioMixerException;
  
  private static int getWavLevel(final Mode mode) throws AudioMixerException {
    return getInstance().getWavLevelImpl(mode);
  }

  abstract int getWavLevelImpl(final Mode mode) throws AudioMixerException;

  public static void setLevelWavPlay(final int percent) throws AudioMixerException {
    setWavLevel(Mode.PLAY, percent);
  }

  public static int getLevelWavPlay() throws AudioMixerException {
    return getWavLevel(Mode.PLAY);
  }

  //-------------------------------------------------------------------------------------------------
  private static void setMasterLevel(final Mode mode, int percent) throws AudioMixerException {
    getInstance().setMasterLevelImpl(mode, percent);
  }

  abstract void setMasterLevelImpl(final Mode mode, int percent) throws AudioMixerException;

  private static int getMasterLevel(final Mode mode) throws AudioMixerException {
    return getInstance().getMasterLevelImpl(mode);
  }

  abstract int getMasterLevelImpl(final Mode mode) throws AudioMixerException;  

  public static void setLevelMasterPlay(final int percent) throws AudioMixerException {
    setMasterLevel(Mode.PLAY, percent);
  }

  public static int getLevelMasterPlay() throws AudioMixerException {
   return getMasterLevel(Mode.PLAY);
  }

  //-------------------------------------------------------------------------------------------------
  private static void setMasterMute(final Mode mode, final boolean mute) throws AudioMixerException {
    getInstance().setMasterMuteImpl(mode, mute);
  }

  abstract void setMasterMuteImpl(final Mode mode, final boolean mute) throws AudioMixerException;

  private static boolean isMasterMute(final Mode mode) throws AudioMixerException {
    return getInstance().isMasterMuteImpl(mode);
  }

  abstract boolean isMasterMuteImpl(final Mode mode) throws AudioMixerException;  

  //-------------------------------------------------------------------------------------------------
  public static void setMuteMasterPlay(final boolean mute) throws AudioMixerException {
    setMasterMute(Mode.PLAY, mute);
  }

  public static boolean isMuteMasterPlay() throws AudioMixerException {
    return isMasterMute(Mode.PLAY);
  }

  //-------------------------------------------------------------------------------------------------
  public static final class Mode {
    public static final Mode RECORD = new Mode("Record", 1);
    public static final Mode PLAY   = new Mode("Play", 0);

    private final String description;
    private final int    value;

    private Mode(final String description, final int value) {
      this.description = description;
      this.value       = value;
    }

    public String getDescription() {
      return description;
    }

    public int getMode() {
      return value;
    }

    public String toString() {
      return getDescription();
    }
  }
}
