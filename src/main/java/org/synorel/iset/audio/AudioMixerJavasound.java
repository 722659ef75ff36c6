package org.synorel.iset.audio;

import java.util.Arrays;
import java.util.HashMap;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.SourceDataLine;

import org.synorel.util.lang.LocaleSwitch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AudioMixer implementation for Java Sound port mixers.
 * 
 * Ports are mapped to control group names: first via the Port.Info constants,
 * falling back to pattern searches when a constant yields no port or no controls.
 * 
 * The code always operates on the currently selected ports. If you have manually toggled 
 * some select widgets, the changes will be reflected.
 */
public final class AudioMixerJavasound extends AudioMixer {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(AudioMixerJavasound.class);
    /**
     * This system property is used to control whether the checkMicRecAvailable() 
     * feature is set to active-when-deactivated or active-when-activated 
     * or auto-detected (select control by mute).
     */
    public static final String PROP_INPUT_ACTIVE_IF_FALSE = AudioMixerJavasound.class.getName() + ".InputActiveIfFalse";
    /**
     * This system property holds a fragment of the CType name of the mic boost control,
     * used when the boost control cannot be identified otherwise.
     */
    public static final String PROP_MIC_BOOST_CTYPE_FRAGMENT = AudioMixerJavasound.class.getName() + ".MicBoostCTypeFragment";
    /**
     * Actual mixer to use for recording.
     */
    private static Mixer recordMixer;
    /**
     * Actual mixer to use for playback.
     */
    private static Mixer playbackMixer;
    /**
     * Target port lines of the playback mixer.
     */
    private Line.Info[] playLineInfos;
    /**
     * Source port lines of the record mixer.
     */
    private Line.Info[] recordLineInfos;
    /**
     * All controls for the play mixers' target Ports.
     */
    private JSControl.ControlGroupList playControlGroups;
    /**
     * All controls for the record mixers' source Ports.
     */
    private JSControl.ControlGroupList recordControlGroups;

    JSControl.ControlGroupList getControlGroups(Mode mode) throws AudioMixerException, LineUnavailableException {
        if (Mode.PLAY.equals(mode)) {
            if (playControlGroups == null) {
                // Both lists are assigned inside initControlGroups before initPorts runs, so the
                // nested getControlGroups calls made by initPorts return those lists instead of
                // re-entering. If initPorts throws, the lists stay assigned and initPorts is not
                // run again by later calls.
                initControlGroups();
            }
            return (playControlGroups);
        }
        if (Mode.RECORD.equals(mode)) {
            if (recordControlGroups == null) {
                initControlGroups();
            }
            return (recordControlGroups);
        }
        throw new IllegalArgumentException("Unrecognized Mode: " + mode);
    }

    private JSControl.ControlGroupList buildControlGroups(Mode mode) throws LineUnavailableException, AudioMixerException {
        JSControl.ControlGroupList controlGroups = new JSControl.ControlGroupList(mode);

        // PLAY uses the playback mixer's target lines, RECORD uses the record mixer's source
        // lines. Lines that are not Port.Info are skipped below.
        Line.Info[] lines = getLineInfos(mode);
        // Loose controls of all ports are collected in one group
        JSControl.ControlGroup looseCGroup = null;
        for (Line.Info lineInfo : lines) {
            LOG.info("mode: {}; line: {}", mode, lineInfo);
            if (lineInfo instanceof Port.Info) {
                Port.Info portInfo = (Port.Info) lineInfo;
                Port port;
                if (Mode.RECORD.equals(mode)) {
                    port = (Port) getRecordMixer().getLine(portInfo);
                } else if (Mode.PLAY.equals(mode)) {
                    port = (Port) getPlaybackMixer().getLine(portInfo);
                } else {
                    throw new IllegalArgumentException("Unknown mode: " + mode);
                }
                // The port is opened before reading its controls and left open; some controls are
                // only available while a line is open.
                openPort(port);
                Control[] controls = port.getControls();
                // Filter CompoundControls from Loose ones
                for (Control c : controls) {
                    // Each CompoundControl represents 1 CGroup
                    if (c instanceof CompoundControl) {
                        controlGroups.add(
                                new JSControl.ControlGroup(mode, portInfo, port, c));
                    } else {
                        // We consider all loose controls to be in a single CGroup,
                        // keyed by the first port info
                        if (looseCGroup == null) {
                            // One loose group is shared by all ports. It is created from the first
                            // non-compound control found on any port and keyed by that port's
                            // info, and later loose controls from any port join it under the name
                            // "Loose".
                            looseCGroup = new JSControl.ControlGroup(mode, portInfo, port, c);
                        } else {
                            looseCGroup.addControlToGroup(mode, portInfo, port, c, "Loose");
                        }
                    }
                }// =^ End Control Loop ^=
                // The shared loose group is listed once, after the first port that has loose
                // controls.
                if (looseCGroup != null && !controlGroups.contains(looseCGroup)) {
                    controlGroups.add(looseCGroup);
                }
            }// end: Port only
        }// =^ end Port Loop ^=
        return (controlGroups);
    }
    /**
     * This is our runtime map from java's own Port.Info objects to the 
     * control group names found on this system.
     */
    private final HashMap<Port.Info, String> portMap = new HashMap<Port.Info, String>();
    /**
     * Pseudo port of the Wave playback controls.
     */
    private Port.Info wavePort;
    /**
     * Named Control types we are interested in having.
     */
    private final HashMap<JSControl.ControlType, javax.sound.sampled.Control.Type> controlTypes =
            new HashMap<JSControl.ControlType, javax.sound.sampled.Control.Type>();

