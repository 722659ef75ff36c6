/*
 * Gives static access to one recorder object whose concrete class is chosen by name and created by
 * reflection. Each static operation (record, stop, stream, listeners, shutdown) calls
 * getInstance() and forwards to an abstract underscore method that the subclass implements. A
 * static creating flag, set only around the reflective constructor call, lets the constructor
 * reject any other construction. setImplClassName and resetImpl drop the current instance, so the
 * next static call builds the newly named class. Shutdown also stops the audio problem detector.
 */
package org.synorel.iset.audio;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.synorel.audiodsp.AudioDSPListener;

public abstract class AudioRecorder {

    private final static String DEFAULT_CLASS_NAME = AudioRecorderJavasound.class.getName();

    /**
     * The class named here must be an AudioRecorder subclass with a public no-argument
     * constructor, because createInstance uses Class.forName and getConstructor().
     */
    private static String implClassName = DEFAULT_CLASS_NAME;
    private static boolean creating = false;

    private static synchronized boolean isCreating() {
        return creating;
    }

    private static synchronized void setCreating(boolean creating) {
        AudioRecorder.creating = creating;
    }

    /**
     * A null name is rejected before anything changes. Otherwise the current instance is dropped,
     * so after setImplClassName("X") the next record() call creates an X.
     */
    static synchronized void setImplClassName(String singletonClassname) {
        if (singletonClassname == null) {
            throw new IllegalArgumentException("singletonClassname parameter must not be null.");
        }
        resetImpl();
        implClassName = singletonClassname;
    }

    private static synchronized String getImplClassName() {
        return implClassName;
    }

    static synchronized void resetImpl() {
        implClassName = DEFAULT_CLASS_NAME;
        instance = null;
    }

    private static AudioRecorder instance;

    /**
     * All static entry points funnel through here. The lock is the class monitor, which
     * createInstance and the creating accessors also use; the lock is reentrant, so those nested
     * calls do not block.
     */
    private static synchronized AudioRecorder getInstance() throws AudioRecorderException {
        if (instance == null) {
            setInstance(createInstance());
        }
        return instance;
    }

    private static void setInstance(AudioRecorder instance) {
        AudioRecorder.instance = instance;
    }

    private static synchronized AudioRecorder createInstance() throws AudioRecorderException {
        // Guards against a second singleton; getInstance only calls this when instance is null.
        if (instance != null) {
            throw new AudioRecorderException(
                    new IllegalStateException("A singleton instance already exists: " + instance.toString()));
        } else {
            final String classname = getImplClassName();
            if (classname == null) {
                throw new AudioRecorderException(
                        new IllegalStateException("Missing singleton implementation class name."));
            } else {

                Class c;
                Constructor co;

                try {
                    c = Class.forName(classname);
                } catch (ClassNotFoundException e) {
                    throw new AudioRecorderException(e);
                }

                try {
                    co = c.getConstructor();
                } catch (NoSuchMethodException e) {
                    throw new AudioRecorderException(e);
                }

                // lets the constructor check that it is being called from here
                setCreating(true);
                // Every reflective failure, including an exception thrown by the subclass
                // constructor, is wrapped in AudioRecorderException. The finally block clears the
                // flag even on failure, so a later direct construction is still rejected.
                try {
                    return (AudioRecorder) co.newInstance();
                } catch (InstantiationException e) {
                    throw new AudioRecorderException(e);
                } catch (IllegalAccessException e) {
                    throw new AudioRecorderException(e);
                } catch (IllegalArgumentException e) {
                    throw new AudioRecorderException(e);
                } catch (InvocationTargetException e) {
                    throw new AudioRecorderException(e);
                } finally {
                    setCreating(false);
                }

            }
        }
    }

    /**
     * Subclass constructors run this first, so any `new` outside createInstance throws
     * IllegalStateException.
     */
    AudioRecorder() {
        if (!isCreating()) { // only createInstance() may construct the singleton
            throw new IllegalStateException("Invalid attempt to call singleton constructor.");
        }
    }

    private AudioUtil.AudioDataFormat dataFormat;

