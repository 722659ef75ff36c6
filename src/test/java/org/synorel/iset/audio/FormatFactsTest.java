package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.synorel.iset.audio.AudioUtil.AudioDataFormat;
import org.synorel.iset.audio.AudioUtil.AudioUtilException;

/**
 * Job 10: format facts that need no sound device.
 */
class FormatFactsTest {

    @Test
    void pcmTotalsFollowTheFormatRules() throws Exception {
        byte[] data = new byte[1000];
        assertEquals(1000L, AudioUtil.getPCMTotalBytes(AudioDataFormat.PCM, new ByteArrayInputStream(data), 1000L));
        assertEquals(9000L, AudioUtil.getPCMTotalBytes(AudioDataFormat.GSM, data));
        assertThrows(AudioUtilException.class, () -> AudioUtil.getPCMTotalBytes(AudioDataFormat.PCM, data));
        assertThrows(AudioUtilException.class,
            () -> AudioUtil.getPCMTotalBytes(AudioDataFormat.SPEEX, new ByteArrayInputStream(data), 1000L));
    }
}
