/*
 * Finds the system C library and serves its functions and variables to the other classes through
 * one lazily built instance. On first use, getInstance runs findGlibcPath, which scans the output
 * of ldconfig -p for a libc entry tagged for the detected architecture. The instance is kept only
 * when that path exists on disk. While no instance exists, every call repeats the search and
 * throws LibraryNotFoundException if it fails.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.LibraryNotFoundException;
import com.jniwrapper.util.FunctionCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

final class GlibcLocator extends FunctionCache {
    private static GlibcLocator instance = null;

    private GlibcLocator(String libraryPath) {
        super(libraryPath);
    }

    public static GlibcLocator getInstance() {
        if (instance == null) {
            String glibcPath = findGlibcPath();
            boolean glibcExists = glibcPath != null;
            if (glibcExists) {
                File glibcFile = new File(glibcPath);
                glibcExists &= glibcFile.exists();
            }
            if (glibcExists) {
                instance = new GlibcLocator(glibcPath);
            }
        }
        if (instance == null) {
            throw new LibraryNotFoundException("Unable to locate glibc");
        }
        return instance;
    }

    private static String findGlibcPath() {
        try {
            String glibcPath = null;
            Process process = Runtime.getRuntime().exec("ldconfig -p ");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while (line != null) {
                // Only entries that start with a tab and libc.so are considered, and
                // hwcap-specific variants are skipped.
                if (line.startsWith("\tlibc.so") && !line.contains("hwcap")) {
                    boolean patternRecognized = false;
                    if (Architecture.current() == Architecture.x86_64) {
                        patternRecognized = line.contains(Architecture.x86_64.getLibraryName());
                    } else if (Architecture.current() == Architecture.i386) {
                        // On i386 the first libc line without the x86-64 tag is taken; on
                        // undefined architectures none match, the result is null and getInstance
                        // throws.
                        patternRecognized = !line.contains(Architecture.x86_64.getLibraryName());
                    } else if (Architecture.current() == Architecture.aarch64) {
                        patternRecognized = line.contains(Architecture.aarch64.getLibraryName());
                    }
                    if (patternRecognized) {
                        // The path follows the arrow: for a line ending in "(libc6,x86-64) =>
                        // /lib64/libc.so.6", pos + 3 skips "=> " and leaves /lib64/libc.so.6. The
                        // first recognized line wins.
                        int pos = line.indexOf("=>");
                        if (pos != -1) {
                            glibcPath = line.substring(pos + 3);
                            break;
                        }
                    }
                }
                line = reader.readLine();
            }
            reader.close();
            process.destroy();
            return glibcPath;
        } catch (IOException e) {
            throw new LibraryNotFoundException("Unable to locate glibc");
        }
    }
}
