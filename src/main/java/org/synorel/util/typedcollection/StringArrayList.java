/*
 * An ArrayList of Strings that can hand back its contents as a String array, in list order.
 */
package org.synorel.util.typedcollection;

import java.util.ArrayList;

/**
 * A list of Strings.
 */
public class StringArrayList extends ArrayList<String> {
    static final long serialVersionUID = -4216390174421956837L;

    public String[] toArrayString() {
        return toArray(new String[0]);
    }
}
