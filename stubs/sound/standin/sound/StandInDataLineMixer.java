/*
 * Stands in for a sound card, which these machines lack: see "Stand-ins" in the README.
 */
package standin.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * The data-line mixer of the stand-in sound card: a new playback or capture line each time, for
 * 16-bit signed PCM at any sample rate, mono or stereo, either byte order.
 */
final class StandInDataLineMixer extends StandInMixer {

    static final Mixer.Info INFO = new StandInMixerProvider.Info("Stand-in Sound Card",
        "Playback and capture of the stand-in sound card");

    private static final AudioFormat[] FORMATS = {
        format(1, false), format(1, true), format(2, false), format(2, true),
    };

    StandInDataLineMixer() {
        super(INFO);
    }

    private static AudioFormat format(final int channels, final boolean bigEndian) {
        return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, channels,
            2 * channels, AudioSystem.NOT_SPECIFIED, bigEndian);
    }

    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[] {new DataLine.Info(SourceDataLine.class, FORMATS, 32, AudioSystem.NOT_SPECIFIED)};
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] {new DataLine.Info(TargetDataLine.class, FORMATS, 32, AudioSystem.NOT_SPECIFIED)};
    }

    public Line getLine(final Line.Info info) {
        if (getSourceLineInfo(info).length > 0) {
            return new StandInSourceDataLine((DataLine.Info) getSourceLineInfo()[0], defaultFormat(info));
        }
        if (getTargetLineInfo(info).length > 0) {
            return new StandInTargetDataLine((DataLine.Info) getTargetLineInfo()[0], defaultFormat(info));
        }
        throw new IllegalArgumentException("Unsupported line: " + info);
    }

    /** The first fully given format of the request, else 44.1 kHz 16-bit mono. */
    private static AudioFormat defaultFormat(final Line.Info info) {
        if (info instanceof DataLine.Info) {
            for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
                if (f.getSampleRate() != AudioSystem.NOT_SPECIFIED && f.getChannels() != AudioSystem.NOT_SPECIFIED) {
                    return f;
                }
            }
        }
        return new AudioFormat(44100f, 16, 1, true, false);
    }
}
