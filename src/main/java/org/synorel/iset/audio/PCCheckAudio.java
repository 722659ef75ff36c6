package org.synorel.iset.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.synorel.util.classutil.ClassUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of static utility methods to assist with testing audio
 * hardware on a <em>production</em> computer.
 *
 */
public final class PCCheckAudio {
   /** Logger for this class. */
   private static final Logger logger =
      LoggerFactory.getLogger(PCCheckAudio.class);

   /**
    * The value of this JavaSE system property indicates how many
    * milliseconds to record in order to test the audio input device.
    * See {@link PCCheckAudio#getRecordTimeMillis()} for further
    * documentation.
    */
   public static final String PROP_RECORD_TIME_MILLIS =
      PCCheckAudio.class.getName() + ".RecordTimeMillis";

   /**
    * Get the integer value of the {@value #PROP_RECORD_TIME_MILLIS}
    * system property. If not set, a hard coded default of 13000
    * (milliseconds) is returned.
    *
    * @return the number of milliseconds to record when executing a
    * system audio check test
    */
   public static int getRecordTimeMillis() {
      // Integer.parseInt throws NumberFormatException if the property is set to a non-integer
      // value; the default is "13000".
      return Integer.parseInt(System.getProperty(PROP_RECORD_TIME_MILLIS, "" + 13 * 1000));
   }

   /**
    * Reads and returns all the bytes from an InputStream.
    * @param is The source of the bytes to read.
    * @return A byte[] containing all the input stream bytes.
    * @throws IOException On an I/O error.
    */
   private static byte[] readAll(final InputStream is) throws IOException {
      try {
         final ByteArrayOutputStream baos = new ByteArrayOutputStream();
         final byte[] b = new byte[1024];

         int nread;
         // Each read returns up to 1024 bytes, and -1 at end of stream.
         while ((nread = is.read(b)) != -1) {
            baos.write(b, 0, nread);
         }
         return baos.toByteArray();
      } finally {
         // The stream is closed even when a read fails, so callers pass ownership of it to this
         // method.
         is.close();
      }

   }

   /**
    * Read the short audio clip "pccheck-short1.ogg" in OGG format.
    * Useful for audio testing.
    *
    * @return an array of bytes representing the contents of the file
    * @throws IOException if there's a problem with the filesystem or
    * permissions
    */
   static byte[] readShortClip() throws IOException {
      return readAll(ClassUtil.loadFileFromCallersClassDirectory("pccheck-short1.ogg"));
   }

   /**
    * Read the audio clip "pccheck-recording.ogg" in OGG format.
    *
    * @return an array of bytes representing the contents of the file
    * @throws IOException if there's a problem with the filesystem or
    * permissions
    */
   static byte[] readRecording() throws IOException {
      return readAll(ClassUtil.loadFileFromCallersClassDirectory("pccheck-recording.ogg"));
   }

   /**
    * Read the audio clip "pccheck-recordstop.ogg" in OGG format.
    *
    * @return an array of bytes representing the contents of the file
    * @throws IOException if there's a problem with the filesystem or
    * permissions
    */
   static byte[] readRecordStop() throws IOException {
      return readAll(ClassUtil.loadFileFromCallersClassDirectory("pccheck-recordstop.ogg"));
   }

   /**
    * Buffer to hold data captured to array.
    */
   private static ByteArrayOutputStream capturedStream;

