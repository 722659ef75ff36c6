package org.synorel.iset.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.synorel.iset.audio.AudioRecorder.AudioRecorderException;
import org.synorel.iset.audio.nativelib.NativeJarLoaderAudio;
import org.synorel.util.classutil.ConstantObject;
import org.synorel.util.os.Arch;
import org.synorel.util.os.OSEnvironment;
import org.synorel.util.os.Platform;
import org.synorel.util.stream.LogAdaptorOutputStream;
import org.synorel.util.stream.StreamCRC32;
import org.synorel.util.typedcollection.StringArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xiph.speex.spi.SpeexEncoding;

/**
 * Record audio from a microphone to vorbis (ogg) using javasound and a native
 * Ogg vorbis encoder.
 *
 */
public final class AudioRecorderJavasoundVorbisNative {
    private static final Logger LOG = LoggerFactory.getLogger(AudioRecorderJavasoundVorbisNative.class);

    /**
     * Each type maps to the last segment of the platform folder the natives are read from: "bin"
     * for executables and "lib" for libraries.
     */
    public static final class NativeFileType extends ConstantObject {
        static final long serialVersionUID = -7852136056599340773L;       
        
        public static final NativeFileType EXECUTABLE = new NativeFileType("executable", "bin");
        public static final NativeFileType LIBRARY = new NativeFileType("library", "lib");
        
        private final String _dirName;
        private NativeFileType(String id, String dirName) {
            super(id);
            _dirName = dirName;
        }

        /** 
         * @return Returns the dirName.
         */
        private String getDirName() {
            return _dirName;
        }
    }

    /** First, the system property is checked to determine the location of the oggenc native encoder. 
     *  If no value, then the system property is checked to determine the value of {@code java.io.tmpdir}
     */
    public static final String PROPNAME_OGG_ENCODER_DIR = "org.synorel.iset.audio.OggEncoderDir";
    /** If true, skips extracting the native files into {@link #PROPNAME_OGG_ENCODER_DIR} */
    public static final String PROPNAME_SKIP_EXTRACT_OGG_ENCODER = "org.synorel.iset.audio.skipExtractOggEncoder";
    /**
     * If reading from Speex file fails initially then set this to true to
     * rethrow the error instead of falling back to the native decoder
     */
    public static final String PROPNAME_SKIP_REREAD_BAD_SPPEX = "org.synorel.iset.audio.skipRereadBadSpeex";
    
    public static final String SPEEX_DECODER = "speexdec";

    public static final int OGG_INSTREAM_BUFSIZE = 4096;

    public static final String OGG_ENCODER = "oggenc";

    /**
     * The directory within the ets_audio.jar file has different binaries
     * based on OS platform. This functions returns directory name with
     * this binary information.<br>
     * The ets_audio.jar file will contain a directory of entries that match
     * a particular pattern, this pattern depends on the NativeFileType
     * provided.
     * @param nativeFileType where we get files
     * @return native entry name; see above
     */
    static String getNativeJarEntryDirPrefix(
            final NativeFileType nativeFileType) {
        LOG.debug("getNativeJarEntryDirPrefix, Platform.getPlatform(): {}",
            Platform.getPlatform().toString());
        final String jarEntryDirPrefix;
        // Windows is checked first regardless of architecture. Any other platform that is not
        // SPARC is treated as x86. Results look like "win/bin", "nix/sparc/lib" or "nix/x86/bin".
        if (Platform.WINDOWS.equals(Platform.getPlatform())) {
            jarEntryDirPrefix = "win/" + nativeFileType.getDirName();        
        } else if (Arch.SPARC.equals(Arch.getArch())) {
            jarEntryDirPrefix = "nix/sparc/" + nativeFileType.getDirName();        
        } else {
            jarEntryDirPrefix = "nix/x86/" + nativeFileType.getDirName();        
        }
        return jarEntryDirPrefix;
    }

    /**
     * @return If the platform matches windows platform then
     * this function will return ".exe", otherwise
     * returns empty string.
     */
    static String getExecutableSuffix() {
        // Appended to executable names, so "oggenc" becomes "oggenc.exe" on Windows.
        return (Platform.WINDOWS.equals(Platform.getPlatform()))
            ? ".exe" : "";
    }
    
