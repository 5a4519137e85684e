/*
 * Replacement for the native-call library: one UTF-16 code unit.
 */
package com.jniwrapper;

public class WideChar extends Parameter {
    public WideChar() {
        super(2);
    }

    public char getValue() {
        return (char) memory.getShort(0);
    }
}