    /**
     * Discovers the control group names of the ports we use and maps the 
     * canonical Port.Info objects to them, using the portMap.
     * Ports that don't matter to us we ignore.
     * 
     * Ports discovered:
     * - Speaker (required)
     * - Microphone (required)
     * - Line-in (optional)
     * - Compact Disc (optional)
     * - Test-in port and its record select control (required)
     * - Wave playback pseudo port (required)
     * 
     * @throws AudioMixerException
     * @throws LineUnavailableException 
     */
    private void initPorts() throws AudioMixerException, LineUnavailableException {
        // Speaker and mic are required, so their failures propagate. Line-in and CD must be in the
        // port map before findTestInPort runs, because it looks for them there first.
        LOG.info("Orignal Locale: {}", LocaleSwitch.getOrigLocale());
        try {
            getPortMap().put(Port.Info.SPEAKER, speakerName());
            getPortMap().put(Port.Info.MICROPHONE, micName());

            // Line-in may be absent for any of these three exception types; the test-in search
            // then falls back to the CD port.
            try {
                getPortMap().put(Port.Info.LINE_IN, lineInName());
            } catch (LineUnavailableException e) {
                LOG.info("Line In not found. Not a problem, unless CD Port is also not found.", e);
            } catch (IllegalArgumentException e) {
                LOG.info("Line In not found. Not a problem, unless CD Port is also not found.", e);
            } catch (AudioMixerException e) {
                LOG.info("Line In not found. Not a problem, unless CD Port is also not found.", e);
            }

            // Only LineUnavailableException and IllegalArgumentException count as "no CD". Unlike
            // the line-in block, an AudioMixerException or any other runtime failure here aborts
            // initPorts.
            try {
                getPortMap().put(Port.Info.COMPACT_DISC, compactDiscName());
            } catch (LineUnavailableException e) {
                LOG.info("CD Port not found. Not a problem.", e);
            } catch (IllegalArgumentException e) {
                LOG.info("CD Port not found. Not a problem.", e);
            }

            // Now that all the ports have been initialized, it is safe to 
            // look for the various 'non-port' controls, i.e., those hidden 
            // in a CGroup
            Port.Info testInPort = findTestInPort();
            final String testInName = getPortMap().get(testInPort);
            BooleanControl testInSelect = getControlGroups(Mode.RECORD).findByName(testInName).findBooleanControl(testInName);
            // The select type learned from the test-in port is used by getSelectControl for every
            // port, including mic and line-in. detectBoost skips controls of this type.
            this.getControlTypes().put(JSControl.ControlType.CT_RECORD_SELECT, testInSelect.getType());
            detectBoost(testInSelect);

            String wavePlaybackName = findWavePlaybackName();
            // Port.Info inherits identity-based equals and hashCode, so this new instance can only
            // be found in portMap through getWavePort(), never through another Port.Info with the
            // same name.
            this.setWavePort(new Port.Info(Port.Info.SPEAKER.getLineClass(), wavePlaybackName, false));
            getPortMap().put(getWavePort(), wavePlaybackName);

            // Finished.
            LOG.info("Final Port Map: {}", getPortMap());
        } catch (AudioMixerException e) {
            // The port map is logged before rethrowing, to show how far initialization got.
            LOG.info("Port Map after Exception:" + getPortMap(), e);
            throw e;
        } catch (LineUnavailableException e) {
            LOG.info("Port Map after Exception:" + getPortMap(), e);
            throw e;
        } catch (RuntimeException e) {
            LOG.info("Port Map after Exception:" + getPortMap(), e);
            throw e;
        }
    }

    /**
     * Finds a port to serve as 'Test in', first from the list of candidates,
     * then by searching the record control groups.
     * @return non-null if found
     * @throws AudioMixerException if no port is found
     */
    private Port.Info findTestInPort() throws AudioMixerException {
        // The candidates are checked only against the port map, in order LINE_IN then
        // COMPACT_DISC, so they must already have been mapped by initPorts. No hardware is queried
        // for them here.
        final Port.Info[] testInCandidates = new Port.Info[]{Port.Info.LINE_IN, Port.Info.COMPACT_DISC};
        String triedCandidates = "";
        for (Port.Info candidatePort : testInCandidates) {
            triedCandidates += candidatePort + ", ";
            final String portTargetCGName = getPortMap().get(candidatePort);
            if (portTargetCGName != null) {
                // Already found.
                LOG.info("Using TestIn Port: {}", candidatePort);
                return candidatePort;
            }
        }
        // This drops the trailing ", ". The candidate array is never empty, so at least two
        // characters are always present.
        triedCandidates = triedCandidates.substring(0, triedCandidates.length() - 2);

        // Fallback search

        // Plan: search for group with only 1 boolean control
        // and return its port.
        String micCGName = getPortMap().get(Port.Info.MICROPHONE);
        JSControl.ControlGroup micCGroup;
        JSControl.ControlGroupList recordCGroups;
        try {
            // micCGName comes from the port map, so the mic must have been mapped first, as
            // initPorts does.
            micCGroup = this.getControlGroups(Mode.RECORD).findByName(micCGName);
            recordCGroups = getControlGroups(Mode.RECORD);
        } catch (LineUnavailableException e) {
            throw new AudioMixer.AudioMixerException(e);
        }
        triedCandidates += ",(fallback search)->";
        // Loop over all record Port targets and look for our 'test in' port
        for (JSControl.ControlGroup candidateGroup : recordCGroups) {
            triedCandidates += candidateGroup.getGroupName() + ", ";
            if (micCGroup.getGroupName().equals(candidateGroup.getGroupName())) {
                // Ignore mic group.
                continue;
            }
            // The group found here is stored under its own port info. Later calls still repeat
            // this search, because the first loop only checks the LINE_IN and COMPACT_DISC keys.
            if (candidateGroup.getBooleanControls().size() == 1) {
                // Found it.
                getPortMap().put(candidateGroup.getPortInfo(), candidateGroup.getGroupName());
                LOG.info("Using TestIn Port: {} found via fallback search.", candidateGroup.getPortInfo());
                return (candidateGroup.getPortInfo());
            }
            // Keep looking
            LOG.warn("Found testIn Port, but is has wrong number of boolean controls: {}",
                    candidateGroup.getBooleanControls().size());
        }// end: Port loop

        // This drops the last ", ". With no record groups, it cuts the "->" off the fallback
        // marker instead.
        triedCandidates = triedCandidates.substring(0, triedCandidates.length() - 2);

        // Unable to find ports via constants or name patterns
        // Heuristic
        if (recordCGroups.size() == 1) {
            // First one will do, we can't read names
            JSControl.ControlGroup singlePort = recordCGroups.get(0);

            // If the user has told us explicitly, we don't check automatically
            if (System.getProperty(PROP_INPUT_ACTIVE_IF_FALSE) == null) {
                // This is reached only when there is exactly one record group; that group may be
                // the mic group skipped above. With the property unset, findControl signals a
                // missing MIC_RECORD_MUTE control by throwing AudioMixerException, which sets
                // selectViaMute to false.
                LOG.warn("Only 1 record input found. Searching with patterns.");
                try {
                    JSControl.ControlGroup.ControlInfo muteControl =
                            singlePort.findControlInfo(MixerControlSearch.ControlSearchInfo.Group.SELECTVIAMUTE);
                    LOG.info("Found matching Mic Record Mute control: {}", muteControl);
                    selectViaMute = true;
                } catch (AudioMixerException e) {
                    selectViaMute = false;
                    LOG.info("No Mic Record Mute control found.", e);
                }
                LOG.info("selectViaMute: {}", selectViaMute);
            } else {
                LOG.info("selectViaMute: Not set yet due to sys prop override.");
            }


            // Hopefully it's all good
            getPortMap().put(singlePort.getPortInfo(), singlePort.getGroupName());
            LOG.info("Using TestIn Port: {} since it is sole record port.", singlePort.getPortInfo());
            return singlePort.getPortInfo();
        }// end: single Port CGroup 

        // This is reached when no record group is available, or when several exist and none
        // besides the mic has exactly one boolean control.
        throw new AudioMixerException(new RuntimeException("No TestIn port: " + triedCandidates));
    }

