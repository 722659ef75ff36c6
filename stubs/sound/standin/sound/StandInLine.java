/*
 * Stands in for a sound card, which these machines lack: see "Stand-ins" in the README.
 */
package standin.sound;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

/**
 * A line of the stand-in sound card: opens, closes, holds controls and tells its listeners.
 */
class StandInLine implements Line {

    private final Line.Info info;
    private final Control[] controls;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
    private volatile boolean open;

    StandInLine(final Line.Info info, final Control... controls) {
        this.info = info;
        this.controls = controls;
    }

    public Line.Info getLineInfo() {
        return info;
    }

    /**
     * Opening never fails here, unlike a real device line, which may throw
     * LineUnavailableException.
     */
    public void open() throws LineUnavailableException {
        if (!open) {
            open = true;
            send(LineEvent.Type.OPEN);
        }
    }

    public void close() {
        if (open) {
            open = false;
            send(LineEvent.Type.CLOSE);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return controls.clone();
    }

    public boolean isControlSupported(final Control.Type type) {
        return Arrays.stream(controls).anyMatch(c -> c.getType() == type);
    }

    public Control getControl(final Control.Type type) {
        for (Control c : controls) {
            if (c.getType() == type) {
                return c;
            }
        }
        throw new IllegalArgumentException("Unsupported control type: " + type);
    }

    public void addLineListener(final LineListener listener) {
        listeners.add(listener);
    }

    public void removeLineListener(final LineListener listener) {
        listeners.remove(listener);
    }

    /** Frame position given with events; lines that count frames override it. */
    public long getLongFramePosition() {
        return AudioSystem.NOT_SPECIFIED;
    }

    /**
     * Listeners run on the caller's thread before open or close returns, whereas the JDK's own
     * lines queue events to a dispatch thread.
     */
    void send(final LineEvent.Type type) {
        final LineEvent event = new LineEvent(this, type, getLongFramePosition());
        for (LineListener listener : listeners) {
            listener.update(event);
        }
    }

    public String toString() {
        return getClass().getSimpleName() + ": " + info;
    }
}
