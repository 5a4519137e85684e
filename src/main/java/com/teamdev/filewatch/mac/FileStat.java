package com.teamdev.filewatch.mac;

import com.jniwrapper.Int32;
import com.jniwrapper.Int64;
import com.jniwrapper.Parameter;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;

/**
 * File statistics.
 */
final class FileStat extends Structure {

    /**
     * device id.
     */
    private final Int32 device = new Int32();

    /**
     * file serial number.
     */
    private final UInt32 inode = new UInt32();

    /**
     * access mode.
     */
    private final UInt16 mode = new UInt16();

    /**
     * number of hard links.
     */
    private final UInt16 nlink = new UInt16();

    /**
     * user id of owner.
     */
    private final UInt32 uid = new UInt32();

    /**
     * group id of owner.
     */
    private final UInt32 gid = new UInt32();

    /**
     * device id.
     */
    private final Int32 rdev = new Int32();

    /**
     * time of last access.
     */
    private final TimeSpec accessTime = new TimeSpec();

    /**
     * time of last data modification.
     */
    private final TimeSpec modifyTime = new TimeSpec();

    /**
     * time of attribute change.
     */
    private final TimeSpec changeTime = new TimeSpec();

    /**
     * file size in bytes.
     */
    private final Int64 size = new Int64();

    /**
     * blocks allocated for file.
     */
    private final Int64 blocks = new Int64();

    /**
     * optimal blocksize for I/O.
     */
    private final UInt32 blockSize = new UInt32();

    /**
     * user defined flags for file.
     */
    private final UInt32 flags = new UInt32();

    /**
     * file generation number.
     */
    private final UInt32 generation = new UInt32();

    /**
     * RESERVED: DO NOT USE!
     */
    private final Int32 reserved = new Int32();

    /**
     * RESERVED: DO NOT USE!
     */
    private final PrimitiveArray reservedArray = new PrimitiveArray(Int64.class, 2);

    /**
     * Creates file statistics structure.
     */
    public FileStat() {
        // Field order and widths must match the native stat layout for fstat to fill them
        // correctly.
        init(new Parameter[] {
                device,
                inode,
                mode,
                nlink,
                uid,
                gid,
                rdev,
                accessTime,
                modifyTime,
                changeTime,
                size,
                blocks,
                blockSize,
                flags,
                generation,
                reserved,
                reservedArray
        });
    }

    /**
     * Returns file serial number.
     *
     * @return file serial number.
     */
    public final long getInode() {
        // Only the inode is read; 32 bits, widened to long.
        return inode.getValue();
    }

    /**
     * Clones file statistics and returns copy of this object.
     *
     * @return copy of {@link FileStat}.
     */
    public final Object clone() {
        final FileStat obj = new FileStat();
        obj.initFrom(this);
        return obj;
    }
}
