/*
 * Common part of the native stat structure filled by __lxstat64: the mode, owner, block size and
 * time fields shared by the layouts, plus type tests on mode. forArchitecture picks the subclass
 * whose member order matches the detected architecture, and returns null when the architecture is
 * undefined.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.LongInt;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

abstract class FileStat extends Structure {
    protected final UInt32 mode = new UInt32();
    protected final UInt32 userId = new UInt32();
    protected final UInt32 groupId = new UInt32();
    protected final LongInt blockSize = new LongInt();
    protected final TimeSpec accessTime = new TimeSpec();
    protected final TimeSpec modifyTime = new TimeSpec();
    protected final TimeSpec changeTime = new TimeSpec();

    public final boolean isDirectory() {
        // The file-type bits are masked with 0xF000: for mode 0x41ED the result is 0x4000, so it
        // is a directory, while 0xA1FF gives 0xA000, a symbolic link.
        return (mode.getValue() & 0xF000) == 0x4000;
    }

    public final boolean isSymbolicLink() {
        return (mode.getValue() & 0xF000) == 0xA000;
    }

    public static FileStat forArchitecture() {
        FileStat stat = null;
        if (Architecture.current() == Architecture.i386) {
            stat = new I386FileStat();
        } else if (Architecture.current() == Architecture.x86_64) {
            stat = new X86_64FileStat();
        } else if (Architecture.current() == Architecture.aarch64) {
            stat = new AArch64FileStat();
        }
        return stat;
    }
}
