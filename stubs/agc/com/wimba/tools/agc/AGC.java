/*
 * Stand-in for the automatic gain control library, which no registry serves: a small working
 * replacement written from its callers in this project.
 */
package com.wimba.tools.agc;

/**
 * Automatic gain control: from the peak of each block of audio it steers the capture volume of
 * the device and, once the device is at its top, a software gain.
 */
public class AGC {

    /** Peak under which audio is too quiet. */
    static final int LOW_PEAK = 8000;
    /** Peak the gain aims at. */
    static final int TARGET_PEAK = 16000;
    /** Peak over which audio nears clipping. */
    static final int HIGH_PEAK = 30000;
    /** Peak under which a block holds no signal. */
    static final int NOISE_FLOOR = 100;
    /** Volume points a block when progressive. */
    static final int STEP = 3;

    private AudioDevice device;
    private boolean processAudio = true;
    private boolean progressive = true;
    private float maxSwAmp = 1f;
    private float swAmp = 1f;

    /**
     * Drops the software gain.
     */
    public void reset() {
        swAmp = 1f;
    }

    public void setAudioDevice(final AudioDevice device) {
        this.device = device;
    }

    public void setProcessAudio(final boolean processAudio) {
        this.processAudio = processAudio;
    }

    public void setProgressive(final boolean progressive) {
        this.progressive = progressive;
    }

    public void setMaxSwAmp(final int maxSwAmp) {
        this.maxSwAmp = Math.max(1, maxSwAmp);
    }

    boolean isProcessAudio() {
        return processAudio;
    }

    /**
     * Lowers the software gain, for this block and the ones after it, where it would take a block
     * of the given peak past HIGH_PEAK.
     * @param peak peak magnitude of the block before the software gain
     * @return the software gain for the block
     */
    float fitSwAmp(final int peak) {
        if (peak * swAmp > HIGH_PEAK) {
            swAmp = Math.max(1f, (float) HIGH_PEAK / peak);
        }
        return swAmp;
    }

    /**
     * Adjusts the gains after a block whose peak, software gain applied, was the one given. A
     * block with no signal leaves them as they are.
     * @param peak peak magnitude of the block
     * @throws AudioDeviceException the device failed
     */
    void adjust(final int peak) throws AudioDeviceException {
        if (device == null || peak < NOISE_FLOOR) {
            return;
        }
        final int volume = device.getCaptureVolume();
        if (peak > HIGH_PEAK) {
            swAmp = Math.max(1f, swAmp * TARGET_PEAK / peak);
            if (volume > 0) {
                device.setCaptureVolume(progressive
                    ? Math.max(0, volume - STEP) : volume * TARGET_PEAK / peak);
            }
        } else if (peak < LOW_PEAK) {
            if (volume < 100) {
                final int needed = peak == 0 ? 100 : Math.min(100, volume * TARGET_PEAK / peak);
                device.setCaptureVolume(progressive ? Math.min(100, volume + STEP) : Math.max(volume + 1, needed));
            } else if (swAmp < maxSwAmp) {
                swAmp = progressive ? Math.min(maxSwAmp, swAmp + 0.1f)
                    : Math.min(maxSwAmp, peak == 0 ? maxSwAmp : swAmp * TARGET_PEAK / peak);
            }
        }
    }
}