   /**
    * Start capturing data to a byte array. Use {@link
    * #getCapturedData()} to get the data and {@link
    * #clearCapturedData()} to clear. This captures at the
    * priority-level specified in the configuration.
    *
    * @throws AudioRecorder.AudioRecorderException if there was a
    * problem recording
    * @throws AudioUtil.AudioUtilException if there was a problem
    * recording
    */
   public static void startCaptureToArray()
      throws AudioRecorder.AudioRecorderException, AudioUtil.AudioUtilException {
      // initialize stream
      final ByteArrayOutputStream captured = new ByteArrayOutputStream();
      capturedStream = captured;
      // open stream
      final InputStream audioStream = AudioUtil.getAudioDataStreamRecorder();
      // start a thread that reads from the stream and writes to captureStream
      final byte[] buffer = new byte[4096];
      // The loop blocks on the recorder stream and only ends when it returns -1. The caller
      // returns at once, so the captured data grows in the background.
      final Thread audioCaptureThread = new Thread("AudioCaptureToArray") {
            @Override
            public void run() {
               logger.info("{}.run() entered. Priority: {}; buffer size: {}",
                     getName(), Thread.currentThread().getPriority(), buffer.length);
               try {
                  int length;
                  while ((length = audioStream.read(buffer, 0, buffer.length)) != -1) {
                     // Written to the buffer this capture started with, so a later
                     // clearCapturedData or startCaptureToArray leaves this thread and the new
                     // buffer alone.
                     captured.write(buffer, 0, length);
                  }
                  // Closing a ByteArrayOutputStream has no effect, so getCapturedData still
                  // returns its contents afterwards.
                  captured.close();
               } catch (IOException e) {
                  logger.error("Error capturing to array.", e);
               } finally {
                  try {
                     audioStream.close();
                  } catch (IOException e) {
                     logger.error("Error closing the recorder stream.", e);
                  }
               }
            }
         };
      // The configured priority applies only when it is not set to be skipped; otherwise the
      // thread keeps its default priority.
      if (!AudioUtil.isSkipThreadPriorityRecord()) {
         audioCaptureThread.setPriority(AudioUtil.getThreadPriorityRecord());
      }
      // A daemon thread does not keep the JVM running if the recorder stream never ends.
      audioCaptureThread.setDaemon(true);
      audioCaptureThread.start();
   }

   /**
    * The data captured by a previous call to {@link
    * #startCaptureToArray()} or a previous call to this method if
    * {@link #clearCapturedData()} has not been called.
    *
    * @return the captured data with a length of the number of bytes
    * captured (or {@code null} if {@link #startCaptureToArray()} has
    * not been called since the last call to {@link
    * #clearCapturedData()}
    */
   public static byte[] getCapturedData() {
      byte[] returnValue;
      if (capturedStream != null) {
         // Returns a new array holding the bytes captured so far, so it can be called while
         // capture is still running.
         returnValue = capturedStream.toByteArray();
      } else {
         returnValue = null;
         logger.debug("getCapturedData() called while byte array is null.");
      }
      return returnValue;
   }

   /**
    * Nullifies the data captured by {@link #startCaptureToArray()}.
    */
   public static void clearCapturedData() {
      // Returns to the state where getCapturedData yields null until the next startCaptureToArray.
      capturedStream = null;
   }

   /**
    * Play the specified bytes while measuring and returning the elapsed time.
    *
    * @param dataFormat represents the format of the data
    *
    * @param data the audio sound data to play
    *
    * @return elapsed time in milliseconds
    *
    * @throws AudioUtilException if there's a problem with the audio
    * subsystem
    *
    * @throws AudioPlayerException if there's a problem playing the
    * audio data
    */
   static long playAndMeasure(
         final AudioUtil.AudioDataFormat dataFormat, final byte[] data)
      throws AudioUtil.AudioUtilException, AudioPlayer.AudioPlayerException {
      // make sure there's no player open
      AudioUtil.playerClose();
      // get the current time
      final long startTime = System.currentTimeMillis();
      // play the captured data, blocking
      AudioUtil.playBlockUntilEnd(dataFormat, data, null);
      // return the number of milliseconds it took to play the
      // supplied data
      return System.currentTimeMillis() - startTime;
   }

   /**
    * Plays the recorded audio and compares it to the expected
    * length.
    *
    * @throws AudioPlayerException if there's a problem playing the
    * audio data
    *
    * @throws AudioUtilException if there's a problem with the audio
    * subsystem or the actual length is different from the expected
    * length
    */
   public static void playbackRecordedAudio()
      throws AudioPlayer.AudioPlayerException, AudioUtil.AudioUtilException {
      // Wall-clock playback time serves as the measure of how much audio was recorded.
      final long actualRecLenMillis =
         playAndMeasure(AudioUtil.AudioDataFormat.getDefaultRecordFormat(), getCapturedData());
      // Together with the check below, this accepts only lengths from the expected time up to 2500
      // ms over it. With the default 13000, 12900 fails as too short and 15600 fails here, since
      // the difference is 2600.
      if (Math.abs(getRecordTimeMillis() - actualRecLenMillis) > 2500L) {
         throw new AudioUtil.AudioUtilException(new RuntimeException(
               "Recorded data had unexpected length (millis). " +
               "actual: " + actualRecLenMillis + "; expected: " +
               getRecordTimeMillis()));
      } else if (actualRecLenMillis < getRecordTimeMillis()) {
         throw new AudioUtil.AudioUtilException(new RuntimeException(
               "Recording time was too short (millis). " +
               "actual: " + actualRecLenMillis + "; expected at least: " +
               getRecordTimeMillis()));
      }
   }
}
