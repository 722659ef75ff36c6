package org.synorel.iset.audio;

import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An audio mixer base that locates the record and playback port mixers, matches
 * their mute and volume controls, and saves and restores the state of those
 * controls.
 */
public abstract class AudioMixerBase extends AudioMixer {
  private static final Logger LOG = LoggerFactory.getLogger(AudioMixerBase.class);
  // Line.Info for a Port.
  public static final Line.Info LINE_INFO_PORT = new Line.Info(Port.class);

  private Line.Info[] playLineInfos;
  private Line.Info[] recordLineInfos;

  // AudioMixerFinder Mixer finder.
  AudioMixerFinder mixerFinder = new AudioMixerFinder();

  // AudioMixer specified in preference will be assign as 'recordMixer'
  // and 'playMixer' respectively.
  private static Mixer recordMixer;
  /**
   * Both mixers are static and shared by every instance, while the matched controls and saved
   * states below belong to each instance. Once a mixer is stored, getRecordMixer and getPlayMixer
   * return it without searching again.
   */
  private static Mixer playMixer;

  // Mute and volume controls matched from the record and playback ports.
  protected BooleanControl micMuteControl;
  /**
   * Set by matchControl. Each stays null when no matching control was found, and every use below
   * checks for null.
   */
  protected FloatControl micVolumeControl;
  protected BooleanControl speakerMuteControl;
  protected FloatControl speakerVolumeControl;

  // Status of the previous controls.
  protected boolean statusCtrlMuteMicrophone = false;
  /**
   * These defaults stay in place for any control that initMixerLines did not read.
   */
  protected float statusCtrlVolumeMicrophone = 0.0f;

  protected boolean statusCtrlMuteSpeaker = false;
  protected float statusCtrlVolumeSpeaker = 0.0f;

  Mixer getRecordMixer() throws AudioMixerException {
    // The search runs only while the static field is null.
    if (recordMixer == null) {
      openMixers();
      if (recordMixer == null) {
        LOG.error("No record port mixer found");
        // A missing record mixer raises no exception; null is returned and callers must check for
        // it.
        return recordMixer;
      } else {
        LOG.info("Found Record Mixer: {}", recordMixer.getMixerInfo().toString());
      }

      if (!recordMixer.isOpen()) {
        LOG.info("Opening Record Mixer: {}", recordMixer.getMixerInfo().toString());
        try {
          recordMixer.open();
        } catch (LineUnavailableException e) {
          throw new AudioMixerException(e);
        }
      }
    }

    return recordMixer;
  }

  Mixer getPlayMixer() throws AudioMixerException {
    if (playMixer == null) {
      openMixers();
      if (playMixer == null) {
        // A missing playback mixer is an exception; the message includes the running JVM version.
        throw new AudioMixerException(
            new Exception("No playback port mixer found."
                + "\nAre your Sound Card drivers installed?" + "\nAre you running the correct version of Java?"
                + "\nRequired version: 1.4.2 or higher; Your version: " + System.getProperty("java.vm.version")));
      } else {
        LOG.info("Found Playback Mixer: {}", playMixer.getMixerInfo().toString());
      }
      if (!playMixer.isOpen()) {
        LOG.info("Opening Playback Mixer: {}", playMixer.getMixerInfo().toString());
        try {
          playMixer.open();
        } catch (LineUnavailableException e) {
          throw new AudioMixerException(e);
        }
      }
    }

    return playMixer;
  }