    /**
     * Registers the CType of the mic boost control, if one is found in the mic group.
     * @param micSelect The mic selector control
     * @throws AudioMixerException 
     * @throws LineUnavailableException 
     */
    private void detectBoost(BooleanControl micSelect) throws AudioMixerException, LineUnavailableException {
        String micCGName = getPortMap().get(Port.Info.MICROPHONE);
        JSControl.ControlGroup micGroup = getControlGroups(Mode.RECORD).findByName(micCGName);

        // The fragment is lower-cased, as the type name it is compared against is.
        final String fallbackCTypeSearch = System.getProperty(PROP_MIC_BOOST_CTYPE_FRAGMENT, "boos").toLowerCase();

        LOG.info("Boost Search: Mic CGroup, Boolean control count: {}", micGroup.getBooleanControls().size());
        for (JSControl.ControlGroup.ControlInfo c : micGroup.getBooleanControls()) {
            BooleanControl boolControl = (BooleanControl) c.getControl();
            final String controlTypeName = boolControl.getType().toString();
            final String lowerCTypeName = controlTypeName.toLowerCase();
            if (micSelect.getType().toString().equals(controlTypeName)) {
                continue;// mic select is not the booster.
            }
            // With exactly two booleans in the mic group, the one that is not the select is taken
            // as the boost without checking its name.
            if (micGroup.getBooleanControls().size() == 2) {
                // The remaining boolean is safely the booster, assuming the 
                // group is the mic
                this.getControlTypes().put(
                        JSControl.ControlType.CT_RECORD_BOOST,
                        boolControl.getType());

                LOG.info("Boost Search: Found Boost, CType name: {}", controlTypeName);
                continue;
            }
            // In case of controls we don't recognize
            if (lowerCTypeName.indexOf(fallbackCTypeSearch) > -1) {
                this.getControlTypes().put(
                        JSControl.ControlType.CT_RECORD_BOOST,
                        boolControl.getType());

                LOG.info("Boost Search: Found Boost, CType name: {}", controlTypeName);
                continue;
            }
        }// end group loop
    }

    /**
     * Gets the proper CGName for the playback Port of Wave controls.
     * First throws exception if the Wave controls 
     * already exist under any existing port 
     * (we cannot use Java's controls in that case),
     * Then returns the CGName of the Wave playback, which 
     * (is not an actual Port, but) is treated just like a Port for now.
     * 
     * @return The CGName of Wave controls.
     * @throws AudioMixerException
     * @throws LineUnavailableException 
     */
    private String findWavePlaybackName() throws AudioMixerException, LineUnavailableException {
        // The WAVE group must differ from every group already mapped to a port, so this has to run
        // after all other ports are mapped.
        String mainPlaybackCgName =
                getControlGroups(Mode.PLAY).findBySearchInfo(MixerControlSearch.ControlSearchInfo.Group.WAVE).getGroupName();
        for (Port.Info knownPortInfo : getPortMap().keySet()) {
            String portCgName = getPortMap().get(knownPortInfo);
            if (mainPlaybackCgName.equals(portCgName)) {
                throw new AudioMixerException(new RuntimeException("Couldn't find 'Wave' playback control group. " + portCgName + " already mapped to: " + knownPortInfo));
            }
        }
        return mainPlaybackCgName;
    }

    /**
     * We can't tolerate multiple CgNames so we omit the name,
     * but just get the first control's CType instead.
     * @return The first control CType of the CD Port
     * @throws LineUnavailableException 
     * @throws AudioMixerException 
     */
    private String compactDiscName() throws AudioMixerException, LineUnavailableException {
        // The CD port is taken from the playback mixer. getLine throws IllegalArgumentException
        // when the mixer lacks the line, which the caller treats as "no CD". The group name is the
        // type name of the first control.
        Port port = (Port) getPlaybackMixer().getLine(Port.Info.COMPACT_DISC);
        final String cType;
        openPort(port);
        cType = port.getControls()[0].getType().toString();

        return cType;
    }

    /**
     * We find the Real lineInName by first checking what is attached to the 
     * LINE_IN Port constant, then going by pattern.
     * 
     * @return Corresponding lineInName
     * @throws javax.sound.sampled.LineUnavailableException
     * @throws AudioMixerException
     */
    private String lineInName() throws LineUnavailableException, AudioMixerException {
        final String cNameString = "LINE_IN";
        String cTypeName;
        final Mode mode = Mode.RECORD;
        try {
            // getLine throws IllegalArgumentException when the record mixer has no LINE_IN port,
            // which switches to the pattern search.
            final Port port = (Port) getRecordMixer().getLine(Port.Info.LINE_IN);
            // hasControls also opens the port. A port with no controls falls back to the pattern
            // search as well.
            if (hasControls(port)) {
                cTypeName = port.getControls()[0].getType().toString();
            } else {
                LOG.warn("{} via Port.constant, but has no controls. Using patterns.", cNameString);
                cTypeName = getControlGroups(mode).findCGNameBySearchInfoWithControls(MixerControlSearch.ControlSearchInfo.Group.LINEIN);
            }
        } catch (IllegalArgumentException iae) {
            LOG.warn("No LINE_IN via Port.constant, Will search for patterns.", iae);
            cTypeName = getControlGroups(mode).findCGNameBySearchInfoWithControls(MixerControlSearch.ControlSearchInfo.Group.LINEIN);
        }
        return cTypeName;
    }

