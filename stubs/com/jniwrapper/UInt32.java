/*
 * Replacement for the native-call library: a 4-byte unsigned integer.
 */
package com.jniwrapper;

public class UInt32 extends IntegerParameter {
    public UInt32() {
        this(0);
    }

    public UInt32(long value) {
        super(4, false, value);
    }
}
