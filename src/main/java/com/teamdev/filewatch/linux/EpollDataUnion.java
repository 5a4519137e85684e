/*
 * Models the data union of an epoll event as four overlapping members: a pointer, a file
 * descriptor, and 32- and 64-bit integers. Only the file descriptor can be set, and it is marked
 * as the active member, so it is the member that gets written.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt64;
import com.jniwrapper.Union;

final class EpollDataUnion extends Union {
    private Pointer.Void pointer = new Pointer.Void();
    private Int32 fileDescriptor = new Int32();
    private UInt32 u32Value = new UInt32();
    private UInt64 u64Value = new UInt64();

    EpollDataUnion() {
        init(new Parameter[]{pointer, fileDescriptor, u32Value, u64Value});
        setActiveMember(fileDescriptor);
    }

    public final void setFileDescriptor(final int value) {
        fileDescriptor.setValue(value);
    }
}