  /**
   * Convenience method to return the lines supported for the given mode. The
   * first time this is asked for a given mode, it's obtained from the Mixer.
   * 
   * @param mode
   *          PLAY or RECORD
   * @return the array of supported lines for mode
   * @throws AudioMixer.AudioMixerException
   */
  protected Line.Info[] getLineInfos(AudioMixer.Mode mode) throws AudioMixerException {
    if (AudioMixer.Mode.PLAY.equals(mode)) {
      if (playLineInfos == null) {
        // In Java Sound, output ports such as the speaker are target lines of a port mixer, and
        // input ports such as the microphone are source lines. So PLAY reads the target infos and
        // RECORD reads the source infos. The array is cached per instance after the first call, so
        // a mixer chosen later is not seen here.
        playLineInfos = getPlayMixer().getTargetLineInfo();
      }
      return playLineInfos;
    } else if (AudioMixer.Mode.RECORD.equals(mode)) {
      if (recordLineInfos == null) {
        recordLineInfos = getRecordMixer().getSourceLineInfo();
      }
      return recordLineInfos;
    } else {
      throw new IllegalArgumentException("Unrecognized Mode: " + mode);
    }
  }

  /*
   * Determine the record and playback port mixers.
   * 
   * The microphone and speaker preference names are matched first. If there is
   * no preference, or the preferred mixer is no longer available, the first
   * available mixer is used.
   */
	public void findPortMixersUsingPreference() {
		AudioMixerFinder.MixerDetails matchedRecordMixerDetails = null;
		AudioMixerFinder.MixerDetails matchedPlayMixerDetails = null;
		try 
		{
		    // Find all available mixers.
			mixerFinder.findAllMixers();

			// Log all mixers.
			mixerFinder.logAllMixers();

			// Select (lock) port mixers using defined preference.
			String microphonePreferenceName = AudioMixerFinder.getSourceMicrophoneMixerPreference();
			String speakerPreferenceName    = AudioMixerFinder.getTargetSpeakerMixerPreference();
			LOG.info("Source Microphone Record Mixer from PREFERENCE : '{}'", microphonePreferenceName);
			LOG.info("Target Speaker Player Mixer from PREFERENCE : '{}'", speakerPreferenceName);
			
		    // Assign mixer preference.
			mixerFinder.setSelectedRecordMixer(microphonePreferenceName);
			mixerFinder.setSelectedPlayMixer(speakerPreferenceName);

			// If Record Mixer is found from preference, then we assign preference.
		    if ((microphonePreferenceName != null) && (microphonePreferenceName.length() > 0)) 
		    {
		    	// A non-empty preference name does not mean the mixer still exists; the lookup
		    	// below decides.
		    	LOG.info("Record/Source Mixer FOUND from preference.  Assign from preference");
			   	// Keys in the finder's map carry a "MICROPHONE." prefix, so the preference name
			   	// alone is not a key.
			   	matchedRecordMixerDetails = mixerFinder.getMapMixer().get(AudioMixerFinder.MAP_PREFIX_MICROPHONE + microphonePreferenceName);
			   	
			   	// Preference is not found, then we try asign first available record mixer.
			   	if (matchedRecordMixerDetails == null)
			   	{
			   		LOG.info("'{}' is not valid any more.  So pick the first valid one ... ", microphonePreferenceName);
					if (mixerFinder.getListRecordMixers().size() > 0) 
					{
						matchedRecordMixerDetails = mixerFinder.getListRecordMixers().get(0);
						// The fallback is the first entry of the record list, so the result
						// depends on the finder's list order. If the list is empty, recordMixer
						// keeps any value from an earlier call.
						recordMixer = matchedRecordMixerDetails.getMixer();
					}
					else
					{
						LOG.info("No record mixers found ...");
					}
			   	}
			   	else
			   	{
			   		recordMixer = matchedRecordMixerDetails.getMixer();
			   	}
		    }
		    else
		    {
		    	// No preference is set, then we assign first available mixer.
		    	LOG.info("Record/Source Mixer NOT FOUND from preference.  Assign first available one");
				if (mixerFinder.getListRecordMixers().size() > 0) 
				{
					matchedRecordMixerDetails = mixerFinder.getListRecordMixers().get(0);
					recordMixer = matchedRecordMixerDetails.getMixer();
				}
				else
				{
					LOG.info("No record mixers found ...");
				}
		    }

		    // If Playback Mixer is found from preference, then we assign preference.
		    if ((speakerPreferenceName != null) && (speakerPreferenceName.length() > 0)) 
		    {
		    	LOG.info("Play/Target Mixer FOUND from preference.  Assign from preference");
		    	// Same lookup with the "SPEAKER." prefix.
		    	matchedPlayMixerDetails = mixerFinder.getMapMixer().get(AudioMixerFinder.MAP_PREFIX_SPEAKER + speakerPreferenceName);
	
		    	// Preference is not found, then we try asign first available playback mixer.
			   	if (matchedPlayMixerDetails == null)
			   	{
			   		LOG.info("'{}' is not valid any more.  So pick the first valid one ... ", speakerPreferenceName);
					if (mixerFinder.getListPlayMixers().size() > 0) 
					{
						matchedPlayMixerDetails = mixerFinder.getListPlayMixers().get(0);
						// Same fallback for playback: the first entry of the play list, or
						// playMixer keeps its earlier value when the list is empty.
						playMixer = matchedPlayMixerDetails.getMixer();
					}
					else
					{
						LOG.info("No playback mixers found ...");
					}
			   	}
			   	else
			   	{
			   		playMixer = matchedPlayMixerDetails.getMixer();
			   	}
		    }
		    else
		    {
		    	// No preference is set, then we assign first available mixer.
		    	LOG.info("Play/Source Mixer NOT FOUND from preference.  Assign first available one");
				if (mixerFinder.getListPlayMixers().size() > 0) 
				{
					matchedPlayMixerDetails = mixerFinder.getListPlayMixers().get(0);
					playMixer = matchedPlayMixerDetails.getMixer();
				}
				else
				{
					LOG.info("No playback mixers found ...");
				}
		    }
		    
            //---------------------------------
		    // After matching is done ...
		    //---------------------------------
			if ((matchedRecordMixerDetails == null) || (recordMixer == null))
			{
				// Only logged; a missing mixer does not end this method. getPlayMixer throws for a
				// null playback mixer, while getRecordMixer returns null.
				LOG.error("Record/Source Mixer can not be found");
			}
			
			if ((matchedPlayMixerDetails == null) || (playMixer == null))
			{
				LOG.error("Play/Target Mixer can not be found");
			}
			
	        //----------------------------
		    // Log the MATCHED MIXERS
		    //----------------------------
			if (matchedRecordMixerDetails != null)
			{
				LOG.info("**************************************************");
				LOG.info("MATCHED RECORD MIXER : {}", matchedRecordMixerDetails.getMixerInfo().toString());
				LOG.info("**************************************************");
			}		
			else
			{
				LOG.info("**************************************************");
				LOG.info("MATCHED RECORD MIXER : NULL ");
				LOG.info("**************************************************");
			}
				
			if (matchedPlayMixerDetails != null)
			{			
				LOG.info("**************************************************");
				LOG.info("MATCHED PLAY MIXER: {}", matchedPlayMixerDetails.getMixerInfo().toString());
				LOG.info("**************************************************");
			}
			else
			{
				LOG.info("**************************************************");
				LOG.info("MATCHED PLAY MIXER: NULL");
				LOG.info("**************************************************");
			}
		} 
		catch (Throwable e) 
		{
			LOG.error("Error finding mixers ...");
			// Any failure, including an Error, becomes an unchecked exception that carries only
			// the message text.
			throw new RuntimeException("Error finding mixers.  Error = " + e.getMessage());
		}
		finally
		{
			// Close all unused mixers found.  We only keep selected record and palyback mixers open.
			mixerFinder.closeAllUnusedMixers(recordMixer, playMixer);
		}
	} // findPortMixersUsingPreference().
 
