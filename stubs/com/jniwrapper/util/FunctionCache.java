/*
 * Replacement for the native-call library: the functions and global variables of one native
 * library, loaded through JNA when first used.
 */
package com.jniwrapper.util;

import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.sun.jna.NativeLibrary;

import java.util.HashMap;
import java.util.Map;

public class FunctionCache {
    private final String libraryName;
    private final Map<String, Function> functions = new HashMap<String, Function>();
    private NativeLibrary library;

    public FunctionCache(String library) {
        this.libraryName = library;
    }

    public synchronized Function getFunction(String name) {
        Function function = functions.get(name);
        if (function == null) {
            function = new Function(library().getFunction(name));
            functions.put(name, function);
        }
        return function;
    }

    /**
     * Makes the parameter a view of the named variable, so it reads the variable's live value.
     */
    public synchronized void getVariable(String name, Parameter parameter) {
        parameter.attach(library().getGlobalVariableAddress(name));
    }

    private NativeLibrary library() {
        if (library == null) {
            library = NativeLibrary.getInstance(libraryName);
        }
        return library;
    }
}
