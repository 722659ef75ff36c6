package org.synorel.iset.audio;

import com.wimba.tools.agc.AudioDeviceException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.synorel.iset.audio.AudioMixer.AudioMixerException;
import org.synorel.iset.audio.AudioRecorder.AudioRecorderException;
import org.synorel.iset.audio.AudioUtil.AudioUtilException;
import org.synorel.util.classutil.ConstantObject;
import org.synorel.util.logging.IbtLogUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adjusts the mic input level and notifies listeners of the current level.
 */
public final class AudioLevel {
	
	static final Logger log = LoggerFactory.getLogger(AudioLevel.class);

	/**
	 * Microphone start volume.
	 */
	public static final String PROP_NAME_AUDIO_MIC_START_VOLUME = AudioLevel.class.getName()+ ".AudioMicStartVolume";

	/**
	 * Number of millis to wait for input level adjustment before throwing exception.
	 */
	public static final String PROP_NAME_AUDIO_LEVEL_TIMEOUT = AudioLevel.class.getName()+ ".AudioLevelTimeout";
	/**
	 * Passed as the timeout, this waits until the level passes or an interrupt is requested.
	 */
	public static final int TIMEOUT_NEVER = -1;

	/**
	 * Number of millis of speech to pass Mic Check.
	 */
	public static final String PROP_NAME_AUDIO_LEVEL_MINIMUM_SPEECH_TO_PASS = AudioLevel.class.getName()+ ".AudioLevelMinSpeechToPass";

	/**
	 * If true (the default), mic boost is turned on.
	 */
	public static final String PROP_NAME_AUDIO_MIC_BOOST_ON = AudioLevel.class.getName()+".AudioMicBoostOn";

	/**
	 * Max number of silent chunks allowed between speech.
	 */
	public static final String PROP_MAX_SILENCE_DURATION =
		AudioLevel.class.getName()+".maxSilenceDuration";

	/**
	 * Default max number of silent chunks allowed between speech.
	 */
	public static final int DEF_MAX_SILENCE_DUR = 50;


	/**
	 * Min percentage speech (relative to background silence), to be classified
	 * as "speech" for a chunk duration.
	 */
	public static final String PROP_MIN_PERCENT_SPEECH =
		AudioLevel.class.getName()+".minPercentSpeech";

	/**
	 * Default min percentage speech (relative to background silence), to be
	 * classified as "speech" for a chunk duration.
	 */
	public static final int DEF_MIN_PERCENT_SPEECH = 10;

	/**
	 * Chunk duration in millisecs. Average peak is calculated and plotted
	 * for this period of time.
	 */
	public static final String PROP_CHUNK_DURATION =
		AudioLevel.class.getName()+".chunkDuration";

	/**
	 * Default chunk duration in millisecs.
	 * Average peak is calculated and plotted for this period of time.
	 */
	public static final int DEF_CHUNK_DURATION = 20;

	/**
	 * Set to true if raw samples should be discarded.
	 * Defaults to false.
	 */
	public static final String PROP_SKIP_MCSAMPLES =
			"org.synorel.iset.audio.AudioLevel.skipMCSamples";

	/**
	 * Set to true to delete MicCheck calibration samples when jvm exits.
	 * Defaults to false.
	 */
	public static final String PROP_MCSAMPLES_DELETEONEXIT =
		AudioLevel.class.getName()+".deleteOnExitMCSamples";

	/**
	 * Size of buffer used by Speex encoder and microphone capture stream.
	 * This buffer is allocated and sent through the encoding process once
	 * per mic check, so don't use too large of a size.
	 */
	public static final String PROP_NAME_BUF_SIZE_ENCODER_SPEEX
		= AudioLevel.class.getName()+".BufSizeEncoderSpeex";

	/**
	 * Default Buffer size, in bytes, used by Speex encoder and microphone capture stream.
	 * Size of buffer used by Speex encoder and microphone capture stream.
	 * This buffer is allocated and sent through the encoding process once
	 * per mic check, so don't use too large of a size.
	 */
	public static final int BUF_SIZE_SPEEX_ENCODER
		= Integer.getInteger(AudioLevel.PROP_NAME_BUF_SIZE_ENCODER_SPEEX, 12800);


	/**
	 * Types of events that can be reported by MicCheckListener
	 */
	public static final class MCEventType extends ConstantObject {
		static final long serialVersionUID = -1055658813828784977L;

		/**
		 * Timeout expired waiting for mic levels to be adjusted.
		 */
		public static final MCEventType MIC_CHECK_TIME_EXPIRED
			= new MCEventType("MicCheckTimeExpired");

		/**
		 * private constructor.
		 * @param name some string.
		 */
		private MCEventType(String name) {
			super(name);
		}
	}



	/*****************************************************************
	 * Listener classes
	 ****************************************************************/

	/**
	 * Listener for mic check events.
	 */
	public interface MicCheckListener {
		/***
		 * Mic check event occurred
		 * @param type type of event.
		 * @param file file with the failed calibration audio; may be null.
		 */
		void eventOccurred(MCEventType type, File file);
	}

	/**
	 * interface to report the mic level during the mic level adjustment.
	 *
	 */
	public interface LevelListener {
		/**
		 * Update the volume meter with a new level.
		 * @param level level between 0 and 100.
		 * @throws AudioLevelException problem updating the level.
		 */
		public void updatePeak(int level) throws AudioLevelException;
	}



