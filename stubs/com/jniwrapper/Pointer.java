/*
 * Replacement for the native-call library: a pointer to another parameter, passed as that
 * parameter's address (NULL for no referent).
 */
package com.jniwrapper;

import com.sun.jna.Native;

public class Pointer extends Parameter {
    private final Parameter referent;

    public Pointer(Parameter referent) {
        super(Native.POINTER_SIZE);
        this.referent = referent;
    }

    public Pointer(Parameter referent, boolean nullable) {
        this(referent);
    }

    @Override
    Object toNative() {
        return referent == null ? null : referent.memory;
    }

    /**
     * A pointer-sized value of its own, such as a handle, passed by value.
     */
    public static class Void extends IntegerParameter {
        public Void() {
            super(Native.POINTER_SIZE, true, 0);
        }

        public boolean isNull() {
            return getValue() == 0;
        }
    }
}
