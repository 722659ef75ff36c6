/*
 * Tests AudioRecorderJavasoundVorbisNative: its Speex-to-Ogg Vorbis conversions, its Speex
 * decoding stream, the command lines it gives the native encoder, and how it locates native files
 * by platform. Most tests write a Speex file of seeded noise into a JUnit temporary folder.
 * Durations are checked two ways: by reading the Ogg with a Vorbis reader, and by decoding it
 * through Java Sound. Tests that change system properties (the encoder folder, os.name, os.arch)
 * restore them in finally blocks.
 */
package org.synorel.iset.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.sound.sampled.AudioInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.synorel.iset.audio.nativelib.NativeJarLoaderAudio;

/**
 * Speex files to Ogg Vorbis with the native tools.
 */
class SpeexToVorbisTest {

    /**
     * JUnit gives each test its own folder, so the repeated name talk.spx never collides between
     * tests.
     */
    @TempDir
    File dir;

    /**
     * Writes millis of 16 kHz noise as Speex. For example, 2000 ms gives 32000 samples before
     * encoding.
     */
    private File spx(String name, int millis) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), TestAudio.speex(TestAudio.noise(16000, millis), 16000));
        return file;
    }

    /**
     * Converts the reader's millisecond duration to seconds, so 2000 becomes 2.0.
     */
    private static double oggSeconds(File ogg) throws Exception {
        return new com.jcraft.jorbis.VorbisByteArray(Files.readAllBytes(ogg.toPath())).getDurationMillis() / 1000.0;
    }

    @Test
    void streamedConversionWritesAnOggOfTheSameLengthBesideTheSpeex() throws Exception {
        File ogg = AudioRecorderJavasoundVorbisNative.convertFileSpeexToVorbis(spx("talk.spx", 2000));
        // The Ogg is expected in the same folder, with the .spx extension replaced by .ogg.
        assertEquals(new File(dir, "talk.ogg"), ogg);
        assertEquals(2.0, oggSeconds(ogg), 0.1);
        // Decoding through Java Sound is checked with a looser tolerance (0.5 s) than the length
        // read from the Ogg (0.1 s).
        assertEquals(2.0, TestAudio.seconds(Files.readAllBytes(ogg.toPath())), 0.5);
    }

    @Test
    void conversionThroughATemporaryWavWritesTheSameLength() throws Exception {
        // The null argument means no listener is told about recovery.
        File ogg = AudioRecorderJavasoundVorbisNative.convertFileSpeexToVorbisNoStreams(spx("talk.spx", 2000), null);
        assertEquals(2.0, oggSeconds(ogg), 0.1);
    }

    @Test
    void speexStreamDecodesToPcm() throws Exception {
        AudioInputStream in = AudioRecorderJavasoundVorbisNative.getSpeexAudioInputStream(spx("talk.spx", 1000));
        assertEquals(AudioRecorderJavasound.FORMAT_SPEEX_16000.toString(), in.getFormat().toString());
        // 1000 ms at 16 kHz is 16000 frames. The tolerance of 640 frames allows 40 ms of
        // difference.
        assertEquals(16000, in.getFrameLength(), 640);
        in.close();
    }

    @Test
    void damagedSpeexFallsBackToTheNativeDecoderAndTellsTheListener() throws Exception {
        File spx = spx("damaged.spx", 3000);
        byte[] bytes = Files.readAllBytes(spx.toPath());
        // break the capture pattern of an Ogg page half way through
        int page = new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("OggS", bytes.length / 2);
        bytes[page] = 'X';
        Files.write(spx.toPath(), bytes);
        List<Object> told = new ArrayList<>();
        File ogg = AudioRecorderJavasoundVorbisNative.convertFileSpeexToVorbisNoStreams(spx,
            (f, recovered, e) -> told.add(List.of(f, recovered)));
        assertEquals(List.of(List.of(spx, true)), told);
        // More than one of the three seconds must survive the corrupted page.
        assertTrue(oggSeconds(ogg) > 1.0, "" + oggSeconds(ogg));
    }

    /** Runs the conversion with a tool folder whose oggenc only notes its arguments. */
    private List<String> encoderArguments(ThrowingRunnable run) throws Exception {
        // Builds a fake tool folder. Each script writes its space-joined arguments to args.txt
        // beside itself and drains stdin, so a caller writing to it does not block.
        File tools = new File(dir, "tools");
        tools.mkdir();
        for (String tool : new String[] {"oggenc", "speexdec"}) {
            File script = new File(tools, tool);
            Files.writeString(script.toPath(), "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/args.txt\"\ncat > /dev/null\n");
            // Without the execute bit the process could not be started; the scripts also need
            // /bin/sh.
            script.setExecutable(true);
        }
        String dirProperty = AudioRecorderJavasoundVorbisNative.PROPNAME_OGG_ENCODER_DIR;
        String kept = System.getProperty(dirProperty);
        // Points the encoder folder at the fake tools, so the conversion runs them instead of real
        // binaries.
        System.setProperty(dirProperty, tools.getPath());
        try {
            run.run();
        } finally {
            System.setProperty(dirProperty, kept);
        }
        // Both scripts overwrite the same args.txt, so this list comes from whichever ran last.
        // Splitting on single spaces would break an argument that contains a space into several.
        return List.of(Files.readString(new File(tools, "args.txt").toPath()).trim().split(" "));
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void encodeCommandsAskForQualityOrBitRateAndResampleRawInput() throws Exception {
        File spx = spx("talk.spx", 500);
        File ogg = new File(dir, "talk.ogg");
        List<String> quality = encoderArguments(
            () -> AudioRecorderJavasoundVorbisNative.convertFileSpeexToVorbisNoStreams(spx, ogg, true, 4, null));
        assertTrue(quality.containsAll(List.of("-o", ogg.getAbsolutePath(), "--quiet", "--quality=4")), quality.toString());
        assertTrue(quality.stream().noneMatch(a -> a.startsWith("--bitrate") || a.equals("--resample")), quality.toString());
        List<String> bitRate = encoderArguments(
            () -> AudioRecorderJavasoundVorbisNative.convertFileSpeexToVorbisNoStreams(spx, ogg, false, 4, null));
        assertTrue(bitRate.containsAll(List.of("--bitrate=32", "--max-bitrate=32")), bitRate.toString());
        assertTrue(bitRate.stream().noneMatch(a -> a.startsWith("--quality")), bitRate.toString());

        List<String> raw = encoderArguments(() -> AudioRecorderJavasoundVorbisNative.createPcmToOggStream(16, 1, true, 16000,
            TestAudio.stream(TestAudio.tone(16000, 100), 16000), null).readAllBytes());
        // For raw PCM, the whole argument list is checked in order: input from stdin, the raw
        // sample layout, quality 2 and resampling to 22050.
        assertEquals(List.of("-", "--quiet", "--raw", "--raw-bits=16", "--raw-chan=1", "--raw-rate=16000",
            "--raw-endianness", "1", "--quality=2", "--resample", "22050"), raw);
    }

    @Test
    void nativeFolderFollowsThePlatformAndArchitecture() {
        String name = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        try {
            // Uses the real os properties, so this assertion expects a Unix-like host whose
            // architecture maps to x86.
            assertEquals("nix/x86/bin", AudioRecorderJavasoundVorbisNative.getNativeJarEntryDirPrefix(
                AudioRecorderJavasoundVorbisNative.NativeFileType.EXECUTABLE));
            System.setProperty("os.arch", "sparcv9");
            assertEquals("nix/sparc/lib", AudioRecorderJavasoundVorbisNative.getNativeJarEntryDirPrefix(
                AudioRecorderJavasoundVorbisNative.NativeFileType.LIBRARY));
            // A Windows name gives a bin folder with no architecture part.
            System.setProperty("os.name", "Windows 10");
            assertEquals("win/bin", AudioRecorderJavasoundVorbisNative.getNativeJarEntryDirPrefix(
                AudioRecorderJavasoundVorbisNative.NativeFileType.EXECUTABLE));
        } finally {
            System.setProperty("os.name", name);
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    void nativeFilesAreListedFromAJarInAFolderWithASpace() throws Exception {
        // The space makes the jar's URL carry an escaped character, which the listing must handle.
        File jar = new File(new File(dir, "with space"), "audio.jar");
        jar.getParentFile().mkdir();
        // Copies the compiled main classes, from wherever NativeJarLoaderAudio was loaded, into
        // the jar.
        Path classes = Path.of(NativeJarLoaderAudio.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                Files.copy(file, out);
            }
            // An empty entry is enough for it to be listed at the Unix x86 executable path.
            out.putNextEntry(new JarEntry("nix/x86/bin/oggenc"));
        }
        URL[] path = {jar.toURI().toURL(), Logger.class.getProtectionDomain().getCodeSource().getLocation()};
        // With the platform loader as parent, the classes come from the jar and not from the test
        // class path. SLF4J is added because that code needs it.
        try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            // Reflection is needed because classes loaded here differ from the ones this test was
            // compiled against.
            Class<?> type = loader.loadClass(AudioRecorderJavasoundVorbisNative.NativeFileType.class.getName());
            Method urls = loader.loadClass(AudioRecorderJavasoundVorbisNative.class.getName())
                .getDeclaredMethod("getNativeFileUrls", type);
            urls.setAccessible(true);
            // Static call with that loader's own EXECUTABLE constant.
            URL[] found = (URL[]) urls.invoke(null, type.getField("EXECUTABLE").get(null));
            assertEquals(1, found.length);
            assertTrue(found[0].toString().endsWith("audio.jar!/nix/x86/bin/oggenc"), found[0].toString());
        }
    }

    @Test
    void aNameWithoutSpxIsRefused() {
        // The name lacks .spx, and the file does not exist.
        assertThrows(IllegalArgumentException.class,
            () -> AudioRecorderJavasoundVorbisNative.convertFileSpeexToVorbis(new File(dir, "talk.wav")));
    }
}
