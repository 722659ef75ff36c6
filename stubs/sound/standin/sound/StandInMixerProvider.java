/*
 * Stands in for a sound card, which these machines lack: see "Stand-ins" in the README.
 */
package standin.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Offers Java Sound the two mixers of the stand-in sound card: its ports and its data lines.
 * Java Sound may make several providers; the mixers are shared.
 */
public final class StandInMixerProvider extends MixerProvider {

    private static final Mixer[] MIXERS = {new StandInPortMixer(), new StandInDataLineMixer()};

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXERS[0].getMixerInfo(), MIXERS[1].getMixerInfo()};
    }

    @Override
    public Mixer getMixer(final Mixer.Info info) {
        for (Mixer mixer : MIXERS) {
            if (mixer.getMixerInfo().equals(info)) {
                return mixer;
            }
        }
        throw new IllegalArgumentException("Not a stand-in mixer: " + info);
    }

    static final class Info extends Mixer.Info {
        Info(final String name, final String description) {
            super(name, "Stand-in", description, "1.0");
        }
    }
}