    /**
     * Open and get controls. This does not guarantee that user visible 
     * controls are available for the port.
     * 
     * @param port Port to test, from Mixer.get line
     * @return True if has controls
     * @throws LineUnavailableException 
     */
    static boolean hasControls(Port port) throws LineUnavailableException {
        // The port is left open after the check.
        openPort(port);
        Control[] controls = port.getControls();
        return (controls.length > 0);
    }

        
    
    /**
     * We prefer the Real name for the mic, and use Java's Port.MICROPHONE Port
     * constant if it has controls attached. If not, we search visible controls 
     * by pattern for the control group.
     * 
     * @return The mic control group name
     * @throws javax.sound.sampled.LineUnavailableException
     * @throws AudioMixerException
     */
    private String micName() throws LineUnavailableException, AudioMixerException {
        final Mode mode = Mode.RECORD;
        String cGroupName;
        Port port;
        try {
            // A mixer without this port throws IllegalArgumentException, which is turned into the
            // pattern-search path.
            port = (Port) getRecordMixer().getLine(Port.Info.MICROPHONE);
        } catch (IllegalArgumentException iae) {
            port = null;
        }
        if (port != null && hasControls(port)) {
            openPort(port);
            // The group name is taken from the type name of the port's first control.
            cGroupName = port.getControls()[0].getType().toString();
        } else {
            LOG.warn((port == null ? "MICROPHONE Port.Constant not found." : "Found MICROPHONE via Port.constant, but has no controls.") + " Using patterns.");
            cGroupName = getControlGroups(mode).findCGNameBySearchInfoWithControls(MixerControlSearch.ControlSearchInfo.Group.MICROPHONE);
        }
        return cGroupName;
    }

    /**
     * We prefer the Real name for the speaker, and use Java's Port.SPEAKER Port
     * constant if it has controls attached. If not, we search visible controls 
     * by pattern for the control group.
     * 
     * @return The speaker control group name
     * @throws javax.sound.sampled.LineUnavailableException
     * @throws AudioMixerException
     */
    private String speakerName() throws LineUnavailableException, AudioMixerException {
        final Mode mode = Mode.PLAY;
        String cGroupName;
        Port port;
        try {
            port = (Port) getPlaybackMixer().getLine(Port.Info.SPEAKER);
        } catch (IllegalArgumentException iae) {
            port = null;
        }
        if (port != null && hasControls(port)) {
            openPort(port);
            final JSControl.ControlGroupList controlGroups = getControlGroups(mode);
            final Control c = port.getControls()[0];
            // A non-compound first control means the speaker's controls went into the shared loose
            // group, so the name must be "Loose" to match the name buildControlGroups gives it.
            if (c instanceof CompoundControl) {
                cGroupName = port.getControls()[0].getType().toString();
            } else {
                cGroupName = "Loose";
            }

            // Check to see if it is mapped properly to Java control
            controlGroups.findByPortInfo(Port.Info.SPEAKER);


        } else {
            LOG.warn((port == null ? "SPEAKER Port.Constant not found." : "Found SPEAKER via Port.constant, but has no controls.") + " Using patterns.");
            cGroupName = getControlGroups(mode).findBySearchInfo(MixerControlSearch.ControlSearchInfo.Group.SPEAKER).getGroupName();
        }
        return cGroupName;
    }

    /**
     * Initializes basic ControlGroups, then initializes our map of ports, 
     * by using control searches.
     * 
     * @throws AudioMixerException 
     * @throws LineUnavailableException 
     */
    private void initControlGroups() throws LineUnavailableException, AudioMixerException {
        // Both lists must be assigned before initPorts, because speakerName reads the PLAY list
        // and micName, findTestInPort and detectBoost read the RECORD list.
        recordControlGroups = buildControlGroups(Mode.RECORD);
        playControlGroups = buildControlGroups(Mode.PLAY);
        LOG.info("Created ControlGroupList, mode: {} \n {}",
                Mode.RECORD, recordControlGroups.toString());
        LOG.info("Created ControlGroupList, mode: {}\n {}",
                Mode.PLAY, playControlGroups.toString());
        initPorts();
    }

    /**
     * Lazily creates or returns record mixer object. Can
     * throw exception if can't find right sound card.
     * 
     * @return non-null Mixer
     * @throws AudioMixerException if no record port mixer is found.
     */
    Mixer getRecordMixer() throws AudioMixerException {
        // The mixers are static and shared by all instances. Once found, they are not searched for
        // again, and this method opens them only on the discovery path, not after close().
        if (recordMixer == null) {
            // This call side-effects initializing both mixers
            findMixers();
            // findMixers fills both roles independently, so one mixer may be found without the
            // other.
            if (recordMixer == null) {
                throw new AudioMixerException(
                        new Exception("No record port mixer found.\n"
                        + "Are your Sound Card drivers installed?\n"
                        + "Are you running the correct version of Java?\n"
                        + "Required version: 1.4.2 or higher; "
                        + "Your version: " + System.getProperty("java.vm.version")));
            }
            LOG.info("Found Record Mixer: {}", recordMixer.getMixerInfo().toString());
            // open
            if (!recordMixer.isOpen()) {
                LOG.info("Opening Record Mixer: {}", recordMixer.getMixerInfo().toString());
                try {
                    recordMixer.open();
                } catch (LineUnavailableException e) {
                    throw new AudioMixerException(e);
                }
            }
        }
        return recordMixer;
    }

