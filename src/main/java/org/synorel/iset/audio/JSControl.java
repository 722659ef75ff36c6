/*
 * Groups the controls of JavaSound ports into ControlGroup objects, each tied to one mode,
 * Port.Info and Port, and records every leaf control's value when it is added so that close() can
 * write those values back. Compound controls are flattened: their members join a group named after
 * the compound's type string, while leaf controls passed in directly join a group named "Loose".
 * ControlGroupList holds the groups for one mode and finds a group by port name, by group name or
 * by MixerControlSearch patterns. Pattern lookups first try the patterns for the original locale's
 * language, then the patterns marked "**", and throw AudioMixerException when both passes fail.
 */
package org.synorel.iset.audio;

import static org.synorel.iset.audio.MixerControlSearch.ControlSearchInfo.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.Control.Type;
import javax.sound.sampled.EnumControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Port;

import org.synorel.iset.audio.AudioMixer.AudioMixerException;
import org.synorel.iset.audio.MixerControlSearch.ControlSearchInfo;
import org.synorel.iset.audio.MixerControlSearch.ControlSearchInfo.Group;
import org.synorel.util.classutil.ConstantObject;
import org.synorel.util.lang.LocaleSwitch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaSound-specific tools for querying and changing Control values.
 *
 */
public final class JSControl {
    // - PRIVATE CONSTANTS ----------------------------------------------------


    private static final Logger LOG = LoggerFactory.getLogger(JSControl.class);

    // - CONSTRUCTION ---------------------------------------------------------
    private JSControl() {
    }

    // - STATIC INNER CLASSES -------------------------------------------------
    /** The Group a Control belongs to.
     */
    static final class ControlGroup {
        // - INNER CLASSES ----------------------------------------------------
        /**
         * Saves state of entire Control Group. Used to restore controls to
         * original state.
         */
        static final class ControlInfo {

            private final Control control;
            /**
             * Holds the value read when this entry was created: a Boolean, a Float or the enum's
             * value object. For any other control type it holds a marker string, and restore()
             * skips that entry.
             */
            private final Object value;
            private final String groupName;

            /**
             * Reads the control's current value before it checks the group name, so a null name
             * throws only after the control has been queried.
             */
            private ControlInfo(final Control mc, final String controlGroupName) {
                control = mc;
                if (getControl() instanceof BooleanControl) {
                    value = ((BooleanControl) getControl()).getValue(); // NOSONAR
                } else if (getControl() instanceof FloatControl) {
                    value = ((FloatControl) getControl()).getValue(); // NOSONAR
                } else if (getControl() instanceof EnumControl) {
                    value = ((EnumControl) getControl()).getValue(); // NOSONAR
                } else {
                    LOG.error("Unknown control type: {}", getControl());
                    value = "UnknownControlValue"; // NOSONAR
                }
                if (controlGroupName == null) {
                    throw new IllegalArgumentException("controlGroupName can not be null.");
                }
                // Never null after construction, so the find methods can call equals on it without
                // a null check.
                groupName = controlGroupName;
            }

            Control getControl() {
                return control;
            }

            private String getGroupName() {
                return groupName;
            }

            private Object getValue() {
                return value;
            }

            private void restore() {
                if (getControl() instanceof BooleanControl) {
                    BooleanControl c = (BooleanControl) getControl();
                    boolean v = (Boolean) getValue();
                    // Writes only when the live value differs from the saved one, so a control
                    // that is already correct is not touched.
                    if (c.getValue() != v) {
                        c.setValue(v);
                    }
                } else if (getControl() instanceof FloatControl) {
                    FloatControl c = (FloatControl) getControl();
                    float v = (Float) getValue();
                    if (c.getValue() != v) {
                        c.setValue(v);
                    }
                } else if (getControl() instanceof EnumControl) {
                    EnumControl c = (EnumControl) getControl();
                    // Enum values are written back every time, with no compare against the current
                    // value.
                    c.setValue(getValue());
                } else {
                    LOG.debug("Unknown control type: {} not restored.", getControl());
                }
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();
                sb.append("ControlInfo: ");
                sb.append("Type: ").append(getControl().getType().toString()).append(";\t");
                sb.append("CGName: ").append(getGroupName()).append(";\t");
                sb.append("OrigVal: ").append(getValue());
                return sb.toString();
            }
        }
        // - PRIVATE VARIABLES ------------------------------------------------

