/*
 * Replacement for the native-call library: finds the native library this replacement runs on
 * (JNA's jnidispatch) in java.library.path.
 */
package com.jniwrapper;

import java.io.File;

public class Library {
    public static final String NATIVE_CODE = "jnidispatch";
    public static final String NATIVE_NAME = System.mapLibraryName(NATIVE_CODE);

    private static final Library defaultLoader = new Library();

    public static Library getDefaultLibraryLoader() {
        return defaultLoader;
    }

    /**
     * Returns the named library's file from the first folder of java.library.path (read now) that
     * holds it, or null.
     */
    public File findLibrary(String name) {
        String path = System.getProperty("java.library.path", "");
        for (String folder : path.split(File.pathSeparator)) {
            File file = new File(folder, System.mapLibraryName(name));
            if (!folder.isEmpty() && file.isFile()) {
                return file;
            }
        }
        return null;
    }
}
