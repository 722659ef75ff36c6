/*
 * Lists the JavaSound mixers on the system, opens each one through AudioMixerBase.openMixer, and
 * keeps those that support port lines. A mixer with source port lines becomes a recording
 * candidate and one with target port lines becomes a playback candidate, each subject to the name
 * filter in isValidPort. A kept mixer goes into its direction's list and into a map keyed by
 * prefix plus Mixer.Info.toString(). Mixers kept for neither direction are closed again at once.
 * After findAllMixers, closeAllUnusedMixers or closeDoneMixers release mixers, and closeAllMixers
 * closes everything listed and empties the lists and the map. Static helpers store the chosen
 * microphone and speaker mixer names in the user preferences.
 */
package org.synorel.iset.audio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tries to discover what Mixers are available on this system for Recording and Playing.
 * 
 */
public class AudioMixerFinder
{
	private static final Logger logger = LoggerFactory.getLogger(AudioMixerFinder.class);

	/**
	 * A mixer kept for both directions appears in both lists as two separate MixerDetails that
	 * share the same Mixer object and the same alreadyOpened flag.
	 */
	private ArrayList<MixerDetails> recordMixers = new ArrayList<MixerDetails>();
	private ArrayList<MixerDetails> playMixers   = new ArrayList<MixerDetails>();
    
    /**
     * Both names start empty, and in this class only their accessors read or write them.
     */
    private String selectedRecordMixer = "";
    private String selectedPlayMixer   = "";

    /**
     * Map keys are one of these prefixes followed by Mixer.Info.toString(). The same mixer can
     * therefore have both a MICROPHONE. key and a SPEAKER. key.
     */
    public static final String MAP_PREFIX_MICROPHONE = "MICROPHONE.";       // SOURCE LINE
    public static final String MAP_PREFIX_SPEAKER = "SPEAKER.";     // DESTINATION LINE
    public static final String PORT_LINE_IN = "LINE IN";
    public static final String PORT_STEREO_MIX = "STEREO MIX";

    /**
     * Holds the same MixerDetails objects as the two lists, but closeAllUnusedMixers removes
     * entries from the map only, so the map can hold fewer mixers than the lists.
     */
    private HashMap<String, MixerDetails> mapMixer = new HashMap<String, MixerDetails>();

    /**
     * This preferences node is shared by every instance and is keyed by this class's package.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(AudioMixerFinder.class);

    public static final String PREF_SOURCE_MICROPHONE_MIXER = "SOURCE.MICROPHONE.MIXER";
    /**
     * A null name is ignored, so this method cannot clear a stored value. The matching getter
     * returns an empty string when nothing has been stored.
     */
    public static void setSourceMicrophoneMixerPreference(String mixerName)
    {
        if(null != mixerName)
        {
            preferences.put(PREF_SOURCE_MICROPHONE_MIXER, mixerName);
        }
    }
    public static String getSourceMicrophoneMixerPreference() {
            return preferences.get(PREF_SOURCE_MICROPHONE_MIXER, "");
    }

    public static final String PREF_TARGET_SPEAKER_MIXER = "TARGET.SPEAKER.MIXER";
    public static void setTargetSpeakerMixerPreference(String mixerName)
    {
        if(null != mixerName)
        {
            preferences.put(PREF_TARGET_SPEAKER_MIXER, mixerName);
        }
    }
    public static String getTargetSpeakerMixerPreference() {
            return preferences.get(PREF_TARGET_SPEAKER_MIXER, "");
    }

    /**
     * The getters return the live collections rather than copies, so a caller's changes affect
     * which mixers the close methods visit.
     */
    public HashMap<String, MixerDetails> getMapMixer() 
    {
        return mapMixer;
    }

    public void setMapMixer(HashMap<String, MixerDetails> mapMixer) 
    {
        this.mapMixer = mapMixer;
    }
    
    public ArrayList<MixerDetails> getListRecordMixers() {
        return recordMixers;
    }
    public void setListRecordMixers(ArrayList<MixerDetails> recordMixers) {
        this.recordMixers = recordMixers;
    }
    public ArrayList<MixerDetails> getListPlayMixers() {
        return playMixers;
    }
    public void setListPlayMixers(ArrayList<MixerDetails> playMixers) {
        this.playMixers = playMixers;
    }
    public String getSelectedRecordMixer() {
        return selectedRecordMixer;
    }
    public void setSelectedRecordMixer(String selectedRecordMixer) {
        this.selectedRecordMixer = selectedRecordMixer;
    }
    public String getSelectedPlayMixer() {
        return selectedPlayMixer;
    }
    public void setSelectedPlayMixer(String selectedPlayMixer) {
        this.selectedPlayMixer = selectedPlayMixer;
    }
	

