/*
 * Replacement for the native-call library: a native library that cannot be found.
 */
package com.jniwrapper;

public class LibraryNotFoundException extends RuntimeException {
    public LibraryNotFoundException(String message) {
        super(message);
    }
}
