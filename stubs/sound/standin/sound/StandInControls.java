/*
 * Stands in for a sound card, which these machines lack: see "Stand-ins" in the README.
 */
package standin.sound;

import java.util.List;

import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;

/**
 * The controls of the stand-in sound card. They hold the values set on them.
 */
final class StandInControls {

    private StandInControls() {
    }

    static BooleanControl mute() {
        return new Switch(BooleanControl.Type.MUTE, false, null);
    }

    static BooleanControl named(final String name, final boolean value) {
        return new Switch(new SwitchType(name), value, null);
    }

    /**
     * A record source selector: setting it true sets the others of its list false.
     */
    static BooleanControl select(final boolean value, final List<BooleanControl> selectors) {
        final BooleanControl select = new Switch(new SwitchType("Select"), value, selectors);
        selectors.add(select);
        return select;
    }

    static FloatControl volume() {
        return new Level(FloatControl.Type.VOLUME, 0f, 1f, 0.5f, "");
    }

    static FloatControl masterGain() {
        return new Level(FloatControl.Type.MASTER_GAIN, -80f, 6f, 0f, "dB");
    }

    static CompoundControl group(final String name, final Control... members) {
        return new Group(new GroupType(name), members);
    }

    private static final class SwitchType extends BooleanControl.Type {
        SwitchType(final String name) {
            super(name);
        }
    }

    private static final class GroupType extends CompoundControl.Type {
        GroupType(final String name) {
            super(name);
        }
    }

    private static final class Switch extends BooleanControl {
        private final List<BooleanControl> selectors;

        Switch(final BooleanControl.Type type, final boolean value, final List<BooleanControl> selectors) {
            super(type, value);
            this.selectors = selectors;
        }

        /**
         * Unlike a plain BooleanControl, whose setValue changes only its own value, setting a
         * selector true here also sets every other true selector of its list false. Setting one
         * false leaves the others as they are, so no source may end up selected.
         */
        @Override
        public void setValue(final boolean value) {
            super.setValue(value);
            if (value && selectors != null) {
                for (BooleanControl other : selectors) {
                    if (other != this && other.getValue()) {
                        other.setValue(false);
                    }
                }
            }
        }
    }

    private static final class Level extends FloatControl {
        Level(final FloatControl.Type type, final float min, final float max, final float value, final String units) {
            super(type, min, max, (max - min) / 100f, -1, value, units);
        }
    }

    private static final class Group extends CompoundControl {
        Group(final CompoundControl.Type type, final Control[] members) {
            super(type, members);
        }
    }
}