  /**
   * Test method that sets a float control to 0 and then to 1.
   * 
   * @param control
   *          the control to test
   */
  public static void testVolumeControl(Control control) {
    FloatControl thisControl = (FloatControl) control;
    // Leaves the control at 1.0f. Throws ClassCastException for a control that is not a
    // FloatControl, and IllegalArgumentException if 0.0f or 1.0f is outside the control's range.
    thisControl.setValue(0.0f);
    thisControl.setValue(1.0f);
  }

  /**
   * Test method that sets a boolean control to true and then to false.
   * 
   * @param control
   *          the control to test
   */
  public static void testMuteControl(Control control) {
    BooleanControl thisControl = (BooleanControl) control;
    // Leaves the control at false. Throws ClassCastException for a control that is not a
    // BooleanControl.
    thisControl.setValue(true);
    thisControl.setValue(false);
  }

  /**
   * Find the record and playback port mixers and open them. Log a message if a
   * mixer isn't available.
   * 
   * @throws AudioMixer.AudioMixerException
   */
  void openMixers() throws AudioMixerException {
    try {
      // Using mixer preference to asign record and playback mixer.
      findPortMixersUsingPreference();
      checkMixer(recordMixer, AudioMixer.Mode.RECORD);
      checkMixer(playMixer, AudioMixer.Mode.PLAY);
    } catch (Throwable e) {
      // Only the message is carried over. This also wraps the RuntimeException from
      // findPortMixersUsingPreference.
      throw new AudioMixerException(new Exception(e.getMessage()));
    }
  }

