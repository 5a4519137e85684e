/*
 * Replacement for the native-call library: a 8-byte signed integer.
 */
package com.jniwrapper;

public class Int64 extends IntegerParameter {
    public Int64() {
        super(8, true, 0);
    }
}