    /**
     * Lazily creates or returns playback mixer object. Can
     * throw exception if can't find right sound card.
     * 
     * @return non-null Mixer
     * @throws AudioMixerException if no playback port mixer is found.
     */
    Mixer getPlaybackMixer() throws AudioMixerException {
        if (playbackMixer == null) {
            // This call side-effects initializing both mixers
            findMixers();
            if (playbackMixer == null) {
                throw new AudioMixerException(
                        new Exception("No playback port mixer found.\n"
                        + "Are your Sound Card drivers installed?\n"
                        + "Are you running the correct version of Java?\n"
                        + "Required version: 1.4.2 or higher; "
                        + "Your version: " + System.getProperty("java.vm.version")));
            }
            LOG.info("Found Playback Mixer: {}", playbackMixer.getMixerInfo().toString());
            // open
            if (!playbackMixer.isOpen()) {
                LOG.info("Opening Playback Mixer: {}", playbackMixer.getMixerInfo().toString());
                try {
                    playbackMixer.open();
                } catch (LineUnavailableException e) {
                    throw new AudioMixerException(e);
                }
            }
        }
        return playbackMixer;
    }
    /**
     * Info helper.
     */
    private static final Line.Info PORT_LINE_INFO = new Line.Info(Port.class);
    /**
     * True: No Select controls. Wave and Mic selects are mute state instead. 
     */
    private Boolean selectViaMute;

    /**
     * Finds and assigns up to 1 recordMixer and playbackMixer, 
     * and opens them. 
     */
    void findMixers() {

        // Each mixer is opened while it is inspected. The first one with Port source lines becomes
        // the record mixer, and the first one with Port target lines becomes the playback mixer; a
        // single mixer can fill both roles.
        Mixer.Info[] mixerInfos = AudioSystem.getMixerInfo();

        for (Mixer.Info info : mixerInfos) {
            // Check to see if we got our mixers
            if (recordMixer != null && playbackMixer != null) {
                LOG.warn("Found the mixers we need, skipping all others.");
                break;
            }
            boolean used = false;
            final String mixerName = info.toString();
            Mixer m = AudioSystem.getMixer(info);
            LOG.info("mixer: {}", mixerName);
            // wasOpen records the prior state so the finally block can restore it.
            boolean wasOpen = openMixer(m);
            try {
                // PORT_LINE_INFO matches any Port line, whatever its type.
                if (m.isLineSupported(PORT_LINE_INFO)) {
                    Line.Info[] sources = m.getSourceLineInfo(PORT_LINE_INFO);
                    Line.Info[] targets = m.getTargetLineInfo(PORT_LINE_INFO);
                    LOG.info("\t{} supports:\n\t{}\n\t{}",
                            new Object[]{mixerName,
                        Arrays.asList(sources).toString(),
                        Arrays.asList(targets).toString()});

                    if (sources.length != 0) {
                        // Only the first mixer found for each role is kept; later ones are logged
                        // and skipped.
                        if (recordMixer != null) {
                            LOG.error("ALERT: found multiple {} Port mixers.", Mode.RECORD);
                            LOG.error("skipping {} mixer: {}", Mode.RECORD, mixerName);
                        } else {
                            recordMixer = m;
                            // keep it open
                            used = true;
                            LOG.info("Matched Record Mixer: {}", mixerName);
                        }
                    }
                    if (targets.length != 0) {
                        if (playbackMixer != null) {
                            LOG.error("ALERT: found multiple {} Port mixers.", Mode.PLAY);
                            LOG.error("skipping {} mixer: {}", Mode.PLAY, mixerName);
                        } else {
                            // keep it open
                            playbackMixer = m;
                            used = true;
                            LOG.info("Matched Play Mixer: {}", mixerName);
                        }
                    }
                }
            } finally {
                // If not USED, then close, restoring to original state.
                if (!used) {
                    // An unused mixer is closed only if this code opened it, so mixers that were
                    // already open stay open. Used mixers stay open either way.
                    closeMixerIfOpenedHere(wasOpen, m);
                }
            }
        }// end: mixer infos
        checkPortMixer(recordMixer, Mode.RECORD);
        checkPortMixer(playbackMixer, Mode.PLAY);
    }

    /**
     * Logs an error if the port mixer is missing, otherwise makes sure it is open.
     * @param pm The port mixer, may be null
     * @param mode Mode of the mixer, for logging
     */
    private static void checkPortMixer(Mixer pm, Mode mode) {
        // openMixer does nothing for a mixer that is already open.
        if (pm == null) {
            LOG.error("No Port Mixer found for mode: {}", mode);
        } else {
            openMixer(pm);
            if (!pm.isOpen()) {
                LOG.error("Final mixer is not open. Expect problems.");
            }
        }
    }

    /**
     * Closes the mixer unless it was already open before.
     * @param wasOpen Whether the mixer was open before we opened it
     * @param pm The mixer
     */
    static void closeMixerIfOpenedHere(boolean wasOpen, Mixer pm) {
        final String mixerName = pm.getMixerInfo().toString();
        if (!wasOpen) {
            pm.close();// pop
            LOG.info("\tClosed {}", mixerName);
        }
    }

    /**
     * Opens the mixer if it is not open yet; errors are logged and ignored.
     * @param m The mixer
     * @return Whether the mixer was already open
     */
    static boolean openMixer(Mixer m) {
        // The return value is the state before the call, not whether opening succeeded. A failed
        // open returns false, so a caller will still close the mixer.
        final String mixerName = m.getMixerInfo().toString();
        boolean open = m.isOpen();
        if (!open) {
            try {
                m.open();// push
                LOG.info("\tOpened {}", mixerName);
            } catch (LineUnavailableException e) {
                LOG.error("(Ignoring) Error opening mixer: " + mixerName, e);
            }
        }
        return open;
    }

    /**
     * @param sdl 
     */
    @Override
    void setLine(SourceDataLine sdl) {
        // nothing to do
    }

    /**
     * We cache the LineInfos of the port mixers.
     * @param mode Whether get port mixers
     * @return Port Line Infos: targets (play) or sources (record)
     * @throws AudioMixer.AudioMixerException if problem mixers or drivers
     */
    private Line.Info[] getLineInfos(Mode mode) throws AudioMixerException {
        // All lines are requested without a filter, and non-Port lines are dropped later. The
        // result is cached per instance even though the mixers are static.
        if (Mode.PLAY.equals(mode)) {
            if (playLineInfos == null) {
                playLineInfos = getPlaybackMixer().getTargetLineInfo();
            }
            return (playLineInfos);
        }
        if (Mode.RECORD.equals(mode)) {
            if (recordLineInfos == null) {
                recordLineInfos = getRecordMixer().getSourceLineInfo();
            }
            return (recordLineInfos);
        }
        throw new IllegalArgumentException("Unrecognized Mode: " + mode);
    }

