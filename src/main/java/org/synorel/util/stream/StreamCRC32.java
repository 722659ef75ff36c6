package org.synorel.util.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * CRC32 of streams.
 */
public final class StreamCRC32 {

    private StreamCRC32() {
    }

    /**
     * Reads both streams to their end.
     * @return true if the CRC32 of the two streams differ
     * @throws IOException failed to read
     */
    public static boolean isCheckSumDifferent(final InputStream in1, final InputStream in2) throws IOException {
        return getCheckSum(in1) != getCheckSum(in2);
    }

    private static long getCheckSum(final InputStream in) throws IOException {
        final CRC32 crc = new CRC32();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            crc.update(buffer, 0, read);
        }
        return crc.getValue();
    }
}
