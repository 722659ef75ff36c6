package org.synorel.iset.audio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each read returns a fixed value when the field it uses is null: mute reads give true, level
 * reads give 0. Setters then do nothing beyond logging.
 */
public class AudioMixerJavasoundBasic extends AudioMixerBase
{
	private static final Logger logger = LoggerFactory.getLogger(AudioMixerJavasoundBasic.class);

	boolean e()
    {
        return (b_5 != null);
    }
    protected void c_2() throws AudioMixerException
    {
        a_3();
        b_2();
        i();
        
    }
    void a(Mode mode, boolean mute) throws AudioMixerException
    {
        if (a_11 != null)
        {
            logger.info("MICROPHONE MUTE STATUS : {}", mute);
            a_11.setValue(mute);
        }
        else
        {
            logger.info("MICROPHONE MUTE STATUS - _ctrlMuteMicrophone control is NULL");
        }
    }
    boolean a(Mode mode) throws AudioMixerException
    {
        // Starts at true, so a missing field reads as muted.
        boolean b = true;
        if (a_11 != null)
        {
            b = a_11.getValue();
        }
        return b;
    }
    void a(Mode mode, int lvl) throws AudioMixerException
    {
        // The mode argument is ignored.
        if (a_12 != null)
        {
            a_12.setValue(a(a_12.getMinimum(), a_12.getMaximum(), lvl));
        }
    }
    int a_8(Mode mode) throws AudioMixerException
    {
        // Stays 0 when a_12 is null.
        int iResult = 0;
        if (a_12 != null)
        {
            iResult = a( a_12.getMinimum(), a_12.getMaximum(), a_12.getValue() );
        }
        return iResult;
    }
    void b(Mode mode, boolean mute) throws AudioMixerException
    {
      if (b_4 != null)
      {
          logger.info("SPEAKER MUTE STATUS : {}", mute);
          b_4.setValue(mute);
      }
      else
      {
          logger.info("SPEAKER MUTE STATUS - _ctrlMuteSpeaker control is NULL");
      }
    }
    boolean b(Mode mode) throws AudioMixerException
    {
        // Defaults to true, the same as the record-side read.
        boolean b = true;
        if (b_4 != null)
        {
            b = b_4.getValue();
        }
        return b;
    }
    void b(Mode mode, int lvl) throws AudioMixerException
    {
        if (b_5 != null)
        {
            logger.debug("Volume Change : Set Level Play Wave to {}.  Mode : {} ", lvl, mode);

            b_5.setValue(a(b_5.getMinimum(), b_5.getMaximum(), lvl));			
        }
    }
    int b_5(Mode mode) throws AudioMixerException
    {
        int iResult = 0;
        if (b_5 != null)
        {
            iResult = a( b_5.getMinimum(), b_5.getMaximum(), b_5.getValue() );
        }
        return iResult;
    }

    /**
     * c, c_3, d and d_3 only forward to the b-named methods, so any change there affects both.
     */
    void c(Mode mode, int lvl) throws AudioMixerException
    {
        b( mode, lvl);
    }
    int c_3(Mode mode) throws AudioMixerException
    {
        return b_5(mode);
    }

    void d(Mode mode, boolean mute) throws AudioMixerException
    {
        b(mode, mute);
    }
    boolean d_3(Mode mode) throws AudioMixerException
    {
        return b(mode);
    }
}
