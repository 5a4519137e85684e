/*
 * Replacement for the native-call library: a native function, called through JNA.
 */
package com.jniwrapper;

import com.sun.jna.Native;

public class Function {
    private final com.sun.jna.Function function;

    public Function(com.sun.jna.Function function) {
        this.function = function;
    }

    /**
     * Calls the function and writes its result into returnValue (null ignores it).
     *
     * @return the calling thread's last error (errno) after the call
     */
    public long invoke(Parameter returnValue, Parameter... args) {
        Object[] nativeArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            nativeArgs[i] = args[i].toNative();
        }
        if (returnValue == null) {
            function.invoke(Void.class, nativeArgs);
        } else if (returnValue.getLength() == 8) {
            returnValue.memory.setLong(0, function.invokeLong(nativeArgs));
        } else {
            returnValue.memory.setInt(0, function.invokeInt(nativeArgs));
        }
        return Native.getLastError();
    }
}
