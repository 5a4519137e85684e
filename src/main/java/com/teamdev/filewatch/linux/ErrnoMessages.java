/*
 * Turns glibc's errno into readable text. The static block binds errnoValue to glibc's errno
 * variable once; getErrorMessage copies its current value into a new Int32 and returns the string
 * that strerror points to.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.ExternalStringPointer;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;

final class ErrnoMessages {
    private static Int32 errnoValue = new Int32();
    private static Function strerrorFunction;

    static {
        GlibcLocator.getInstance().getVariable("errno", errnoValue);
        strerrorFunction = GlibcLocator.getInstance().getFunction("strerror");
    }

    public static String getErrorMessage() {
        Int32 errno = new Int32((int) errnoValue.getValue());
        ExternalStringPointer message = new ExternalStringPointer(false);
        strerrorFunction.invoke(message, errno);
        return message.readString();
    }
}
