package org.synorel.iset.audio;

import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaSound mixer implementation that does not support Ports.
 * Port methods only log an error; the remaining state is kept in memory,
 * and the playback mute and volume are applied to the playback line's controls.
 */
public class AudioMixerJavasoundNoPorts extends AudioMixer
{
	private static final Logger logger = LoggerFactory.getLogger(AudioMixerJavasoundNoPorts.class);

	/**
	 * Guards muteControl and volumeControl, which line binding and the play setters read and
	 * write.
	 */
	private final Object lock = new Object();
	private BooleanControl muteControl;
	private FloatControl volumeControl;

	private static final Preferences preferences = Preferences.userNodeForPackage(AudioMixerJavasoundNoPorts.class);

	/**
	 * Used when no playback volume has been saved yet.
	 */
	public static final int DEFAULT_LAST_VOLUME_PLAYBACK = 80;
	
	private static void savePlaybackVolume( int lastVolumePlayback )
	{
		// Called on every PLAY level change, so each change is written to preferences.
		preferences.putInt( "lastVolumePlayback", lastVolumePlayback );
	}
	static int loadLastVolume()
	{
		return preferences.getInt( "lastVolumePlayback", DEFAULT_LAST_VOLUME_PLAYBACK );		
	}

	private float applyVolume( FloatControl control, int iValue )
	{
		// The value written is computed from the control's own range, and that written value is
		// returned.
		float fVolume = percentToValue( control.getMinimum(), control.getMaximum(), iValue);

		control.setValue(fVolume);
		
		return fVolume;
	}

	// Binds the mute and volume controls of the playback line; a null line releases them.
	@Override
	void setLine( SourceDataLine line )
	{
		if ( null != line )
		{
			if ( ! line.isOpen() )
			{
				// Thrown before the lock is taken or any control is touched.
				throw new IllegalStateException("SourceLine must be open to enable control access.");
			}

			synchronized (this.lock )
			{
				// Get the available controls
				Control[] cs = line.getControls();
				if ( null != cs )
				{
					logger.info( "Playback line controls: {}", Arrays.asList(cs).toString());
				}

				// Get a reference to the MUTE control, if the line has one
				this.muteControl = line.isControlSupported(BooleanControl.Type.MUTE)
					? (BooleanControl)line.getControl(BooleanControl.Type.MUTE) : null;
				// playMute, as set earlier by setWavMuteImpl(PLAY, mute), is applied to the line,
				// as the volume is below.
				if (null != this.muteControl)
				{
					this.muteControl.setValue(playMute);
				}

				try 
				{
					// VOLUME is tried first, then MASTER_GAIN. If neither exists, the second
					// IllegalArgumentException propagates.
					this.volumeControl = (FloatControl)line.getControl(FloatControl.Type.VOLUME);
				}
				catch( IllegalArgumentException x)
				{
					// Using alternative volume contol
					this.volumeControl = (FloatControl)line.getControl(FloatControl.Type.MASTER_GAIN);
				}
				
				// Read the last setting from preferences if no volume was set yet
				if ( -1 == playVolumeLevel )
				{
					// -1 means unset. Only the first binding loads the saved value (80 if none was
					// saved); later bindings keep the in-memory level.
					playVolumeLevel = loadLastVolume();
				}
				
				// Re-applies and re-saves the level on the new control. The lock is reentrant, so
				// calling setWavLevelImpl while holding it is allowed.
				setWavLevelImpl(Mode.PLAY, playVolumeLevel);
			}
		}
		else
		{
			// Line processing is being shutdown.  Release resources.
			synchronized(this.lock )
			{
				this.muteControl = null;
				this.volumeControl = null;
				logger.info( "Playback line controls cleared." );
			}
		}
	}
	
	private static void reportNotImplemented() throws AudioMixerException
    {
		final String strError = "NoPorts mixer method not implemented.";
    	// Logs with a RuntimeException to capture the caller's stack. Nothing is thrown, so
    	// callers get the default return values.
    	logger.error( strError, new RuntimeException(strError));
    }

	// Basic ports
	@Override
	int getControlValueImpl(Mode mode, String port) throws AudioMixerException
    {
		reportNotImplemented();
		
		return 0;
    }
    @Override
    void setControlValueImpl(Mode mode, String port , int lvl) throws AudioMixerException
    {
		reportNotImplemented();   	
	}
    @Override
    boolean isControlSelectedImpl(Mode mode, String port) throws AudioMixerException
    {
		reportNotImplemented();
		
		return false;
	}
    @Override
    void setControlStateImpl(Mode mode, String port , boolean flag) throws AudioMixerException
    {
		reportNotImplemented();   	
    }
    
	// Resource Management
    @Override
    boolean checkAvailable()	{return false;}
    @Override
    boolean checkSupported() 	{return false;}
    @Override
    boolean checkMicPlayControl() 	{return false;}
    
	// Initializers
    @Override
    protected void initMixer() {/*no-op*/}
    @Override
    protected void initMixerLines() {/*no-op*/}
    @Override
    protected void releaseLines() 
    {
		AudioMixerJavasound.stopJavasoundEventThread();
	}

	// Microphone mute
	@Override
	void setMuteImpl(Mode mode, boolean mute) 
	{
		// Any mode other than PLAY, including null, goes to the record field.
		if (Mode.PLAY.equals(mode))
			playMicMute = mute;
		else
			recordMicMute = mute;
	}
	@Override
	boolean isMuteImpl(Mode mode) 
	{
		if (Mode.PLAY.equals(mode))
			return playMicMute;
		else
			return recordMicMute;
	}