	/***
	 * Default constructor made private.
	 */
	private AudioLevel() {
		super();
	}

	/******************************************************
	 * Flag, etc., to interrupt Mic Check
	 *****************************************************/

	/** Mic Check in progress flag. */
	private static final AtomicBoolean micCheckInProgress = new AtomicBoolean(false);

	/**
	 * Set the micCheckInProgress flag.
	 * @param val value
	 */
	static void setMicCheckInProgress(boolean val) {
		micCheckInProgress.set(val);
	}

	/**
	 * Get the micCheckInProgress flag.
	 * @return micCheckInProgress flag.
	 */
	static boolean isMicCheckInProgress() {
		return micCheckInProgress.get();
	}

	/** Abort micCheck now flag. */
	private static final AtomicBoolean interruptRequested = new AtomicBoolean(false);

	/**
	 * Try a couple times to stop MicCheck.
	 */
	private static void waitForMicCheckStop() {
		// waitForLevelAdjustment reads and clears this flag on its next loop pass, which is at
		// most about one second away.
		interruptRequested.set(true);
		int i = 0;
		int MAX_TRYS = 5;
		// Makes up to five waits of 5 s each. The notifyAll in setLevelPassed ends a wait early.
		while ( isMicCheckInProgress() && (i++ < MAX_TRYS) ) {
			try {
				synchronized(MIC_CHECK_LOCK) { MIC_CHECK_LOCK.wait(5000); }
			} catch (InterruptedException e) {
				/* ignored */
			}
			/*
			 * If mic check is still in progress, log error.
			 */
			if ( isMicCheckInProgress() ) {
				log.error("Mic Check interrupt failed.");
			}
		}
		/*
		 * If interrupt attempt failed, log error.
		 */
		if ( i >= MAX_TRYS ) {
			log.error("Mic Check interrupt retry failed after {} attempts.",i);
		}

	}

	/**
	 * Check if exception / event interrupt requested.
	 * @return true if exception / event interrupt requested.
	 */
	private static boolean consumeInterruptRequest() {
		// Reading clears the flag, so one request ends one wait loop. A request stays set until
		// some wait loop consumes it.
		return interruptRequested.getAndSet(false);
	}

	/**
	 * If mic check is running, wait for it to finish.
	 */
	static void stopMicCheckIfRunning() {
		if ( isMicCheckInProgress() ) {
			waitForMicCheckStop();
		}
	}

	/**
	 * Response was made, timeout, etc, (stop waiting).
	 * @param levelPassed if minimum speech passed during mic check.
	 */
	static void setLevelPassed(boolean levelPassed) {
		// notifyAll wakes both waitForLevelAdjustment and waitForMicCheckStop, so they recheck
		// their flags without sitting out their wait timeouts.
		AudioLevel.levelPassed.set(levelPassed);
		synchronized(MIC_CHECK_LOCK) { MIC_CHECK_LOCK.notifyAll(); }
	}

	/***
	 * Check whether mic adjusted to correct level.
	 * @return whether level adjusted to proper level.
	 */
	static boolean isLevelPassed() {
		return levelPassed.get();
	}

	/**
	 * Levels passed flag.
	 */
	private static final AtomicBoolean levelPassed = new AtomicBoolean(false);

	/**************************************************************
	 * Lock object for micCheck related synchronization.
	**************************************************************/
	private static final Object MIC_CHECK_LOCK = "micCheckLock";


	/**
	 * Wait for the mic check profile to be set adjusted to correct level.
	 * @param timeout throw timeout exception for this many milliseconds
	 *   to be successful.
	 * @param l Listener to notify when events occur which we want the test to handle
	 *   (if all else fails).
	 * @throws AudioLevelTimeoutException timeout expired before level found
	 * @throws AudioLevelException if anything unexpected happens.
	 */
	private static void waitForLevelAdjustment(int timeout, MicCheckListener l)
			throws AudioLevelTimeoutException, AudioLevelException {
		// t1 is only read when a timeout is set.
		final long t1;
		if ( timeout != TIMEOUT_NEVER ) {
			t1 = System.currentTimeMillis();
		} else {
			t1 = 0;
		}
		//Always start out with this flag set false.
		setLevelPassed(false);
		// The loop exits on a pass, a timeout or an interrupt request. An InterruptedException is
		// only logged, and the wait continues.
		while (!isLevelPassed() ) {
			try {
				//Wait up to one second for a change.
				synchronized(MIC_CHECK_LOCK) { MIC_CHECK_LOCK.wait(1000); }
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				log.info("waitForLevelAdjustment.while(!isPassed()) interrupted", ie);
			}
			if ( timeout != TIMEOUT_NEVER ) { //If never, skip constructing log msg
				if ((System.currentTimeMillis() - t1) >= timeout) {
					// The reader thread is stopped before saving, so allSamples is no longer being
					// written while it is copied.
					stopSampleReader();
					int capVol;
					try {
						capVol = getCaptureVolume();
					} catch (AudioLevelException ale) {
						// -1 marks an unreadable volume in the timeout message.
						capVol = -1;
					}
					log.debug(peakLogString());
					File failedFile = null;
					if ( getSampleReader().allSamples != null ) {
						try {
							failedFile = getSampleReader().saveFailedSamples();
						} catch (AudioRecorderException are) {
							log.error("Error saving MicCheck Calibration audio to file.", are);
						} catch (IOException ioe) {
							log.error("Error saving MicCheck Calibration audio to file.", ioe);
						} catch (Throwable t) {
							log.error("Throwable saving MicCheck Calibration audio to file.", t);
						}
					}
					// The listener is told before the exception is thrown. The file is null when
					// samples were skipped or saving failed.
					if ( l != null ) {
						l.eventOccurred(MCEventType.MIC_CHECK_TIME_EXPIRED, failedFile);
					} else {
						log.error("MicCheckListener is null, and MicCheck failed.");
					}
					throw new AudioLevelTimeoutException(timeout, capVol);
				}
			}
			// This is checked after the timeout, so an expired check reports a timeout rather than
			// an interrupt.
			if ( consumeInterruptRequest() ) {
				throw new AudioLevelMicCheckInterruptedException();
			}

		} //while

		//Log the peaks even on success.
		log.debug(peakLogString());

		// A capture volume of 0 fails the check even after enough speech was detected.
		int capVol = getCaptureVolume();
		//double check level.
		if (capVol == 0) {
			throw new AudioLevelException(
				new RuntimeException("Invalid level: " + capVol));
		}

	}

