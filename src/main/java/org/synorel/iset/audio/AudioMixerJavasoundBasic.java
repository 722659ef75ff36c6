/*
 * Implements the AudioMixerBase hooks on the microphone and speaker controls held by the base
 * class. initMixer locates the record and play mixers and then matches their controls, and the
 * level and mute methods act on those controls afterwards. Levels are converted between a
 * percentage and each control's minimum-to-maximum range in both directions. A method whose
 * control is null does nothing or returns a default. The mode argument is never used to choose a
 * control.
 */
package org.synorel.iset.audio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioMixerJavasoundBasic extends AudioMixerBase
{
	private static final Logger logger = LoggerFactory.getLogger(AudioMixerJavasoundBasic.class);

	@Override
	boolean checkMicPlayControl()
    {
        // Play control counts as available whenever a speaker volume control was found, whether or
        // not a speaker mute control exists.
        return (speakerVolumeControl != null);
    }
    @Override
    protected void initMixer() throws AudioMixerException
    {
        // Both mixers must be found before matchMixerControls can bind their controls.
        getRecordMixer();
        getPlayMixer();
        matchMixerControls();
        
    }
    @Override
    void setMuteImpl(Mode mode, boolean mute) throws AudioMixerException
    {
        if (micMuteControl != null)
        {
            logger.info("MICROPHONE MUTE STATUS : {}", mute);
            micMuteControl.setValue(mute);
        }
        else
        {
            logger.info("MICROPHONE MUTE STATUS - _ctrlMuteMicrophone control is NULL");
        }
    }
    @Override
    boolean isMuteImpl(Mode mode) throws AudioMixerException
    {
        // With no mute control, this reports muted.
        boolean b = true;
        if (micMuteControl != null)
        {
            b = micMuteControl.getValue();
        }
        return b;
    }
    @Override
    void setLevelImpl(Mode mode, int lvl) throws AudioMixerException
    {
        if (micVolumeControl != null)
        {
            // The percentage is mapped onto the control's own range, so the same lvl gives
            // different raw values on different devices.
            micVolumeControl.setValue(percentToValue(micVolumeControl.getMinimum(), micVolumeControl.getMaximum(), lvl));
        }
    }
    @Override
    int getLevelImpl(Mode mode) throws AudioMixerException
    {
        // Stays 0 when micVolumeControl is null.
        int iResult = 0;
        if (micVolumeControl != null)
        {
            iResult = valueToPercent( micVolumeControl.getMinimum(), micVolumeControl.getMaximum(), micVolumeControl.getValue() );
        }
        return iResult;
    }
    @Override
    void setWavMuteImpl(Mode mode, boolean mute) throws AudioMixerException
    {
      if (speakerMuteControl != null)
      {
          logger.info("SPEAKER MUTE STATUS : {}", mute);
          speakerMuteControl.setValue(mute);
      }
      else
      {
          logger.info("SPEAKER MUTE STATUS - _ctrlMuteSpeaker control is NULL");
      }
    }
    @Override
    boolean isWavMuteImpl(Mode mode) throws AudioMixerException
    {
        // With no mute control, this reports muted.
        boolean b = true;
        if (speakerMuteControl != null)
        {
            b = speakerMuteControl.getValue();
        }
        return b;
    }
    @Override
    void setWavLevelImpl(Mode mode, int lvl) throws AudioMixerException
    {
        if (speakerVolumeControl != null)
        {
            logger.debug("Volume Change : Set Level Play Wave to {}.  Mode : {} ", lvl, mode);

            speakerVolumeControl.setValue(percentToValue(speakerVolumeControl.getMinimum(), speakerVolumeControl.getMaximum(), lvl));			
        }
    }
    @Override
    int getWavLevelImpl(Mode mode) throws AudioMixerException
    {
        // Stays 0 when speakerVolumeControl is null.
        int iResult = 0;
        if (speakerVolumeControl != null)
        {
            iResult = valueToPercent( speakerVolumeControl.getMinimum(), speakerVolumeControl.getMaximum(), speakerVolumeControl.getValue() );
        }
        return iResult;
    }

    /**
     * The master level and mute methods only forward to the wave ones, so any change there affects both.
     */
    @Override
    void setMasterLevelImpl(Mode mode, int lvl) throws AudioMixerException
    {
        // The master level is the speaker level, so reading it back returns the wave level.
        setWavLevelImpl( mode, lvl);
    }
    @Override
    int getMasterLevelImpl(Mode mode) throws AudioMixerException
    {
        return getWavLevelImpl(mode);
    }

    @Override
    void setMasterMuteImpl(Mode mode, boolean mute) throws AudioMixerException
    {
        setWavMuteImpl(mode, mute);
    }
    @Override
    boolean isMasterMuteImpl(Mode mode) throws AudioMixerException
    {
        return isWavMuteImpl(mode);
    }
}
