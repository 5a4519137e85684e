package com.teamdev.filewatch.mac;

import com.jniwrapper.ExternalStringPointer;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;

/**
 * OUTPUT ERROR NO.
 */
final class Errno {

    /**
     * OUTPUT ERROR NO. HOLDER.
     */
    private static Int32 errnoValue;

    /**
     * STRING ERROR FUNCTION
     */
    private static Function strerrorFunction;

    static {
        errnoValue = new Int32();
        // Binds to the library's errno variable, so the value read is the one current at call
        // time.
        SystemLibrary.getInstance().getVariable("errno", errnoValue);
        strerrorFunction = SystemLibrary.getInstance().getFunction("strerror");
    }

    /**
     * Returns retrieved string message by error number.
     *
     * @return string error message.
     */
    public static String getMessage() {
        // Must be called right after the failing call, before another native call can change
        // errno.
        final Int32 ret = new Int32((int) errnoValue.getValue());
        final ExternalStringPointer message = new ExternalStringPointer(false);
        strerrorFunction.invoke(message, ret);
        return message.readString();
    }
}