	/**
	 * Turns on preamp and turns on microphone.
	 * @throws AudioLevelException
	 */
	private static void prepareMicrophone() throws AudioLevelException {

		setLevelPassed(false);

		try {
			// Boost is only ever turned on here, never off. When isAvailable() is false or the property is
			// "false", the current setting stays.
			if (AudioMixer.isAvailable()) {
				boolean preamp = Boolean.valueOf(System.getProperty(
						PROP_NAME_AUDIO_MIC_BOOST_ON, "true"));
				if (preamp) {
					AudioMixer.setBoostMic(preamp);
				}
			}
		} catch (AudioMixerException ae) {
			throw new AudioLevelException(ae);
		}
		// Every check starts from the same capture volume, 50 unless the property sets another.
		int capVolStart = Integer.getInteger(PROP_NAME_AUDIO_MIC_START_VOLUME, 50);
		setCaptureVolume(capVolStart);

		try {
			AudioUtil.setupMixerRecording();
		} catch (AudioUtilException ae) {
			throw new AudioLevelException(ae);
		}

		// Notify the listeners that mic check started.
		notifyPeakListeners(-1);
	}

	/**
	 * Level Adjust loop.
	 * @param timeout
	 *            number of milliseconds to pass before giving up and throwing
	 *            an AudioLevelTimeoutException
	 * @param l
	 *            listener when timeout occurs, for person taking test.
	 * @return current capture volume.
	 * @throws AudioLevelException
	 */
	private static int doAdjust(int timeout, MicCheckListener l)
			throws AudioLevelException {

		// The reader runs on its own thread from here. The finally stops it on every exit,
		// including a timeout that has already stopped it.
		startSampleReader();

		try {
			// An interrupted sleep is only logged, and the wait still follows.
			try {
				//Wait two seconds before checking the level.
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				log.info("doAdjust sleep interrupted", ie);
			}
			waitForLevelAdjustment(timeout, l);
			int capVol = getCaptureVolume();
			//double check level.
			if (capVol == 0) {
				throw new AudioLevelException(new RuntimeException("Invalid level: " + capVol));
			}
			return capVol;
		} finally {
			stopAndClose();
		}

	}

	/**
	 * Examine the input level.
	 * @param l listener for mic level check events.
	 * @return current capture volume.
	 * @throws AudioLevelException problem examining the input level.
	 */
	public static int examineInputLevel(MicCheckListener l)
			throws AudioLevelException {

		// The default is 30000 ms. TIMEOUT_NEVER (-1) disables the timeout.
		final int timeout = Integer.getInteger(
				PROP_NAME_AUDIO_LEVEL_TIMEOUT, 30000);

		prepareMicrophone();
		setLevelPassed(false);
		try {
			// stopAndClose runs inside doAdjust and again here, so the recorder is closed more
			// than once per check.
			return doAdjust(timeout, l);
		} finally {
			stopAndClose();
		}

	}


	/**
	 * Samples read from the mic on a separate thread
	 */
	static final class SampleReader extends Thread {
		/**
		 * PCM stream from the microphone.
		 */
		private final AudioInputStream stream;

		/**
		 * Read samples buffer.length bytes at a time.
		 */
		private final byte buffer[] = new byte[BUF_SIZE_SPEEX_ENCODER];

		/**
		 * All samples in the calibration attempt.  This will be encoded
		 * and stored to a file if Mic Cal fails.
		 */
		private final ByteArrayOutputStream allSamples;

		/**
		 * Num millisecs per chunk duration. Max silence and min speech is
		 * calculated per this duration.
		 */
		private final int chunkMs;

		/**
		 * Number of samples in one chunk duration.
		 */
		private final int samplesPerChunk;

		/**
		 * Min millisecs of speech to pass.
		 */
		private int minSpeechToPass;

		/**
		 * Number of sample chunks.
		 */
		private int peakCount;


		/**
		 * Log of sample peaks.
		 */
		private int peaks[] = new int[32];

		/**
		 * Average sample level.
		 */
		private double avgLevel;

		/**
		 * previous average.
		 */
		private double prevAvg;

		/***
		 * Sum all the sample levels.
		 */
		private double sumSamples;

		/**
		 * Count all the samples.
		 */
		private long sampleCount;

		/**
		 * Max number of silent chunks allowed between speech.
		 */
		private final int maxSilenceDur;

