/*
 * Each override only calls the same method in AudioMixerJavasoundNoPorts, so this class behaves
 * exactly like that parent. Because it is final, it cannot be extended further.
 */
package org.synorel.iset.audio;

public final class AudioMixerJavasoundMacOSX extends AudioMixerJavasoundNoPorts
{
    @Override
    protected void initMixer()
    {
        super.initMixer();
    }
    @Override
    protected void initMixerLines()
    {
        super.initMixerLines();
    }
    @Override
    protected void releaseLines()
    {
        super.releaseLines();
    }

    // ---------------------------------------------
    @Override
    void setWavLevelImpl( Mode mode, int lvl )
    {
    	super.setWavLevelImpl(mode, lvl);
    }
}
