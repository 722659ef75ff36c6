/*
 * Builds the capture-side processing chain for recorded audio: wrapStream first wraps a raw
 * AudioInputStream in a software AGC stream and then feeds that AGC output into an
 * AudioProblemDetector, returning the detector's stream. The AGC reads and sets the recording
 * level through a MixerDevice, created lazily over the AudioMixer singleton, which caches the last
 * level. The AGC, detector and device are shared static state, so each wrap call replaces the
 * previous detector. stopProblemDetector undoes a wrap by dropping the device, waiting for
 * detector processing, and closing the detector.
 */
package org.synorel.iset.audio;

import com.wimba.tools.agc.AGC;
import com.wimba.tools.agc.AudioDevice;
import com.wimba.tools.agc.AudioInputStreamAGC;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioInputStream;

import org.synorel.audiodsp.AudioDSPListener;
import org.synorel.audiodsp.AudioProblemDetector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AudioProcessing {
	private final static Logger logger = LoggerFactory
			.getLogger(AudioProcessing.class);

	private AudioProcessing() {
	}

	//-------------------- BYPASS AGC

	private final static Preferences prefs = Preferences
			.userNodeForPackage(AudioProcessing.class);

	/**
	 * The bypass flag is kept in the user Preferences node for this package, so it persists across
	 * runs; it defaults to false, meaning the software AGC processes audio.
	 */
	public static void setBypassAGC(boolean bypass) {
		prefs.putBoolean("isBypassAGC", bypass);
	}

	public static boolean isBypassAGC() {
		return prefs.getBoolean("isBypassAGC", false);
	}

	/**
	 * These three keys are read as JVM system properties (Boolean.getBoolean, Integer.getInteger),
	 * not from the Preferences node.
	 */
	public final static String PROP_BYPASS_DETECT = AudioProcessing.class
			.getName() + ".bypassProblemDetect";

	public final static String PROP_SW_AMP = AudioProcessing.class.getName()
			+ ".maxSwAmp";

	public final static String PROP_FORCE_PROGRESSIVE = AudioProcessing.class
			.getName() + ".forceProgressive";

	/**
	 * Gives the AGC's AudioDevice access to the AudioMixer it was built with; subclasses supply
	 * the capture volume methods.
	 */
	static abstract class MixerDevice implements AudioDevice {
		private final AudioMixer mixer;

		MixerDevice(AudioMixer mixer) {
			this.mixer = mixer;
		}

		final AudioMixer mixer() {
			return mixer;
		}
	}

	private static final class MixerAudioDevice extends MixerDevice {

		/**
		 * When true, the next getCaptureVolume re-reads the level from the mixer instead of
		 * trusting cachedVolume.
		 */
		private final AtomicBoolean volumeStale = new AtomicBoolean(false);
		private final AtomicInteger cachedVolume = new AtomicInteger(-1); // -1 means no stored value

		private MixerAudioDevice() throws AudioMixer.AudioMixerException {
			super(AudioMixer.getInstance());
		}

		@Override
		public int getCaptureVolume() {
			// The mixer is queried only when no value is cached (-1) or the cache was marked
			// stale; otherwise the cached level is returned without touching the mixer.
			if (volumeStale.get() || cachedVolume.get() == -1) {
				try {
					synchronized ("micLevelRecordLock") {
						cachedVolume.set(mixer().getLevelImpl(
								AudioMixer.Mode.RECORD));
					}
				} catch (AudioMixer.AudioMixerException e) {
					throw new RuntimeException(
							"Error getting capture volume.", e);
				}
				volumeStale.set(false);
			}
			return cachedVolume.get();
		}

		@Override
		public void setCaptureVolume(int volume)
				throws IllegalArgumentException {
			// A write reaches the mixer only if the requested level differs from the cache or the
			// cache is stale. After a write the cache is marked stale, so the next read fetches
			// the level the mixer actually applied.
			if (cachedVolume.get() != volume || volumeStale.get()) {
				try {
					synchronized ("micLevelRecordLock") {
						mixer().setLevelImpl(AudioMixer.Mode.RECORD, volume);
					}
					cachedVolume.set(volume);
					volumeStale.set(true);
					logger.debug("CaptVol: {}", volume);
				} catch (AudioMixer.AudioMixerException e) {
					throw new RuntimeException(
							"Error setting capture volume.", e);
				}
			}
		}
	}

	//-------------------- MIXER DEVICE

	private static MixerDevice device;

	/**
	 * Passing null makes the next getDevice call build a fresh MixerAudioDevice, with an empty
	 * cache.
	 */
	static void setDevice(MixerDevice device) {
		AudioProcessing.device = device;
	}

	/**
	 * Lazily creates the default device over AudioMixer.getInstance(); an AudioMixerException from
	 * that call propagates to the caller.
	 */
	static MixerDevice getDevice()
			throws AudioMixer.AudioMixerException {
		if (device == null) {
			device = new MixerAudioDevice();
		}
		return device;
	}

	//-------------------- AUDIO CLEANUP

	private final static AGC agc = new AGC();

	private static AudioProblemDetector problemDetector;

	private static AudioDSPListener problemListener;

	/**
	 * Reset the AGC setting and any cached volume.
	 */
	public static void resetAGC() {
		agc.reset();
		// Clearing the cache to -1 forces the next getCaptureVolume to read the mixer. Other
		// MixerDevice types and a null device are left untouched.
		if (device != null && device instanceof MixerAudioDevice) {
			final MixerAudioDevice mad = (MixerAudioDevice) device;
			mad.cachedVolume.set(-1);
		}
	}

	static AudioInputStream wrapAGC(AudioInputStream streamToWrap,
			boolean bypassAGC, int maxSwAmp)
			throws AudioMixer.AudioMixerException {

		if (streamToWrap == null) {
			throw new IllegalArgumentException(
					"streamToWrap parameter can not be null.");
		}

		// The device is attached and the AGC reset on every wrap, so state from an earlier stream
		// does not carry over.
		agc.setAudioDevice(getDevice());

		agc.reset();

		if (bypassAGC) {
			logger.info("Bypassing software AGC");
		} else {
			logger.info("Using software AGC");
		}

		// With bypass on, the AGC stream is still created, but the AGC is told not to process the
		// audio.
		agc.setProcessAudio(!bypassAGC);

		// Non-progressive mode is used only when the mixer from AudioMixer.getInstance() is
		// AudioMixerJavasoundNoPorts and the force-progressive property is not "true". The classes
		// are compared by name.
		if (!Boolean.getBoolean(PROP_FORCE_PROGRESSIVE)
				&& AudioMixerJavasoundNoPorts.class.getName().equals(AudioMixer.getInstance().getClass().getName())) {
			agc.setProgressive(false);
			logger.debug("Using non-progressive AGC");
		} else {
			agc.setProgressive(true);
		}

		// maxSwAmp comes from the caller; wrapStream reads it from PROP_SW_AMP and uses 3 when
		// that property is unset or not a number.
		agc.setMaxSwAmp(maxSwAmp);
		logger.debug("AGC AIS setting: maxSwAmp: {}", maxSwAmp);

		return new AudioInputStreamAGC(agc, streamToWrap);
	}

	static AudioInputStream wrapProblemDetector(AudioInputStream streamToWrap,
			AudioDSPListener listener, boolean bypassBackgroundNoiseDetect) {
		if (streamToWrap == null) {
			throw new IllegalArgumentException(
					"streamToWrap parameter can not be null.");
		}

		// A new detector replaces the static one on each call, so stopProblemDetector only acts on
		// the most recent detector and listener.
		problemDetector = new AudioProblemDetector();
		problemListener = listener;
		if (problemListener != null) {
			problemDetector.addResultListener(problemListener);
		}

		// The connect call runs on a separate thread whose priority is set from AudioUtil;
		// runAndGet blocks the caller until that thread finishes.
		StreamWrapThread wrapThread = new StreamWrapThread(
				"wrapProblemDetector") {

			@Override
			public void doWrap() {
				setStream(problemDetector.connect(streamToWrap,
						bypassBackgroundNoiseDetect));
			}
		};

		return wrapThread.runAndGet();
	}

	/**
	 * Runs doWrap on its own thread and hands the resulting stream, or the exception doWrap threw,
	 * back to the thread that called runAndGet.
	 */
	static abstract class StreamWrapThread extends Thread {
		/**
		 * We need to store the wrapping exception in order to throw it
		 * externally, since otherwise it will be caught in the run() method,
		 * logged by default exception handler, and swallowed.
		 */
		private Exception error;

		Exception getError() {
			return error;
		}

		/**
		 * We get the stream from the audio processing thread which wraps it.
		 */
		private AudioInputStream stream;

		void setStream(AudioInputStream stream) {
			this.stream = stream;
		}

		AudioInputStream getStream() {
			return stream;
		}

		StreamWrapThread(String name) {
			super(name);

			// The priority is set before start(), so doWrap runs at the record priority unless
			// AudioUtil says to skip it.
			if (!AudioUtil.isSkipThreadPriorityRecord()) {
				setPriority(AudioUtil.getThreadPriorityRecord());
			}
		}

		/**
		 * Override this method to wrap the stream.
		 * 
		 * @throws Exception
		 */
		abstract void doWrap() throws Exception;

		@Override
		public void run() {
			logger.info("{}.run() entered. Priority: {}", getName(),
					Thread.currentThread().getPriority());
			try {
				doWrap();
			} catch (Exception e) {
				error = e;
			}
		}

		/**
		 * This method spawns an audio processing thread to invoke the doWrap()
		 * method, then blocks until the doWrap() method has completed and
		 * returns the wrapped stream.
		 * 
		 * @return the wrapped stream
		 */
		AudioInputStream runAndGet() {
			// join() waits for run() to finish, so the error and stream fields written on the wrap
			// thread are visible here when they are read.
			this.start();
			try {
				this.join();
			} catch (InterruptedException e) {
				throw new RuntimeException("Error wrapping stream", e);
			}
			if (getError() != null) {
				throw new RuntimeException("Error while wrapping stream.",
						getError());
			} else {
				return getStream();
			}
		}

	}

	/**
	 * The order matters: the problem detector receives the AGC output, not the raw input.
	 */
	static AudioInputStream wrapStream(AudioInputStream streamToWrap,
			AudioDSPListener listener)
			throws AudioMixer.AudioMixerException {
		if (streamToWrap == null) {
			throw new IllegalArgumentException(
					"streamToWrap parameter can not be null.");
		} else {
			AudioInputStream agcStream = wrapAGC(streamToWrap,
					isBypassAGC(), Integer.getInteger(PROP_SW_AMP, 3));
			AudioInputStream afterProblemDetection = wrapProblemDetector(
					agcStream, listener,
					Boolean.getBoolean(PROP_BYPASS_DETECT));
			return afterProblemDetection;
		}
	}

	/**
	 * Stops the audio processing mechanism(s), if any.
	 */
	static void stopProblemDetector() {

		// Drops the shared device, so the next wrapAGC builds a new one.
		AudioProcessing.setDevice(null); // before problemDetector reset

		if (problemDetector != null) {
			try {
				long waitStart = System.currentTimeMillis();
				logger.debug("ProblemDetector wait.");
				// Waits at most 5000 ms for the detector to finish. If the wait is interrupted, it
				// logs a warning and continues with cleanup.
				problemDetector.blockUntilProcessingDone(5000L);
				logger.debug("ProblemDetector wait finished. waitTime: {}",
						System.currentTimeMillis() - waitStart);
			} catch (InterruptedException e) {
				logger.warn("Problem Detector.blockUntilProcessingDone() interrupted.", e);
			}
			if (problemListener != null) {
				problemDetector.removeResultListener(problemListener);
			}
			// The detector is closed and the listener cleared, but the static problemDetector
			// reference stays set until the next wrapProblemDetector.
			problemDetector.close();
			problemListener = null;
		}
	}

}
