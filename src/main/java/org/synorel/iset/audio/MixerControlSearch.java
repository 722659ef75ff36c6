package org.synorel.iset.audio;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds data for detecting various audio Controls.
 * <p>Search information is a list of MixerControlSearch.ControlSearchInfo
 * instances. Each instance consists of three parts: language, line_type, data.
 * <ul>
 *   <li>language is a two-character word reprenting the language for which
 *   the search applies. If ** is used, the search applies to all languages.</li>
 *   <li>data is a comma-separated list of patterns to match</li>
 *   <li>A pattern may begin with # to match an ordinal position of Controls
 *   on a Port</li>,
 *   <li>A pattern may end with * to represent a prefix match.</li>
 *   <li>A pattern surrounded by * on each side matches anywhere in the name.</li>
 *   <li>See the {@link ControlSearchInfo} class for more information.</li>  
 * </ul>
 */

final class MixerControlSearch {

    /**
     * Holds data and logic for finding a Control within a Control Group.
     * <p>This holds the data as it should be presented in a command line
     * argument.
     */
    static final class ControlSearchInfo {
        /**
         * Represents a group of controls (or the type of control).
         *
         */
        static final class Group {
            // - PUBLIC CONSTANTS -----------------------------------------------
            static final Group SPEAKER = new Group("SPEAKER");
            static final Group HEADPHONE = new Group("HEADPHONE");
            static final Group LINEOUT = new Group("LINEOUT");
            static final Group MICROPHONE = new Group("MICROPHONE");
            static final Group LINEIN = new Group("LINEIN");
            static final Group WAVE = new Group("WAVE");
            static final Group COMPACTDISC = new Group("COMPACTDISC");
            static final Group SELECTVIAMUTE = new Group("SELECTVIAMUTE");
            /**
             * fromLabel() finds only the groups listed here, so a new Group constant must also be
             * added to this array, or parsing its label throws.
             */
            private static final Group[] GROUPS = new Group[]{SPEAKER,
                                                              HEADPHONE,
                                                              LINEOUT,
                                                              MICROPHONE,
                                                              LINEIN,
                                                              WAVE,
                                                              COMPACTDISC,
                                                              SELECTVIAMUTE};

            // - PRIVATE VARIABLES ----------------------------------------------
            private final String label;

            // - STATIC METHODS -------------------------------------------------
            /**
             * From a label for a Group, return the Group.
             * @param grpLbl the label; case-sensitive
             * @throws IllegalArgumentException when no Group found for label
             */
            private static Group fromLabel(final String grpLbl)
                    throws IllegalArgumentException {
                // The lookup is case-sensitive: "LINEIN" resolves, while "linein" throws
                // IllegalArgumentException.
                for (int i = 0; i < GROUPS.length; i++) {
                    if (GROUPS[i].label.equals(grpLbl)) {
                        return GROUPS[i];
                    }
                }
                throw new IllegalArgumentException(
                     "Couldn't find CGroup constant for name: " + grpLbl);
            }

            // - CONSTRUCTION ---------------------------------------------------
            private Group(final String grpLbl) {
                // Group does not override equals, so comparisons are by identity. This works
                // because parsing always returns these shared constants.
                label = grpLbl;
            }

            // - METHODS --------------------------------------------------------
            @Override
            public String toString() {
                return label;
            }
        }


        /**
         * How to match a search.
         */
        static final class MatchType {

            // - PUBLIC CONSTANTS -----------------------------------------------
            static final MatchType EXACT = new MatchType("exact");
            static final MatchType PREFIX = new MatchType("prefix");
            static final MatchType INSTR = new MatchType("instr");
            static final MatchType ORD = new MatchType("ord");

            // - PRIVATE VARIABLES ----------------------------------------------
            private final String label;

            // - CONSTRUCTION ---------------------------------------------------
            /**
             * Create a match type.
             * @param matchName the label for this searc type
             */
            private MatchType(final String matchName) {
                label = matchName;
            }

            // - PUBLIC METHODS -------------------------------------------------
            @Override
            public String toString() {
                return "MatchType:" + label;
            }
        }

        // - PRIVATE VARIABLES ------------------------------------------------
        private final Group group;
        private final String language;
        private final String stringToFind;
        private final MatchType matchType;