		/**
		 * Any chunk with >= this percentage audio level above background is
		 * classified as 'speech'; below this percentage level is 'silence'
		 */
		private final int minPercentSpeech;

		/**
		 * Bucket width for the histogram.
		 */
		private final int bucketWidth = 100;

		/**
		 * is the reader running?
		 */
		private boolean running;

		/**
		 * Is the data recorded in big endian?
		 */
		private final boolean bigEndian;

		/**
		 * Creates a sample reader.
		 * @param stream audio input stream.
		 * @param maxSilenceDur max silence duration allowed.
		 * @param minPercentSpeech min percent speech required.
		 * @param chunkMs chunk duration (ms).
		 */
		SampleReader(AudioInputStream stream, int maxSilenceDur,
				int minPercentSpeech, int chunkMs) {
			super("SampleReaderPCM"); //$NON-NLS-1$
			this.stream = stream;
			this.running = true;

			final AudioFormat fmt = this.stream.getFormat();
			bigEndian = fmt.isBigEndian();
			this.chunkMs = chunkMs;
			// Example: 20 ms at 16000 Hz gives 320 samples per chunk, and at 8000 Hz gives 160.
			samplesPerChunk = (this.chunkMs * (int) fmt.getSampleRate()) / 1000;
			this.maxSilenceDur = maxSilenceDur;
			this.minPercentSpeech = minPercentSpeech;
			minSpeechToPass = Integer.getInteger(PROP_NAME_AUDIO_LEVEL_MINIMUM_SPEECH_TO_PASS, 6000);
			// With skipMCSamples set, nothing is kept, and a timeout then saves no calibration
			// file.
			if ( Boolean.getBoolean(PROP_SKIP_MCSAMPLES) ) {
				allSamples = null;
			} else {
				// The initial capacity is 87 buffers, 12800 * 87 = 1,113,600 bytes with the
				// default buffer size, and it grows past that as needed.
				allSamples = new ByteArrayOutputStream(buffer.length * 87);
			}
			log.debug("SampleReader params: maxSilenceDur={};minPercSpch={};minSpeech2Pass={};chunkDur={};bypassSampleCopy={}",
					new Object[]{maxSilenceDur,minPercentSpeech,minSpeechToPass,chunkMs,allSamples==null});
		}

		/**
		 * Fetch all samples from the mic reading.
		 * @return all samples from the microphone.
		 */
		byte[] getAllSamples() {
			// Null means skipMCSamples was set, so an empty array is returned instead.
			if ( allSamples == null ) {
				log.warn("SampleReaderPCM: getAllSamples() called with empty byte array.");
				return new byte[0];
			}
			return allSamples.toByteArray();
		}

		/**
		 * Gets the format of the samples coming from the stream.
		 * @return AudioFormat.
		 */
		AudioFormat getFormat() {
			return stream.getFormat();
		}

		/**
		 * Convert the pcm byte array to SPEEX InputStream.
		 * @param spx PCM byte array.
		 * @param fmt format of the PCM byte array.
		 * @return SPEEX InputStream.
		 * @throws AudioRecorderException any problems reading/encoding.
		 */
		static AudioInputStream toSpeexStream(final byte[] spx, final AudioFormat fmt)
				throws AudioRecorderException {
			// The length is NOT_SPECIFIED, so the converter reads the byte array until it ends.
			AudioInputStream is = new AudioInputStream(new ByteArrayInputStream(spx), fmt,
					AudioSystem.NOT_SPECIFIED);
			final AudioFormat.Encoding targetEncoding = AudioRecorderJavasound.getSpeexEncoding();
			// An unsupported conversion throws an unchecked RuntimeException, not
			// AudioRecorderException.
			if (!AudioSystem.isConversionSupported(targetEncoding, is.getFormat())) {
				throw new RuntimeException("Can't capture SPEEX format: " + //$NON-NLS-1$
						targetEncoding + " from: " + is.getFormat()); //$NON-NLS-1$
			}
			is = AudioSystem.getAudioInputStream(targetEncoding, is);
			return is;
		}

		/** Date format. */
		private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

		/**
		 * Returns the directory for storing logs.
		 * @return log dir.
		 */
		static File logDir() {
			return IbtLogUtil.getLogDir();
		}

		/**
		 * Get a temp file for a failed calibration attempt.
		 * @return temp file for a failed mic check calibration attempt.
		 * @throws IOException problem creating temp file.
		 */
		static File createCalibrationFile() throws IOException {
			final File dir = logDir();
			// The name is micCal_, a yyyyMMdd_HHmmss stamp, a unique part and .spx, in the log
			// dir. The prefix and suffix are what deleteOldCalibrationFiles matches.
			final File sampleFile = File.createTempFile("micCal_" + DATE_FORMAT.format(new Date()) + "_", ".spx", dir);
			if ( Boolean.getBoolean(PROP_MCSAMPLES_DELETEONEXIT) ) {
				log.info("Setting MicCheck Calibration audio file to deleteOnExit.");
				sampleFile.deleteOnExit();
			}
			return sampleFile;
		}

