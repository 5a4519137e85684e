/*
 * Replacement for the native-call library: a native function, called through JNA or, for a library
 * this machine lacks, through its stand-in.
 */
package com.jniwrapper;

import com.sun.jna.Native;

import java.lang.reflect.Method;

public class Function {
    private final com.sun.jna.Function function;
    private final StandIn standIn;
    private final Method method;

    public Function(com.sun.jna.Function function) {
        this.function = function;
        this.standIn = null;
        this.method = null;
    }

    /**
     * A function of a stand-in library: the stand-in's method of the same name.
     */
    public Function(StandIn standIn, String name) {
        this.function = null;
        this.standIn = standIn;
        this.method = standIn.method(name);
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
        if (standIn != null) {
            return standIn.call(method, returnValue, nativeArgs);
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