        // - CONSTRUCTION -----------------------------------------------------
        /**
         * Create a ControlSearchInfo object.
         * @param grp the name of the Control Group
         * @param lang the language to match (2-char code; ** for any)
         * @param data data for a matching operation.
         */
        private ControlSearchInfo(final Group grp,
                                 final String lang,
                                 final String data) {
            // The pattern type is checked in a fixed order. "*mic*" is INSTR, not PREFIX. "#2*" is
            // a PREFIX match on "#2", not an ordinal. The text is lowercased, so "Master*" becomes
            // PREFIX "master". A lone "*" is a PREFIX match on "", which matches any name.
            group = grp;
            language = lang;
            if (data.length() > 1 && data.startsWith("*") && data.endsWith("*")) {
                stringToFind = data.substring(1, data.length() - 1).toLowerCase();
                matchType = MatchType.INSTR;
            } else if (data.endsWith("*")) {
                stringToFind = data.substring(0, data.length() - 1).toLowerCase();
                matchType = MatchType.PREFIX;
            } else if (data.startsWith("#")) {
                stringToFind = data.substring(1).toLowerCase();
                // Validate the number part
                try {
                    // The number is validated here so that the parseInt call in matches() cannot
                    // fail for ORD patterns. "#-1" passes this check but can never equal an index.
                    Integer.parseInt(stringToFind);
                } catch (NumberFormatException e) {
                    throw new ControlSearchInfoException(
                        "Invalid ordinal string for search pattern. "
                        + "(" + lang + " " + grp + ") " + data, e);
                }
                matchType = MatchType.ORD;
            } else {
                stringToFind = data.toLowerCase();
                matchType = MatchType.EXACT;
            }
        }

        // - PUBLIC METHODS ---------------------------------------------------
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("ControlSearchInfo");
            sb.append(":CGroup:").append(group);
            sb.append(",Lang:").append(language);
            sb.append(",StringToFind:").append(stringToFind);
            sb.append(",").append(matchType.toString());
            return sb.toString();
        }

        /**
         * The Control Group this search applies to.
         * @return the group
         */
        Group getGroup() {
            return group;
        }

        /**
         * Language this Control applies to.
         * @return a 2-char language code, or ** for any language
         */
        String getLanguage() {
            return language;
        }

        /**
         * Indicates what piece of data we are SEARCHING FOR in a Control.
         * This varies based on the {@link MatchType}
         * @return the data
         */
        String getStringToFind() {
            return stringToFind;
        }

        MatchType getMatchType() {
            return matchType;
        }

        /**
         * Indicates if a control matches on the criteria.
         * @param name the name of the Control
         * @param i the index of the Control
         * @return true on match; false otherwise
         * */
        boolean matches(final String name, final int i) {
            // Both sides are lowercased (stringToFind already was in the constructor), so matching
            // ignores case. ORD ignores the name and compares only the index. For example, "#2"
            // matches i == 2, the third item.
            final String nm = name.toLowerCase();
            final boolean ret;
            if (MatchType.INSTR.equals(getMatchType())) { // NOPMD
                ret = nm.indexOf(getStringToFind()) > -1;
            } else if (MatchType.PREFIX.equals(getMatchType())) { // NOPMD
                ret = nm.startsWith(getStringToFind());
            } else if (MatchType.ORD.equals(getMatchType())) { // NOPMD
                ret = i == Integer.parseInt(getStringToFind());
            } else if (MatchType.EXACT.equals(getMatchType())) { // NOPMD
                ret = nm.equals(getStringToFind());
            } else {
                throw new RuntimeException("Unknown MatchType: " + getMatchType());
            }
            return ret;
        }

        // - STATIC METHODS ---------------------------------------------------
        /**
         * Create data from a String.
         * <p>The convention is language:lineType:list of values
         * <p>Example: en:LINEIN:prefix.UPNG.*,instring.ZZVA.UPNG
         * <p>Example: fr:SPEAKER:#2
         * @param theStr the String
         * @throws IllegalArgumentException when String has invalid format
         */
        private static ControlSearchInfo[] parse(final String theStr) {
            // Each entry must have exactly three colon-separated parts, so patterns cannot contain
            // ':'. split() drops trailing empty parts, so "en:WAVE:" yields two parts and throws.
            final String[] lines = theStr.split(":");
            if (lines.length != 3) {
                throw new IllegalArgumentException(
                          "searchItemString has invalid format: " + theStr);
            }
            final String lang = lines[0];
            final Group grp = Group.fromLabel(lines[1]);
            final String temp = lines[2];
            final ArrayList<ControlSearchInfo> lst2 = new ArrayList<ControlSearchInfo>();
            // Each comma-separated pattern becomes its own entry, in order. For example,
            // "es:WAVE:onda,ond*" gives EXACT "onda" followed by PREFIX "ond".
            final String[] lst = temp.split(",");
            for (String element : lst) {
                lst2.add(new ControlSearchInfo(grp, lang, element));
            }
            return lst2.toArray(new ControlSearchInfo[] {});
        }

        /**
         * Get data from property.
         * @return the data
         */
        static ControlSearchInfo[] fromProperty() {
            // Parse the contents
            final ArrayList<ControlSearchInfo> lst = new ArrayList<ControlSearchInfo>();
            // The system property is read on every call, so changing it affects the next search;
            // if it is unset, DEFAULT_SEARCH is used.
            final String srch =
                     System.getProperty(MixerControlSearch.PROPERTY_NAME, MixerControlSearch.DEFAULT_SEARCH);
            LOG.debug("{}={}", MixerControlSearch.PROPERTY_NAME, srch);
            // split() drops the trailing empty element left by a final ';'. An empty entry in the
            // middle, as in "a;;b", reaches parse() as "" and throws IllegalArgumentException.
            String[] searches = srch.split(";");
            for (String element : searches) {
                lst.addAll(Arrays.asList(parse(element)));
            }
            return lst.toArray(new ControlSearchInfo[] {});
        }

