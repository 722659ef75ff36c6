/*
 * Stand-in for the automatic gain control library, which no registry serves: a small working
 * replacement written from its callers in this project.
 */
package com.wimba.tools.agc;

/**
 * The capture device could not be read or set.
 */
public class AudioDeviceException extends Exception {
    static final long serialVersionUID = 4409612364557806179L;

    public AudioDeviceException(final Exception cause) {
        super(cause);
    }
}
