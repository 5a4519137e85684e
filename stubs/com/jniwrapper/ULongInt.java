/*
 * Replacement for the native-call library: a C long, unsigned, as wide as the platform's.
 */
package com.jniwrapper;

import com.sun.jna.Native;

public class ULongInt extends IntegerParameter {
    public ULongInt() {
        super(Native.LONG_SIZE, false, 0);
    }
}
