package org.synorel.iset.audio;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.synorel.util.os.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AudioRecorder extension used to encapsulate various interactions with the Java Sound API.
 */
public final class AudioRecorderJavasound extends AudioRecorder {
	private static final Logger log = LoggerFactory.getLogger(AudioRecorderJavasound.class);

	// Used for Vorbis encoding
	final static String VORBIS_CLASS_PROPERTY =
			AudioRecorderJavasound.class.getName() + ".EncodingVorbisClassname";

	// Used for Speex encoding
	private final static String SPEEX_CLASS_PROPERTY =
			AudioRecorderJavasound.class.getName() + ".EncodingSpeexClassname";

	/** 44.1kHz */
	final static AudioFormat FORMAT_44100 = new AudioFormat(44100, 16, 1, true, false);
	/** 8kHz for use with GSM. */
	private final static AudioFormat FORMAT_GSM_8000 = new AudioFormat(8000, 16, 1, true, false);
	/**
	 * Same parameters as FORMAT_GSM_8000, kept as a separate constant for the AU data format.
	 */
	private final static AudioFormat FORMAT_AU_8000 = new AudioFormat(8000, 16, 1, true, false);
	/** 16kHz for use with SPEEX Q=5 */
	final static AudioFormat FORMAT_SPEEX_16000 = new AudioFormat(16000, 16, 1, true, false);
	final static AudioFormat FORMAT_ULAW_8000 = new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false);

	/**
	 * The key is prefixed with AudioUtil's class name, not this class's. Integer.getInteger falls
	 * back to the default when the property is missing or not a valid integer.
	 */
	public static final String PROPNAME_RECORD_LINE_BUFSIZE_MULTIPLIER = AudioUtil.class.getName() + ".recordLineBufferSizeMultiplier";
	/**
	 * Buffer size is sample rate times this factor, in bytes. At 44100 Hz that is 44100 * 4 =
	 * 176400 bytes, or 2 s of 16-bit mono.
	 */
	public static final int DEFAULT_RECORD_LINE_BUFSIZE_MULTIPLIER = 4;

	/** Recorder activation flag. True if actively recording. */
	private boolean recording;

	/** Access to the audio record channel. Null means closed. */
	private TargetDataLine sourceLine;

	/** Wrapped stream of recorded audio data. Null means no stream. */
	private AudioInputStream dataStream;

	/** Whether recorder is activated. Activated means receiving and encoding audio. */
	private synchronized boolean isRecordingFlag() {
		return recording;
	}

	/**
	 * Set the recorder line activation flag.
	 * @param recording
	 */
	private synchronized void setRecording(boolean recording) {
		this.recording = recording;
	}

	/**
	 * Non-null after opening.
	 * @return Audio record channel. Null means closed.
	 */
	TargetDataLine getSourceLine() {
		return sourceLine;
	}

	/**
	 * Set the source record line
	 * @param line Must be non-null to enable reception of audio data.
	 */
	private void setSourceLine(TargetDataLine line) {
		// A non-null line may only replace null. Clearing to null is always allowed, so close must
		// clear before the next open.
		if (sourceLine != null && line != null) {
			throw new RuntimeException("SourceLine is not null.");
		}
		sourceLine = line;
		// The field is assigned first because _addUpdateListener does nothing while sourceLine is null.
		// Listeners added before the line existed are attached here.
		if (sourceLine != null) {
			// Enable NON encoding listeners
			for (int c = 0; c < getListeners().size(); c++) {
				if (getListeners().get(c) instanceof LineListener) {
					_addUpdateListener(getListeners().get(c));
				}
			}
		}
	}

	/**
	 * Wraps the recorded data stream and notifies the stop lock once no more data
	 * is reported available after a stop request.
	 */
	static final class StopLockStream extends AudioInputStream {

		private final StringBuffer logBuffer = new StringBuffer();
		/**
		 * Shared with the recorder's _stop() and the inner BufferMonitorStream. The AtomicBoolean
		 * is also the monitor _stop() waits on.
		 */
		private final AtomicBoolean stopRequested;
		private final AtomicInteger available;
		private volatile int lastRead;
		private volatile long zeroReads;
		private volatile long stopReads;
		private volatile int lastAvailable;
		private volatile int idleCount;

		private StopLockStream(InputStream is, AudioFormat format,
				long length, final AtomicBoolean stopRequested, final AtomicInteger available) {
			super(is, format, length);
			this.stopRequested = stopRequested;
			this.available = available;
		}

		@Override
		public int read(byte[] buf, int offset, int length) throws IOException {
			// The check follows super.read, so any update the inner BufferMonitorStream made
			// during this read is already visible.
			this.lastRead = super.read(buf, offset, length);
			if (this.lastRead == 0) this.zeroReads++;
			if (this.stopRequested.get()) {
				this.stopReads++;
				this.lastAvailable = this.available.get();
				// available starts at -1 and becomes 0 once the inner stream has seen the stop
				// request. Only 0 counts as an idle read.
				if (this.lastAvailable == 0) {
					this.idleCount++;
					// idleCount is never reset. The fifth idle read after a stop request, and
					// every one after it, wakes the stopping thread.
					if (this.idleCount > 4) {
						this.logBuffer.append("StLck ntfy, _rd0Cmp:").append(this.zeroReads).append(";_rdsSSLck:").append(this.stopReads);
						this.logBuffer.append(";crAv:").append(this.lastAvailable).append(";rdCmp:").append(this.lastRead);
						log.debug(this.logBuffer.toString());
						this.logBuffer.delete(0, this.logBuffer.length());
						// notifyAll requires holding the monitor of the same object _stop() waits
						// on.
						synchronized(this.stopRequested) {
							this.stopRequested.notifyAll();
						}
					} else {
						this.logBuffer.append("StLck engaged, _rd0Cmp:").append(this.zeroReads).append(";_rdsSSLck:").append(this.stopReads);
						this.logBuffer.append(";crAv:").append(this.lastAvailable).append(";rdCmp:").append(this.lastRead);
						log.debug(this.logBuffer.toString());
						this.logBuffer.delete(0, this.logBuffer.length());
					}
				}
				else {
					this.logBuffer.append("StLck engaged, _rd0Cmp:").append(this.zeroReads).append(";_rdsSSLck:").append(this.stopReads);
					this.logBuffer.append(";crAv:").append(this.lastAvailable).append(";rdCmp:").append(this.lastRead);
					log.debug(this.logBuffer.toString());
					this.logBuffer.delete(0, this.logBuffer.length());
				}
			}
			return lastRead;
		}

	}

	/**
	 * Set the audio input stream.
	 * @param stream Must be non-null to provide recorded audio data.
	 */
	private synchronized void setDataStream(AudioInputStream stream) {
		// Same rule as setSourceLine: a non-null stream may only replace null.
		if (dataStream != null && stream != null) {
			throw new RuntimeException("AudioDataStream is not null.");
		}
		// Every stream handed out is wrapped, so reads by the consumer drive the stop handshake.
		if (stream != null) {
			dataStream = new StopLockStream(stream, stream.getFormat(),
					stream.getFrameLength(), stopLock, availableAtStop);
		}
		else {
			dataStream = stream;
		}
	}

	/**
	 * Accessor for data stream.
	 * @return InputStream (AudioInputStream) providing the recorded audio data.
	 */
	@Override
	synchronized InputStream _getInputStream() {
		return dataStream;
	}

	/**
	 * Start audio recording.<p>
	 * @throws AudioRecorderException If the line fails to start.
	 */
	@Override
	synchronized void _record() throws AudioRecorderException {
		startRecording();
	}

	/**
	 * Returns true if recording or has a stream.
	 * @return True if recording or has a stream. False otherwise.
	 * @throws AudioRecorderException Underlying line closed state issue.
	 */
	@Override
	synchronized boolean _isRecording() throws AudioRecorderException {
		// Stays active after _stop() until _shutdown() clears the stream.
		if (!isRecordingFlag() && _getInputStream() == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * stopLock carries the stop request to the stream wrappers. availableAtStop carries their
	 * drain state back, with -1 meaning not yet set.
	 */
	private final AtomicBoolean stopLock = new AtomicBoolean(false);
	private final AtomicInteger availableAtStop = new AtomicInteger(-1);

	/**
	 * Stop audio recording.<p>
	 */
	@Override
	synchronized void _stop() {
		// Stop runs in two phases. It first waits for the reader to drain buffered data, then
		// shuts the line down.
		TargetDataLine l = getSourceLine();
		if (l != null) {
			// wait releases only stopLock's monitor, not this recorder's. The reading thread must
			// therefore not need this recorder's lock while _stop() waits. An interrupt or the
			// timeout ends the wait, and shutdown proceeds anyway.
			synchronized(this.stopLock) {
				try {
					this.stopLock.set(true);
					log.debug("StopLock wait start");
					// wait until the data stream signals it has drained, at most 4 seconds
					this.stopLock.wait(4000);
					log.debug("StopLock wait end");
				} catch (InterruptedException ex) {
					log.error("Stop Lock interrupted", ex);
				} finally {
					// Cleared even on timeout or interrupt, so later reads stop counting as stop
					// reads.
					this.stopLock.set(false);
				}
			}
		} else log.debug("Skipped Record pre stop");
		// Lowered only after the drain wait, so isRecordingFlag stays true while the reader empties
		// the buffer.
		setRecording(false);
		if (l != null) {
			// The line is stopped before drain and flush, so no new data arrives while they run.
			// Closing afterwards fires the CLOSE line event.
			l.stop();
			l.drain();
			l.flush();
			l.close();
			log.debug("Record post stop finished");
		} else log.debug("Skipped Record post stop");
	}

	/**
	 * Close all line streams and resources.<p>
	 * @throws AudioRecorderException If any error occurs.
	 */
	@Override
	synchronized void _shutdown() throws AudioRecorderException {
		// An IOException here is thrown before the line is closed and before the fields are
		// cleared.
		if (_getInputStream() != null) {
			try {
				_getInputStream().close();
			} catch (IOException e) {
				log.error("Error closing audio data stream.", e);
				throw new AudioRecorderException(e);
			}
		}
		if (getSourceLine() != null) {
			getSourceLine().close();
		}
		// Line listeners are removed while sourceLine is still set, because _removeUpdateListener is a
		// no-op once it is null.
		for (int c = 0; c < getListeners().size(); c++) {
			if (getListeners().get(c) instanceof LineListener) {
				_removeUpdateListener(getListeners().get(c));
			}
		}
		setSourceLine(null);
		setDataStream(null);
		// FINISHED goes to every listener, not only line listeners, after all resources are
		// released.
		AudioUtil.UpdateEvent event = new AudioUtil.UpdateEvent(AudioUtil.UpdateEvent.FINISHED, this);
		for (int c = 0; c < getListeners().size(); c++) {
			getListeners().get(c).dispatch(event);
		}
	}

	/**
	 * Start the record line.
	 * @throws AudioRecorderException
	 */
	private void startRecording() throws AudioRecorderException {
		final String errMsg = "Error recording audio format " + getDataFormat() + " : ";
		// The line must be opened first, because setupDataStream wraps it. Starting the line comes
		// last, so capture begins only once the stream chain exists.
		openSourceLine(errMsg);
		setupDataStream(errMsg);

		getSourceLine().start();
		setRecording(true);
	}

	/**
	 * Wraps the target line directly. It logs how full the line buffer is and publishes drain
	 * state to the stop handshake.
	 */
	static final class BufferMonitorStream extends AudioInputStream {
		private static boolean throwOnOverflow = false;
		private final TargetDataLine line;
		private final int bufferSize;
		private final int fillLimit;

		private volatile int available;
		private volatile int lastRead;
		private final StringBuffer logBuffer = new StringBuffer();
		private volatile long zeroReads;
		private volatile long calls;
		private final AtomicBoolean stopRequested;
		private boolean availableSet;
		private final AtomicInteger availableAtStop;
		private volatile int myAvailableAtStop;

		private BufferMonitorStream(TargetDataLine line, final AtomicBoolean stopRequested, final AtomicInteger availableAtStop) {
			super(line);
			this.line = line;
			this.bufferSize = this.line.getBufferSize();
			// 90% of the line buffer. A 176400-byte buffer gives a limit of 158760 bytes.
			this.fillLimit = (int) (this.bufferSize * 0.9);
			log.debug("Using rec buf fill limit: {}", this.fillLimit);
			this.stopRequested = stopRequested;
			this.availableAtStop = availableAtStop;
			this.availableAtStop.set(-1);
		}

		@Override
		public int read(byte[] buf, int offset, int length) throws IOException {
			this.lastRead = super.read(buf, offset, length);
			if (this.lastRead == 0) this.zeroReads++;
			// The buffer is sampled on calls 0, 10, 20 and so on, so the log stays small while
			// reading continues.
			if (this.calls % 10 == 0) {
				this.available = this.line.available();
				if (this.available > this.fillLimit) {
					this.logBuffer.append("WARNING: Possible record line buffer overflow. avail: ").append(this.available);
					this.logBuffer.append("; fillLimit: ").append(this.fillLimit);
					this.logBuffer.append("; bufSize: ").append(this.bufferSize);
					this.logBuffer.append("; b.length: ").append(buf.length);
					this.logBuffer.append("; rdZero: ").append(this.zeroReads);
					this.logBuffer.append("; read: ").append(this.lastRead);
					this.logBuffer.append("; calls: ").append(this.calls);
					this.logBuffer.append("; thread: ").append(Thread.currentThread().getName());
					this.logBuffer.append("; priority: ").append(Thread.currentThread().getPriority());
					log.error(this.logBuffer.toString());
					try {
						if (throwOnOverflow) {
							overflowException = new IllegalStateException(this.logBuffer.toString());
							throw overflowException;
						}
					} finally {
						this.logBuffer.delete(0, this.logBuffer.length());
					}
				} else {
					// The first call also logs the caller's buffer length.
					if (this.calls != 0) {
						this.logBuffer.append("rd0:").append(this.zeroReads).append("; rd:").append(this.lastRead);
						this.logBuffer.append("; cls:").append(this.calls).append("; avl:").append(this.available);
					} else {
						this.logBuffer.append("b.len:").append(buf.length).append("; rd0:").append(this.zeroReads);
						this.logBuffer.append("; rd:").append(this.lastRead).append("; cls:").append(this.calls);
						this.logBuffer.append("; avl:").append(this.available);
					}
					log.debug(this.logBuffer.toString());
					this.logBuffer.delete(0, this.logBuffer.length());
				}
			}
			this.calls++;
			if (this.stopRequested.get()) {
				this.myAvailableAtStop = this.availableAtStop.get();
				// The first read after a stop request publishes 0, which lets the outer
				// StopLockStream begin counting idle reads.
				if (this.availableSet == false) {
					this.available = 0;
					this.availableAtStop.set(this.available);
					this.availableSet = true;
					this.logBuffer.append("set _myAvailableAtStop: ").append(this.available);
					this.logBuffer.append("; rd:").append(this.lastRead);
					log.debug(this.logBuffer.toString());
				} else if (this.myAvailableAtStop != 0){
					this.myAvailableAtStop -= this.lastRead;
					this.availableAtStop.set(Math.max(0, this.myAvailableAtStop));
					this.logBuffer.append("_myAvailableAtStop:").append(this.myAvailableAtStop);
					this.logBuffer.append("; rd:").append(this.lastRead);
					log.debug(this.logBuffer.toString());
				}
				this.logBuffer.delete(0, this.logBuffer.length());
			}
			return lastRead;
		}

		private static IllegalStateException overflowException;

	}

	/**
	 * Setup the output data stream.
	 * @param errMsg
	 * @throws AudioRecorderException
	 */
	private void setupDataStream(String errMsg) throws AudioRecorderException {
		// Chain: line monitor, then the macOS format conversion, then AudioProcessing, then the
		// per-format encoder. setDataStream wraps the result in StopLockStream.
		AudioInputStream bufStream = new BufferMonitorStream(getSourceLine(), this.stopLock, this.availableAtStop);

		bufStream = applyPlatformConversion(bufStream);

		AudioInputStream pcmInStream = null;
		try {
			pcmInStream = AudioProcessing.wrapStream(bufStream, getDspListener());
		} catch (AudioMixer.AudioMixerException e) {
			throw new AudioRecorder.AudioRecorderException(e);
		}

		try {
			if (AudioUtil.AudioDataFormat.PCM.equals(getDataFormat())) {
				setDataStream(pcmInStream);
			} else if (AudioUtil.AudioDataFormat.SPEEX.equals(getDataFormat())) {
				final AudioFormat.Encoding speexEncoding = getSpeexEncoding();
				// Conversion is checked before the stream is built, so the failure names both
				// formats.
				if (!AudioSystem.isConversionSupported(speexEncoding, pcmInStream.getFormat())) {
					throw new AudioRecorderException(new RuntimeException("Can't capture SPEEX format: " + speexEncoding + " from: " + pcmInStream.getFormat()));
				}
				setDataStream(AudioSystem.getAudioInputStream(speexEncoding, pcmInStream));
			}
			else if (AudioUtil.AudioDataFormat.AU.equals(getDataFormat())) {
				if (!AudioSystem.isConversionSupported(AudioFormat.Encoding.ULAW, pcmInStream.getFormat())) {
					throw new AudioRecorderException(new RuntimeException("Can't capture AU format: " + AudioFormat.Encoding.ULAW + " from: " + pcmInStream.getFormat()));
				}

				setDataStream(AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, pcmInStream));
			}
			else if (AudioUtil.AudioDataFormat.VORBIS.equals(getDataFormat())) {
				AudioRecorderJavasoundVorbisNative.PcmToOggInputStream vorbisStream = null;
				try {
					vorbisStream = AudioRecorderJavasoundVorbisNative.createPcmToOggStream(pcmInStream.getFormat().getSampleSizeInBits(),
							pcmInStream.getFormat().getChannels(),
	                        pcmInStream.getFormat().isBigEndian(),
	                        (int)pcmInStream.getFormat().getSampleRate(),
	                        pcmInStream, this);

				} catch (IOException e) {
					log.error(errMsg, e);
					throw new AudioRecorderException(e);
				}
				// Sample rate, sample size, frame size and frame rate are not specified. Only the
				// single channel is fixed.
				setDataStream(new AudioInputStream(vorbisStream,
						new AudioFormat(getVorbisEncoding(), AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, 1,
								AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false), AudioSystem.NOT_SPECIFIED));
			} else {
				// Any data format without a branch here, GSM included, ends as unsupported.
				try{
					pcmInStream.close();
				}catch(IOException ex){
					log.warn("Error closing pcmInStream during error cleanup.", ex);
				}
				AudioRecorderException ex = new AudioRecorderException(new RuntimeException("Unsupported record format: " + getDataFormat()));
				log.error(errMsg, ex);
				throw ex;
			}
		} catch (AudioRecorderException ex) {
			// On any failure the processed stream is closed so the opened line's stream is
			// released. Close errors are only logged, so the original exception is the one
			// rethrown.
			try{
				if(pcmInStream != null){
					pcmInStream.close();
				}
			}catch(Exception ignore){
				log.warn("Error closing pcmInStream during error cleanup.", ignore);
			}
			throw ex;
		}
	}

	/**
	 * On macOS the line is opened at FORMAT_44100 and converted here to the capture format.
	 * Elsewhere the line already delivers the capture format.
	 */
	private AudioInputStream applyPlatformConversion(AudioInputStream inputStream) throws AudioRecorderException {
		AudioInputStream inStream = null;
		// On MacOS the line is opened in a supported format, then the stream is converted to the desired format
		if (Platform.MACOS.equals(Platform.getPlatform())) {
			final AudioFormat conversionFormat = getCaptureFormat();
			log.debug("Attempting to convert capture format to that required by encoder: {}", conversionFormat);
			if (!AudioSystem.isConversionSupported(conversionFormat, inputStream.getFormat())) {
				throw new AudioRecorderException(new RuntimeException("Can't capture format: " + conversionFormat + " from: " + inputStream.getFormat()));
			}
			inStream = AudioSystem.getAudioInputStream(conversionFormat, inputStream);
		} else {
			inStream = inputStream;
		}
		return inStream;
	}

	private static AudioFormat.Encoding vorbisEncoding = null;
	private static AudioFormat.Encoding speexEncoding = null;

	static AudioFormat.Encoding getVorbisEncoding() throws AudioRecorderException {
		// The cache is rebuilt whenever it is empty or the cached encoding's class name differs
		// from the configured class name.
		if (vorbisEncoding == null || !vorbisEncoding.getClass().getName().equals(System.getProperty(VORBIS_CLASS_PROPERTY, "org.tritonus.share.sampled.Encodings"))) {
			// Reflective encoding access to avoid link errors without the encoder library present
			Class<?> clazz = loadClass(VORBIS_CLASS_PROPERTY, "org.tritonus.share.sampled.Encodings");
			if ("org.tritonus.share.sampled.Encodings".equals(clazz.getName())) {
				Method getEncoding = null;
				try {
					getEncoding = clazz.getMethod("getEncoding", new Class[] {String.class});
				} catch (NoSuchMethodException e) {
					throw new AudioRecorderException(e);
				}
				try {
					// getEncoding is static, so the receiver argument is ignored by Method.invoke.
					vorbisEncoding = (AudioFormat.Encoding)getEncoding.invoke(getEncoding, new Object[] {"VORBIS"});
				} catch (InvocationTargetException e) {
					throw new AudioRecorderException(e);
				} catch (IllegalAccessException e) {
					throw new AudioRecorderException(e);
				}
			} else if ("javazoom.spi.vorbis.sampled.file.VorbisEncoding".equals(clazz.getName()) ) {
				// Only these two class names are accepted. Any other property value throws.
				vorbisEncoding = getEncodingField(clazz, "VORBISENC");
			} else {
				throw new AudioRecorderException(new RuntimeException("Unexpected value for system property: " + VORBIS_CLASS_PROPERTY));
			}
		} // else already initialized
		return vorbisEncoding;
	}

	static AudioFormat.Encoding getSpeexEncoding() throws AudioRecorderException {
		// Same caching rule as getVorbisEncoding. The only class name accepted is the default.
		if (speexEncoding == null || !speexEncoding.getClass().getName().equals(System.getProperty(SPEEX_CLASS_PROPERTY, "org.xiph.speex.spi.SpeexEncoding"))) {
			// Reflective encoding access to avoid link errors without the encoder library present
			final String defName = "org.xiph.speex.spi.SpeexEncoding";
			Class<?> clazz = loadClass(SPEEX_CLASS_PROPERTY, defName);
			if (defName.equals(clazz.getName())) {
				speexEncoding = getEncodingField(clazz, "SPEEX_Q5");
			} else {
				throw new AudioRecorderException(new RuntimeException("Unexpected value for system property: " + SPEEX_CLASS_PROPERTY));
			}
		} // else already initialized
		return speexEncoding;
	}

	/**
	 * Return an AudioFormat.Encoding based on a class and field name. Expected fields are static
	 * but this is not strictly enforced by the reflection.
	 * @param clazz
	 * @param fieldName
	 * @return AudioFormat.Encoding based on a class and field name.
	 * @throws AudioRecorderException
	 */
	private static AudioFormat.Encoding getEncodingField(Class<?> clazz, String fieldName) throws AudioRecorderException {
		Field encFields;
		try {
			encFields = clazz.getField(fieldName);
		} catch (NoSuchFieldException e) {
			throw new AudioRecorderException(e);
		} catch (SecurityException e) {
			throw new AudioRecorderException(e);
		}
		AudioFormat.Encoding encoding;
		try {
			// For a static field the object argument of Field.get is ignored.
			encoding = (AudioFormat.Encoding)encFields.get(clazz);
		} catch (IllegalAccessException e) {
			throw new AudioRecorderException(e);
		}
		return encoding;
	}

	/**
	 * Returns a reference to the class named by a given System property, or by a default name.
	 * @param propertyKey String key for System property.
	 * @param defaultValue Class name used when the property is not set.
	 * @return Reference to the named class.
	 * @throws AudioRecorderException If the class is not found.
	 */
	private static Class<?> loadClass(String propertyKey, String defaultValue) throws AudioRecorderException {
		Class<?> clazz = null;
		try {
			// Class.forName also initializes the named class.
			clazz = Class.forName(System.getProperty(propertyKey, defaultValue));
		} catch (ClassNotFoundException e) {
			throw new AudioRecorderException(e);
		}
		return clazz;
	}

	/**
	 * Open the AudioRecorderJavasound source line. All audio input will be from the source line.
	 * @param errMsg Prefix for error messages.
	 *
	 * @throws AudioRecorderException If any error occurs.
	 */
	private void openSourceLine(String errMsg) throws AudioRecorderException {
		final AudioFormat captureFormat = getCaptureFormat();
        final AudioFormat openFormat;
        // Apply workaround on macos
        if (Platform.MACOS.equals(Platform.getPlatform())) {
        	log.debug("Using MacOS X supported record format for target line: {}", FORMAT_44100);
        	openFormat = FORMAT_44100;
        }
        else {
        	openFormat = captureFormat;
        }

        final int bufferFactor = Integer.getInteger(PROPNAME_RECORD_LINE_BUFSIZE_MULTIPLIER, DEFAULT_RECORD_LINE_BUFSIZE_MULTIPLIER);
        // The size is requested in bytes. With FORMAT_44100 and the default factor this is 44100 *
        // 4 = 176400.
        final int requestedLineBufSize = (int)(openFormat.getSampleRate() * bufferFactor);

        log.debug("TargetLine buf size multiplier: {}, requested requestedLineBufSize: {}", bufferFactor, requestedLineBufSize);

		DataLine.Info info = new DataLine.Info(TargetDataLine.class, openFormat);
		if (!AudioSystem.isLineSupported(info)) {
			throw new AudioRecorderException(new RuntimeException(errMsg + "Record format Unsupported: " + info));
		}

		try {
			setSourceLine((TargetDataLine) AudioSystem.getLine(info));
			log.debug("TargetLine (pre-open) buffer: {}", getSourceLine().getBufferSize());
			getSourceLine().open(openFormat, requestedLineBufSize);
			final int actualLineBuffer = getSourceLine().getBufferSize();
			log.debug("TargetLine opened, actual buffer: {}", actualLineBuffer);
			// The line may grant less than requested. Below sampleRate * 2 bytes (88200 at 44100
			// Hz, one second of 16-bit mono), only a warning is logged.
			if (actualLineBuffer < Math.min(openFormat.getSampleRate() * 2, requestedLineBufSize)) {
				log.warn("Actual TargetLine buffer less than min allowed. actual buffer: {}, samplerate: {}, samplerate x 2: {}, requested: {}",
						actualLineBuffer, openFormat.getSampleRate(), openFormat.getSampleRate() * 2, requestedLineBufSize);
			}
		} catch (LineUnavailableException e) {
			log.error(errMsg, e);
			throw new AudioRecorderException(e);
		}

	}

	/**
	 * Get the capture format used for recording on this platform and for this record type. Actual captured audio will
	 * be converted to the target data format via a mixed stream.
	 * @return Capture format used for recording on this platform and for this record type.
	 * @throws AudioRecorderException
	 */
	private AudioFormat getCaptureFormat() throws AudioRecorderException {
		final AudioFormat captureFormat;
		// PCM captures in the format of the default record format. If that maps to no known
		// format, captureFormatFor throws.
		if (AudioUtil.AudioDataFormat.PCM.equals(getDataFormat())) {
        	captureFormat = captureFormatFor(AudioUtil.AudioDataFormat.getDefaultRecordFormat());
        }
        else {
        	captureFormat = captureFormatFor(getDataFormat());
        }
		return captureFormat;
	}

	/**
	 * Get the capture format used based on the input format.
	 * @param format Input target format
	 * @return Capture format used based on the input format.
	 * @throws AudioRecorderException Unknown record format will throw exception.
	 */
	private AudioFormat captureFormatFor(AudioUtil.AudioDataFormat format) throws AudioRecorderException {
		AudioFormat captureFormat;
		if (AudioUtil.AudioDataFormat.SPEEX.equals(format)) {
			captureFormat = AudioRecorderJavasound.FORMAT_SPEEX_16000;
		}
		else if (AudioUtil.AudioDataFormat.VORBIS.equals(format)) {
			captureFormat = FORMAT_44100;
		}
		else if (AudioUtil.AudioDataFormat.GSM.equals(format)) {
			captureFormat = FORMAT_GSM_8000;
		}
		else if (AudioUtil.AudioDataFormat.AU.equals(format)) {
            captureFormat = FORMAT_AU_8000;
        }
		else {
			throw new AudioRecorderException(new RuntimeException("Unsupported capture data format: " + format));
		}
		return captureFormat;
	}

	/**
	 * Add a line listener.
	 * @param l Listener.
	 */
	@Override
	synchronized void _addUpdateListener(AudioUtil.UpdateListenerAdapter l) {
		// The adapter must implement LineListener or the cast fails. Before a line exists the call
		// does nothing, and setSourceLine attaches it later.
		if (getSourceLine() != null) {
			LineListener lineListener = (LineListener)l;
			getSourceLine().addLineListener(lineListener);
		}
	}

	/**
	 * Remove a line listener.
	 * @param l Listener.
	 */
	@Override
	synchronized void _removeUpdateListener(AudioUtil.UpdateListenerAdapter l) {
		if (getSourceLine() != null) {
			LineListener lineListener = (LineListener)l;
			getSourceLine().removeLineListener(lineListener);
		}
	}

}
