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
		float fVolume = a( control.getMinimum(), control.getMaximum(), iValue);

		control.setValue(fVolume);
		
		return fVolume;
	}

	// Binds the mute and volume controls of the playback line; a null line releases them.
	void a( SourceDataLine line )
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

				// Get a reference to the MUTE control
				this.muteControl = (BooleanControl)line.getControl(BooleanControl.Type.MUTE);
				// The line's own mute state overwrites playMute, replacing any value set earlier
				// by b(PLAY, mute). If the line has no MUTE control, getControl throws
				// IllegalArgumentException, and there is no fallback.
				playMute = this.muteControl.getValue();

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
				// calling b while holding it is allowed.
				b(Mode.PLAY, playVolumeLevel);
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
	int b(Mode mode, String port) throws AudioMixerException
    {
		reportNotImplemented();
		
		return 0;
    }
    void b(Mode mode, String port , int lvl) throws AudioMixerException
    {
		reportNotImplemented();   	
	}
    boolean b_4(Mode mode, String port) throws AudioMixerException
    {
		reportNotImplemented();
		
		return false;
	}
    void b(Mode mode, String port , boolean flag) throws AudioMixerException
    {
		reportNotImplemented();   	
    }
    
	// Resource Management
    boolean b_3()	{return false;}
    boolean d() 	{return false;}
    boolean e() 	{return false;}
    
	// Initializers
    protected void c_2() {/*no-op*/}
    protected void d_2() {/*no-op*/}
    protected void e_2() 
    {
		AudioMixerJavasound.i();
	}

	// Mode
	void a(Mode mode, boolean mute) 
	{
		// Any mode other than PLAY, including null, goes to the record field.
		if (Mode.PLAY.equals(mode))
			playFlag = mute;
		else
			recordFlag = mute;
	}
	boolean a(Mode mode) 
	{
		if (Mode.PLAY.equals(mode))
			return playFlag;
		else
			return recordFlag;
	}

	// Ports Initialized Flag
	boolean g() {return false;}
	/**
	 * initialized is static, so once f_2 runs on any instance, every instance reports true.
	 * Nothing here resets it.
	 */
	boolean h_2()
	{
		return initialized;
	}
	void f_2()
	{
		initialized = true;
	}

	void a(boolean flag)
	{
		flagD=flag;
	}
	boolean i_2()
	{
		return flagD;
	}

	
	// Volume
	void a(Mode mode, int iVolume) 
	{
		// playVolume and recordVolume are separate from playVolumeLevel and recordVolumeLevel used
		// by b and b_5.
		if (Mode.PLAY.equals(mode))
			playVolume = iVolume;
		else
			recordVolume = iVolume;
	}
	int a_8(Mode mode) 
	{
		if (Mode.PLAY.equals(mode))
			return playVolume;
		else
			return recordVolume;
	}

	// Mute
	void b(Mode mode, boolean mute) 
	{
		if (Mode.PLAY.equals(mode))
		{
			// With no line bound, only the field changes, and the next binding overwrites it from
			// the line. Record mute is stored only.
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
	boolean b(Mode mode) 
	{
		if (Mode.PLAY.equals(mode))
			return playMute;
		else
			return recordMute;
	}	

	// Option

	void c(Mode mode, boolean option) 
	{
		if (Mode.PLAY.equals(mode))
			playOption = option;
		else
			recordOption = option;
	}

	boolean c(Mode mode) 
	{
		if (Mode.PLAY.equals(mode))
			return playOption;
		else
			return recordOption;
	}

	boolean j_2() {return false;}
	
	void g_2() {}

	// Flags
	private static boolean playFlag = false;
	private static boolean recordFlag = false;
	private static boolean initialized  = false;
	private static boolean flagD  = false;

	// Values
	private static int playVolume = 0;
	private static int recordVolume = 0;

	// Mute
	private static boolean playMute = false;
	private static boolean recordMute = false;
	
	// Options
	private static boolean playOption = false;
	private static boolean recordOption = false;
    
	/**
	 * The sentinel is replaced on the first a(line) call with a non-null line.
	 */
	private static int playVolumeLevel = -1; // No Valid Default Exists At Initialization Time
	
	private static int recordVolumeLevel = 0;

	private static boolean playState = false;
	private static boolean recordState = false;
	
	void b(Mode mode, int lvl)
    {
        // The PLAY level is saved even with no control bound. Example: b(PLAY, 50) stores 50 and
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
    int b_5(Mode mode)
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
    void c(Mode mode, int lvl)
    {
    	// c and c_3 forward to b and b_5, so both pairs share the same level fields.
    	b(mode, lvl);
    }
    int c_3(Mode mode)
    {
        return b_5(mode);
    }

    
    void d(Mode mode, boolean bFlag)
    {
        if ( Mode.PLAY.equals(mode) )
        {
            playState = bFlag;
        }
        else
        {
            recordState = bFlag;
        }
    }
    boolean d_3(Mode mode)
    {
        if ( Mode.PLAY.equals(mode) )
        {
            return playState;
        }
        else
        {
            return recordState;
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
