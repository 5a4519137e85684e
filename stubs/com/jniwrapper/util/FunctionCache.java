/*
 * Replacement for the native-call library: the functions and global variables of one native
 * library, loaded through JNA when first used; a library JNA cannot load is served by its stand-in.
 */
package com.jniwrapper.util;

import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.StandIn;
import com.sun.jna.NativeLibrary;

import java.util.HashMap;
import java.util.Map;

public class FunctionCache {
    private final String libraryName;
    private final Map<String, Function> functions = new HashMap<String, Function>();
    private NativeLibrary library;
    private StandIn standIn;

    public FunctionCache(String library) {
        this.libraryName = library;
    }

    public synchronized Function getFunction(String name) {
        Function function = functions.get(name);
        if (function == null) {
            function = load() ? new Function(library.getFunction(name)) : new Function(standIn, name);
            functions.put(name, function);
        }
        return function;
    }

    /**
     * Makes the parameter a view of the named variable, so it reads the variable's live value.
     */
    public synchronized void getVariable(String name, Parameter parameter) {
        parameter.attach(load() ? library.getGlobalVariableAddress(name) : standIn.getVariable(name));
    }

    /**
     * Loads the library once; false when its stand-in serves it.
     */
    private boolean load() {
        if (library == null && standIn == null) {
            try {
                library = NativeLibrary.getInstance(libraryName);
            } catch (UnsatisfiedLinkError e) {
                standIn = StandIn.forLibrary(libraryName, e);
            }
        }
        return library != null;
    }
}
