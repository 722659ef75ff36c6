/*
 * Stand-in for the automatic gain control library, which no registry serves: a small working
 * replacement written from its callers in this project.
 */
package com.wimba.tools.agc;

/**
 * A capture device whose volume, 0 to 100, the AGC steers.
 */
public interface AudioDevice {

    int getCaptureVolume() throws AudioDeviceException;

    void setCaptureVolume(int volume) throws AudioDeviceException;
}
