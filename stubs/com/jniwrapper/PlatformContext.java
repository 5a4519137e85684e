/*
 * Replacement for the native-call library: facts about the platform.
 */
package com.jniwrapper;

import com.sun.jna.Platform;

public final class PlatformContext {
    private PlatformContext() {
    }

    /**
     * Whether the platform takes the UTF-16 ("W") API: every Windows since NT.
     */
    public static boolean isUnicode() {
        return Platform.isWindows();
    }
}
