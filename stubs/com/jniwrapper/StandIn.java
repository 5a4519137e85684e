/*
 * Replacement for the native-call library: the base of the plain stand-ins for native libraries
 * this machine lacks (kernel32, the macOS System library). A stand-in's native functions are its
 * public methods of the same name; each takes the call's native arguments (numbers, and
 * com.sun.jna.Pointer for addresses) and returns the function's result.
 */
package com.jniwrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.lang.reflect.Method;

public abstract class StandIn {
    private static final String MAC_SYSTEM = "/System/Library/Frameworks/System.framework/System";

    private final ThreadLocal<Integer> lastError = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    /**
     * Returns the stand-in for a library JNA could not load, or rethrows the load's failure.
     */
    public static StandIn forLibrary(String library, UnsatisfiedLinkError failure) {
        if (library.equals("kernel32")) {
            return new Kernel32StandIn();
        }
        if (library.equals(MAC_SYSTEM)) {
            return new MacSystemStandIn();
        }
        throw failure;
    }

    Method method(String name) {
        try {
            return getClass().getMethod(name, Object[].class);
        } catch (NoSuchMethodException e) {
            throw new UnsatisfiedLinkError(getClass().getSimpleName() + " has no function " + name);
        }
    }

    long call(Method method, Parameter returnValue, Object[] args) {
        long result;
        try {
            result = ((Number) method.invoke(this, (Object) args)).longValue();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
        if (returnValue != null) {
            if (returnValue.getLength() == 8) {
                returnValue.memory.setLong(0, result);
            } else {
                returnValue.memory.setInt(0, (int) result);
            }
        }
        return lastError.get();
    }

    /**
     * Records the calling thread's last error and returns the given failure result.
     */
    protected long fail(int error, long result) {
        lastError.set(error);
        return result;
    }

    /**
     * Returns the address of the named global variable.
     */
    public com.sun.jna.Pointer getVariable(String name) {
        throw new UnsatisfiedLinkError(getClass().getSimpleName() + " has no variable " + name);
    }

    /**
     * The file's inode, or -1 when it is gone.
     */
    static long inode(File file) {
        try {
            return ((Number) Files.getAttribute(file.toPath(), "unix:ino", LinkOption.NOFOLLOW_LINKS)).longValue();
        } catch (IOException e) {
            return -1;
        } catch (UnsupportedOperationException e) {
            return file.getAbsolutePath().hashCode();
        }
    }

    static long number(Object arg) {
        return ((Number) arg).longValue();
    }

    /**
     * Writes a NUL-terminated UTF-16 string of at most the given number of characters.
     */
    static int writeWide(com.sun.jna.Pointer target, String text, int maxChars) {
        String value = text.length() < maxChars ? text : text.substring(0, Math.max(0, maxChars - 1));
        byte[] bytes = (value + '\0').getBytes(StandardCharsets.UTF_16LE);
        target.write(0, bytes, 0, bytes.length);
        return value.length();
    }

    static String readWide(com.sun.jna.Pointer source) {
        StringBuilder text = new StringBuilder();
        for (long offset = 0; source.getShort(offset) != 0; offset += 2) {
            text.append((char) source.getShort(offset));
        }
        return text.toString();
    }
}