        private final AudioMixer.Mode mode;
        private final Port.Info portInfo;
        /**
         * Not final because the first added control sets it. After that, setGroupName rejects any
         * different name, so one group holds either loose controls or the members of compound
         * controls named the same, but not a mix.
         */
        private String groupName;
        private final Port port;
        /**
         * Controls are kept in three lists by kind. The pattern searches in findMatching look only
         * at the boolean list, and each control's position in that list is the index that "#n"
         * ordinal patterns compare against.
         */
        private final List<ControlInfo> booleanControls = new ArrayList<ControlInfo>();
        private final List<ControlInfo> floatControls = new ArrayList<ControlInfo>();
        private final List<ControlInfo> enumControls = new ArrayList<ControlInfo>();
  
        // - CONSTRUCTION -----------------------------------------------------
        ControlGroup(final AudioMixer.Mode theMode,
                     final Port.Info thePortInfo,
                     final Port thePort,
                     final Control control) throws LineUnavailableException {
            mode = theMode;
            portInfo = thePortInfo;
            port = thePort;
            // Grab the port for this group.
            AudioMixerJavasound.openPort(getPort());
            // A null group name routes a plain leaf control to "Loose". For a compound control,
            // its members take the compound's type string as their group name; for example, a
            // compound typed "Master" produces group "Master".
            addControls(new Control[] {control}, null);
        }
        
        // - METHODS ----------------------------------------------------------
        private AudioMixer.Mode getMode() {
            return mode;
        }

        Port.Info getPortInfo() {
            return portInfo;
        }

        private Port getPort() {
            return port;
        }

        /**
         * Setting the same name again is allowed, so every member of one compound can call this.
         * Because groupName starts as null, the first call always succeeds. Example: a group named
         * "Loose" that then receives a member of compound "Mic" throws IllegalArgumentException.
         */
        private void setGroupName(final String grpName) {
            if (groupName != null && !groupName.equals(grpName)) {
                throw new IllegalArgumentException(
                        "**********\n"
                        + "Can't change control group name once set. "
                        + "Current: " + groupName + "; New: " + grpName + "*"
                        + "*********\n");
            }
            groupName = grpName;
            return;
        }

        String getGroupName() {
            return groupName;
        }
        
        List<ControlInfo> getBooleanControls() {
            return booleanControls;
        }

        private List<ControlInfo> getFloatControls() {
            return floatControls;
        }
        
        private List<ControlInfo> getEnumControls() {
            return enumControls;
        }
        
        /**
         * Compares the types by their string forms, so a different Type object with the same name
         * still matches. The first match in insertion order wins. If nothing matches, including
         * when cgName is null, it throws AudioMixerException.
         */
        BooleanControl findBooleanControl(final String cgName,
                                          final Type type)
                throws AudioMixerException {
            for (ControlInfo element : getBooleanControls()) {
                if (element.getGroupName().equals(cgName)
                        && element.getControl().getType().toString().equals(type.toString())) {
                    return (BooleanControl) element.getControl();
                }
            }
            throw new AudioMixerException(new RuntimeException("No boolean control with group name: "
                                                               + cgName + " type: " + type.toString()));
        }

        /**
         * Ignores the type and returns the group's first boolean control that has the given group
         * name.
         */
        BooleanControl findBooleanControl(final String cgName) throws AudioMixerException {
            for (ControlInfo element : getBooleanControls()) {
                if (element.getGroupName().equals(cgName)) {
                    return (BooleanControl) element.getControl();
                }
            }
            throw new AudioMixerException(new RuntimeException("No boolean control with group name: "
                                                               + cgName));
        }
        
        /**
         * Same string-based type match as the boolean version, but over the float list.
         */
        FloatControl findFloatControl(final String cgName,
                                      final Type type)
                throws AudioMixerException {
            for (ControlInfo element : getFloatControls()) {
                if (element.getGroupName().equals(cgName)
                        && element.getControl().getType().toString().equals(type.toString())) {
                    return (FloatControl) element.getControl();
                }
            }
            throw new AudioMixerException(new RuntimeException("No float control with group name: "
                                                               + cgName + " type: " + type.toString()));
        }

        /**
         * Returns the first float control with the given group name, whatever its type.
         */
        FloatControl findFloatControl(final String cgName) throws AudioMixerException {
            for (ControlInfo element : getFloatControls()) {
                if (element.getGroupName().equals(cgName)) {
                    return (FloatControl) element.getControl();
                }
            }
            throw new AudioMixerException(new RuntimeException("No float control with group name: "
                                                               + cgName));
        }
        