		/**
		 * Writes the calibration audio (failed) to a temporary file.
		 * @param speexFmt the audio stream in Speex format.
		 * @return the file where calibration audio was written to;
		 *   null if there was a problem.
		 */
		static File writeCalibrationAudio(final AudioInputStream speexFmt) {
			File dest = null;
			try {
				dest = createCalibrationFile();
				log.info("Writing MicCheck Calibration audio to file: {}", dest.getAbsolutePath());
				OutputStream w = new BufferedOutputStream(new FileOutputStream(dest));
				try {
					// Copies the encoded stream in BUF_SIZE_SPEEX_ENCODER chunks until read
					// returns -1.
					final byte buffer[] = new byte[BUF_SIZE_SPEEX_ENCODER];
					int n;
					while (-1 != (n = speexFmt.read(buffer, 0, buffer.length))) {
						w.write(buffer, 0, n);
					}
				} finally {
					w.close();
				}
				log.debug("Calibration audio written to file: {}", dest.getAbsolutePath());
			} catch ( Throwable t ) {
				log.error("Ignoring error storing failed Mic Check Calibration audio", t);
				dest = null;
			}
			return dest;
		}


		/**
		 * Stores all of the failed audio data which was used for the current calibration
		 * attempt.  The audio data is first encoded to Speex format, then written to
		 * the log directory.
		 * @return the file where failed calibration audio was stored; null if there was a problem.
		 * @throws AudioRecorderException if there was a problem encoding the sample data.
		 * @throws IOException If there was a problem saving the save audio data to a file.
		 */
		File saveFailedSamples() throws AudioRecorderException, IOException {
			byte[] samples = getAllSamples();
			log.debug("Encoding failed MicCal audio ({}) from format: {}",samples.length,getFormat().toString());
			final AudioInputStream speexFmt = toSpeexStream(samples, getFormat());
			log.debug("Encoded failed MicCal audio to format: {}",speexFmt.getFormat().toString());
			File toFile = null;
			try {
				toFile = writeCalibrationAudio(speexFmt);
			} finally {
				speexFmt.close();
			}
			//Having written another safety audio file, clean up the old ones.
			deleteOldCalibrationFiles();
			return toFile;
		}

		/**
		 * Deletes failed calibration audio files that are over a month old.
		 */
		private static void deleteOldCalibrationFiles() {
			try {
				// Figure a month from today.
				GregorianCalendar cal = new GregorianCalendar();
				// The cutoff is one calendar month before now. Only files last modified before it
				// are deleted.
				cal.add(Calendar.MONTH, -1);

				final Date cutoff = cal.getTime();

				// Local class that runs in another thread.
				class OldMicCalDeleter extends Thread {

					final Date cutoff;

					OldMicCalDeleter(String name, Date cutoff) {
						super(name);
						this.cutoff = cutoff;
					}

					@Override
					public void run() {
						final File[] oldFiles = logDir().listFiles(new FileFilter() {

							@Override
							public boolean accept(File pathname) {
								if (pathname.getName().startsWith("micCal_") && pathname.getName().endsWith(".spx")) {
									Date d = new Date(pathname.lastModified());
									if (cutoff.after(d)) {
										return true;
									}
								}
								return false;
							}
						});

						for (File f : oldFiles) {
							log.debug("Deleting old local Mic Calibration file: {} dated: {}", f.getAbsolutePath(), new Date(f.lastModified()));
							// deleteOnExit is registered first, so a file that can't be deleted
							// now is tried again when the JVM exits.
							f.deleteOnExit();
							f.delete();
						}
					}

				}

				// set up a separate thread to delete obsolete files
				final OldMicCalDeleter delT = new OldMicCalDeleter("OldMicCalDeleter", cutoff);
				// A daemon thread, so the cleanup never keeps the JVM alive.
				delT.setDaemon(true);
				delT.setPriority(Thread.NORM_PRIORITY);
				delT.start();
			} catch (Throwable t) {
				log.warn("Error deleting old local mic calibration files.", t);
			}
		}

		/**
		 * Ensure specified capacity in the peaks array. If necessary, fill the
		 * array with more items.
		 * @param capacity min lenght of peaks array.
		 */
		private void ensureCapacity(int capacity) {
			int oldCap = peaks.length;
			if (capacity > oldCap) {
				// Grows by half plus one (32 becomes 49) unless more is needed.
				int newCap = ((oldCap * 3) / 2) + 1;
				if (newCap < capacity)
					newCap = capacity;
				int[] newPeaks = new int[newCap];
				System.arraycopy(peaks, 0, newPeaks, 0, oldCap);
				peaks = newPeaks;
			}
		}

