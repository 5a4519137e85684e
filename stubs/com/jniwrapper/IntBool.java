/*
 * Replacement for the native-call library: a 4-byte signed integer.
 */
package com.jniwrapper;

public class IntBool extends IntegerParameter {
    public IntBool() {
        super(4, true, 0);
    }
}
