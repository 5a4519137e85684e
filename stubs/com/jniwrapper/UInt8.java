/*
 * Replacement for the native-call library: a 1-byte unsigned integer.
 */
package com.jniwrapper;

public class UInt8 extends IntegerParameter {
    public UInt8() {
        super(1, false, 0);
    }
}
