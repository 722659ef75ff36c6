package org.synorel.util.logging;

import java.io.File;

/**
 * Where the program keeps its logs.
 */
public final class IbtLogUtil {

    private IbtLogUtil() {
    }

    /**
     * @return the log directory, "logs" under java.io.tmpdir, created if missing
     */
    public static File getLogDir() {
        final File dir = new File(System.getProperty("java.io.tmpdir"), "logs");
        dir.mkdirs();
        return dir;
    }
}