        /**
         * Two passes. The first uses the patterns for the original locale's language. If that
         * locale is null, the language filter is null, so the first pass already covers patterns
         * for every language. The second pass uses the "**" patterns. Example with the built-in
         * default patterns, locale "en" and group WAVE: first the exact pattern "wave", then wav*,
         * pcm* and #0.
         */
        ControlInfo findControlInfo(final Group group)
                throws AudioMixerException {
            ControlInfo tmp =
                    findMatching(search(LocaleSwitch.getOrigLocale() != null
                                        ? LocaleSwitch.getOrigLocale().getLanguage()
                                        : null,  group, null));
            if (tmp != null) {
                LOG.debug("Matched: {}", tmp);
                return tmp;
            } else {
                tmp = findMatching(search("**", group, null));
                if (tmp != null) {
                    LOG.debug("Matched: {}", tmp);
                    return tmp;
                } else {
                    final String errMsg = group + " Mic Select Control not found; mode: " + getMode(); // NOPMD(UseStringBuffer)
                    LOG.error(errMsg);
                    throw new AudioMixerException(new RuntimeException(errMsg));
                }
            }
        }

        /**
         * Patterns form the outer loop, so an earlier pattern beats an earlier control. Example:
         * patterns [master*, #0] over boolean controls ["Mute", "Master Select"] return index 1
         * through master*, before #0 is tried. Returns null when nothing matches.
         */
        private ControlInfo findMatching(final ControlSearchInfo[] matchers) {
            for (ControlSearchInfo matcher : Arrays.asList(matchers)) {
                for (int i = 0; i < getBooleanControls().size(); i++) {
                    final ControlInfo tmp = getBooleanControls().get(i);
                    final String name = tmp.control.getType().toString();
                    LOG.debug("Srch-{} on:{}-{}", matcher, name, i);
                    if (matcher.matches(name, i)) {
                        return tmp;
                    }
                }
            }
            return null;
        }

        /**
         * Recurses into compound members, passing the compound's type string as their group name.
         * Leaf controls at this level keep the cgName the caller passed in.
         */
        private void addControls(final Control mcs[], final String cgName) {
            for (Control element : mcs) {
                if (element instanceof CompoundControl) {
                    LOG.debug("\tcompound control: {}", element.getType().toString());
                    addControls(((CompoundControl) element).getMemberControls(),
                                element.getType().toString());
                } else {
                    addControl(element, cgName);
                }
            }
            return;
        }
        
        /**
         * Adds the control only when mode, port info and port all equal this group's own.
         * Otherwise the control is logged and dropped. When it is added, the group name rule in
         * setGroupName still applies and can throw.
         */
        void addControlToGroup(final AudioMixer.Mode theMode,
                               final Port.Info thePortInfo,
                               final Port thePort,
                               final Control control,
                               final String controlGroupName) {
            if (getMode().equals(theMode)
                    && getPortInfo().equals(thePortInfo)
                    && getPort().equals(thePort)) {
                addControl(control, controlGroupName);
            } else {
                LOG.error("\n"
                          + "**** addControlToGroup() ****\n"
                          + "Can't change ControlGroup value once set. Control "
                          + "WILL NOT be added to Group.\n"
                          + "New Control Info:\n"
                          + "\tMode: " + theMode + "\n"
                          + "\tPortInfo: " + thePortInfo + "\n"
                          + "\tPort: " + thePort + "\n"
                          + "\n"
                          + "Control Group Info:\n"
                          + "\tMode: " + getMode() + "\n"
                          + "\tPortInfo: " + getPortInfo() + "\n"
                          + "\tPort: " + getPort() + "\n"
                          + "\n"
                          + "ControlGroup:\n"
                          + toString() + "\n"
                          + "****\n");
            }
            return;
        }
  
