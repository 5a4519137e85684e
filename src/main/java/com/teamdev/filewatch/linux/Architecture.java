package com.teamdev.filewatch.linux;

/**
 * Detected once from os.arch. Any value other than "amd64", "i386" or "aarch64" (for example
 * "x86") yields undefined, so forArchitecture returns null and the glibc lookup fails.
 */
enum Architecture {
    undefined("", ""),
    /**
     * The second value is the tag GlibcLocator looks for in ldconfig output.
     */
    x86_64("amd64", "x86-64"),
    i386("i386", ""),
    aarch64("aarch64", "AArch64");

    private final String libraryName;
    private final String osArch;
    private static final Architecture detected;

    static {
        String osarch = System.getProperty("os.arch");
        Architecture res = undefined;
        if (osarch.equals(x86_64.osArch)) {
            res = x86_64;
        } else if (osarch.equals(i386.osArch)) {
            res = i386;
        } else if (osarch.equals(aarch64.osArch)) {
            res = aarch64;
        }
        detected = res;
    }

    Architecture(String osArch, String libraryName) {
        this.libraryName = libraryName;
        this.osArch = osArch;
    }

    public final String getLibraryName() {
        return libraryName;
    }

    public static Architecture current() {
        return detected;
    }
}
