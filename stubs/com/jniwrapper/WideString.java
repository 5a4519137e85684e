/*
 * Replacement for the native-call library: a NUL-terminated UTF-16 string held inline.
 */
package com.jniwrapper;

import java.nio.charset.StandardCharsets;

public class WideString extends Parameter {
    private static final int DEFAULT_MAX_LENGTH = 1024;

    public WideString() {
        super(DEFAULT_MAX_LENGTH * 2);
    }

    public WideString(String value) {
        super((value.length() + 1) * 2);
        byte[] bytes = value.getBytes(StandardCharsets.UTF_16LE);
        memory.write(0, bytes, 0, bytes.length);
    }

    /**
     * The capacity in characters, the terminating NUL included.
     */
    public int getMaxLength() {
        return getLength() / 2;
    }

    public String getValue() {
        byte[] bytes = toBytes();
        int end = 0;
        while (end + 1 < bytes.length && (bytes[end] != 0 || bytes[end + 1] != 0)) {
            end += 2;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_16LE);
    }

    @Override
    int getAlignment() {
        return 2;
    }
}