        private void addControl(final Control control, final String cgName) {
            // Compound controls must be flattened by addControls before they get here.
            if (control instanceof CompoundControl) {
                // Callers should only pass in the "leaves" of compound controls.
                throw new IllegalArgumentException("Unexpected compound control: " + control);
            } else {
                if (cgName == null) {
                    // Looks like a "loose" control--one that isn't a member of a
                    // compound control. Place it in the "Loose" control group.
                    setGroupName("Loose");
                    LOG.debug("Loose control: {}", control.getType().toString());
                } else {
                    setGroupName(cgName);
                }
            
                // The group name is set before the type check, so an unknown control type still
                // fixes the group name even though the control itself is only logged and not
                // stored.
                if (control instanceof BooleanControl) {
                    getBooleanControls().add(new ControlInfo(control, getGroupName()));
                } else if (control instanceof FloatControl) {
                    getFloatControls().add(new ControlInfo(control, getGroupName()));
                } else if (control instanceof EnumControl) {
                    getEnumControls().add(new ControlInfo(control, getGroupName()));
                } else {
                    LOG.error("Unknown control type: {}", control);
                }
            }
        }
        
        /**
         * Close and restore the state to what it was before.
         * @throws LineUnavailableException when Port closed or unavailable
         */
        void close() throws LineUnavailableException {
            // Opens the port again so the saved values can be written back. Booleans, then floats,
            // then enums are restored, and the port is closed only after all three lists are done.
            AudioMixerJavasound.openPort(getPort());
            restoreAll(getBooleanControls());
            restoreAll(getFloatControls());
            restoreAll(getEnumControls());
            getPort().close();
        }