  /**
   * Open the mixer if it isn't open yet and log the result: success or
   * "(Ignoring)" LineUnavailableException.
   * 
   * @param mixer
   *          the mixer to open
   * @return whether the mixer was already open, suitable for later use in
   *         closeMixer(). We don't want to close a mixer if it wasn't opened
   *         here.
   */
  static boolean openMixer(Mixer mixer) {
    String mixerName = mixer.getMixerInfo().toString();
    // The returned flag records the state before this call, so closeMixer(openMixer(m), m) closes
    // a mixer only if this call opened it. A LineUnavailableException is logged and not rethrown,
    // so callers check isOpen themselves, as checkMixer does.
    boolean alreadyOpen = mixer.isOpen();
    if (!alreadyOpen) {
      try {
        mixer.open();
        LOG.info("\tOpened {}", mixerName);
      } catch (LineUnavailableException e) {
        LOG.error("(Ignoring) Error opening mixer: " + mixerName, e);
      }
    }
    return alreadyOpen;
  }

  /**
   * Close the given mixer and log the action. If alreadyOpen is true, don't
   * close the mixer.
   * 
   * @param alreadyOpen
   *          indicates whether the mixer was previously open; true means don't
   *          close the mixer.
   * @param mixer
   *          the mixer to close
   */
  static void closeMixer(boolean alreadyOpen, Mixer mixer) {
    String mixerName = mixer.getMixerInfo().toString();
    // true means the mixer was open before openMixer ran, so it is left open.
    if (!alreadyOpen) {
      mixer.close();
      LOG.info("\tClosed {}", mixerName);
    }
  }

  /**
   * Open the mixer and log if we don't end up with an open mixer.
   * 
   * @param mixer
   *          the mixer to check
   * @param mode
   *          the Mode the mixer is used for
   */
  private static void checkMixer(Mixer mixer, AudioMixer.Mode mode) {
    if (mixer == null) {
      LOG.error("No Port Mixer found for mode: {}", mode);
    } else {
      // The flag from openMixer is not kept, so a mixer opened here stays open.
      openMixer(mixer);
      if (!mixer.isOpen()) {
        LOG.error("Final mixer is not open. Expect problems.");
      }
    }
  }

  /**
   * Opens the given Port if not already open.
   * 
   * @param port
   *          the line to open
   * @throws LineUnavailableException
   */
  static void openPort(Port port) throws LineUnavailableException {
    if (!port.isOpen()) {
      port.open();
    }
  }

