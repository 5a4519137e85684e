/*
 * Replacement for the native-call library: a C long, signed, as wide as the platform's.
 */
package com.jniwrapper;

import com.sun.jna.Native;

public class LongInt extends IntegerParameter {
    public LongInt() {
        super(Native.LONG_SIZE, true, 0);
    }
}
