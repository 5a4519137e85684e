/*
 * Stat structure layout for i386. The array given to init fixes the native member order, so
 * inherited FileStat fields such as mode, userId and the three TimeSpec values sit between the
 * local device, padding, inode and size members; reordering it changes which bytes isDirectory
 * reads. clone builds a fresh instance and copies this one's contents with initFrom.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Int64;
import com.jniwrapper.LongInt;
import com.jniwrapper.Parameter;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt64;

final class I386FileStat extends FileStat {
    private final UInt64 device = new UInt64();
    private final UInt16 padding1 = new UInt16();
    private final LongInt inodeLow = new LongInt();
    private final UInt16 hardLinkCount = new UInt16();
    private final UInt32 specialDevice = new UInt32();
    private final UInt16 padding2 = new UInt16();
    private final Int64 fileSize = new Int64();
    private final UInt64 blockCount = new UInt64();
    private final UInt64 inodeNumber = new UInt64();

    protected I386FileStat() {
        init(new Parameter[]{device, padding1, inodeLow, mode, hardLinkCount, userId,
                groupId, specialDevice, padding2, fileSize, blockSize, blockCount,
                accessTime, modifyTime, changeTime, inodeNumber}, (short) 8);
    }

    @Override
    public final Object clone() {
        I386FileStat stat = new I386FileStat();
        stat.initFrom(this);
        return stat;
    }
}