		/**
		 * Read samples and notify the view.
		 * @throws AudioLevelException
		 */
		void readSamples() throws AudioLevelException {
			int bytesRead;
			try {
				bytesRead = stream.read(buffer);
			} catch (IOException ioe) {
				throw new AudioLevelException(ioe);
			}

			if ( bytesRead > 0 ) {
				if ( allSamples != null ) {
					allSamples.write(buffer, 0, bytesRead);
				}

				// Samples are taken as 16-bit pairs. An odd trailing byte adds nothing to the
				// levels but is still kept in allSamples.
				int numSamples = bytesRead / 2;

				// 16-bit samples fit in an int.
				int[] avgs = new int[numSamples];
				long sum = 0;
				int i;
				// The high byte keeps its sign through the shift, and the low byte is masked with
				// 0xff so it is not sign-extended. Example: bytes 0xFF, 0x38 give -256 + 56 =
				// -200.
				if (bigEndian) {
					for (i = 0; i < numSamples; i++)
						sum += (avgs[i] = (buffer[2 * i] << 8) + (buffer[2 * i + 1] & 0xff));
				} else {
					for (i = 0; i < numSamples; i++)
						sum += (avgs[i] = (buffer[2 * i + 1] << 8) + (buffer[2 * i] & 0xff));
				}

				// This is the running mean of every sample since the reader started. Deviations
				// are measured against it.
				sumSamples = sumSamples + sum;
				sampleCount += numSamples;
				avgLevel = sumSamples / (double) sampleCount;

				// Re-adjust peaks for changed avg volume level
				double adjust = avgLevel - prevAvg;
				if (avgLevel != prevAvg) {
					for (i = 0; i < peakCount; i++)
						peaks[i] += adjust;
				}
				prevAvg = avgLevel;

				//Determine peak levels of one chunk of samples and store in peaks array.
				int chunkCount = (numSamples / samplesPerChunk) + 1;
				ensureCapacity(peakCount + chunkCount);
				long peakSum = 0;
				long peakCt = 0;
				sum = 0;
				for (i = 0; i < numSamples; i++) {
					// Each squared deviation is truncated to long as it is added.
					sum += ((avgs[i] - avgLevel) * (avgs[i] - avgLevel));
					if ((i + 1) % samplesPerChunk == 0) {
						// The peak is the RMS deviation of one chunk from the mean. Example: 320
						// samples each 1000 off the mean give sqrt(320000000 / 320) = 1000.
						peaks[peakCount] = (int) Math.sqrt(sum / samplesPerChunk);
						peakSum += peaks[peakCount];
						peakCt += 1; //increment peak ct for avg calculation
						peakCount++;
						sum = 0;
					}
				}

				//Notify the level listeners of the average peak.
				notifyPeakListeners(toLevel(peakSum/peakCt));

			}//if
		}//readSamples

		/**
		 * Is the reader running?
		 * @return reader is running.
		 */
		private synchronized boolean isRunning() {
			return running;
		}

		/**
		 * Stop the reading.
		 */
		synchronized void stopRunning() {
			// This takes effect after the current read returns, since run checks the flag only
			// between reads.
			this.running = false;
		}

		/**
		 * Read samples until stopped.
		 */
		@Override
		public void run() {
			log.info("{}.run() entered. Priority: {}; buffer size: {}",new Object[]{this.getName(),Thread.currentThread().getPriority(),buffer.length});
			// A failing read is logged and retried at once. Only stopRunning ends the loop.
			while (isRunning()) {
				try {
					readSamples();
					checkSpeechDuration();
				} catch (AudioLevelException ale) {
					ale.printStackTrace();
					log.info("PCM Sample reader: readSamples", ale);
				}
			}
		}

		/**
		 * Check the mic stats and determine if proper speech duration detected.
		 */
		private void checkSpeechDuration() {
			// This is recomputed from every stored peak on each read, so the total covers the
			// whole attempt, not only the latest buffer. A pass is latched through
			// setLevelPassed(true) and is never cleared here.
			int totalSpeechDur = 0;
			int histMax = dominantLevel();
			// The speech threshold sits minPercentSpeech percent of the way from the dominant
			// (background) level up to full scale, 32768. Example: a dominant level of 150 at 10
			// percent gives 150 + (32618 * 10) / 100 = 3411.
			int allowedMinSpeech = histMax
					+ (((65536 / 2) - histMax) * minPercentSpeech) / 100;
			int maxPeak = 65536 / 2;
			int speechDur = 0, srtSpeechIdx = 0, endSpeechIdx = 0;

			// A speech run starts at the first chunk inside the threshold band. It absorbs silent
			// gaps of up to maxSilenceDur chunks, and a longer gap closes it. A run adds (last
			// speech index - first index) * chunkMs, so a lone speech chunk adds 0. With the
			// defaults, chunks 10 through 309 give 299 * 20 = 5980 ms, just short of 6000.
			for (int i = 0; i < peakCount; i++) {
				if ((peaks[i] >= allowedMinSpeech) && (peaks[i] <= maxPeak)) {
					if (speechDur == 0) {
						speechDur = 1;
						srtSpeechIdx = i;
					}
					endSpeechIdx = i;
				} else if (speechDur > 0 && (i - endSpeechIdx) > maxSilenceDur) {
					totalSpeechDur += (endSpeechIdx - srtSpeechIdx) * chunkMs;
					speechDur = 0;
				}
			}
			// Closes a run still open at the last peak.
			if (speechDur > 0) {
				totalSpeechDur += (endSpeechIdx - srtSpeechIdx) * chunkMs;
				speechDur = 0;
			}

			//Store the peaks for logging.
			setPeaks(peaks,peakCount);

			log.debug("Ttl spchDur = {}",totalSpeechDur);

			// Speech duration
			if (totalSpeechDur >= minSpeechToPass) {
				setLevelPassed(true);
			}
		}

		/**
		 * Get the highest audio peak.
		 * @return peak level
		 */
		private int getMaxLevel() {
			int maxPeak = 0;
			for (int i = 0; i < peakCount; i++) {
				maxPeak = Math.max(peaks[i], maxPeak);
			}
			return maxPeak;
		}