        private void restoreAll(final List<ControlInfo> list) {
            for (ControlInfo element : list) {
                element.restore();
            }
        }

        
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ControlGroup: Name: ").append(getGroupName()).append("\n");
            for (ControlInfo element : getBooleanControls()) {
                sb.append("\tBoolean: ").append(element).append("\n");
            }
            for (ControlInfo element : getFloatControls()) {
                sb.append("\tFloat:   ").append(element).append("\n");
            }
            for (ControlInfo element : getEnumControls()) {
                sb.append("\tEnum:    ").append(element).append("\n");
            }
            return sb.toString();
        }
    }
    
    /**
     * Groups for one mode, in insertion order. The mode appears only in error messages. The list
     * index is the position that "#n" patterns compare against in findMatching and
     * findGroupNameMatching.
     */
    static final class ControlGroupList extends ArrayList<ControlGroup> {
        // - PRIVATE CONSTANTS ------------------------------------------------
        static final long serialVersionUID = -6877733328546692840L;

        // - PRIVATE VARIABLES ------------------------------------------------
        private final AudioMixer.Mode _mode;

        // - CONSTRUCTION -----------------------------------------------------
        ControlGroupList(final AudioMixer.Mode theMode) {
            _mode = theMode;
        }

        // - Methods ----------------------------------------------------------
        private AudioMixer.Mode getMode() {
            return _mode;
        }

        /**
         * Matches on the port's name string, not on Port.Info equality, and returns the first
         * group found. It throws AudioMixerException if no group matches.
         */
        public ControlGroup findByPortInfo(final Port.Info portInfo)
                throws AudioMixerException {
            final String pName = portInfo.getName();
            ControlGroup cgRet = null;
            for (int i = 0; i < size(); i++) {
                final ControlGroup tmp = get(i);
                if (tmp.getPortInfo().getName().equals(pName)) {
                    cgRet = tmp;
                    break;
                }
            }
            if (cgRet != null) {
                return cgRet;
            } else {
                throw new AudioMixerException(
                    new RuntimeException("No such control group: " + pName
                                         + "; mode: " + getMode()));
            }
        }

        /**
         * Exact, case-sensitive match on the group name; the first match wins.
         */
        public ControlGroup findByName(final String cgName)
                throws AudioMixerException {
            ControlGroup cgRet = null;
            for (int i = 0; i < size(); i++) {
                final ControlGroup tmp = get(i);
                if (tmp.getGroupName().equals(cgName)) {
                    cgRet = tmp;
                    break;
                }
            }
            if (cgRet != null) {
                return cgRet;
            } else {
                throw new AudioMixerException(
                    new RuntimeException("No such control group: " + cgName
                                         + "; mode: " + getMode()));
            }
        }

        /**
         * Same two-pass language fallback as ControlGroup.findControlInfo, but it tests group
         * names. An ordinal pattern such as "#0" selects the first group in this list.
         */
        ControlGroup findBySearchInfo(final Group group)
                throws AudioMixerException {
            ControlGroup tmp = findMatching(
                    search(LocaleSwitch.getOrigLocale() != null
                       ? LocaleSwitch.getOrigLocale().getLanguage()
                       : null, group, null));
            if (tmp != null) {
                LOG.debug("Matched: {}", tmp);
                return tmp;
            } else {
                tmp = findMatching(search("**", group, null));
                if (tmp != null) {
                    LOG.debug("Matched: {}", tmp);
                    return tmp;
                } else {
                    final String errMsg = group + " Port not found; mode: " + getMode(); // NOPMD(UseStringBuffer)
                    LOG.error(errMsg);
                    throw new AudioMixerException(new RuntimeException(errMsg));
                }
            }
        }

        /**
         * Patterns form the outer loop, so pattern order decides which group wins. Returns null
         * when nothing matches.
         */
        private ControlGroup findMatching(final ControlSearchInfo[] search) {
            for (ControlSearchInfo matcher : Arrays.asList(search)) {
                for (int i = 0; i < size(); i++) {
                    ControlGroup grp = get(i); // NOPMD
                    LOG.debug("Srch-{} on:{}-{}", matcher, grp.groupName, i);
                    if (matcher.matches(grp.groupName, i)) { // NOPMD
                        return grp;
                   }
                }
            }
            return null;
        }

        /**
         * Returns the type string of the matched port's first control, which can differ from the
         * matched group's own name.
         */
        String findCGNameBySearchInfoWithControls(final Group theGroup)
                throws AudioMixerException, LineUnavailableException {
            String grpName = findGroupNameMatching(search(
                    LocaleSwitch.getOrigLocale() != null
                        ? LocaleSwitch.getOrigLocale().getLanguage()
                        : null, theGroup, null)
            );
            if (grpName != null) {
                // findByName is used here only for the log line, and it throws AudioMixerException
                // if no group in this list has the returned name.
                LOG.debug("Matched: {}", findByName(grpName));
                return grpName;
            } else {
                grpName = findGroupNameMatching(search("**", theGroup, null));
                if (grpName != null) {
                    LOG.debug("Matched: {}", findByName(grpName));
                    return grpName;
                } else {
                    final String errMsg = theGroup + " Port not found; mode: " + getMode(); // NOPMD(UseStringBuffer)
                    LOG.error(errMsg);
                    throw new AudioMixerException(new RuntimeException(errMsg));
                }
            }
        }

        /**
         * When AudioMixerJavasound.hasControls(...) is false for a matched group, that group is only logged
         * and the search moves on. When it is true, the port's first control must be a
         * CompoundControl, or the whole search throws.
         */
        private String findGroupNameMatching(final ControlSearchInfo[] search)
                throws AudioMixerException, LineUnavailableException {
            ControlGroup grp = null; // NOPMD
            Control cmpndCntl; // NOPMD
            String cgName; // NOPMD
            for (ControlSearchInfo matcher : Arrays.asList(search)) {
                for (int i = 0; i < size(); i++) {
                    grp = get(i); // NOPMD
                    LOG.debug("Srch-{} on:{}-{}", matcher, grp.groupName, i);
                    if (matcher.matches(grp.groupName, i)) { // NOPMD
                        if (AudioMixerJavasound.hasControls(grp.port)) {
                            // Reads the port's controls live, not the ControlInfo entries saved in
                            // the group.
                            cmpndCntl = grp.port.getControls()[0];
                            if (cmpndCntl instanceof CompoundControl) {
                                cgName = cmpndCntl.getType().toString();
                                LOG.warn("Found {} in control group: {}. Returning controlGroupName: {}.",
                                           matcher.getGroup(),
                                           grp.getGroupName(),
                                           cgName);
                                return cgName;
                            } else {
                                final String em = "Expected first control on Port: "
                                            + grp.port
                                            + " to be a CompoundControl, but was: "
                                            + cmpndCntl.getType();
                                throw new AudioMixerException(new RuntimeException(em));
                            }
                        } else {
                            // A matched group whose port has no controls does not end the search;
                            // the loops go on to later groups and patterns.
                            LOG.warn(matcher.getGroup() + " in control group: "
                                     + grp.getGroupName() + " has 0 controls.");
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Type-safe wrapper around type of control.
     */
    static final class ControlType extends ConstantObject {

        // - PRIVATE CONSTANTS ----------------------------------------------
        static final long serialVersionUID = 146887238541875310L;

        // - PUBLIC CONSTANTS -----------------------------------------------
        static final ControlType CT_RECORD_SELECT = new ControlType("InputSelect");
        static final ControlType CT_RECORD_BOOST = new ControlType("InputBoost");

        // - CONSTRUCTION ---------------------------------------------------
        private ControlType(final String s) { // NOPMD
            super(s);
        }
    }
}
