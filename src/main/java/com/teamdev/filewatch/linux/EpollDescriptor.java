/*
 * Wraps an epoll instance whose own value is the epoll file descriptor, with -1 meaning invalid.
 * The constructor creates the instance and a pipe, and registers the pipe's read end so that
 * removeFd can wake a thread blocked in waitForEvents by writing to the write end. setTimeout must
 * be called before waitForEvents, because the timeout is passed to epoll_wait as it is.
 * closeDescriptor closes both pipe ends and then the epoll descriptor.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Int32;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;

final class EpollDescriptor extends Int32 {
    private final Function createFunction;
    private final Function controlFunction;
    private final Function waitFunction;
    private final Function closeFunction;
    private final Function pipeFunction;
    private final Function writeFunction;

    private final Int ctlAddOp = new Int(1);
    private final Int ctlDelOp = new Int(2);
    /**
     * Both pipe ends stay -1 when the pipe call fails, and closeDescriptor then skips them.
     */
    private int readPipeFd = -1;
    private int writePipeFd = -1;
    /**
     * Null until setTimeout is called; waitForEvents hands it straight to epoll_wait, where -1
     * blocks until an event arrives.
     */
    private Int32 timeout;

    public EpollDescriptor() {
        super(-1);
        createFunction = GlibcLocator.getInstance().getFunction("epoll_create");
        controlFunction = GlibcLocator.getInstance().getFunction("epoll_ctl");
        waitFunction = GlibcLocator.getInstance().getFunction("epoll_wait");
        closeFunction = GlibcLocator.getInstance().getFunction("close");
        pipeFunction = GlibcLocator.getInstance().getFunction("pipe");
        writeFunction = GlibcLocator.getInstance().getFunction("write");
        // Size hint passed to epoll_create.
        final int DUMMY_EPOLL_CREATE_ARG = 0x3;
        // epoll_create writes its return value into this object, so a failure leaves -1 and
        // isValid false, and the pipe is only set up on success.
        createFunction.invoke(this, new Int32(DUMMY_EPOLL_CREATE_ARG));
        if (isValid()) {
            // The pipe's read end is registered so that removeFd can wake up a waiting epoll_wait.
            final PrimitiveArray fds = new PrimitiveArray(Int32.class, 2);
            Int result = new Int();
            pipeFunction.invoke(result, fds);
            if (result.getValue() == 0) {
                // Element 0 of the pipe array is the read end and element 1 the write end.
                readPipeFd = (int) ((Int32) fds.getElement(0)).getValue();
                writePipeFd = (int) ((Int32) fds.getElement(1)).getValue();
                registerFd(readPipeFd);
            }
        }
    }

    public final boolean isValid() {
        return getValue() != -1;
    }

    /**
     * int epoll_ctl(int epfd, int op, int fd, struct epoll_event *event);
     *
     * @param fd - descriptor to add
     */
    public final void registerFd(int fd) {
        // A fresh event struct carries fd in its data member; the same mask is used for the
        // inotify descriptor and for the wake-up pipe.
        EpollEvent epollEvent = new EpollEvent(1179, fd);
        Int result = new Int();
        controlFunction.invoke(result, this, ctlAddOp, new Int32(fd), new Pointer(epollEvent));
    }

    /**
     * int epoll_ctl(int epfd, int op, int fd, struct epoll_event *event);
     *
     * @param fd - descriptor to remove
     */
    public final void removeFd(int fd) {
        Int result = new Int();
        Int32 fdInt = new Int32(fd);
        // Deletion passes an empty event pointer; only the operation and fd matter.
        controlFunction.invoke(result, this, ctlDelOp, fdInt, new Pointer.Void());
        // Writing the four bytes of fdInt to the pipe makes its read end readable, so a concurrent
        // epoll_wait returns a count of 1 and the waiting caller regains control.
        writeFunction.invoke(null, new Int32(writePipeFd), new Pointer(fdInt), new Int(fdInt.getLength()));
    }

    public final boolean waitForEvents() {
        Int32 eventCount = new Int32();
        EpollEvent epollEvent = new EpollEvent();
        // Waits for at most one event into a throwaway struct; epoll_wait returns 0 on timeout and
        // -1 on error, and both give false.
        waitFunction.invoke(eventCount, this, new Pointer(epollEvent), new Int32(1), timeout);
        return eventCount.getValue() > 0;
    }

    public final void setTimeout(final int milliSeconds) {
        this.timeout = new Int32(milliSeconds);
    }

    public final boolean closeDescriptor() {
        if (isValid()) {
            if (readPipeFd != -1) {
                closeFunction.invoke(null, new Int32(readPipeFd));
            }
            if (writePipeFd != -1) {
                closeFunction.invoke(null, new Int32(writePipeFd));
            }
            Int result = new Int();
            // On success the value becomes -1, so isValid turns false and a repeated call returns
            // false without closing anything.
            closeFunction.invoke(result, this);
            if (result.getValue() != -1) {
                setValue(-1);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
