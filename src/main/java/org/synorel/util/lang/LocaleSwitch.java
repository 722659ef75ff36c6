package org.synorel.util.lang;

import java.util.Locale;

/**
 * Remembers the default locale as it was before the program changed it.
 */
public final class LocaleSwitch {

    private static final Locale ORIG_LOCALE = Locale.getDefault();

    private LocaleSwitch() {
    }

    /**
     * @return the default locale when this class was loaded
     */
    public static Locale getOrigLocale() {
        return ORIG_LOCALE;
    }
}