		/**
		 * Get the most commonly occurring peak level.
		 * @return most commonly occurring peak level.
		 */
		private int dominantLevel() {
			// The histogram always spans at least 0..32768, so with bucketWidth 100 it has at
			// least 328 buckets. A higher peak widens it.
			int histMax = getMaxLevel();
			if (histMax < (65536 / 2))
				histMax = 65536 / 2;

			int buckets[] = new int[(histMax / bucketWidth) + 1];
			int i;
			for (i = 0; i < peakCount; i++) {
				// Zero and negative peaks, which the mean shift can produce, go into bucket 0.
				if (peaks[i] > 0)
					buckets[peaks[i] / bucketWidth]++;
				else
					buckets[0]++;
			}

			int maxVal = 0;
			int maxIdx = 0;
			for (i = 0; i < buckets.length; i++) {
				// The strict > keeps the lowest bucket on a tie.
				if (buckets[i] > maxVal) {
					maxVal = buckets[i];
					maxIdx = i;
				}
			}
			// Returns the midpoint of the winning bucket: bucket 0 gives 50 and bucket 1 gives
			// 150. With no peaks every bucket is 0, so 50 is returned.
			return ((maxIdx + 1) * bucketWidth) - (bucketWidth / 2);
		}

	}

	/**
	 * Sample Reader.
	 */
	private static SampleReader sampleReader;

	/**
	 * Set the Sample Reader.
	 * @param reader sample reader to set.
	 */
	private static void setSampleReader(final SampleReader reader) {
		sampleReader = reader;
		if ( sampleReader != null ) {
			// The priority is set here, before startSampleReader starts the thread.
			if (! AudioUtil.isSkipThreadPriorityRecord() ) {
				sampleReader.setPriority(AudioUtil.getThreadPriorityRecord());
			}
		}
	}

	/**
	 * Get the sample reader thread.
	 * @return sample reader thread.
	 */
	private static SampleReader getSampleReader() {
		return sampleReader;
	}

	/**
	 * Start reading samples from the microphone.
	 * @throws AudioLevelException
	 */
	private static void startSampleReader() throws AudioLevelException {
		try {
			AudioUtil.record(AudioUtil.AudioDataFormat.PCM);
			InputStream audStr = AudioUtil.getAudioDataStreamRecorder();
			// SampleReader needs the stream's AudioFormat, so only an AudioInputStream is
			// accepted.
			if (! (audStr instanceof AudioInputStream) ) {
				throw new IllegalStateException("InputStream must be an AudioInputStream.");
			}
			setSampleReader(new SampleReader((AudioInputStream) audStr,
					Integer.getInteger(PROP_MAX_SILENCE_DURATION,DEF_MAX_SILENCE_DUR),
					Integer.getInteger(PROP_MIN_PERCENT_SPEECH,DEF_MIN_PERCENT_SPEECH),
					Integer.getInteger(PROP_CHUNK_DURATION,DEF_CHUNK_DURATION)) );
			getSampleReader().start();
		} catch (AudioUtilException ae) {
			throw new AudioLevelException(ae);
		} catch (AudioRecorderException ae) {
			throw new AudioLevelException(ae);
		}
	}

	/**
	 * Stops the sample reader. Waits for reader thread to die,
	 * then closes the recorder.
	 *
	 * @throws AudioLevelException
	 */
	private static void stopSampleReader() throws AudioLevelException {
		if (getSampleReader() != null) {
			getSampleReader().stopRunning();
			// Spins until run returns, which includes waiting out any read in progress.
			while (getSampleReader().isAlive())
				Thread.yield();
		}
		try {
			AudioUtil.recorderClose();
		} catch (AudioUtilException ae) {
			throw new AudioLevelException(ae);
		} catch (AudioRecorderException ae) {
			throw new AudioLevelException(ae);
		}
	}

	/**
	 * Stop the sample recording.
	 * @throws AudioLevelException
	 */
	private static void stopAndClose() throws AudioLevelException {
		stopSampleReader();

		try {
			AudioUtil.recorderClose();
		} catch (AudioUtilException ae) {
			throw new AudioLevelException(ae);
		} catch (AudioRecorderException ae) {
			throw new AudioLevelException(ae);
		}

	}

	/**
	 * Synchronized
	 * removes a LevelListener.
	 * @param l the listener to remove.
	 */
	public static synchronized void removeLevelListener(final LevelListener l) {
		if (levelListeners == null || !levelListeners.contains(l)) {
			return;
		}
		// Listeners are copy-on-write: add and remove build a new Vector and swap it in, so
		// notifyPeakListeners can walk its snapshot without the lock.
		final Vector<LevelListener> v = new Vector<LevelListener>(levelListeners);
		v.removeElement(l);
		levelListeners = v;

	}

	/**
	 * Add a LevelListener.
	 * @param l listener to add.
	 */
	public static synchronized void addLevelListener(final LevelListener l) {
		final Vector<LevelListener> v;
		if (levelListeners == null) {
			v = new Vector<LevelListener>(2);
		} else {
			v = new Vector<LevelListener>(levelListeners);
		}

		// Duplicates are refused, so remove only has one entry to drop.
		if (!v.contains(l)) {
			v.addElement(l);
			levelListeners = v;
		}
	}

	/**
	 * The listeners.
	 */
	private static transient Vector<LevelListener> levelListeners;

	/**
	 * notifies the peak listeners of the new peak.
	 * @param level the current mic level.
	 * @throws AudioLevelException is unable to update the level.
	 */
	private static void notifyPeakListeners(final int level) throws AudioLevelException {
		if (levelListeners != null) {
			// A local reference to the current snapshot. A concurrent add or remove replaces the
			// field and leaves this Vector unchanged.
			Vector<LevelListener> targets = levelListeners;
			int cnt = targets.size();
			for (int i = 0; i < cnt; i++)
				targets.elementAt(i).updatePeak(level);
		}
	}