  /**
   * Examine control's class and assign it as the mute or volume control for
   * the mode if that control isn't assigned yet; compound controls are
   * recursively handled. Additional controls of an assigned kind are logged and
   * skipped.
   * 
   * @param control
   *          a supported Port control
   * @param mode
   *          PLAY or RECORD
   */
  private void matchControl(Control control, AudioMixer.Mode mode) {

    // Member controls are walked depth first, so they count as found at the compound control's
    // position in the list.
    if (control instanceof CompoundControl) {
      CompoundControl cc = (CompoundControl) control;
      for (Control m : cc.getMemberControls()) {
        matchControl(m, mode);
      }
    } else {
      // The first BooleanControl or FloatControl found for each role wins, and later ones are only
      // logged. So the order of lines and of member controls decides which control is used.
      // Controls of other types are ignored.
      if (mode == AudioMixer.Mode.RECORD) {
        if (control instanceof BooleanControl) {
          if (micMuteControl == null) {
            LOG.info("Match the control : '{}' ==> MUTE MICROPHONE", control);
            micMuteControl = (BooleanControl) control;
          } else {
            LOG.warn("Additional control (MUTE MICROPHONE) found.  Skipping the control : '{}'", control);
          }
        } else if (control instanceof FloatControl) {
          if (micVolumeControl == null) {
            LOG.info("Match the control : '{}' ==> VOLUME MICROPHONE", control);
            micVolumeControl = (FloatControl) control;
          } else {
            LOG.warn("Additional control (VOLUME MICROPHONE) found.  Skipping the control : '{}'", control);
          }
        }
      } else if (mode == AudioMixer.Mode.PLAY) {
        if (control instanceof BooleanControl) {
          if (speakerMuteControl == null) {
            LOG.info("Match the control : '{}' ==> MUTE SPEAKER", control);
            speakerMuteControl = (BooleanControl) control;
          } else {
            LOG.warn("Additional control (MUTE SPEAKER) found.  Skipping the control : '{}'", control);
          }
        } else if (control instanceof FloatControl) {
          if (speakerVolumeControl == null) {
            LOG.info("Match the control : '{}' ==> VOLUME SPEAKER", control);
            speakerVolumeControl = (FloatControl) control;
          } else {
            LOG.warn("Additional control (VOLUME SPEAKER) found.  Skipping the control : '{}'", control);
          }
        }
      }

      // After all control are matched. no need to check anymore ...
      if ((micMuteControl != null) && (micVolumeControl != null) && (speakerMuteControl  != null) && (speakerVolumeControl != null))
      {
      	return;
      }
    }
  }

  /**
   * For every Port line in the array, the port is opened and its controls are
   * matched through matchControl.
   * 
   * @param lines
   *          an array of the mixer's lines
   * @param mode
   *          PLAY or RECORD
   * @throws AudioMixer.AudioMixerException
   */
  private void matchLines(Line.Info[] lines, AudioMixer.Mode mode) throws AudioMixerException, LineUnavailableException {
    for (Line.Info line : lines) {
	  LOG.info("mode: {}; line: {}", mode,line);
      // Lines that are not ports are skipped. Each port is opened and left open so its matched
      // controls stay usable.
      if (line instanceof Port.Info) {
        Port.Info tport = (Port.Info) line;
        Port port;
        if (mode == AudioMixer.Mode.RECORD) {
          // getLine may throw LineUnavailableException, and matchMixerControls wraps it in an
          // AudioMixerException.
          port = (Port) getRecordMixer().getLine(tport);
        } else {
          port = (Port) getPlayMixer().getLine(tport);
        }
        openPort(port);
        for (Control control : port.getControls()) {
          matchControl(control, mode);
        }
      }
    }
  }

  /**
   * Match the controls of the supported lines of the record and playback
   * mixers, assigning the volume and mute controls.
   * 
   * @throws AudioMixer.AudioMixerException
   */
  protected void matchMixerControls() throws AudioMixerException {
    try {
      // A null mixer skips its mode, leaving both controls of that mode null.
      if (recordMixer != null) {
        matchLines(getLineInfos(AudioMixer.Mode.RECORD), AudioMixer.Mode.RECORD);
      }
      if (playMixer != null) {
        matchLines(getLineInfos(AudioMixer.Mode.PLAY), AudioMixer.Mode.PLAY);
      }
    } catch (Exception e) {
      throw new AudioMixerException(e);
    }
  }

