/*
 * Replacement for the native-call library: a returned pointer to a C string owned by native code.
 */
package com.jniwrapper;

public class ExternalStringPointer extends Pointer.Void {
    public ExternalStringPointer(boolean unicode) {
    }

    public String readString() {
        return isNull() ? null : new com.sun.jna.Pointer(getValue()).getString(0);
    }
}
