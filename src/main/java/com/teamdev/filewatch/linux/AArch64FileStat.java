package com.teamdev.filewatch.linux;

import com.jniwrapper.Int32;
import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.UInt32;
import com.jniwrapper.ULongInt;

/**
 * Field order must match the generic layout __lxstat64 fills on aarch64. Here mode precedes the
 * 32-bit link count, and blockSize spans the 32-bit block size and the padding after it.
 */
final class AArch64FileStat extends FileStat {
    private final ULongInt device = new ULongInt();
    private final ULongInt inode = new ULongInt();
    private final UInt32 hardLinkCount = new UInt32();
    private final ULongInt specialDevice = new ULongInt();
    private final ULongInt padding = new ULongInt();
    private final LongInt fileSize = new LongInt();
    private final LongInt blockCount = new LongInt();
    private final Int32 reserved1 = new Int32();
    private final Int32 reserved2 = new Int32();

    protected AArch64FileStat() {
        // This array fixes the native field order; mode, userId, groupId, blockSize and the three
        // times come from FileStat. Moving any entry shifts the offset of every later one.
        init(new Parameter[]{device, inode, mode, hardLinkCount, userId,
                groupId, specialDevice, padding, fileSize, blockSize,
                blockCount, accessTime, modifyTime, changeTime, reserved1,
                reserved2}, (short) 8);
    }

    @Override
    public final Object clone() {
        // The copy gets its layout from its own constructor before initFrom(this).
        AArch64FileStat stat = new AArch64FileStat();
        stat.initFrom(this);
        return stat;
    }
}