  /**
   * Save the current state of the matched controls.
   * 
   * @see org.synorel.iset.audio.AudioMixer#initMixerLines()
   */
  @Override
  protected void initMixerLines() throws AudioMixerException {
    // Only matched controls are read. The state fields of unmatched controls keep their current
    // values.
    if (micMuteControl != null) {
      statusCtrlMuteMicrophone = micMuteControl.getValue();
      LOG.info("Save original state : Microphone MUTE control = {}", statusCtrlMuteMicrophone);
    }
    if (micVolumeControl != null) {
      statusCtrlVolumeMicrophone = micVolumeControl.getValue();
      LOG.info("Save original state : Microphone VOLUME control = {}", statusCtrlVolumeMicrophone);
    }
    if (speakerMuteControl != null) {
      statusCtrlMuteSpeaker = speakerMuteControl.getValue();
      LOG.info("Save original state : Speaker MUTE control = {}", statusCtrlMuteSpeaker);
    }
    if (speakerVolumeControl != null) {
      statusCtrlVolumeSpeaker = speakerVolumeControl.getValue();
      LOG.info("Save original state : Speaker VOLUME control = {}", statusCtrlVolumeSpeaker);
    }
  }

  /**
   * Restore the saved state of the matched controls.
   * 
   * @see org.synorel.iset.audio.AudioMixer#releaseLines()
   */
  @Override
  protected void releaseLines() throws AudioMixerException {
    // Only matched controls are written. If initMixerLines has not run, the field values are
    // written instead: false, and 0.0f for volume. FloatControl.setValue throws
    // IllegalArgumentException if 0.0f lies outside the control's range.
    if (micMuteControl != null) {
      LOG.info("Restore original state : Microphone MUTE control: Original: {}, Current: {}", statusCtrlMuteMicrophone, micMuteControl.getValue());
      micMuteControl.setValue(statusCtrlMuteMicrophone);
      LOG.info("Restore original state : Microphone MUTE control: Original: {}, Restored: {}", statusCtrlMuteMicrophone, micMuteControl.getValue());
    }
    if (micVolumeControl != null) {
      LOG.info("Restore original state : Microphone VOLUME control: Original: {}, Current: {}", statusCtrlVolumeMicrophone, micVolumeControl.getValue());
      micVolumeControl.setValue(statusCtrlVolumeMicrophone);
      LOG.info("Restore original state : Microphone VOLUME control: Original: {}, Restored: {}", statusCtrlVolumeMicrophone, micVolumeControl.getValue());
    }
    if (speakerMuteControl != null) {
      LOG.info("Restore original state : Speaker MUTE control: Original: {}, Current: {}", statusCtrlMuteSpeaker, speakerMuteControl.getValue());
      speakerMuteControl.setValue(statusCtrlMuteSpeaker);
      LOG.info("Restore original state : Speaker MUTE control: Original: {}, Restored: {}", statusCtrlMuteSpeaker, speakerMuteControl.getValue());
    }
    if (speakerVolumeControl != null) {
      LOG.info("Restore original state : Speaker VOLUME control: Original: {}, Current: {}", statusCtrlVolumeSpeaker, speakerVolumeControl.getValue());
      speakerVolumeControl.setValue(statusCtrlVolumeSpeaker);
      LOG.info("Restore original state : Speaker VOLUME control: Original: {}, Restored: {}", statusCtrlVolumeSpeaker, speakerVolumeControl.getValue());
    }
    
    // Close all mixers found that we don't use anymore.
    mixerFinder.closeDoneMixers();
  }

  // The following AudioMixer methods are not supported and do nothing.
  @Override
  void setLine(SourceDataLine line) {
  }

