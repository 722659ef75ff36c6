package org.synorel.util.classutil;

import java.io.Serializable;

/**
 * Base of type-safe constants: each constant is made with its name, which toString() gives.
 */
public abstract class ConstantObject implements Serializable {
    static final long serialVersionUID = 2071846513069871304L;

    private final String name;

    protected ConstantObject(final String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