        /**
         * Filter the search information.
         * @param language the desired language; null for any value
         * @param grp the desired group; null for any value
         * @param matchType the desired matchType; null for any value
         * @return the filtered array
         */
        @SuppressWarnings({"UPM_UNCALLED_PRIVATE_METHOD"})
        static ControlSearchInfo[] search(final String language,
                                          final Group grp,
                                          final MatchType matchType) {
            // The search text is reparsed on every call, so a malformed property surfaces here as
            // IllegalArgumentException or ControlSearchInfoException. The filter keeps parse
            // order, which callers treat as priority.
            final ControlSearchInfo[] si = ControlSearchInfo.fromProperty();
            final ArrayList<ControlSearchInfo> lst = new ArrayList<ControlSearchInfo>();
            for (ControlSearchInfo element : si) {
                // A null argument matches any value. "**" is compared literally, so passing "**"
                // keeps only the wildcard entries, not every language.
                if ((language == null || element.getLanguage().equals(language))
                        && (grp == null || element.getGroup().equals(grp))
                        && (matchType == null || element.getMatchType().equals(matchType))) {
                    lst.add(element);
                }
            }                 
            return lst.toArray(new ControlSearchInfo[] {});
        }

        // - NESTED CLASSES ---------------------------------------------------
        /** Exception for invalid control search information. */
        static final class ControlSearchInfoException extends RuntimeException {

            // - CONSTANTS ----------------------------------------------------
            static final long serialVersionUID = -7618599109023220976L;

            // - CONSTRUCTION -------------------------------------------------
            /**
             * Construct the exception with the supplied message and cause.
             * @param msg The details about this exception.
             * @param cause The cause of this exception.
             */
            private ControlSearchInfoException(final String msg, final Exception cause) {
                super(msg, cause);
            }
        }
    }

    // - PRIVATE CONSTANTS ----------------------------------------------------
    private static final Logger LOG =
            LoggerFactory.getLogger(MixerControlSearch.class);
    // - PUBLIC CONSTANTS -----------------------------------------------------
    /** Name of the system property holding the control search information. */
    public static final String PROPERTY_NAME = AudioMixerJavasound.class.getName()
            + ".ControlGroupSearchInfo";
    /**
     * The property key is derived from AudioMixerJavasound's class name, so renaming or moving
     * that class changes the key.
     */
    static final String DEFAULT_SEARCH;

    // - STATIC INITIALIZATION ------------------------------------------------
    static { // NOPMD - Config
        // Entries are "language:GROUP:patterns" separated by ';', and their order is the match
        // priority. For example, the first two entries are "**:SPEAKER:master*" and
        // "**:SPEAKER:#0", so a name starting with "master" is preferred over the first position.
        final StringBuilder defaultSearch = new StringBuilder();
        defaultSearch.append("**:").append(ControlSearchInfo.Group.SPEAKER).append(":")
                .append("master").append("*").append(";")
                .append("**").append(":").append(ControlSearchInfo.Group.SPEAKER).append(":")
                .append("#").append("0").append(";")
                .append("**").append(":").append(ControlSearchInfo.Group.MICROPHONE).append(":")
                .append("microphone").append("*").append(";")
                .append("**").append(":").append(ControlSearchInfo.Group.MICROPHONE).append(":")
                .append("capture").append("*").append(";")
                .append("es").append(":").append(ControlSearchInfo.Group.WAVE).append(":")
                .append("onda").append(",")
                                .append("ond").append("*").append(";")
                .append("en").append(":").append(ControlSearchInfo.Group.WAVE).append(":")
                .append("wave").append(";")
                .append("**").append(":").append(ControlSearchInfo.Group.WAVE).append(":")
                .append("wav").append("*").append(";")
                .append("**").append(":").append(ControlSearchInfo.Group.WAVE).append(":")
                .append("pcm").append("*").append(";")
                .append("**").append(":").append(ControlSearchInfo.Group.WAVE).append(":")
                .append("#")
                                              .append("0").append(";")
                .append("es").append(":").append(ControlSearchInfo.Group.LINEIN).append(":")
                .append("entrada de l\uFFFDne,l\uFFFDnea de entrad").append(";")
                .append("**").append(":").append(ControlSearchInfo.Group.LINEIN).append(":")
                .append("line").append("*").append(";")
                .append("**").append(":").append(ControlSearchInfo.Group.SELECTVIAMUTE).append(":")
                .append("mut").append("*").append(";");
        DEFAULT_SEARCH = defaultSearch.toString();
    }
}
