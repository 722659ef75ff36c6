package com.jcraft.jorbis;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

/**
 * A {@link VorbisFile} read from a byte array held in memory. A seekable
 * stream over the same bytes is used to find the duration and the total
 * PCM length of the data.
 *
 * @see com.jcraft.jorbis.VorbisFile
 */
public final class VorbisByteArray extends VorbisFile
{
    private final SeekableByteArray seekableStream;
    private final long durationMillis;
    private final long pcmTotal;
    
    /**
     * Creates a Vorbis file from the given bytes.
     * @param bytes the complete Ogg Vorbis data.
     * @throws JOrbisException 
     */
    public VorbisByteArray(byte[] bytes) throws JOrbisException, IOException {
        // This decoder reads a plain ByteArrayInputStream, which cannot seek, so the duration and
        // PCM length are measured with a second decoder below.
        super(new ByteArrayInputStream(bytes), null, 0);
        File tmp = File.createTempFile("bogusVorbisByteArrayFile-Delete_Me-", ".tmp");
        tmp.deleteOnExit();
        // Must be assigned before the next line, which reads it through getSeekableInputStream().
        this.seekableStream = new SeekableByteArray(bytes, tmp);
	VorbisFile obtainLengthTmp = new VorbisFile(this.getSeekableInputStream(), null, 0);
        // time_total gives seconds, and -1 means the whole stream. For example, 2.5 s becomes 2500
        // ms.
        durationMillis  = Math.round(1000f * obtainLengthTmp.time_total(-1));
	pcmTotal = obtainLengthTmp.pcm_total(-1);
	obtainLengthTmp.close();
    }
	
    public SeekableByteArray getSeekableInputStream() { return seekableStream; } 
	
    public long getDurationMillis() { return durationMillis; }
    public long getPCMTotal() { return pcmTotal; }
	
    public final class SeekableByteArray extends VorbisFile.SeekableInputStream
    {
        private final byte[] data;
	private int position;
	public SeekableByteArray(byte[] data, File tmp) throws IOException {
            // The base class opens a file by path; open the temporary file, then close and delete it
            super(tmp.getAbsolutePath());
            super.close();
            tmp.delete();
            this.data = data;
	}
	@Override
	public int read() { return position < data.length ? data[position++] & 0xFF : -1; }
	@Override
        public int read(byte[] b) {
            return read(b, 0, b.length);
        }
	@Override
	public int read(byte[] b, int off, int len) {
            int count = len;
            
            // Copies no more than remains. For example, with 10 bytes, position 8 and len 5, it
            // copies 2. At the end, count is 0.
            if (count > data.length - position) {
                count = data.length - position;
            }
            
            System.arraycopy(data, position, b, off, count);
            position += count;

            return count;
        }
	@Override
	public long skip(long n)
        {
            // Stops at the end and returns the bytes actually skipped. For
            // example, with 100 bytes, position 90 and n 20, it returns 10.
            if (n + position < data.length) {
                position += n;
                return n;
            } else {
                long skipped = data.length - position;
                position = data.length;
                return skipped;
            }
        }
			
        public long getLength() { return data.length; }
        public long tell() { return position; }
        @Override
        public int available() { return data.length == position ? 0 : 1; }

        /**
         * Does nothing, so the byte array stays readable. The base close already ran in the
         * constructor.
         */
        @Override
        public void close() { return; }
        @Override
        public synchronized void mark(int readlimit) { return; }
        @Override
        public synchronized void reset() { return; }
        @Override
        public boolean markSupported() { return false; }
        
        /**
         * The data is indexed by int, so the position is narrowed to int.
         */
        public void seek(final long l){
            this.position = (int) l;
        }
    }
    
}
