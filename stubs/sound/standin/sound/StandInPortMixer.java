/*
 * Stands in for a sound card, which these machines lack: see "Stand-ins" in the README.
 */
package standin.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;

import static standin.sound.StandInControls.group;
import static standin.sound.StandInControls.mute;
import static standin.sound.StandInControls.named;
import static standin.sound.StandInControls.select;
import static standin.sound.StandInControls.volume;

/**
 * The port mixer of the stand-in sound card, laid out like the ports Java Sound shows on Windows:
 * microphone, line in and CD as sources, the speaker as target.
 */
final class StandInPortMixer extends StandInMixer {

    static final Mixer.Info INFO = new StandInMixerProvider.Info("Port Stand-in Sound Card",
        "Ports of the stand-in sound card");

    private final Line[] sources;
    private final Line[] targets;

    StandInPortMixer() {
        super(INFO);
        final List<BooleanControl> selectors = new ArrayList<BooleanControl>();
        sources = new Line[] {
            new StandInPort(Port.Info.MICROPHONE, group("Microphone",
                select(true, selectors), named("Boost", false), volume())),
            new StandInPort(Port.Info.LINE_IN, group("Line In", select(false, selectors), volume())),
            new StandInPort(Port.Info.COMPACT_DISC, group("CD Audio", mute(), volume())),
        };
        targets = new Line[] {
            new StandInPort(Port.Info.SPEAKER,
                group("Speaker", mute(), volume()),
                group("Wave", mute(), volume()),
                group("Microphone", mute(), volume()),
                group("CD Audio", mute(), volume())),
        };
    }

    public Line.Info[] getSourceLineInfo() {
        return infos(sources);
    }

    public Line.Info[] getTargetLineInfo() {
        return infos(targets);
    }

    private static Line.Info[] infos(final Line[] lines) {
        final Line.Info[] infos = new Line.Info[lines.length];
        for (int i = 0; i < lines.length; i++) {
            infos[i] = lines[i].getLineInfo();
        }
        return infos;
    }

    /** The same port object each time. */
    public Line getLine(final Line.Info info) {
        for (Line[] lines : new Line[][] {sources, targets}) {
            for (Line port : lines) {
                if (info.matches(port.getLineInfo())) {
                    return port;
                }
            }
        }
        throw new IllegalArgumentException("No such port: " + info);
    }

    private static final class StandInPort extends StandInLine implements Port {
        StandInPort(final Port.Info info, final javax.sound.sampled.Control... controls) {
            super(info, controls);
        }
    }
}