    /**
     * Inner class, so instances need an enclosing AudioMixerFinder. alreadyOpened holds the result
     * of AudioMixerBase.openMixer(mixer) taken at discovery. It is passed back together with the mixer
     * later.
     */
    public class MixerDetails
    {
        private Mixer mixer = null;
        private boolean alreadyOpened = false;

        private Mixer.Info mixerInfo = null;

        public MixerDetails(Mixer m , Mixer.Info mi, boolean alreadyOpen)
        {
            mixer = m;
            mixerInfo = mi;
            alreadyOpened = alreadyOpen;
        }

        public Mixer getMixer() {
            return mixer;
        }
        public void setMixer(Mixer mixer) {
            this.mixer = mixer;
        }
        public boolean isAlreadyOpened() {
            return alreadyOpened;
        }
        public void setAlreadyOpened(boolean alreadyOpened) {
            this.alreadyOpened = alreadyOpened;
        }
        public Mixer.Info getMixerInfo() {
            return mixerInfo;
        }
        public void setMixerInfo(Mixer.Info mixerInfo) {
            this.mixerInfo = mixerInfo;
        }

    }

    /**
     * Reads mixerInfo directly from each entry. Entries created by findAllMixers always carry a
     * non-null info.
     */
    public void logAllMixers()
    {
        logger.info("**** Recording Mixers: *****");
        for (MixerDetails mi : recordMixers)
        {
            logger.info("Mixer Info ===> '{}'.  Already Opened : '{}'", mi.mixerInfo.toString(), mi.alreadyOpened);
        }

        logger.info("**** Playing Mixers *****");
        for (MixerDetails mi : playMixers)
        {
            logger.info("Mixer Info ===> '{}'.  Already Opened : '{}'", mi.mixerInfo.toString(), mi.alreadyOpened);
        }
    }

    /**
     * Closes every found mixer whose name differs from both the given source and target mixer.
     * @param mixerSource
     * @param mixerTarget
     */
    public void closeAllUnusedMixers(Mixer mixerSource, Mixer mixerTarget)
    {
        // Comparison is by Mixer.Info name, ignoring case, so any other mixer with the same name
        // is kept too. A null source or target leaves that whole direction untouched. A mixer
        // found for both directions is kept while either direction has chosen it.
        for (MixerDetails mi : recordMixers)
        {
            if (mixerSource != null)
            {
                if (! isNamed(mi, mixerSource) && ! isNamed(mi, mixerTarget))
                {
                    // Only the map entry is removed. The list entry stays, so closeAllMixers
                    // passes this mixer to AudioMixerBase.closeMixer again.
                    AudioMixerBase.closeMixer(mi.alreadyOpened, mi.mixer);

                    mapMixer.remove(MAP_PREFIX_MICROPHONE + mi.mixerInfo.toString());
                }
            }
        }

        for (MixerDetails mi : playMixers)
        {
            if (mixerTarget != null)
            {
                if (! isNamed(mi, mixerTarget) && ! isNamed(mi, mixerSource))
                {
                    AudioMixerBase.closeMixer(mi.alreadyOpened, mi.mixer);

                    mapMixer.remove(MAP_PREFIX_SPEAKER + mi.mixerInfo.toString());
                }
            }
        }
    }

    /**
     * Returns false for a null mixer, so a null argument never matches. It compares
     * Mixer.Info.getName(), not the toString() value used in the map keys.
     */
    private static boolean isNamed(MixerDetails mi, Mixer mixer)
    {
        return mixer != null && mi.getMixerInfo().getName().equalsIgnoreCase(mixer.getMixerInfo().getName());
    }

    /**
     * This MUST be done at the end of the life of an application
     */
    public void closeAllMixers()
    {
        // A mixer kept for both directions is passed to closeMixer once from each list.
        for (MixerDetails mi : recordMixers)
        {
            AudioMixerBase.closeMixer(mi.alreadyOpened, mi.mixer);
        }

        for (MixerDetails mi : playMixers)
        {
            AudioMixerBase.closeMixer(mi.alreadyOpened, mi.mixer);
        }

        // Fresh collections replace the old ones, so references obtained earlier from the getters
        // keep their previous contents.
        recordMixers = new ArrayList<MixerDetails>();
        playMixers = new ArrayList<MixerDetails>();
        mapMixer = new HashMap<String, MixerDetails>();
    }

    public void closeDoneMixers()
    {
        // Closes every mixer still in the map, but the lists and the map stay intact. A later
        // closeAllMixers passes these same mixers to closeMixer again, and a mixer with both a
        // microphone key and a speaker key is closed twice here.
        for(MixerDetails md : mapMixer.values())
        {
        	 logger.info("Done using the mixer '{}'.  So close it", md.mixerInfo);
             if (md != null)
             {
                 AudioMixerBase.closeMixer(md.alreadyOpened, md.mixer);
             }
        }
    }

