package org.synorel.iset.audio;

/**
 * Implement this in order to report progress to a listener.
 *
 */
public interface ProgressListener {
   /**
    * Report how many bytes have been read so far.
    *
    * @param bytesRead number of bytes total that have been read
    */
   void bytesRead(long bytesRead);
}