  /**
   * Implements AudioMixer. Does nothing.
   */
  @Override
  void setControlValueImpl(AudioMixer.Mode aMode, String aSetting, int aValue) throws AudioMixerException {
  }

  /**
   * Implements AudioMixer. Always returns 0.
   */
  @Override
  int getControlValueImpl(AudioMixer.Mode aMode, String aSetting) throws AudioMixerException {
    return 0;
  }

  /**
   * Implements AudioMixer. Does nothing.
   */
  @Override
  void setControlStateImpl(AudioMixer.Mode aMode, String aSetting, boolean aValue) throws AudioMixerException {
  }

  /**
   * Implements AudioMixer.
   */
  @Override
  boolean isControlSelectedImpl(AudioMixer.Mode aMode, String aSetting) throws AudioMixerException {
    return false;
  }

  /**
   * Implemented from AudioMixer.
   */
  @Override
  boolean isMicRecSelectedImpl() throws AudioMixerException {
    // Like the other status queries here, this returns false unless a subclass overrides it.
    return false;
  }

  /**
   * Implemented from AudioMixer. Does nothing.
   */
  @Override
  void selectMicRecImpl() throws AudioMixerException {
  }

  /**
   * Implemented from AudioMixer.
   */
  @Override
  boolean checkMicRecAvailable() throws AudioMixerException {
    return false;
  }

  /**
   * Implemented from AudioMixer. Does nothing.
   */
  @Override
  void setBoostMicImpl(boolean boost) throws AudioMixerException {

  }

  /**
   * Implemented from AudioMixer.
   */
  @Override
  boolean isBoostMicImpl() throws AudioMixerException {
    return false;
  }

  /**
   * Implemented from AudioMixer.
   */
  @Override
  void setCDMuteImpl(AudioMixer.Mode mode, boolean enable) throws AudioMixerException {
  }

  /**
   * Implemented from AudioMixer.
   */
  @Override
  boolean isCDMuteImpl(AudioMixer.Mode mode) throws AudioMixerException {
    return false;
  }

  /**
   * Nothing to release
   */
  @Override
  void selectLineInRecImpl() throws AudioMixerException {
  }

  /**
   * Implemented from AudioMixer.
   */
  @Override
  boolean checkAvailable() {
    return false;
  }

  /**
   * Implemented from AudioMixer.
   */
  @Override
  boolean checkSupported() {
    return false;
  }

  /**
   * Implemented from AudioMixer.
   */
  @Override
  boolean isLineInSelectedImpl() {
    return false;
  }
  
  // Getters and setters for the saved control states.
  public boolean is_statusCtrlMuteMicrophone() {
	return statusCtrlMuteMicrophone;
  }

  /**
   * These setters change the values that releaseLines writes back, so a call between save
   * and restore changes what is restored.
   */
  public void set_statusCtrlMuteMicrophone(boolean ctrlMuteMicrophone) {
	statusCtrlMuteMicrophone = ctrlMuteMicrophone;
  }

  public float get_statusCtrlVolumeMicrophone() {
	return statusCtrlVolumeMicrophone;
  }

  public void set_statusCtrlVolumeMicrophone(float ctrlVolumeMicrophone) {
	statusCtrlVolumeMicrophone = ctrlVolumeMicrophone;
  }

  public boolean is_statusCtrlMuteSpeaker() {
	return statusCtrlMuteSpeaker;
  }

  public void set_statusCtrlMuteSpeaker(boolean ctrlMuteSpeaker) {
	statusCtrlMuteSpeaker = ctrlMuteSpeaker;
  }

  public float get_statusCtrlVolumeSpeaker() {
	return statusCtrlVolumeSpeaker;
  }

  public void set_statusCtrlVolumeSpeaker(float ctrlVolumeSpeaker) {
	statusCtrlVolumeSpeaker = ctrlVolumeSpeaker;
  }
} // class AudioMixerBase
