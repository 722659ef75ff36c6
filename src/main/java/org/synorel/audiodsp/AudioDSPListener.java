package org.synorel.audiodsp;

/**
 * Hears the problems that an {@link AudioProblemDetector} finds in the audio it watches.
 */
public interface AudioDSPListener {

    /**
     * Told once for each kind of problem found in a stream.
     * @param problem what was found
     */
    void audioProblemDetected(AudioProblemDetector.Problem problem);
}
