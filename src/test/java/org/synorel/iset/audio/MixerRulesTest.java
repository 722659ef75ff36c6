/*
 * Checks the rules the mixers depend on, without playing any sound. These are the search-pattern
 * property syntax and matching, the linear percent scaling, which port names count as valid for
 * each mode, and the lookups in a control group list built from the speaker port. Every test that
 * sets the search property relies on restore to clear it.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.sound.sampled.Control;
import javax.sound.sampled.Port;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.synorel.iset.audio.AudioMixer.AudioMixerException;
import org.synorel.iset.audio.AudioMixer.Mode;
import org.synorel.iset.audio.MixerControlSearch.ControlSearchInfo;
import org.synorel.iset.audio.MixerControlSearch.ControlSearchInfo.Group;
import org.synorel.iset.audio.MixerControlSearch.ControlSearchInfo.MatchType;

/**
 * The rules the mixers rest on: control search, level scaling, valid ports, group lookups.
 */
class MixerRulesTest {

    @AfterEach
    void restore() {
        // A search property left set would change the control matching in later tests.
        System.clearProperty(MixerControlSearch.PROPERTY_NAME);
    }

    @Test
    void searchPatternsParseAndMatchByKind() {
        // Entries are split by ";". Each entry is language:group:patterns, with the patterns split
        // by ",". The "**" language is a wildcard entry.
        System.setProperty(MixerControlSearch.PROPERTY_NAME, "en:WAVE:Wav*,*ave*,#2,wave;fr:WAVE:onde;**:LINEIN:line*");
        ControlSearchInfo[] wave = ControlSearchInfo.search("en", Group.WAVE, null);
        assertEquals(4, wave.length);
        assertEquals(MatchType.PREFIX, wave[0].getMatchType());
        // "Wav*" is a prefix match that ignores case, so "WAVE out" matches. "My Wave" does not,
        // because it does not start with the prefix.
        assertTrue(wave[0].matches("WAVE out", 0));
        assertFalse(wave[0].matches("My Wave", 0));
        assertEquals(MatchType.INSTR, wave[1].getMatchType());
        assertTrue(wave[1].matches("My Wave", 0));
        assertEquals(MatchType.ORD, wave[2].getMatchType());
        // "#2" matches only by position: index 2 matches whatever the name is, and index 1 does
        // not.
        assertTrue(wave[2].matches("anything", 2));
        assertFalse(wave[2].matches("anything", 1));
        assertEquals(MatchType.EXACT, wave[3].getMatchType());
        // A bare word is an exact match that ignores case, and the index plays no part.
        assertTrue(wave[3].matches("Wave", 5));
        assertFalse(wave[3].matches("Waves", 5));
        // A null language takes every language. For WAVE that is the four "en" patterns plus the
        // one "fr" pattern, so 5. The "**" entry is for LINEIN and is left out.
        assertEquals(5, ControlSearchInfo.search(null, Group.WAVE, null).length);
        // A null group takes every group, and the language "**" picks only the one "line*"
        // pattern.
        assertEquals(1, ControlSearchInfo.search("**", null, null).length);
    }

    @Test
    void malformedSearchEntriesAreRefused() {
        // The three entries are refused for a missing pattern field, an unknown group and an empty
        // entry. The check happens on search, not when the property is set.
        for (String bad : new String[] {"en:WAVE", "en:NOGROUP:wave", "a;;b"}) {
            System.setProperty(MixerControlSearch.PROPERTY_NAME, bad);
            assertThrows(IllegalArgumentException.class, () -> ControlSearchInfo.search(null, null, null), bad);
        }
        // An ordinal that is not a number fails in a different way, with
        // ControlSearchInfoException.
        System.setProperty(MixerControlSearch.PROPERTY_NAME, "en:WAVE:#x");
        assertThrows(ControlSearchInfo.ControlSearchInfoException.class, () -> ControlSearchInfo.search(null, null, null));
    }

    @Test
    void levelsScaleLinearlyAndTruncate() {
        // The value is min plus (max - min) times percent / 100: -10 + 20 × 0.25 = -5.
        // valueToPercent reverses this.
        assertEquals(-5f, AudioMixer.percentToValue(-10, 10, 25));
        assertEquals(25, AudioMixer.valueToPercent(-10, 10, -5));
        // The percent is cut down, not rounded, so 2.9 of 0 to 100 gives 2.
        assertEquals(2, AudioMixer.valueToPercent(0, 100, 2.9f));
        // Nothing is clamped: 150 percent of 0 to 100 gives 150.
        assertEquals(150f, AudioMixer.percentToValue(0, 100, 150));
    }

    @Test
    void portNamesAreValidPerMode() {
        AudioMixerFinder finder = new AudioMixerFinder();
        // A speaker port is valid only for playing and a microphone port only for recording.
        // Line-in, names without "Port", and mix sources are refused.
        assertFalse(finder.isValidPort("Port Speakers", Mode.RECORD));
        assertTrue(finder.isValidPort("Port Speakers", Mode.PLAY));
        assertFalse(finder.isValidPort("Port Microphone", Mode.PLAY));
        assertFalse(finder.isValidPort("FrontMic", Mode.PLAY));
        assertTrue(finder.isValidPort("Port Microphone", Mode.RECORD));
        assertFalse(finder.isValidPort("Port Line In", Mode.RECORD));
        assertFalse(finder.isValidPort("Stereo Mix", Mode.PLAY));
    }

    @Test
    void controlGroupsAreFoundByNamePortAndSearch() throws Exception {
        Port speaker = (Port) SoundDevice.portMixer().getLine(Port.Info.SPEAKER);
        // Each control of the speaker port becomes one group. This test expects groups named Wave
        // and Speaker.
        JSControl.ControlGroupList groups = new JSControl.ControlGroupList(Mode.PLAY);
        for (Control c : speaker.getControls()) {
            groups.add(new JSControl.ControlGroup(Mode.PLAY, Port.Info.SPEAKER, speaker, c));
        }
        assertEquals("Wave", groups.findByName("Wave").getGroupName());
        assertEquals("Speaker", groups.findByPortInfo(Port.Info.SPEAKER).getGroupName());
        assertEquals("Wave", groups.findBySearchInfo(Group.WAVE).getGroupName());
        assertEquals("Speaker", groups.findBySearchInfo(Group.SPEAKER).getGroupName());
        // This returns the type name of the port's first control, the one that matches the SPEAKER
        // search.
        assertEquals(speaker.getControls()[0].getType().toString(), groups.findCGNameBySearchInfoWithControls(Group.SPEAKER));
        assertThrows(AudioMixerException.class, () -> groups.findByName("Nope"));
        assertThrows(AudioMixerException.class, () -> groups.findByPortInfo(Port.Info.MICROPHONE));
        // The property takes the place of the built-in patterns. No group matches "pcm*", so the
        // WAVE lookup now fails.
        System.setProperty(MixerControlSearch.PROPERTY_NAME, "**:WAVE:pcm*");
        assertThrows(AudioMixerException.class, () -> groups.findBySearchInfo(Group.WAVE));
    }
}
