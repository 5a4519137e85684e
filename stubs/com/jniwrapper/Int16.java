/*
 * Replacement for the native-call library: a 2-byte signed integer.
 */
package com.jniwrapper;

public class Int16 extends IntegerParameter {
    public Int16() {
        super(2, true, 0);
    }
}
