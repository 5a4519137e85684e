package com.teamdev.filewatch.mac;

import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.teamdev.filewatch.WatchingAttributes;

import java.util.Set;

/**
 * The int value of this object is the kqueue descriptor itself, -1 when not open.
 */
final class KQueue extends Int32 {

    /**
     * kevent function.
     */
    private final Function keventFunction;

    /**
     * The value that is used for invalid file descriptor.
     */
    private static int INVALID_DESCRIPTOR = -1;

    /**
     * Creates new KQueue object.
     */
    public KQueue() {
        super(INVALID_DESCRIPTOR);
        keventFunction = SystemLibrary.getInstance().getFunction("kevent");
        // Creating a new kqueue
        final Function kqueueFunction = SystemLibrary.getInstance().getFunction("kqueue");
        // kqueue's result is written straight into this object; on failure it stays -1 and isOpen
        // reports false.
        kqueueFunction.invoke(this);
    }

    /**
     * Detects whether this KQueue descriptor is open.
     *
     * @return true if the descriptor is open.
     */
    public final boolean isOpen() {
        return getValue() != INVALID_DESCRIPTOR;
    }

    /**
     * Applies changes to events that are registered for the kernel queue.
     *
     * @param changes event changes.
     */
    public final void applyChanges(final PrimitiveArray changes) {
        final Int32 ret = new Int32();
        // Change-only call: an empty event list and null timeout make kevent return at once.
        keventFunction.invoke(ret, new Parameter[] { this, changes, new Int32(changes.getElementCount()), new Pointer.Void(), new Int32(), new Pointer.Void() });
        if (ret.getValue() == -1) {
            throw new RuntimeException(Errno.getMessage());
        }
    }

    /**
     * Fetches events that have made the registered changes interesting.
     *
     * @param eventList list of events.
     * @return count of fetched events.
     */
    public final int fetchEvents(final PrimitiveArray eventList) {
        final Int32 ret = new Int32();
        // Null timeout makes this block until an event arrives, such as a write to the wake-up
        // pipe.
        keventFunction.invoke(ret, new Parameter[] { this, new Pointer.Void(), new Int32(), eventList, new Int32(eventList.getElementCount()), new Pointer.Void() });
        return (int)ret.getValue();
    }

    /**
     * Adds watch by native file descriptor.
     *
     * @param descriptor file descriptor.
     * @param attributes attribute set.
     * @param regularFile indicates whether this fd is a descriptor of regular file.
     * @param rootDescriptor indicates whether this fd is for the monitored directory itself (for subtree watch only)
     */
    public final void addWatch(final FileDescriptor descriptor, final Set<WatchingAttributes> attributes,
                               final boolean regularFile, final boolean rootDescriptor) {
        // NOTE_DELETE | NOTE_RENAME
        long flags = 33L;
        // Writes are watched on files and on directories whose entry lists matter; other
        // directories see only delete and rename.
        if (regularFile || rootDescriptor || attributes.contains(WatchingAttributes.Subtree)) {
            // NOTE_WRITE
            flags |= 2L;
        }
        if (attributes.contains(WatchingAttributes.Attributes)) {
            // NOTE_ATTRIB
            flags |= 8L;
        }
        // EVFILT_VNODE; EV_ADD | EV_ENABLE | EV_CLEAR
        final NativeEventStruct nes = new NativeEventStruct(descriptor, (short) -4, 37, flags);
        final Int32 ret = new Int32();
        final Int32 changeListSize = new Int32(1);
        keventFunction.invoke(ret, new Parameter[] { this, new Pointer(nes), changeListSize, new Pointer.Void(), new Int32(), new Pointer.Void() });
        if (ret.getValue() == -1) {
            throw new RuntimeException(Errno.getMessage());
        }
    }

    /**
     * Removes watch from list of watches.
     *
     * @param descriptors to stop watching.
     */
    public final void removeWatches(final Set<FileDescriptor> descriptors) {
        for (FileDescriptor descriptor : descriptors) {
            // EVFILT_VNODE; EV_DELETE
            final NativeEventStruct nes = new NativeEventStruct(descriptor, (short) -4, 2);
            final Int32 ret = new Int32();
            final Int32 changeListSize = new Int32(1);
            keventFunction.invoke(ret, new Parameter[]{this, new Pointer(nes), changeListSize, new Pointer.Void(), new Int32(), new Pointer.Void()});
            if (ret.getValue() == -1) {
                throw new RuntimeException(Errno.getMessage());
            }
            descriptor.close();
        }
    }

    /**
     * Closes KQueue descriptor.
     *
     * @return true if close succeeded and the descriptor was marked invalid.
     */
    public final boolean close () {
        if (isOpen()) {
            final Int ret = new Int();
            Function closeFunction = SystemLibrary.getInstance().getFunction("close");
            closeFunction.invoke(ret, this);
            // Returns true on a successful close, marking the descriptor invalid; a failed close
            // leaves the value unchanged.
            if (ret.getValue() == 0) {
                setValue(INVALID_DESCRIPTOR);
                return true;
            }
        }
        return false;
    }
}