    /**
     * Convenience helper for opening ports indempotentally.
     * @param p Open to get controls
     * @throws LineUnavailableException 
     */
    static void openPort(Port p) throws LineUnavailableException {
        // Opening only when closed lets callers call this repeatedly on the same port.
        if (!p.isOpen()) {
            p.open();
        }
    }

    private FloatControl getFloatControl(Mode mode, String CGName)
            throws AudioMixer.AudioMixerException {
        JSControl.ControlGroup cGroup;
        try {
            cGroup = this.getControlGroups(mode).findByName(CGName);
        } catch (LineUnavailableException e) {
            throw new AudioMixer.AudioMixerException(e);
        }
        FloatControl control = cGroup.findFloatControl(CGName);
        return control;
    }

    /**
     * Convenience setting of a scaled float control.
     * @param volumeControl The control to set
     * @param stdVol Standard scaled volume
     */
    private static void setScaledVolume(FloatControl volumeControl, int stdVol) {
        // stdVol is mapped into the control's own minimum-to-maximum range before it is set.
        volumeControl.setValue(percentToValue(
                volumeControl.getMinimum(),
                volumeControl.getMaximum(),
                stdVol));
    }

    /**
     * Convenience getting of a scaled float control.
     * @param volumeControl Returned from getControl
     * @return Standard scaled volume
     */
    private static int getScaledVolume(FloatControl volumeControl) {
        return (valueToPercent(
                volumeControl.getMinimum(),
                volumeControl.getMaximum(),
                volumeControl.getValue()));
    }

    @Override
    int getControlValueImpl(Mode mode, String CGName)
            throws AudioMixer.AudioMixerException {
        return (getScaledVolume(getFloatControl(mode, CGName)));
    }

    @Override
    void setControlValueImpl(Mode mode, String CGName, int stdVol)
            throws AudioMixer.AudioMixerException {
        setScaledVolume(getFloatControl(mode, CGName), stdVol);
    }

    private BooleanControl getBooleanControl(Mode mode, String CGName)
            throws AudioMixer.AudioMixerException {
        JSControl.ControlGroup cGroup;
        try {
            cGroup = getControlGroups(mode).findByName(CGName);
        } catch (LineUnavailableException e) {
            throw new AudioMixer.AudioMixerException(e);
        }
        return (cGroup.findBooleanControl(CGName));
    }

    @Override
    boolean isControlSelectedImpl(Mode mode, String CGName)
            throws AudioMixer.AudioMixerException {
        return (getBooleanControl(mode, CGName).getValue());
    }

    @Override
    void setControlStateImpl(Mode mode, String CGName, boolean state)
            throws AudioMixer.AudioMixerException {
        getBooleanControl(mode, CGName).setValue(state);
    }

    /**
     * Packages up several calls to get the record select control of a port.
     * 
     * @param portInfo Java representation of a Port
     * @return The named port's select control
     * @throws AudioMixer.AudioMixerException if exists but unavailable
     * @throws LineUnavailableException To be hidden by caller
     */
    private BooleanControl getSelectControl(Port.Info portInfo)
            throws AudioMixer.AudioMixerException, LineUnavailableException {
        // The select type is the one learned from the test-in port in initPorts. The port must be
        // a key in the port map, or no group name is found.
        final String CGName = getPortMap().get(portInfo);
        final JSControl.ControlGroupList controlGroups = getControlGroups(Mode.RECORD);
        final JSControl.ControlGroup cGroup = controlGroups.findByName(CGName);
        return (cGroup.findBooleanControl(CGName, getControlTypes().get(JSControl.ControlType.CT_RECORD_SELECT)));

    }

    /**
     * @return The mic boost control
     * @throws AudioMixer.AudioMixerException if unavailable
     * @throws LineUnavailableException To be hidden by caller
     */
    private BooleanControl getBoostControl()
            throws AudioMixer.AudioMixerException, LineUnavailableException {
        // The boost type is present only if detectBoost registered one; checkAvailable reports that.
        final String CGName = getPortMap().get(Port.Info.MICROPHONE);
        final JSControl.ControlGroupList controlGroups = getControlGroups(Mode.RECORD);
        final JSControl.ControlGroup cGroup = controlGroups.findByName(CGName);
        return (cGroup.findBooleanControl(CGName, getControlTypes().get(JSControl.ControlType.CT_RECORD_BOOST)));
    }

    /**
     * @param mode
     * @param portInfo The abstract port
     * @param CType
     * @return Named port control
     * @throws AudioMixer.AudioMixerException if exists but unavailable
     * @throws LineUnavailableException 
     */
    private BooleanControl getPortBooleanControl(
            Mode mode,
            Port.Info portInfo,
            BooleanControl.Type CType)
            throws AudioMixer.AudioMixerException, LineUnavailableException {
        String CGName = getPortMap().get(portInfo);

        JSControl.ControlGroupList groups = getControlGroups(mode);
        JSControl.ControlGroup cGroup = groups.findByName(CGName);

        return (cGroup.findBooleanControl(CGName, CType));
    }

    /**
     * @param mode
     * @param portInfo The abstract port
     * @param CType
     * @return Named port control
     * @throws AudioMixer.AudioMixerException if exists but unavailable
     * @throws LineUnavailableException 
     */
    private FloatControl getPortFloatControl(
            Mode mode,
            Port.Info portInfo,
            FloatControl.Type CType)
            throws AudioMixer.AudioMixerException, LineUnavailableException {
        String CGName = getPortMap().get(portInfo);

        JSControl.ControlGroupList groups = getControlGroups(mode);
        JSControl.ControlGroup cGroup = groups.findByName(CGName);

        return (cGroup.findFloatControl(CGName, CType));
    }

    @Override
    boolean checkAvailable() {
        // This is true only when detectBoost registered a boost control type.
        return getControlTypes().get(JSControl.ControlType.CT_RECORD_BOOST) != null;


    }

    @Override
    boolean checkSupported() {
        // Only the COMPACT_DISC key counts; a test-in port found by the fallback search does not
        // make this true.
        return getPortMap().get(Port.Info.COMPACT_DISC) != null;
    }

