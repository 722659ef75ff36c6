/*
 * Sorts the running operating system into one of three shared constants by the start of os.name,
 * and tells whether Windows reports a major version of 6 or more.
 */
package org.synorel.util.os;

import org.synorel.util.classutil.ConstantObject;

/**
 * The operating system this program runs on, from the system property os.name.
 */
public final class Platform extends ConstantObject {
    static final long serialVersionUID = -3129514873340196637L;

    public static final Platform WINDOWS = new Platform("Windows");
    public static final Platform MACOS = new Platform("MacOS");
    public static final Platform OTHER = new Platform("Other");

    private Platform(final String name) {
        super(name);
    }

    public static Platform getPlatform() {
        // A missing os.name reads as empty, which matches neither prefix and gives OTHER;
        // lower-casing lets "Windows 10" and "Mac OS X" match.
        final String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.startsWith("windows")) {
            return WINDOWS;
        }
        if (osName.startsWith("mac")) {
            return MACOS;
        }
        return OTHER;
    }

    /**
     * @return true only on Windows with os.version 6.0 (Vista) or newer
     */
    public static boolean isVistaOrNewer() {
        if (!WINDOWS.equals(getPlatform())) {
            return false;
        }
        // Only the major part counts: "10.0" gives 10 and passes, "5.1" gives 5 and fails, and a
        // first part that is not a number returns false.
        final String[] parts = System.getProperty("os.version", "0").split("\\.");
        try {
            return Integer.parseInt(parts[0].trim()) >= 6;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
