/*
 * Replacement for the native-call library: a 8-byte unsigned integer.
 */
package com.jniwrapper;

public class UInt64 extends IntegerParameter {
    public UInt64() {
        super(8, false, 0);
    }
}
