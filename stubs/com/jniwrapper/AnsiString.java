/*
 * Replacement for the native-call library: a NUL-terminated byte string held inline.
 */
package com.jniwrapper;

import java.nio.charset.StandardCharsets;

public class AnsiString extends Parameter {
    public AnsiString(String value) {
        this(value.getBytes(StandardCharsets.UTF_8));
    }

    public AnsiString(int length) {
        super(length);
    }

    public AnsiString(byte[] value) {
        super(value.length + 1);
        memory.write(0, value, 0, value.length);
    }

    @Override
    int getAlignment() {
        return 1;
    }

    @Override
    public String toString() {
        byte[] bytes = toBytes();
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }
}