    /**
     * @param nativeFileType executable or lib
     * @return a full URL definition for the file in the ets_audio.jar file
     * @throws IOException failed
     */
    static URL[] getNativeFileUrls(
            final NativeFileType nativeFileType) throws IOException {
        LOG.debug("getNativeFileNamesFromJar, nativeFileType: {}", 
                nativeFileType);
        final String jarEntryDirPrefix = 
            getNativeJarEntryDirPrefix(nativeFileType);
        LOG.debug("jarEntryDirPrefix: {}", jarEntryDirPrefix);

        final String classFileName = 
            NativeJarLoaderAudio.class.getName().replace('.', '/') 
            + ".class";

        final URL urlDir = NativeJarLoaderAudio.class.getClassLoader()
            .getResource(classFileName);
        LOG.debug("urlDir: {}", urlDir);
            
        final ArrayList<URL> lstMatches = new ArrayList<URL>();
        // The class's own resource locates the jar or class folder holding the native files, and
        // neither branch below can work without it.
        if (urlDir == null) {
            throw new IllegalStateException("urlDir can't be null");
        }

        /*
         * urlDir.getPath() is either a plain path to the class file
         * (running against class directories) or a "file:" path to the
         * jar followed by "!/" and the entry name (running against jars).
         */
        final String urlDirPath = urlDir.getPath();
        final String protocol = "file";
        final String protocolDeclaration = "file:";
        // Two URL shapes are handled. From a jar, e.g.
        // "file:/opt/app/ets_audio.jar!/org/synorel/iset/audio/nativelib/NativeJarLoaderAudio.class",
        // the text between "file:" and "!/" is the jar path "/opt/app/ets_audio.jar". From class
        // folders there is no "file:" in the path.
        final int indexProtocolDec = urlDirPath.indexOf(protocolDeclaration);
        // In the class-folder case the class file's relative path is cut off and "native/" is
        // appended. For example,
        // "/work/classes/org/synorel/iset/audio/nativelib/NativeJarLoaderAudio.class" gives
        // "/work/classes/native/", and the platform prefix is added below.
        if (-1 == indexProtocolDec) {
            /*
             * No file: in the urlDir.getPath() which implies that this is
             * being run from class folders instead of a jar.
             */
            final String filePath = urlDirPath.substring(0, 
                    urlDirPath.indexOf(classFileName)) + "native/";
            LOG.warn("It appears we are NOT running" 
                    + " against jars. Using filePath: {}", filePath);
            final File nativeDir = new File(URI.create(filePath).getPath());
            if (!nativeDir.exists()) {
                throw new IllegalStateException("Invalid classes directory: " 
                        + nativeDir.getAbsolutePath());
            }
            
            final File nativeExes = 
                new File(nativeDir, jarEntryDirPrefix);
            // Only files directly in that folder are taken, and subfolders are skipped. A missing
            // folder, where listFiles returns null, yields no URLs rather than an error.
            final File[] files = nativeExes.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        lstMatches.add(new URL(protocol, null, 
                                file.getAbsolutePath()));
                    }
                }
            }
        } else {
            /*
             * We are running against jars.
             */
            final File jarFile = new File(URI.create(urlDirPath.substring(
                    indexProtocolDec + protocolDeclaration.length(), 
                    urlDirPath.indexOf("!/"))).getPath());
            if (!jarFile.exists()) {
                throw new IllegalStateException(
                    "Missing native audio jar file: " + jarFile.getAbsolutePath());
            }
            // Every non-directory entry whose name starts with the platform prefix is returned as
            // a URL from the same class loader.
            final ZipFile zipFile = new ZipFile(jarFile);
            final Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                final ZipEntry zipEntry = zipEntries.nextElement();
                if (!zipEntry.isDirectory()) {
                    final String entryName = zipEntry.getName();
                    if (entryName.startsWith(jarEntryDirPrefix)) {
                        lstMatches.add(NativeJarLoaderAudio.class.
                                getClassLoader().getResource(entryName));
                    }
                }
            }
            zipFile.close();
        }
        LOG.debug("getNativeFileNamesFromJar, lstMatches: {}", lstMatches
                .toString());
        return lstMatches.toArray(new URL[0]);
    }
    
    /**
     * Returns the last path segment of the URL, including its leading
     * separator.
     * @param fileURL entry in jar
     * @return filename
     */
    private static String getFileName(final URL fileURL) {
        // Keeps the leading separator: ".../win/bin/oggenc.exe" gives "/oggenc.exe", and new
        // File(dir, name) still places it inside dir. A backslash is looked for only when the URL
        // has no "/" at all.
        final String externalForm = fileURL.toExternalForm();
        
        final int idxSlash = externalForm.lastIndexOf("/");
        final String filename;
        if (-1 == idxSlash) {
            filename = externalForm.substring(externalForm.lastIndexOf("\\"));
            LOG.warn("We appear to be running against classes, using"
                + " filename: {}", filename);
        } else {
            filename = externalForm.substring(idxSlash);
        }
        
        return filename;
    }

    /**
     * Detect and if necessary extract required native files into directory.
     * A CRC32 is used to determine if the existing binary should be updated.
     * 
     * @throws AudioRecorderException failed 
     * 
     * @see #PROPNAME_OGG_ENCODER_DIR
     */
    static void extractNativeFiles() throws AudioRecorderException {
        // Executables are extracted before libraries. An IOException or interrupt on either stops
        // the run and is wrapped.
        try {
            extractNativeFiles(NativeFileType.EXECUTABLE);
            extractNativeFiles(NativeFileType.LIBRARY);
        } catch (IOException err) {
            throw new AudioRecorderException(err);
        } catch (InterruptedException err) {
            throw new AudioRecorderException(err);
        }
    }

    /**
     * General method for extracting native files..
     * @param nativeFileType .exe files vs .dll on windows
     * @throws IOException failed
     * @throws InterruptedException failed
     */
    private static void extractNativeFiles(final NativeFileType nativeFileType) 
        throws IOException, InterruptedException {
        final URL[] fileURLs = getNativeFileUrls(nativeFileType);
        for (URL fileURL : fileURLs) {
            // Executables and libraries all go flat into the one encoder directory under their own
            // names, so a name shared by bin and lib would map to the same file.
            final File nativeFile = new File(resolveOggEncoderDir(), 
                getFileName(fileURL));
            extractNativeFile(nativeFile, fileURL);
        }
    }
    
    /** Extracts individual native file. If a file
     *  already exists with that name then a CRC32
     *  comparison is done to determine if the
     *  binary needs to be updated.
     *  @param nativeFile java.io.File of native file
     *  @param fileURL url in jar file
     */
    private static void extractNativeFile(final File nativeFile,
            final URL fileURL) 
        throws IOException, InterruptedException {
        // An existing file is rewritten only when its CRC32 differs from the jar entry's. If it
        // can't be deleted, the call fails rather than running a file that is not ours.
        if (nativeFile.exists()) {
            final boolean isUpdateNeeded = 
                isNativeFileUpdateNeeded(nativeFile, fileURL);
            LOG.debug("extractNativeFile, isUpdateNeeded: {}; nativeFile: {}; " 
                    + "fileURL: {}", new Object[] { isUpdateNeeded, nativeFile,
                    fileURL });
            if (!isUpdateNeeded) {
                return;
            }
            // We need to update this previously extracted file because
            // CRC32 determined that this binary has changed. In some
            // instances, we may not be able to delete and overwrite file,
            // in this case the call fails, as the file may not be ours to run
            boolean isDeleted = nativeFile.delete();
            if (!isDeleted) {
                //isDeleted is possible to be false if file didn't exist but
                //just in case if file existed and was deleted isDeleted should return true
                //so doing another check below
                //if the file does actually exist then do not attempt to write
                if (nativeFile.exists()) {
                    throw new IOException("Couldn't delete, so can't update file: "
                        + nativeFile);
                }
            }
        }
        NativeJarLoaderAudio.forceJarLoad();
        final InputStream in = fileURL.openConnection().getInputStream();
        final FileOutputStream out = new FileOutputStream(nativeFile);
        try {
            final byte[] buffer = new byte[64 * 1024];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
        } finally {
            try {
                in.close();
                out.close();
            } catch (IOException err) {
                LOG.warn("Ignoring finally exception.", err);
            }
        }
        LOG.info("extracted file to: {}", nativeFile);
        
        // Assume that extracted executables need to be marked as executable
        // on unix systems
        chmodAddPermsRX(nativeFile);
    }
    
    /** Compares CRC32 values from jar and previously
     *  extracted file.
     *  @param nativeFile java.io.File of native file
     *  @param fileURL url in jar file
     *  @return {@code true} if values do not match in which case
     *  we are to extract again
     */
    private static boolean isNativeFileUpdateNeeded(final File nativeFile,
             final URL fileURL) 
        throws IOException {
        final FileInputStream nativeFileReader = new FileInputStream(
                nativeFile);
        final InputStream in = fileURL.openConnection().getInputStream();
        try {
            return StreamCRC32.isCheckSumDifferent(nativeFileReader, in);
        } finally {
            nativeFileReader.close();
            in.close();
        }        
    }
    
    /**
     * Add +rx to newly extracted file (on unix systems).
     * @param file file to change
     * @throws IOException failed
     * @throws InterruptedException failed
     */
    public static void chmodAddPermsRX(final File file) 
        throws IOException, InterruptedException {
        // Does nothing on Windows. chmod is looked up in /bin, then /usr/bin, and otherwise left
        // to the PATH. The command is passed as an array, so a path with spaces stays one
        // argument.
        if (!Platform.WINDOWS.equals(Platform.getPlatform())) {
            final File fileBinChmod = new File("/bin/chmod");
            final File fileUsrBinChmod = new File("/usr/bin/chmod");
            final String chmodPath;
            if (fileBinChmod.exists()) {
                chmodPath = fileBinChmod.getCanonicalPath();
            } else if (fileUsrBinChmod.exists()) {
                chmodPath = fileUsrBinChmod.getCanonicalPath();
            } else {
                chmodPath = "chmod";
            }
            final String command = chmodPath + " ugo+rx " + file.getAbsolutePath();
            LOG.debug("Executing chmod: {}", command);
            final Process process = Runtime.getRuntime().exec(
                new String[] {chmodPath, "ugo+rx", file.getAbsolutePath()});
            // chmod is given no input, so its stdin is closed at once, and its stdout and stderr
            // go to the log.
            process.getOutputStream().close();
            LogAdaptorOutputStream.streamToLog(process.getInputStream(),
                "cmd-chmod,out: ");                
            LogAdaptorOutputStream.streamToLog(process.getErrorStream(),
                "cmd-chmod,err: ");
            
            // Assume that if native exit code reports as 0 
            // then we properly modified the permisions
            final int exitCode = process.waitFor();
            // A non-zero exit raises an unchecked RuntimeException, which extractNativeFiles does
            // not wrap, since it catches only IOException and InterruptedException.
            if (exitCode != 0) {
                throw new RuntimeException("Chmod exit code indicates error: "
                    + exitCode);
            }
            LOG.debug("changed perms on file: {}", file.getAbsolutePath());
        }
    }

    /**
     * Get AudioInputStream for speex file. The speex data is first decoded
     * into a temporary wav file (falling back to the native speex decoder
     * if the file can't be read), and the returned stream reads PCM from
     * that file. The temp file is deleted when the stream is closed.
     * @param file speex file to read
     * @return AudioInputStream reading the decoded wav data
     * @throws UnsupportedAudioFileException failed
     * @throws IOException failed
     * @throws IllegalArgumentException if the file is not in speex format, 
     *   check that the underlying java sound provider supports this format
     * @throws AudioConversionException native decoding failed
     */
    static AudioInputStream getSpeexAudioInputStream(final File file) 
        throws UnsupportedAudioFileException, IOException, IllegalArgumentException,
        AudioConversionException {
        // The wav file lives until the returned stream is closed. If the stream is never closed,
        // only deleteOnExit removes it.
        final File wavFile = convertSpeexToWavFile(file, null);
        final AudioInputStream unifiedAis = 
            AudioSystem.getAudioInputStream(wavFile);
        // Same format and frame length as the wav stream; only close() differs.
        final AudioInputStream result = new AudioInputStream(unifiedAis,
                unifiedAis.getFormat(), unifiedAis.getFrameLength()) {
            @Override
            public void close() throws IOException {
                super.close();
                // No attempt is made here to free lurking Javasound
                // threads that may be holding a lock on the file
                wavFile.delete();
            }
        };
        
        return result;
    }

    // Even though only audio format checked when reading a speex file, we get IOException
    // on first read if file completely corrupted. In that case the native
    // speex decoder is used instead. Returns the temporary wav file.
    private static File convertSpeexToWavFile(final File file,
        final ProblemListener pl) 
        throws UnsupportedAudioFileException, IOException, AudioConversionException {
        // Any encoding other than Speex raises IllegalArgumentException before a temp file is
        // made.
        final AudioInputStream ais = AudioSystem.getAudioInputStream(file);
        if (!SpeexEncoding.SPEEX.equals(ais.getFormat().getEncoding())) {
            throw new IllegalArgumentException("Unexpected format, "
                + "should be " + SpeexEncoding.SPEEX + ", was: " 
                + ais.getFormat().getEncoding());
        }
        
        // Convert to PCM
        final AudioInputStream convertedWavAIS = AudioSystem.getAudioInputStream(
            AudioRecorderJavasound.FORMAT_SPEEX_16000, ais);
        try {
            // Observed failures when reading corrupted Speex files here.
            // In that case we decode with the native speex decoder instead.
            final File tmp = File.createTempFile(file.getName(), ".wav");
            // createTempFile uses the input file name as prefix, which must be at least three
            // characters or it throws IllegalArgumentException. deleteOnExit is a backstop when
            // the wav is not deleted sooner.
            tmp.deleteOnExit();
            try {
                AudioSystem.write(convertedWavAIS, AudioFileFormat.Type.WAVE, tmp);
            } catch (IOException ioe) {
                LOG.error("Corrupted Speex file detected: {}" + file.getAbsolutePath(), ioe);
                // Boolean.getBoolean is true only for the text "true", ignoring case. In that case
                // the original IOException is rethrown and no listener is told.
                if (Boolean.getBoolean(PROPNAME_SKIP_REREAD_BAD_SPPEX)) {
                    // Native decoder fallback disabled
                    throw ioe;                    
                }
                // The Java Sound streams are closed before the native decoder writes to tmp. The
                // outer finally closes them again.
                convertedWavAIS.close();
                ais.close();
                boolean success = false;
                try {
                    // Now using speex decoder to dump speex stream to wave, this
                    // will effectively throw away any data in the stream
                    // after the error condition has been encountered
                    runSpeexDecoder(file, tmp);
                    success = true;
                } catch (AudioRecorderException are) {
                    throw new AudioConversionException(are);
                } finally {
                    // The listener hears of every fallback. recovered is true only if the native
                    // decoder finished, and the original IOException is passed either way.
                    if (pl != null) {
                        pl.problemOccurred(file, success, ioe);
                    }
                }
            }
            return tmp;
        } finally {
            convertedWavAIS.close();
            ais.close();            
        }
    }

    static void runSpeexDecoder(final File inFile, final File outFile) 
        throws AudioRecorderException {
        // Resolving the tool directory may extract the natives first, and it fails unless both
        // oggenc and speexdec are present.
        final File verifiedToolDir = getVerifiedToolDir();
        
        final String[] cmd = buildSpeexDecodeCommand(verifiedToolDir, inFile, outFile);
        
        final String[] envParams = buildEnvironment(verifiedToolDir);

        LOG.debug("Executing Native Speex Decoder (No Streams): {}", Arrays.asList(cmd));

        try {
            // Runs with the tool directory as the working directory and the environment from
            // buildEnvironment.
            final Process process = Runtime.getRuntime().exec(cmd, envParams, verifiedToolDir);
            process.getOutputStream().close();
            LogAdaptorOutputStream.streamToLog(process.getInputStream(),
                OGG_ENCODER + ",out: ");                
            LogAdaptorOutputStream.streamToLog(process.getErrorStream(),
                OGG_ENCODER + ",err: ");
            
            // Assume that if decoder exit code reports as 0 
            // then we properly built the wav file.
            final int exitCode = process.waitFor();
            // A non-zero exit raises a RuntimeException that is not wrapped here. It passes
            // through the caller's listener notification with recovered false.
            if (exitCode != 0) {
                throw new RuntimeException("Encoder exit code indicates error: "
                    + exitCode);
            }
        } catch (IOException err) {
            throw new AudioRecorderException(err);
        } catch (InterruptedException err) {
            throw new AudioRecorderException(err);
        }
        
    }

    /** Converts a Speex file to an Ogg Vorbis file.
     * 
     * @param inFile must have .spx extension
     * @return Vorbis file path. File will have .ogg extension and will exist in 
     * same directory as input speex file.
     * @throws AudioConversionException 
     * @see #convertFileSpeexToVorbisNoStreams(File, ProblemListener)
     */
    public static File convertFileSpeexToVorbis(final File inFile) 
        throws AudioConversionException {
        // "talk.spx" maps to "talk.ogg" in the same folder. Any other name is rejected before work
        // starts.
        final File outFile = oggFileFor(inFile);
        convertFileSpeexToVorbis(inFile, outFile);
        return outFile;
    }
    
    private static File oggFileFor(final File inFile) {
        if (!inFile.getName().endsWith(".spx")) {
            throw new IllegalArgumentException("Supplied file must have .spx" 
                + " extension: " + inFile.getAbsolutePath());
        }
        // length - 4 drops ".spx", so "a.spx" (5 chars) keeps "a". A file with no parent gets a
        // null parent and lands relative to the working directory.
        return new File(inFile.getParentFile(), 
            inFile.getName().substring(0, inFile.getName().length() - 4)
            + ".ogg");
    }

    /** Converts a Speex file to an Ogg Vorbis file by streaming the decoded
     * PCM data through the native Ogg encoder.
     * @param inFile must have .spx extension
     * @param out must have .ogg extension
     * @throws AudioConversionException 
     * @see #convertFileSpeexToVorbisNoStreams(File, ProblemListener)
     */
    public static void convertFileSpeexToVorbis(
        final File inFile, final File out) 
        throws AudioConversionException {
        
        //Get AudioInputStream of speex file
        AudioInputStream in = null;
        try {
            in = getSpeexAudioInputStream(inFile);
        } catch (UnsupportedAudioFileException uafe) {
            //Unable to convert speex to ogg. Throw exception
            throw new AudioConversionException(uafe);
        } catch (IOException ioe) {
            //Unable to convert speex to ogg. Throw exception
            throw new AudioConversionException(ioe);
        } catch (IllegalArgumentException iae) {
            //Unable to convert speex to ogg. Throw exception
            throw new AudioConversionException(iae);
        }
        
        // Use following to get InputStream for vorbis (from speex format)
        final InputStream source;
        try {
            // The sample rate is passed as both the raw and target rate, so no resampling happens.
            // With quality mode on, the 32/32 bit rates are ignored and quality 2 is used.
            source = AudioRecorderJavasoundVorbisNative.createPcmToOggStream(
                    in.getFormat().getSampleSizeInBits(), 
                    in.getFormat().getChannels(),
                    in.getFormat().isBigEndian(), 
                    (int) in.getFormat().getSampleRate(), 
                    true,
                    32,
                    32,
                    2,
                    (int) in.getFormat().getSampleRate(), 
                    in, null);
        } catch (IOException ioe) {
            //Unable to convert speex to ogg. Throw exception
            try { in.close(); } catch (IOException err) { LOG.warn("Ignoring close exception.", err); }
            throw new AudioConversionException(ioe);
        } catch (AudioRecorderException are) {
            //Unable to convert speex to ogg. Throw exception
            try { in.close(); } catch (IOException err) { LOG.warn("Ignoring close exception.", err); }
            throw new AudioConversionException(are);
        }
        
        //Now write it in inputstream form to outputstream in ogg format
        final FileOutputStream sink;
        try {
            sink = new FileOutputStream(out);
        } catch (FileNotFoundException fnfe) {
            //Unable to convert speex to ogg. Throw exception
            try { source.close(); } catch (IOException err) { LOG.warn("Ignoring close exception.", err); }
            throw new AudioConversionException(fnfe);
        }
        
        final byte[] buf = new byte[OGG_INSTREAM_BUFSIZE];
        int read;
        try {
            // source may return 0 while the encoder is busy, so only -1 ends the copy.
            while ((read = source.read(buf, 0, buf.length)) != -1) {
                sink.write(buf, 0, read);
            }
        } catch (IOException ioe) {
            throw new AudioConversionException(ioe);
        } finally {
            try {
                source.close();
                sink.close();
            } catch (IOException err) {
                LOG.warn("Ignoring finally exception.", err);
            }
        }
    }
    
    /** Converts a Speex file to an Ogg Vorbis file using a temporary wav file
     * and the native Ogg encoder.
     * @param pl a ProblemLister for error handling, can be null. 
     * @param inFile must have .spx extension
     * @return output file with .ogg extension
     * @throws AudioConversionException failed
     * @see #convertFileSpeexToVorbisNoStreams(File, File, ProblemListener)
     * @see #PROPNAME_SKIP_REREAD_BAD_SPPEX
     */
    public static File convertFileSpeexToVorbisNoStreams(
        final File inFile, final ProblemListener pl) 
        throws AudioConversionException {
        final File outFile = oggFileFor(inFile);
        convertFileSpeexToVorbisNoStreams(inFile, outFile, pl);
        return outFile;
    }

    /**
     * @see #convertFileSpeexToVorbisNoStreams(File, ProblemListener)
     */
    public static void convertFileSpeexToVorbisNoStreams(final File inFile, 
        final File outFile, final ProblemListener pl)
        throws AudioConversionException {
        // Defaults to quality mode at level 2.
        convertFileSpeexToVorbisNoStreams(inFile, outFile, true, 
            2, pl);
        
    }
    
    public static void convertFileSpeexToVorbisNoStreams(final File inFile, 
        final File outFile, final boolean doQuality, final int quality,
        final ProblemListener pl)
        throws AudioConversionException {
        final File inWavFile;
        try {
            inWavFile = convertSpeexToWavFile(inFile, pl);
        } catch (UnsupportedAudioFileException uafe) {
            throw new AudioConversionException(uafe);
        } catch (IOException ioe) {
            throw new AudioConversionException(ioe);
        }
        try {
            // Be sure to use AudioFormat from newly created file
            final AudioFormat af;
            {
                final AudioInputStream ais = AudioSystem.getAudioInputStream(inWavFile);
                af = ais.getFormat();
                ais.close();
            }
            
            final File toolDir = getVerifiedToolDir();
            // Passing the wav's own rate as both rates keeps --resample off.
            final String[] cmd = buildEncodeCommand(toolDir, inWavFile, outFile,
                (int) af.getSampleRate(), doQuality, 32, 32, 
                quality, (int) af.getSampleRate());
            
            final String[] envParams = buildEnvironment(toolDir);
    
            LOG.debug("Executing Native Encoder (No Streams): {}", Arrays.asList(cmd));
    
            final Process process = Runtime.getRuntime().exec(cmd, envParams, toolDir);
            process.getOutputStream().close();
            LogAdaptorOutputStream.streamToLog(process.getInputStream(),
                OGG_ENCODER + ",out: ");                
            LogAdaptorOutputStream.streamToLog(process.getErrorStream(),
                OGG_ENCODER + ",err: ");
            
            // Assume that if encoder exit code reports as 0 
            // then we properly built the vorbis file.
            final int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new RuntimeException("Encoder exit code indicates error: "
                    + exitCode);
            }
            
        } catch (IOException ioe) {
            throw new AudioConversionException(ioe);
        } catch (AudioRecorderException are) {
            throw new AudioConversionException(are);
        } catch (InterruptedException ie) {
            throw new AudioConversionException(ie);
        } catch (UnsupportedAudioFileException uafe) {
            throw new AudioConversionException(uafe);
        } finally {
            // Deletion is attempted on every exit, including a non-zero encoder exit.
            deleteTempWav(inWavFile);
        }            
    }

    private static void deleteTempWav(final File inWavFile) {
        // An absent file is not an error.
        if (!inWavFile.exists()) {
            return;
        }
        if (!inWavFile.delete()) {
            // If unable to delete due to corrupted speex file data then
            // look for a running javasound event thread holding this file
            LOG.warn("Failed to delete temp wav file: {}." 
                + " This may be caused by a corrupted" 
                + " Speex file.", inWavFile.getAbsolutePath());
            final Thread jsEventThread = AudioMixerJavasound.getJavasoundEventThread();
            // A second delete is tried only after a Javasound event thread was found and
            // interrupted. Otherwise the file is left to deleteOnExit.
            if (jsEventThread != null) {
                LOG.warn("Attempting to free held audio file by interrupting"
                    + " Javasound event dispatch thread: {}", jsEventThread.getName());
                if (!AudioMixerJavasound.interruptJSEventThread(jsEventThread)) {
                    LOG.warn("JSThread did not end.");
                }
                if (!inWavFile.delete()) {
                    LOG.warn("Failed second attempt to delete temp wav file:"
                        + " {} . Ignoring", inWavFile.getAbsolutePath());
                }
            }
        }        
     }

    private static String[] buildEnvironment(final File toolDir) {
        final Properties envProps = OSEnvironment.getEnvProps();
                
        final String PROPNAME_LD_LIB_PATH = "LD_LIBRARY_PATH";
        // LD_LIBRARY_PATH is changed only when it is already set. With the tool directory at /tmp,
        // "/usr/lib" becomes "/tmp:/usr/lib". When it is unset, no entry is added.
        if (envProps.containsKey(PROPNAME_LD_LIB_PATH)) {
            final String envVal = OSEnvironment.getEnvProperty(PROPNAME_LD_LIB_PATH);
            envProps.setProperty(PROPNAME_LD_LIB_PATH, toolDir.getAbsolutePath() 
                + File.pathSeparatorChar + envVal);                
        }
        
        // Each variable becomes "KEY=value". Passing an array to Runtime.exec replaces the child's
        // environment entirely, so every variable is copied.
        final String[] envParams = new String[envProps.size()];
        int idx = 0;
        
        for (Enumeration<?> envPropNames = envProps.propertyNames(); envPropNames.hasMoreElements();) {
            final String key = (String) envPropNames.nextElement();
            envParams[idx] = key + "=" + envProps.getProperty(key);
            ++idx;
        }
        return envParams;
    }
    
    private static String[] buildEncodeCommand(final File toolDir,
        final File inFile, final File outFile, int rawRate, 
        final boolean isQuality, final int bitRate, final int maxBitRate,         
        final int qualityVal, final int resample) {
        final StringArrayList params = new StringArrayList();
        
        final String qParam;
        final String maxBitParam;
        // Quality mode emits only --quality, while bitrate mode emits --bitrate and --max-bitrate.
        // For example, quality 2 gives "--quality=2".
        if (isQuality) {
            qParam = "--quality=" + qualityVal;
            maxBitParam = null;
        } else {
            qParam = "--bitrate=" + bitRate;
            maxBitParam = "--max-bitrate=" + maxBitRate;
        }
        params.add(getOggEncoderExecutable(toolDir).getAbsolutePath());
        params.add(inFile.getAbsolutePath());

        params.add("-o");
        params.add(outFile.getAbsolutePath());

        params.add("--quiet");
        
        params.add(qParam);
        
        if (maxBitParam != null) {
            params.add(maxBitParam);
        }
                
        if (resample != rawRate) {
            // 'rawRate' is current sample rate & 'resample' is desired sample rate 
            params.add("--resample");
            params.add(resample + "");
        }

        return params.toArrayString();
    }
    
    /**
     * @param toolDir tool to use
     * @param inFile input file
     * @param outFile output file
     * @return commands to run
     */
    private static String[] buildSpeexDecodeCommand(
        final File toolDir, final File inFile, final File outFile) {
        return new String[] {
            getSpeexDecoderExecutable(toolDir).getAbsolutePath(),
            inFile.getAbsolutePath(),
            outFile.getAbsolutePath(),
        };
    }

    /**
     * Builds the command for the native encoder reading raw PCM from stdin
     * and writing Ogg Vorbis to stdout.
     */
    private static String[] buildStreamEncodeCommand(final File toolDir,
        final int bits, final int channels, final boolean isBigEndian,
        final int rawRate, final boolean isQuality, final int bitRate,
        final int maxBitRate, final int qualityVal, final int resample) {
        final StringArrayList params = new StringArrayList();

        final String qParam;
        final String maxBitParam;
        if (isQuality) {
            qParam = "--quality=" + qualityVal;
            maxBitParam = null;
        } else {
            qParam = "--bitrate=" + bitRate;
            maxBitParam = "--max-bitrate=" + maxBitRate;
        }
        // "-" makes the encoder read from stdin. No -o is given, and the Ogg data is read back
        // from the process's stdout.
        params.add(new File(toolDir, OGG_ENCODER).getAbsolutePath());
        params.add("-");
        params.add("--quiet");
        params.add("--raw");
        params.add("--raw-bits=" + bits);
        params.add("--raw-chan=" + channels);
        params.add("--raw-rate=" + rawRate);
        // Endianness is passed as a separate argument: "1" for big-endian PCM and "0" for
        // little-endian.
        params.add("--raw-endianness");
        params.add(isBigEndian ? "1" : "0");
        params.add(qParam);

        if (maxBitParam != null) {
            params.add(maxBitParam);
        }

        // Raw 44100 with resample 22050 adds "--resample 22050", while equal rates add nothing.
        if (resample != rawRate) {
            params.add("--resample");
            params.add(resample + "");
        }

        return params.toArrayString();
    }

    /**
     * Creates a stream that encodes PCM to Ogg Vorbis using the native
     * encoder with default quality settings.
     * @param bits number of data bits per sample
     * @param channels is this stereo or mono?
     * @param isBigEndian else little endian
     * @param rawRate sample rate of the raw PCM input
     * @param pcmStrm input stream, can be microphone
     * @param parent recorder triggering this (null if not from Java Sound)
     * @return InputStream representing a Vorbis stream
     * @exception IOException stream can't be consumed
     * @throws AudioRecorderException when path to executable is invalid
     */
    static PcmToOggInputStream createPcmToOggStream(
        final int bits, final int channels, final boolean isBigEndian, 
        final int rawRate, final InputStream pcmStrm,
        final AudioRecorderJavasound parent) throws IOException, AudioRecorderException {
        // Defaults are quality 2 and a 22050 Hz target, so any other input rate is resampled; for
        // example, 16000 Hz PCM is encoded at 22050.
        return createPcmToOggStream(bits, channels, isBigEndian, rawRate, true, 
                32, 32, 2, 
                22050, pcmStrm, parent);
    }

    /**
     * @param bits
     * @param channels
     * @param isBigEndian
     * @param rawRate
     * @param isQuality flag for quality vs bit rate
     * @param bitRate quality vs. bit rate
     * @param maxBitRate quality vs. bitr rate
     * @param qualityVal
     * @param resample
     * @param pcmStrm
     * @param parent
     * @return encoder stream
     * @throws IOException failed
     * @throws AudioRecorderException failed
     */
    static PcmToOggInputStream createPcmToOggStream(
        final int bits, final int channels, final boolean isBigEndian, 
        final int rawRate, final boolean isQuality, final int bitRate, 
        final int maxBitRate, 
        final int qualityVal, final int resample, final InputStream pcmStrm,
        final AudioRecorderJavasound parent) throws IOException, AudioRecorderException {
        final File verifiedToolDir = getVerifiedToolDir();
        
        return new PcmToOggInputStream(verifiedToolDir, bits, channels, 
            isBigEndian, rawRate, isQuality, bitRate, maxBitRate, qualityVal, 
            resample, pcmStrm, parent); 
    }

    /** Determines if extraction required in and if so also runs
     * extracion.
     * @return directory where Ogg encoder exists
     * @throws AudioRecorderException failed to extract or invalid location.
     */
    static File getVerifiedToolDir()
        throws AudioRecorderException {
        // Extract required native encoder
        if (!Boolean.getBoolean(PROPNAME_SKIP_EXTRACT_OGG_ENCODER)) {
            // Unless the skip property is "true", each call re-checks the natives by CRC before
            // use and rewrites any that differ.
            extractNativeFiles();
        }
        
        final File toolDir = resolveOggEncoderDir();
        
        // Checked in order: directory, oggenc, speexdec. The decoder must exist even for
        // encode-only calls.
        if (!toolDir.exists()) {
            throw new AudioRecorderException(new RuntimeException(
                "Invalid property value for: " 
                    + PROPNAME_OGG_ENCODER_DIR + ". Directory does not exist: " 
                    + toolDir));
        }
        
        final File oggEncoderFullpath = getOggEncoderExecutable(toolDir);
        
        if (!oggEncoderFullpath.exists()) {
            throw new AudioRecorderException(new RuntimeException(
                "Native Ogg encoder does not exist: " 
                    + oggEncoderFullpath.getAbsolutePath() + "\n" 
                    + "Did you set the required System Property: "
                    + PROPNAME_OGG_ENCODER_DIR + " ?"));
        }

        final File speexDecoderFullpath = getSpeexDecoderExecutable(toolDir);
        
        if (!speexDecoderFullpath.exists()) {
            throw new AudioRecorderException(new RuntimeException(
                "Native Speex decoder does not exist: " 
                    + speexDecoderFullpath.getAbsolutePath() + "\n" 
                    + "Did you set the required System Property: "
                    + PROPNAME_OGG_ENCODER_DIR + " ?"));
        }
        
        return toolDir;
    }

    private static File resolveOggEncoderDir() {
        // Falls back to java.io.tmpdir when the property is unset.
        if (System.getProperty(PROPNAME_OGG_ENCODER_DIR) == null) {
            LOG.debug("System property: {} was null, defaulting to: {}",
                PROPNAME_OGG_ENCODER_DIR, System.getProperty("java.io.tmpdir"));
        }
        return new File(System.getProperty(PROPNAME_OGG_ENCODER_DIR, 
            System.getProperty("java.io.tmpdir")));
    }

    private static File getOggEncoderExecutable(final File toolDir) {
        return new File(toolDir, OGG_ENCODER + getExecutableSuffix());
    }

    private static File getSpeexDecoderExecutable(final File toolDir) {
        return new File(toolDir, SPEEX_DECODER + getExecutableSuffix());
    }

    
    /**
     * Listener notified of problems while converting a file.
     */
    public interface ProblemListener {
        /**
         * Produce a notification of a problem handling a specified
         * File object.  
         * @param f the File being processed
         * @param recovered true if the problem was automatically recovered
         *      from, false otherwise.
         * @param e the exception causing notification
         */
        void problemOccurred(File f, boolean recovered, Exception e);
    }
    
    /** Creates a PCM encoder input stream. Both the returned
     * InputStream produced from read operations cannot be fully
     * closed until both the PCM and OGG streams have been closed.
     * Writes to the inStream param occur on a separate thread.
     */
    static final class PcmToOggInputStream extends InputStream {
        ////////////////////////////////////////////////////////////////////////
        // Instance members. 
        ////////////////////////////////////////////////////////////////////////
        private final Process process;
        private final InputStream processOut;
        private final OutputStream processIn;
        private final AtomicBoolean streamEnded = new AtomicBoolean(false);
        private final AtomicBoolean running = new AtomicBoolean(false);
        private final InputStream pcmIn;
        private final AtomicBoolean pcmOpen = new AtomicBoolean(true);
        private final AudioRecorderJavasound javasound;
        private final byte[] buffer;
        private final OggWriterThread writer;
        
        /**
         * pcmReadCount is written by the writer thread in pumpPcm and read in read(). It holds the
         * last PCM read result, which is -1 once the PCM stream returned end of stream.
         */
        private int pcmReadCount;
        private int oggReadCount;
        private int oggZeroReadCount;
        
        ////////////////////////////////////////////////////////////////////////
        // Instance methods. 
        ////////////////////////////////////////////////////////////////////////
        /** Starts the native encoder and the thread that pumps PCM data
         * into it.
         * @param toolDir 
         * @param bits
         * @param channels
         * @param isBigEndian
         * @param rawRate
         * @param isQuality
         * @param bitRate
         * @param maxBitRate
         * @param qualityVal
         * @param resample
         * @param pcmIn PCM input stream to encode
         * @param javasound If not null, will enable closing on
         * async javasound close operation (e.g. from close of
         * the recording microphone). If this is null, it 
         * indicates a non recording scenario.
         * @throws IOException failed
         */
        PcmToOggInputStream(final File toolDir, final int bits, 
                final int channels, final boolean isBigEndian, final int rawRate, 
                final boolean isQuality, final int bitRate, 
                final int maxBitRate, final int qualityVal, 
                final int resample, final InputStream pcmIn,
                final AudioRecorderJavasound javasound)
            throws IOException {
            final String[] cmd = buildStreamEncodeCommand(toolDir, bits, 
                channels, isBigEndian, rawRate, isQuality, bitRate, maxBitRate,
                qualityVal, resample);
            
            LOG.debug("Executing Native Encoder: {}", Arrays.asList(cmd));

            // This encoder inherits the JVM's environment and working directory, unlike the
            // file-based conversions, which pass buildEnvironment and the tool directory.
            this.process = Runtime.getRuntime().exec(cmd);
            
            // Keep handles to these streams for the lifetime of the process.
            this.processIn = this.getProcess().getOutputStream();
            this.processOut = this.getProcess().getInputStream();
            // Only stderr goes to the log. Stdout is this stream's data, and stdin receives PCM
            // from the writer thread.
            LogAdaptorOutputStream.streamToLog(process.getErrorStream(),
                OGG_ENCODER + "-strm,err: ");        
            
            this.javasound = javasound;
            this.pcmIn = pcmIn;
            final int BUFFER_SIZE;
            // Buffer size is 11025 bytes when there is no recorder or getSourceLine() is null. Otherwise it is
            // a quarter of getSourceLine().getBufferSize(): 44100 gives 11025, and 8192 gives 2048.
            if (this.getJavasound() == null || this.getJavasound().getSourceLine() == null) {
                BUFFER_SIZE = 11025;
            } else {
                BUFFER_SIZE = this.getJavasound().getSourceLine().getBufferSize() / 4;
            }
            this.buffer = new byte[BUFFER_SIZE];
            // running must be true and the buffer allocated before the writer thread starts, since
            // its loop checks isRunning() first and pumps into this buffer.
            this.setRunning(true);
            this.writer = new OggWriterThread();
            this.writer.start();
        }
        
        private Process getProcess() {
            return this.process;
        }
        private InputStream getProcessOut() {
            return this.processOut;
        }
        private OutputStream getProcessIn() {
            return this.processIn;
        }
        private InputStream getPcmIn() {
            return this.pcmIn;
        }
        private boolean isPcmOpen() {
            return this.pcmOpen.get();
        }
        /**
         * Runs at most once, because pcmOpen is cleared first. A second call from close() or from
         * the writer thread's finally does nothing. Closing the encoder's stdin is what lets it
         * reach the end of its input and finish the Ogg stream.
         */
        private synchronized void closePcmIn() throws IOException {
            if (this.pcmOpen.get()) {
                LOG.debug("Closing PCM in stream.");
                this.pcmOpen.set(false);
                this.getPcmIn().close();
                // Flush and close the outbound stream of native vorbis process,
                // which is its end of input
                this.getProcessIn().flush();
                this.getProcessIn().close();
                LOG.debug("Closed PCM in stream.");
            }            
        }
        private AudioRecorderJavasound getJavasound() {
            return this.javasound;
        }
        private void markStreamEnded() {
            this.streamEnded.set(true);
        }
        private boolean isStreamEnded() {
            return this.streamEnded.get();
        }
        private void setRunning(final boolean isRunning) {
            this.running.set(isRunning);
        }
        private boolean isRunning() {
            return this.running.get();
        }

        /**
         * Order matters here. The encoder's stdin is closed first and it is given 2 s to finish.
         * Then running is cleared. Only after readers have reached the end, or the wait times out,
         * are stdout closed and the process destroyed. Destroying it earlier could cut off the
         * tail of the Ogg data.
         */
        @Override
        public void close() throws IOException {
            LOG.debug("PCMToOggInputStream.close() called.");
            // Don't allow redundant close operations
            if (!this.isRunning()) {
                return;
            }
            // A stream already read to its end skips the grace period and the wait, but stdout and
            // the process are still closed.
            if (this.isStreamEnded()) {
                this.setRunning(false);
                this.getProcessOut().close();
                this.getProcess().destroy();
                return;
            }
            
            // Close the PCM input first so the encoder sees end of input
            // and finishes writing its output.
            this.closePcmIn();
            // Give the encoder time to complete pending writes
            // before killing the process.
            try { Thread.sleep(2000); } catch (InterruptedException err) {}
            
            // De-assert run flag so the writer thread and readers stop
            this.setRunning(false);

            int waitCnt = 0;
            // Twenty polls of 250 ms give readers up to 5 s after the 2 s grace period, about 7 s
            // in all, to reach the end of the Ogg output.
            final int MAX_WAIT_CNT = 20; // 5 seconds
            while (!this.isStreamEnded() && waitCnt < MAX_WAIT_CNT) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException err) {
                    @SuppressWarnings("unused")
                    String message = err.getMessage();
                }
                Thread.yield();
                ++waitCnt;
            }
            // If no reader reached the end in time, the stream is marked ended so later reads
            // return -1 instead of touching the closed stdout.
            if (!this.isStreamEnded()) {
                LOG.debug("Force close. isStreamEnded(): {}, waitCnt: {}", 
                    this.isStreamEnded(), waitCnt);
                this.markStreamEnded();
            }
            
            this.getProcessOut().close();        
            this.getProcess().destroy();
        }
        
        /**
         * Synchronized with closePcmIn, so a PCM write to the encoder never overlaps the flush and
         * close of its stdin. Returning false ends the writer thread's loop.
         */
        private synchronized boolean pumpPcm() throws IOException {
            if (!this.isPcmOpen()) {
                // Already read last PCM
                return false;
            }
            if (this.getPcmIn().available() == 0) {
                // If Java Sound producing bytes extremely slowly, don't busy spin
                try { Thread.sleep(50); } catch (InterruptedException err) {}
            }
            // Reads no more than is already available, so the call does not block while holding
            // the lock. When nothing is available the length is 0 and the read returns 0, which
            // gives an empty write and another pass of the loop.
            this.pcmReadCount = this.getPcmIn().read(this.buffer, 0, Math.min(this.buffer.length, this.getPcmIn().available()));
            // End of PCM is either -1 from the stream or, when a recorder is given and getSourceLine() is
            // non-null, getSourceLine() no longer reporting isOpen(). In the latter case the bytes just read
            // are not written.
            if (this.pcmReadCount == -1 || (this.getJavasound() != null && this.getJavasound().getSourceLine() != null && !this.getJavasound().getSourceLine().isOpen())) {
                LOG.debug("final read from PCM in stream: readCntPCM: {}",
                    this.pcmReadCount);
                return false;
            }
            if (this.pcmReadCount != -1) {
                if (!this.isPcmOpen()) {
                    // Stream could be asyncronously closed from
                    // call to stopCapture.
                    LOG.debug("PCMInStream closed after read: readCntPCM: {}", 
                        this.pcmReadCount);
                    return false;
                }
                this.getProcessIn().flush();
                this.getProcessIn().write(this.buffer, 0, this.pcmReadCount);
            }
            return true;
        }
 
        @Override
        public int read(final byte[] cbuf, final int off, final int len) throws IOException {
            // After close() clears running, every read reports -1 and marks the stream ended,
            // which lets close() leave its wait loop early.
            if (!this.isRunning()) {
                this.markStreamEnded();
                return -1;
            }
            if (this.isStreamEnded()) {
                return -1;
            }
            // A failed write to the encoder ends the stream with that error, since the Ogg data
            // would be cut short.
            if (this.writer.error != null) {
                this.markStreamEnded();
                throw new IOException(this.writer.error);
            }
            // When the encoder has nothing ready, this waits 100 ms and may still return 0 rather
            // than blocking. Callers must treat 0 as "try again" and only -1 as the end.
            if (this.getProcessOut().available() == 0) {
                ++this.oggZeroReadCount;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException err) {}
            }
            
            // Read only what the Ogg encoder output stream has available.
            this.oggReadCount = this.getProcessOut().read(cbuf, 
                off, Math.min(len, this.getProcessOut().available()));
            
            // Any data resets the zero count, so only consecutive empty polls count toward the end
            // test below.
            if (this.oggReadCount != 0) {
                this.oggZeroReadCount = 0;
            }

            // The stream counts as finished on an empty read only in two cases. One is when
            // running is already false. The other is when the writer has seen the end of PCM
            // (pcmReadCount is -1 and the PCM side is closed) and this is at least the third empty
            // poll in a row. Each empty poll sleeps 100 ms, so the encoder gets about 300 ms to
            // flush its last pages before the end is reported.
            final boolean isFinalRead = this.oggReadCount == 0 
                && (!this.isRunning() || (this.oggZeroReadCount > 2 
                && this.pcmReadCount == -1 && !this.isPcmOpen()));
            
            if (this.oggReadCount == -1 || isFinalRead) {
                LOG.debug("Ogg read stream ended. readCntOgg: {} readZeorCnt: {}", 
                    this.oggReadCount, this.oggZeroReadCount);
                this.markStreamEnded();
                this.oggReadCount = -1;
            }
            return this.oggReadCount;
        }
        
        @Override
        public int read() throws IOException {
            final int count = this.read(this.singleByte, 0, this.singleByte.length);
            // Masking with 0xFF returns the byte as 0 to 255, so a data byte of 0xFF is not
            // confused with the -1 end marker.
            return count > 0 ? this.singleByte[0] & 0xFF : count;
        }
        private final byte[] singleByte = new byte[1];

        /** Thread owned by InputStream that has responsibility for pulling
         * bytes from audio capture input stream to Process output stream
         * to create the Vorbis file.
         */
        private final class OggWriterThread extends Thread {
            private volatile Exception error;
            private OggWriterThread() {
                super("OggEncoderWriter");
            }

            @Override
            public void run() {
                // Whatever ends the loop, including an IOException, the finally closes the
                // encoder's stdin so the encoder can finish and read() can reach its end. An
                // IOException is kept for read() to throw.
                try {
                    // pumpPcm does the work in the loop condition. The loop ends when running is
                    // cleared, the PCM side closes, or pumpPcm reports the end.
                    while (isRunning() && isPcmOpen() && pumpPcm()) {
                        // keep pumping PCM into the encoder
                    }
                } catch (IOException err) {
                    LOG.error("Error writing to Native Ogg encoder.", err);
                    error = err;
                } finally {
                    // Ensure the encoder's input stream is closed
                    try { closePcmIn(); } catch (IOException err) {
                        LOG.error("Error closing outStream to Native Ogg encoder.", err); 
                    }
                }
            }            
        }
    }    
    
    public static final class AudioConversionException extends Exception {
        static final long serialVersionUID = -8884675629495694682L;
        
        /**
         * The wrapped exception is not passed to super, so getCause() is null. getMessage and
         * printStackTrace are overridden to show it.
         */
        private final Exception _origException;
        
        /**
         * @param origException the wrapped exception
         */
        public AudioConversionException(final Exception origException) {
            _origException = origException;
        }

        /* (non-Javadoc)
         * @see java.lang.Throwable#getMessage()
         */
        @Override
        public String getMessage() {
            // Null-safe: a null wrapped exception gives "Original Exception: is null".
            return "Original Exception: " + (_origException == null
                ? "is null"
                : _origException.getMessage());
        }

        /* (non-Javadoc)
         * @see java.lang.Throwable#printStackTrace()
         */
        @Override
        public void printStackTrace() {
            // Goes through the PrintStream overload so output to System.err includes the wrapped
            // trace.
            this.printStackTrace(System.err);
        }

        /* (non-Javadoc)
         * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
         */
        @Override
        public void printStackTrace(final PrintStream writer) {
            if (_origException == null) {
                writer.println("Original Exception is null.");
            } else {
                _origException.printStackTrace(writer);
            }
            // The wrapped trace prints first, then this exception's own trace.
            super.printStackTrace(writer);
        }

        /* (non-Javadoc)
         * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
         */
        @Override
        public void printStackTrace(final PrintWriter writer) {
            if (_origException == null) {
                writer.println("Original Exception is null.");
            } else {
                _origException.printStackTrace(writer);
            }
            super.printStackTrace(writer);
        }
    }    
}
