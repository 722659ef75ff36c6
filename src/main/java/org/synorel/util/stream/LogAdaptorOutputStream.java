package org.synorel.util.stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a stream's lines, such as a child process's output, to the log.
 */
public final class LogAdaptorOutputStream {

    private static final Logger LOG = LoggerFactory.getLogger(LogAdaptorOutputStream.class);

    private LogAdaptorOutputStream() {
    }

    /**
     * Copies the stream into the log, line by line with the prefix, on a daemon thread, until
     * the stream ends.
     * @param in stream to read
     * @param prefix put before each line
     * @return the started thread
     */
    public static Thread streamToLog(final InputStream in, final String prefix) {
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LOG.info("{}{}", prefix, line);
                    }
                } catch (IOException e) {
                    LOG.debug(prefix + "stream ended with error.", e);
                }
            }
        }, "streamToLog " + prefix);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
