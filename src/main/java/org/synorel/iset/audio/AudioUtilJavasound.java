package org.synorel.iset.audio;

import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract the calls used to initialize the Java Sound API.
 */
public final class AudioUtilJavasound extends AudioUtil {
	private static final Logger log = LoggerFactory.getLogger(AudioUtilJavasound.class);

	/**
	 * Initialize the Java Sound API.
	 */
	@Override
	void initialize() {
		// Optional initialization delay used by unit tests
		if (Integer.getInteger("utestInitDelayMillis", 0) > 0) {
			try {
			    int delay = Integer.getInteger("utestInitDelayMillis", 0);
				// Setting the property to -1 makes later initialize calls skip the delay.
				System.setProperty("utestInitDelayMillis", "-1");
				// String literals are interned, so this monitor is the same object as that literal
				// anywhere else in the JVM that waits on it.
				synchronized ("utestInitDelayMillis") {
					"utestInitDelayMillis".notifyAll();
				}
				// Waiters are notified before the sleep, so they can act while initialization is
				// still held back.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				log.warn("Utest wait interrupted", e);
			}
		}
		// Initialize the audio utils
		AudioMixer.selectMixerClass();
		AudioRecorder.setImplClassName(AudioRecorderJavasound.class.getName());
		AudioPlayer.initDefaultImplementation();
	}

	/**
	 * Implements LineListener, which lets the recorder register adapters directly on the
	 * TargetDataLine.
	 */
	final static class LineListenerAdapter extends UpdateListenerAdapter implements LineListener {

		LineListenerAdapter(UpdateListener listener) {
			super(listener);
		}

		/**
		 * Capture Line Listener update and dispatch it as an {@link UpdateEvent}.<p>
		 * This method is called when an audio event occurs.<p>
		 */
		@Override
		public void update(LineEvent event) {
			UpdateEvent ue = null;
			// Java Sound line events map to update events: OPEN to PREFETCHED and CLOSE to
			// ENDOFMEDIA.
			if (LineEvent.Type.OPEN.equals(event.getType())) {
				ue = new UpdateEvent(UpdateEvent.PREFETCHED, event.getSource());
			}
			else if (LineEvent.Type.START.equals(event.getType())) {
				ue = new UpdateEvent(UpdateEvent.START, event.getSource());
			}
			else if (LineEvent.Type.STOP.equals(event.getType())) {
				ue = new UpdateEvent(UpdateEvent.STOP, event.getSource());
			}
			else if (LineEvent.Type.CLOSE.equals(event.getType())) {
				ue = new UpdateEvent(UpdateEvent.ENDOFMEDIA, event.getSource());
			}
			else {
				// Other event types are passed on with their type name as text.
				ue = new UpdateEvent(UpdateEvent.UNKONWN, event.getSource(), event.getType().toString());
			}
			dispatch(ue);
		}
	}

	@Override
	UpdateListenerAdapter adapt(UpdateListener listener) {
		// This factory always returns a LineListener, which the casts in the recorder rely on.
		return new LineListenerAdapter(listener);
	}

}
