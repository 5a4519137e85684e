/*
 * Stat structure layout for x86-64, with long integers for device, inode, link count, sizes and
 * the reserved tail. The array given to init fixes the native member order: mode, userId and
 * groupId from FileStat come after the link count, an Int pads before specialDevice, and three
 * reserved values close the structure. clone creates a fresh instance and copies this one's
 * contents with initFrom.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Int;
import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.ULongInt;

final class X86_64FileStat extends FileStat {
    private final ULongInt device = new ULongInt();
    private final ULongInt inode = new ULongInt();
    private final ULongInt hardLinkCount = new ULongInt();
    private final Int padding = new Int();
    private final ULongInt specialDevice = new ULongInt();
    private final LongInt fileSize = new LongInt();
    private final LongInt blockCount = new LongInt();
    private final LongInt reserved1 = new LongInt();
    private final LongInt reserved2 = new LongInt();
    private final LongInt reserved3 = new LongInt();

    protected X86_64FileStat() {
        init(new Parameter[]{device, inode, hardLinkCount, mode, userId,
                groupId, padding, specialDevice, fileSize, blockSize,
                blockCount, accessTime, modifyTime, changeTime, reserved1,
                reserved2, reserved3}, (short) 8);
    }

    @Override
    public final Object clone() {
        X86_64FileStat stat = new X86_64FileStat();
        stat.initFrom(this);
        return stat;
    }
}