	// Microphone record selection
	@Override
	boolean checkMicRecAvailable() {return false;}
	/**
	 * micRecSelected is static, so once selectMicRecImpl runs on any instance, every instance reports true.
	 * Nothing here resets it.
	 */
	@Override
	boolean isMicRecSelectedImpl()
	{
		return micRecSelected;
	}
	@Override
	void selectMicRecImpl()
	{
		micRecSelected = true;
	}

	@Override
	void setBoostMicImpl(boolean boost)
	{
		micBoost=boost;
	}
	@Override
	boolean isBoostMicImpl()
	{
		return micBoost;
	}

	
	// Volume
	@Override
	void setLevelImpl(Mode mode, int iVolume) 
	{
		// playVolume and recordVolume are separate from playVolumeLevel and recordVolumeLevel used
		// by setWavLevelImpl and getWavLevelImpl.
		if (Mode.PLAY.equals(mode))
			playVolume = iVolume;
		else
			recordVolume = iVolume;
	}
	@Override
	int getLevelImpl(Mode mode) 
	{
		if (Mode.PLAY.equals(mode))
			return playVolume;
		else
			return recordVolume;
	}

	// Wave mute
	@Override
	void setWavMuteImpl(Mode mode, boolean mute) 
	{
		if (Mode.PLAY.equals(mode))
		{
			// With no line bound, only the field changes, and the next binding applies it to the
			// line. Record mute is stored only.
			playMute = mute;
			
			synchronized(this.lock )
			{
				if (null != this.muteControl)
				{
					this.muteControl.setValue(playMute);
				}
			}
		}
		else
			recordMute = mute;
	}
	@Override
	boolean isWavMuteImpl(Mode mode) 
	{
		if (Mode.PLAY.equals(mode))
			return playMute;
		else
			return recordMute;
	}	

	// CD mute

	@Override
	void setCDMuteImpl(Mode mode, boolean mute) 
	{
		if (Mode.PLAY.equals(mode))
			playCDMute = mute;
		else
			recordCDMute = mute;
	}

	@Override
	boolean isCDMuteImpl(Mode mode) 
	{
		if (Mode.PLAY.equals(mode))
			return playCDMute;
		else
			return recordCDMute;
	}

	@Override
	boolean isLineInSelectedImpl() {return false;}
	
	@Override
	void selectLineInRecImpl() {}

	// Microphone mute, record selection and boost
	private static boolean playMicMute = false;
	private static boolean recordMicMute = false;
	private static boolean micRecSelected  = false;
	private static boolean micBoost  = false;

	// Microphone levels
	private static int playVolume = 0;
	private static int recordVolume = 0;

	// Wave mute
	private static boolean playMute = false;
	private static boolean recordMute = false;
	
	// CD mute
	private static boolean playCDMute = false;
	private static boolean recordCDMute = false;
    
	/**
	 * The sentinel is replaced on the first setLine(line) call with a non-null line.
	 */
	private static int playVolumeLevel = -1; // No Valid Default Exists At Initialization Time
	
	private static int recordVolumeLevel = 0;

	private static boolean playMasterMute = false;
	private static boolean recordMasterMute = false;
	
	@Override
	void setWavLevelImpl(Mode mode, int lvl)
    {
        // The PLAY level is saved even with no control bound. Example: setWavLevelImpl(PLAY, 50) stores 50 and
        // applies it once a line is bound. The RECORD level stays in memory only.
        if ( Mode.PLAY.equals(mode) )
        {
        	playVolumeLevel = lvl;

        	savePlaybackVolume(playVolumeLevel);
        	
        	//Set inline, not calls to accessors, as this is play mode specific
			synchronized (this.lock )
			{
				if (null != this.volumeControl)
				{
					this.applyVolume( this.volumeControl, lvl);
				}
			}
        }
        else
        {
            recordVolumeLevel = lvl;
        }
    }
    @Override
    int getWavLevelImpl(Mode mode)
    {
        if ( Mode.PLAY.equals(mode) )
        {
            return playVolumeLevel;
        }
        else
        {
            return recordVolumeLevel;
        }
    }
    @Override
    void setMasterLevelImpl(Mode mode, int lvl)
    {
    	// These forward to setWavLevelImpl and getWavLevelImpl, so both pairs share the same level fields.
    	setWavLevelImpl(mode, lvl);
    }
    @Override
    int getMasterLevelImpl(Mode mode)
    {
        return getWavLevelImpl(mode);
    }

    
    @Override
    void setMasterMuteImpl(Mode mode, boolean mute)
    {
        if ( Mode.PLAY.equals(mode) )
        {
            playMasterMute = mute;
        }
        else
        {
            recordMasterMute = mute;
        }
    }
    @Override
    boolean isMasterMuteImpl(Mode mode)
    {
        if ( Mode.PLAY.equals(mode) )
        {
            return playMasterMute;
        }
        else
        {
            return recordMasterMute;
        }
    }
    
    
    @Override
    public String toString()
    {
        // Lists only the class and mode names, not any levels or flags.
        String strResult = this.getClass().getName() + "\n";
        
        strResult += "Mode: " + Mode.PLAY + "\n";

        strResult += "\nMode: " + Mode.RECORD + "\n";

        return strResult;
    }
}
