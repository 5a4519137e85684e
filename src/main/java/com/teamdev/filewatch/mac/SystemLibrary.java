package com.teamdev.filewatch.mac;

import com.jniwrapper.util.FunctionCache;

/**
 * System library.
 */
final class SystemLibrary extends FunctionCache {

    /**
     * Static instance.
     */
    private static final SystemLibrary instance = new SystemLibrary();

    /**
     * Creates system library object.
     */
    private SystemLibrary() {
        // Every native function in this package is looked up in this one library.
        super("/System/Library/Frameworks/System.framework/System");
    }

    /**
     * Returns static instance.
     *
     * @return static instance.
     */
    public static SystemLibrary getInstance() {
        return instance;
    }
}