    /**
     * The format is stored on the current instance. A later setImplClassName or resetImpl builds a
     * new instance, which starts with a null format.
     */
    static void setDataFormat(AudioUtil.AudioDataFormat newDataFormat) throws AudioRecorderException {
        getInstance().storeDataFormat(newDataFormat);
    }

    private void storeDataFormat(AudioUtil.AudioDataFormat newDataFormat) {
        this.dataFormat = newDataFormat;
    }

    final AudioUtil.AudioDataFormat getDataFormat() {
        return dataFormat;
    }

    public static void record() throws AudioRecorderException {
        getInstance()._record();
    }

    abstract void _record() throws AudioRecorderException;

    static boolean isRecording() throws AudioRecorderException {
        return getInstance()._isRecording();
    }

    abstract boolean _isRecording() throws AudioRecorderException;

    static void stop() throws AudioRecorderException {
        getInstance()._stop();
    }

    abstract void _stop();

    static InputStream getInputStream() throws AudioRecorderException {
        return getInstance()._getInputStream();
    }

    abstract InputStream _getInputStream();

    /**
     * The order is stop recording, then shut down the implementation, then stop the problem
     * detector.
     */
    static void shutdown() throws AudioRecorderException {
        getInstance()._stop();
        getInstance()._shutdown();
        AudioProcessing.stopProblemDetector();
    }

    abstract void _shutdown() throws AudioRecorderException;

    private final ArrayList<AudioUtil.UpdateListenerAdapter> listeners = new ArrayList<AudioUtil.UpdateListenerAdapter>();

    final List<AudioUtil.UpdateListenerAdapter> getListeners() {
        return listeners;
    }

    /**
     * The implementation hook and the local list are updated together under the list's lock, so
     * they change as one step.
     */
    static void addUpdateListener(AudioUtil.UpdateListenerAdapter listener) throws AudioRecorderException {
        synchronized (getInstance().getListeners()) {
            getInstance()._addUpdateListener(listener);
            getInstance().getListeners().add(listener);
        }
    }

    abstract void _addUpdateListener(AudioUtil.UpdateListenerAdapter listener);

    static void removeUpdateListener(AudioUtil.UpdateListenerAdapter listener) throws AudioRecorderException {
        synchronized (getInstance().getListeners()) {
            getInstance()._removeUpdateListener(listener);
            getInstance().getListeners().remove(listener);
        }
    }

    abstract void _removeUpdateListener(AudioUtil.UpdateListenerAdapter listener);

    /**
     * The DSP listener is static, so it survives a change of the implementation class.
     */
    private static AudioDSPListener dspListener;

    static void setDspListener(AudioDSPListener listener) {
        dspListener = listener;
    }

    static AudioDSPListener getDspListener() {
        return dspListener;
    }

    static final class AudioRecorderException extends Exception {

        static final long serialVersionUID = 2416783221977220772L;

        /**
         * The wrapped cause is held here instead of being passed to the superclass, so getCause()
         * stays null. getMessage and the printStackTrace overrides report this field instead.
         */
        private final Exception _origException;

        public AudioRecorderException(Exception e) {
            super();
            _origException = e;
        }

        @Override
        public String getMessage() {
            // For example, wrapping a ClassNotFoundException with message "Foo" gives "Original
            // Exception: Foo"; wrapping null gives "Original Exception: is null".
            return "Original Exception: " + (_origException == null ? "is null" : _origException.getMessage());
        }

        @Override
        public void printStackTrace() {
            printStackTrace(System.err);
        }

        @Override
        public void printStackTrace(PrintStream s) {
            // The original trace is printed before this exception's own trace.
            if (_origException == null) {
                s.println("Original Exception is null.");
            } else {
                _origException.printStackTrace(s);
            }
            super.printStackTrace(s);
        }

        @Override
        public void printStackTrace(PrintWriter s) {
            if (_origException == null) {
                s.println("Original Exception is null.");
            } else {
                _origException.printStackTrace(s);
            }
            super.printStackTrace(s);
        }
    }
}
