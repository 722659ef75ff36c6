package org.synorel.util.classutil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class and resource helpers.
 */
public final class ClassUtil {

    private static final StackWalker WALKER =
        StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private ClassUtil() {
    }

    /**
     * @param name file name, relative to the package of the calling class
     * @return stream of the resource that lies beside the calling class
     * @throws IOException if there is no such resource
     */
    public static InputStream loadFileFromCallersClassDirectory(final String name) throws IOException {
        final Class<?> caller = WALKER.getCallerClass();
        final InputStream in = caller.getResourceAsStream(name);
        if (in == null) {
            throw new FileNotFoundException(name + " not found beside " + caller.getName());
        }
        return in;
    }
}
