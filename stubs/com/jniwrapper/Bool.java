/*
 * Replacement for the native-call library: a C boolean held in a 4-byte int, passed by value.
 */
package com.jniwrapper;

public class Bool extends Parameter {
    public Bool() {
        this(false);
    }

    public Bool(boolean value) {
        super(4);
        memory.setInt(0, value ? 1 : 0);
    }

    public boolean getValue() {
        return memory.getInt(0) != 0;
    }

    @Override
    Object toNative() {
        return memory.getInt(0);
    }
}
