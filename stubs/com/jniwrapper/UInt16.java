/*
 * Replacement for the native-call library: a 2-byte unsigned integer.
 */
package com.jniwrapper;

public class UInt16 extends IntegerParameter {
    public UInt16() {
        super(2, false, 0);
    }
}
