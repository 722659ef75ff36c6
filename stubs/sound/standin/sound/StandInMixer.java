/*
 * Stands in for a sound card, which these machines lack: see "Stand-ins" in the README.
 */
package standin.sound;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

/**
 * A mixer of the stand-in sound card: answers which lines it has from the infos of its lines.
 */
abstract class StandInMixer extends StandInLine implements Mixer {

    private final Mixer.Info mixerInfo;

    StandInMixer(final Mixer.Info mixerInfo) {
        super(new Line.Info(Mixer.class));
        this.mixerInfo = mixerInfo;
    }

    public Mixer.Info getMixerInfo() {
        return mixerInfo;
    }

    public Line.Info[] getSourceLineInfo(final Line.Info info) {
        return matching(getSourceLineInfo(), info);
    }

    public Line.Info[] getTargetLineInfo(final Line.Info info) {
        return matching(getTargetLineInfo(), info);
    }

    private static Line.Info[] matching(final Line.Info[] supported, final Line.Info info) {
        final List<Line.Info> found = new ArrayList<Line.Info>();
        for (Line.Info s : supported) {
            if (info.matches(s)) {
                found.add(s);
            }
        }
        return found.toArray(new Line.Info[0]);
    }

    public boolean isLineSupported(final Line.Info info) {
        return getSourceLineInfo(info).length > 0 || getTargetLineInfo(info).length > 0;
    }

    public int getMaxLines(final Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Open lines are not tracked: both give an empty array, whereas a real mixer lists the lines
     * currently open on it.
     */
    public Line[] getSourceLines() {
        return new Line[0];
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(final Line[] lines, final boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization is not supported.");
    }

    public void unsynchronize(final Line[] lines) {
        throw new IllegalArgumentException("Synchronization is not supported.");
    }

    public boolean isSynchronizationSupported(final Line[] lines, final boolean maintainSync) {
        return false;
    }
}
