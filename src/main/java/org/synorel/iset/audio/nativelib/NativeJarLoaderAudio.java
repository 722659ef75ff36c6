package org.synorel.iset.audio.nativelib;

/**
 * Marks where the native audio tools lie: in the folder "native/" beside this class's class
 * folder, or inside the jar that holds this class.
 */
public final class NativeJarLoaderAudio {

    private NativeJarLoaderAudio() {
    }

    /**
     * Makes this class, and so the jar that holds the native files, load.
     */
    public static void forceJarLoad() {
        // loading the class is all that is needed
    }
}
