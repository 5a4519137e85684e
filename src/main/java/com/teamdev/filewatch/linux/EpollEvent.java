/*
 * Native epoll event: a 32-bit event mask followed by the data union. The no-argument form is an
 * empty receiver for epoll_wait, and the other fills the mask and descriptor before init for
 * epoll_ctl.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

final class EpollEvent extends Structure {
    private UInt32 events = new UInt32();
    private EpollDataUnion data = new EpollDataUnion();

    EpollEvent() {
        init(new Parameter[]{events, data});
    }

    EpollEvent(final int events, final int fileDescriptor) {
        this.events.setValue(events);
        data.setFileDescriptor(fileDescriptor);
        init(new Parameter[]{this.events, data});
    }
}