	/**
	 * Thrown when a problem occurs while examining the input level.
	 */
	public static class AudioLevelException extends Exception {
		static final long serialVersionUID = -777351301025558913L;
		/**
		 * Original Exception that caused this exception to be thrown.
		 */
		private final Exception _origException;

		/**
		 * Constructor.
		 * @param e Original Exception that caused this exception to be thrown.
		 */
		public AudioLevelException(final Exception e) {
			// This exception has no message of its own. getMessage and printStackTrace take their
			// text from the wrapped exception, which may be null.
			super();
			_origException = e;
		}

		@Override
		public String getMessage() {
			return "Original Exception: "
					+ (_origException == null ? "is null" : _origException.getMessage());
		}

		@Override
		public final void printStackTrace() {
			printStackTrace(System.err);
		}

		@Override
		public final void printStackTrace(final PrintStream printStream) {
			if (_origException == null) {
				printStream.println("Original Exception is null.");
			} else {
				_origException.printStackTrace(printStream);
			}
			// The wrapped exception's trace is printed first, then this one.
			super.printStackTrace(printStream);
		}

		@Override
		public final void printStackTrace(final PrintWriter printWriter) {
			if (_origException == null) {
				printWriter.println("Original Exception is null.");
			} else {
				_origException.printStackTrace(printWriter);
			}
			super.printStackTrace(printWriter);
		}
	}

	/**
	 * Will be thrown when the volume level cannot be reached before the timeout
	 * expires.
	 */
	public static final class AudioLevelTimeoutException extends
	AudioLevelException {

		static final long serialVersionUID = 8100897467357307120L;
		private final long _timeoutMillis;
		private final int _currentMicLevel;

		/**
		 * Constructor.
		 * @param timeoutMillis
		 *            timeout in milliseconds.
		 * @param currentMicLevel
		 *            current mic level.
		 */
		public AudioLevelTimeoutException(long timeoutMillis, int currentMicLevel) {
			// There is no wrapped exception. getMessage is overridden to report the timeout and
			// the volume instead.
			super(null);
			_timeoutMillis = timeoutMillis;
			_currentMicLevel = currentMicLevel;
		}

		/**Return timeout value and current mic level values.
		 */
		@Override
		public String getMessage() {
			return "Couldn't set the input level before timeout expired."
					+ " Timeout(millis): " + _timeoutMillis
					+ " CurrentMicLevel: " + _currentMicLevel;
		}
	}

	/**
	 * Indication that input level setting was interrupted from outside
	 * the wait loop.
	 */
	public static final class AudioLevelMicCheckInterruptedException extends
	AudioLevelException {

		/** Need for Exception serialization. */
		static final long serialVersionUID = -6498324381571165308L;

		/**
		 * Constructor.
		 */
		AudioLevelMicCheckInterruptedException() {
			super(null);
		}

		@Override
		public String getMessage() {
			return "Input level setting routine was interrupted.";
		}
	}

	/**
	 * Convert the level peak to a percentage.
	 *
	 * @param peak pcm audio peak value.
	 * @return the audio peak value converted to a percentage.
	 */
	private static int toLevel(final double peak) {
		// 32768 / 99 = 330.9898..., so a full-scale peak of 32768 maps to 99 and 16384 maps to 49.
		// The int cast truncates.
		return (int) (peak / 330.989898989899);
	}

	/** Gets the audio processing instance for the current OS.
	 * @return the audio processing instance for the current OS.
	 * @throws AudioLevelException problem getting the audio processing.
	 */
	private static AudioProcessing.MixerDevice getAudioProcessing()
	throws AudioLevelException {
		try {
			return AudioProcessing.getDevice();
		} catch (AudioMixerException ame) {
			throw new AudioLevelException(ame);
		}
	}

	/** Sets the capture volume.
	 * @param vol volume to set.
	 * @throws AudioLevelException problem setting the volume.
	 */
	private static void setCaptureVolume(final int vol)
	throws AudioLevelException {
		try {
			getAudioProcessing().setCaptureVolume(vol);
		} catch (AudioDeviceException ade) {
			throw new AudioLevelException(ade);
		}
	}

	/** Gets the current capture volume.
	 * @return capture volume.
	 * @throws AudioLevelException
	 */
	private static int getCaptureVolume()
	throws AudioLevelException {
		try {
			return getAudioProcessing().getCaptureVolume();
		} catch (AudioDeviceException ade) {
			throw new AudioLevelException(ade);
		}
	}

	/**
	 * Used to print array of peaks in one line (as words).
	 * @return peak array.
	 */
	private static String peakLogString() {
		String str = "[";
		// Math.min bounds the loop by the array length as well as the count.
		for ( int i=0; i < Math.min(peaks.length, peakCount); i++ ) {
			str += peaks[i] + ",";
		}
		str += "]\n";
		return str;
	}

	/**
	 * Array of peak audio levels.
	 */
	private static int peaks[];

	/**
	 * Number of elements in the peaks array.
	 */
	private static int peakCount;

	/**
	 * Set the peaks.
	 * @param peaks array of peak audio signals.
	 * @param peakCount number of peaks to set.
	 */
	private static void setPeaks(int peaks[], int peakCount) {
		// Keeps the reader's array itself, not a copy. Once the reader grows its array, this
		// reference stays on the old one until the next call.
		AudioLevel.peaks = peaks;
		AudioLevel.peakCount = peakCount;
	}



}