    @Override
    boolean checkMicPlayControl() {
        // Any exception, including a runtime one, is reported as "no mic volume".
        try {
            this.getPortFloatControl(Mode.PLAY, Port.Info.MICROPHONE,
                    FloatControl.Type.VOLUME);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    protected void initMixer() throws AudioMixerException {
        getRecordMixer();
        getPlaybackMixer();
    }

    @Override
    protected void initMixerLines() throws AudioMixerException {
        try {
            // Asking for PLAY alone builds both lists and the full port map.
            getControlGroups(Mode.PLAY);
        } catch (LineUnavailableException ex) {
            throw new AudioMixerException(ex);
        }
    }

    @Override
    protected void releaseLines() throws AudioMixerException {
        try {
            try {
                // getControlGroups may build the groups here if they do not exist yet. The Java
                // Sound event thread is stopped last, whatever fails before it.
                for (int i = 0; i < getControlGroups(Mode.PLAY).size(); i++) {
                    getControlGroups(Mode.PLAY).get(i).close();
                }


                for (int i = 0; i < getControlGroups(Mode.RECORD).size(); i++) {
                    getControlGroups(Mode.RECORD).get(i).close();
                }
            } finally {
                // These run in finally even if closing a group fails. Because the mixers are
                // static, closing them affects every instance.
                getRecordMixer().close();
                getPlaybackMixer().close();
            }
        } catch (LineUnavailableException lue) {
            throw new AudioMixerException(lue);
        } finally {
            stopJavasoundEventThread();
        }
    }

    public static Thread getJavasoundEventThread() {
        try {
            // Matching is case-insensitive. A missing thread is reported as null rather than as an
            // exception.
            return (findThreadByName("Java Sound event dispatcher"));
        } catch (IllegalArgumentException iae) {
            LOG.info("Couldn't find Javasound thread {}. (Java Version: {})",
                    "Java Sound event dispatcher",
                    System.getProperty("java.version"));
            return (null);
        }
    }

    /**
     * Tear down workaround: interrupts the Java Sound event thread 
     * if it is not a daemon thread.
     */
    static void stopJavasoundEventThread() {
        Thread t = getJavasoundEventThread();
        if (t == null) {
            return;
        }
        // Only a non-daemon thread can keep the JVM from exiting, so only that case is
        // interrupted.
        if (!t.isDaemon()) {
            LOG.info("Interrupting Javasound thread (since not Daemon). (Java Version: {})",
                    System.getProperty("java.version"));
            interruptJSEventThread(t);
        } else {
            LOG.info("Javasound thread isDaemon. . (Java Version: {})",
                    System.getProperty("java.version"));
        }
    }

    /**
     * 
     * @param thread Interrupted and waited for max of 5 seconds
     * @return Whether isAlive
     */
    public static boolean interruptJSEventThread(Thread thread) {
        // The thread is interrupted, then joined for at most 5000 ms. The return value is whether
        // it is still alive afterwards.
        thread.interrupt();
        try {
            thread.join(5000);
        } catch (InterruptedException ie) {
            LOG.error("Java Sound event dispatcher thread didn't exit in time.", ie);
            // A false result here means the calling thread was interrupted while waiting, not that
            // the Java Sound thread has ended.
            return false;
        }
        return thread.isAlive();
    }

    /**
     * Finds a thread by name in the root thread group.
     * @param name Thread name to find
     * @return Returns if found, or throws (for easier error analysis)
     * @throws IllegalArgumentException if not found
     */
    static Thread findThreadByName(String name) {
        // The search climbs to the root group so that threads in any group are visible.
        ThreadGroup threadGroup = Thread.currentThread().getThreadGroup();
        while (threadGroup.getParent() != null) {
            // Get the highest ThreadGroup.
            threadGroup = threadGroup.getParent();
        }
        // enumerate fills at most the array's length, so threads started after activeCount() is
        // read may be missed.
        Thread[] threads = new Thread[threadGroup.activeCount()];
        int count = threadGroup.enumerate(threads);
        Thread foundThread;
        for (int i = 0; i < count; i++) {
            foundThread = threads[i];
            if (foundThread.getName().equalsIgnoreCase(name)) {
                return (foundThread);
            }
        }
        throw new IllegalArgumentException("No thread with name: " + name);
    }

    @Override
    void setMuteImpl(Mode mode, boolean state) throws AudioMixer.AudioMixerException {
        try {
            getPortBooleanControl(mode, Port.Info.MICROPHONE, BooleanControl.Type.MUTE).setValue(state);
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    boolean isMuteImpl(Mode mode) throws AudioMixer.AudioMixerException {
        try {
            return (getPortBooleanControl(mode, Port.Info.MICROPHONE, BooleanControl.Type.MUTE).getValue());
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    /**
     * If there are no select controls, then the select is achieved by 
     * muting ports.
     * 
     * @return whether set via mute getState
     * @throws AudioMixerException if the test-in port or the select controls are not found
     */
    @Override
    boolean checkMicRecAvailable() throws AudioMixerException {
        // The decision is cached after the first call and never re-probed. findTestInPort's
        // single-record-group branch may already have set it during initialization.
        if (selectViaMute == null) {
            // When the property is set, it decides the result without probing: Boolean.getBoolean
            // gives TRUE only for the value "true" in any letter case, and FALSE for any other
            // value.
            if (System.getProperty(AudioMixerJavasound.PROP_INPUT_ACTIVE_IF_FALSE) != null) {
                selectViaMute = Boolean.getBoolean(PROP_INPUT_ACTIVE_IF_FALSE) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                final Port.Info testInPort = findTestInPort();
                final BooleanControl testInControl;
                final BooleanControl micControl;
                try {
                    testInControl = getSelectControl(testInPort);
                    micControl = getSelectControl(Port.Info.MICROPHONE);
                } catch (LineUnavailableException lue) {
                    throw new AudioMixer.AudioMixerException(lue);
                }
                // The original states are read before the probe so they can be written back
                // afterwards.
                final boolean testInOrigState = testInControl.getValue();
                final boolean micOrigState = micControl.getValue();
                // Try to select both inputs at once
                testInControl.setValue(true);
                micControl.setValue(true);
                LOG.info("IsSelectViaMute:TestIn:orig:{},current:{}", testInOrigState, testInControl);
                LOG.info("IsSelectViaMute:MicIn:orig:{},current:{}", micOrigState, micControl);
                // Both set, it must be mute-based
                if (testInControl.getValue() && micControl.getValue()) {
                    selectViaMute = Boolean.TRUE;
                } else {
                    selectViaMute = Boolean.FALSE;
                }
                // Repair
                testInControl.setValue(testInOrigState);
                micControl.setValue(micOrigState);
            }
        }
        return (selectViaMute);
    }

    @Override
    boolean isMicRecSelectedImpl() throws AudioMixer.AudioMixerException {
        try {
            return (getSelectControl(Port.Info.MICROPHONE).getValue());
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    void selectMicRecImpl() throws AudioMixer.AudioMixerException {
        try {
            // This writes the negation of checkMicRecAvailable(), not the negation of the current
            // value, so calling it twice leaves the select unchanged.
            getSelectControl(Port.Info.MICROPHONE).setValue(!checkMicRecAvailable());
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    void setBoostMicImpl(boolean state) throws AudioMixer.AudioMixerException {
        try {
            getBoostControl().setValue(state);
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    boolean isBoostMicImpl() throws AudioMixer.AudioMixerException {
        try {
            return (getBoostControl().getValue());
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    void setLevelImpl(Mode mode, int stdVol) throws AudioMixer.AudioMixerException {
        try {
            setScaledVolume(getPortFloatControl(mode, Port.Info.MICROPHONE,
                    FloatControl.Type.VOLUME), stdVol);
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    int getLevelImpl(Mode mode) throws AudioMixer.AudioMixerException {
        try {
            return getScaledVolume(getPortFloatControl(mode, Port.Info.MICROPHONE,
                    FloatControl.Type.VOLUME));
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    void setWavMuteImpl(Mode mode, boolean state) throws AudioMixer.AudioMixerException {
        try {
            getPortBooleanControl(mode, getWavePort(), BooleanControl.Type.MUTE).setValue(state);
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    boolean isWavMuteImpl(Mode mode) throws AudioMixer.AudioMixerException {
        try {
            return getPortBooleanControl(mode, getWavePort(), BooleanControl.Type.MUTE).getValue();
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    void setCDMuteImpl(Mode mode, boolean state) throws AudioMixer.AudioMixerException {
        try {
            getPortBooleanControl(mode, Port.Info.COMPACT_DISC, BooleanControl.Type.MUTE).setValue(state);
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    boolean isCDMuteImpl(Mode mode) throws AudioMixer.AudioMixerException {
        try {
            return getPortBooleanControl(mode, Port.Info.COMPACT_DISC, BooleanControl.Type.MUTE).getValue();
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    boolean isLineInSelectedImpl() throws AudioMixer.AudioMixerException {
        try {
            return (getSelectControl(Port.Info.LINE_IN).getValue());
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    void selectLineInRecImpl() throws AudioMixer.AudioMixerException {
        try {
            // Like selectMicRecImpl, this writes a fixed value derived from checkMicRecAvailable(), not
            // the inverse of the current state.
            getSelectControl(Port.Info.LINE_IN).setValue(!checkMicRecAvailable());
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    void setWavLevelImpl(Mode mode, int stdVol) throws AudioMixer.AudioMixerException {
        try {
            setScaledVolume(getPortFloatControl(mode, getWavePort(), FloatControl.Type.VOLUME), stdVol);
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    int getWavLevelImpl(Mode mode) throws AudioMixer.AudioMixerException {
        try {
            return getScaledVolume(getPortFloatControl(mode, getWavePort(), FloatControl.Type.VOLUME));
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    void setMasterLevelImpl(Mode mode, int stdVol) throws AudioMixer.AudioMixerException {
        try {
            setScaledVolume(getPortFloatControl(mode, Port.Info.SPEAKER, FloatControl.Type.VOLUME), stdVol);
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    int getMasterLevelImpl(Mode mode) throws AudioMixer.AudioMixerException {
        try {
            return getScaledVolume(getPortFloatControl(mode, Port.Info.SPEAKER, FloatControl.Type.VOLUME));
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    void setMasterMuteImpl(Mode mode, boolean state) throws AudioMixer.AudioMixerException {
        try {
            getPortBooleanControl(mode, Port.Info.SPEAKER, BooleanControl.Type.MUTE).setValue(state);
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }
    }

    @Override
    boolean isMasterMuteImpl(Mode mode) throws AudioMixer.AudioMixerException {
        try {
            return (getPortBooleanControl(mode, Port.Info.SPEAKER, BooleanControl.Type.MUTE).getValue());
        } catch (LineUnavailableException lue) {
            throw new AudioMixer.AudioMixerException(lue);
        }

    }

    private HashMap<Port.Info, String> getPortMap() {
        return portMap;
    }

    private HashMap<JSControl.ControlType, Control.Type> getControlTypes() {
        return controlTypes;
    }

    private Port.Info getWavePort() {
        return wavePort;
    }

    private void setWavePort(Port.Info wavePort) {
        this.wavePort = wavePort;
    }

    /**
     * Building the string may trigger mixer discovery and full initialization. Failures are
     * appended to the text instead of being thrown.
     */
    public String toString() {
        String s;

        s= this.getClass().getName()+ "\n";
        Mode mode= Mode.PLAY;
        s+= "Mode: " + mode + "\n";
        try {
            s+= getControlGroups(mode).toString();
        } catch (AudioMixerException e) {
            s+= "Exception in toString of ControlGroupList:" + mode + ": " + e.getMessage();
            e.printStackTrace();
        } catch (LineUnavailableException e) {
            s+= "Exception in toString of ControlGroupList:" + mode + ": " + e.getMessage();
            e.printStackTrace();
        }

        mode= Mode.RECORD;
        s+= "\nMode: " + mode + "\n";
        try {
            s+= getControlGroups(mode).toString();
        } catch (AudioMixerException e) {
            s+= "Exception in toString of ControlGroupList:" + mode + ": " + e.getMessage();
            e.printStackTrace();
        } catch (LineUnavailableException e) {
            s+= "Exception in toString of ControlGroupList:" + mode + ": " + e.getMessage();
            e.printStackTrace();
        }


        return(s);
    }

}
