package org.synorel.iset.audio;

/**
 * Every override only forwards to AudioMixerJavasoundNoPorts, so behaviour is identical.
 */
public final class AudioMixerJavasoundMacOSX extends AudioMixerJavasoundNoPorts
{
    protected void c_2()
    {
        {
            super.c_2();
        }
    }
    protected void d_2()
    {
        super.d_2();
    }
    protected void e_2()
    {
        super.e_2();
    }

    // ---------------------------------------------
    void b( Mode mode, int lvl )
    {
    	super.b(mode, lvl);
    }
}