    /**
     * Matching is a case-insensitive substring test on the name. For example, "Port Speakers" in
     * RECORD mode contains "SPEAKER" and is rejected. Names containing "LINE IN" or "STEREO MIX"
     * are rejected in any mode. A mode other than RECORD or PLAY gets only that last check, and a
     * null name throws NullPointerException.
     */
    public boolean isValidPort(String mixerName, AudioMixer.Mode mode)
    {
        boolean isValid = true;

        if (mode == AudioMixer.Mode.RECORD)
        {
            if (mixerName.toUpperCase().contains("SPEAKER"))
            {
                isValid = false;
            }
        }
        else if (mode == AudioMixer.Mode.PLAY)
        {
            if (mixerName.toUpperCase().contains("MICROPHONE") 
                    ||
                mixerName.toUpperCase().contains("FRONTMIC")
                    )
            {
                isValid = false;
            }
        }


        if (mixerName.toUpperCase().contains(PORT_LINE_IN) ||
            mixerName.toUpperCase().contains(PORT_STEREO_MIX)
           )
        {
            isValid = false;
        }

        return isValid;
    }
    
    /**
     * Find which port(s) are used to record with the mixers
     * and which ports are used to play with the mixers
     */
    public void findAllMixers()
    {
        // Each mixer is opened before its port support is known, so the finally block must close
        // every mixer that ends up unused.
        Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();
        for (Mixer.Info info : mixerInfo)
        {
            Line.Info[] sourceLineInfo = null;
            Line.Info[] targetLineInfo = null;

            boolean bAdded = false;
            String mixerName = info.toString();
            Mixer mixer = AudioSystem.getMixer(info);
            logger.info("mixer: {}", mixerName);

            // This flag is stored in every MixerDetails built for the mixer and is passed back to
            // closeMixer whenever the mixer is closed.
            boolean alreadyOpen = AudioMixerBase.openMixer(mixer);
            
            try
            {
                // A mixer without port lines leaves bAdded false and is closed in the finally
                // block.
                if (mixer.isLineSupported(AudioMixerBase.LINE_INFO_PORT))
                {
                    sourceLineInfo = mixer.getSourceLineInfo(AudioMixerBase.LINE_INFO_PORT);
                    targetLineInfo = mixer.getTargetLineInfo(AudioMixerBase.LINE_INFO_PORT);

                    logger.info("\t{} supports:\n\t{}\n\t{}", mixerName, Arrays.asList(sourceLineInfo).toString(), Arrays.asList(targetLineInfo).toString());

                    // The source and target checks are independent, so one mixer can be added to
                    // both lists and both map prefixes.
                    if (sourceLineInfo.length != 0)
                    {                       
                        if (isValidPort (mixerName, AudioMixer.Mode.RECORD))
                        {
                            MixerDetails md = new MixerDetails(mixer, info, alreadyOpen);
                            recordMixers.add(md);
                            bAdded = true;

                            mapMixer.put(MAP_PREFIX_MICROPHONE + mixerName, md);
                        }
                        else
                        {
                            logger.info("Unwanted Port : SKIPPING Mixer :'{}' , Port : '{}'",  mixerName, Arrays.asList(sourceLineInfo).toString());
                        }
                    }

                    if (targetLineInfo.length != 0)
                    {
                        if (isValidPort (mixerName, AudioMixer.Mode.PLAY))
                        {
                            MixerDetails md = new MixerDetails(mixer, info, alreadyOpen);
                            playMixers.add(md);
                            bAdded = true;

                            mapMixer.put(MAP_PREFIX_SPEAKER + mixerName, md);
                        }
                        else
                        {
                            logger.info("Unwanted Port : SKIPPING Mixer :'{}' , Port : '{}'",  mixerName, Arrays.asList(targetLineInfo).toString());
                        }
                    }
                }
            }
            finally
            {
                // Mixers that were not kept are closed again
                if (false == bAdded)
                {
                    AudioMixerBase.closeMixer(alreadyOpen, mixer);
                }
            }       
        }

        // An empty list is only logged. Callers still get empty lists and no exception.
        if (recordMixers.size() <= 0)
        {
            logger.error("Record/Source Mixer can not be found");
        }
        if (playMixers.size() <= 0)
        {
            logger.error("Play/Target Mixer can not be found");
        }
    }

    
    /**
     * Finds, logs and closes all mixers.
     * @param args
     */
    public static void main (String[] args)
    {
	    // Runs discovery, logs the result, then closes everything, following the call order the
	    // class needs.
	    AudioMixerFinder amf = new AudioMixerFinder();

	    amf.findAllMixers();

	    amf.logAllMixers();

        amf.closeAllMixers();        
    }

}
