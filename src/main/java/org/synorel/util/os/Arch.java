/*
 * Maps the os.arch property to one of two shared constants: any value starting with sparc, in any
 * case, gives SPARC, and anything else, including a missing property, gives OTHER.
 */
package org.synorel.util.os;

import org.synorel.util.classutil.ConstantObject;

/**
 * The processor architecture, from the system property os.arch.
 */
public final class Arch extends ConstantObject {
    static final long serialVersionUID = 5380719234316618273L;

    public static final Arch SPARC = new Arch("sparc");
    public static final Arch OTHER = new Arch("other");

    private Arch(final String name) {
        super(name);
    }

    public static Arch getArch() {
        return System.getProperty("os.arch", "").toLowerCase().startsWith("sparc") ? SPARC : OTHER;
    }
}
