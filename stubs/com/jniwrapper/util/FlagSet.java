/*
 * Replacement for the native-call library: a set of bit flags.
 */
package com.jniwrapper.util;

public class FlagSet {
    private long flags;

    protected void setupFlag(long flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public long getFlags() {
        return flags;
    }
}
