package com.teamdev.filewatch.linux;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;

/**
 * Mirrors the kernel inotify_event record; init order must match the native field order, since
 * fields are laid out in the order passed to init.
 */
final class InotifyEvent extends Structure {

    /**
     * Watch descriptor.
     */
    private final Int watchDescriptor = new Int();

    /**
     * Watch mask.
     */
    private final UInt32 mask = new UInt32();

    /**
     * Cookie to synchronize two events.
     */
    private final UInt32 cookie = new UInt32();

    /**
     * Length (including NULLs) of name.
     */
    private final UInt32 length = new UInt32();

    /**
     * Name.
     */
    private AnsiString name;

    /**
     * Creates empty inotify structure.
     */
    public InotifyEvent() {
        // Without a name the structure covers only the fixed header, so a read of an event that
        // carries a name needs the other constructor.
        init(new Parameter[]{watchDescriptor, mask, cookie, length});
    }

    /**
     * Creates inotify structure and initializes name.
     *
     * @param nameLength name length in bytes.
     */
    public InotifyEvent(int nameLength) {
        // nameLength should cover the length field's value, which counts trailing NULs as padding.
        name = new AnsiString(nameLength);
        // The name follows the header directly, so it must be last in the parameter list.
        init(new Parameter[]{watchDescriptor, mask, cookie, length, name});
    }

    /**
     * Returns watch descriptor.
     *
     * @return watch descriptor.
     */
    public final long getWatchDescriptor() {
        return watchDescriptor.getValue();
    }

    /**
     * Returns cookie to synchronize two events.
     *
     * @return cookie.
     */
    public final long getCookie() {
        return cookie.getValue();
    }

    /**
     * Returns length (including NULLs) of name.
     *
     * @return length of name.
     */
    public final long getNameLength() {
        return length.getValue();
    }

    /**
     * Returns name.
     *
     * @return name.
     */
    public final String getName() {
        // An instance built with the no-argument constructor has no name buffer and reports an
        // empty name.
        if (name != null) {
            return name.toString();
        }
        return "";
    }

    /**
     * Checks if object corresponding to this watch was created (IN_CREATE).
     *
     * @return true - if object was created, false - otherwise.
     */
    public final boolean isCreated() {
        // Each is* test checks one bit of the mask; several may be set at once, for example a
        // directory creation sets both this bit and the IN_ISDIR bit.
        return ((mask.getValue() & 0x100L) != 0);
    }

    /**
     * Checks if event relates to directory, otherwise it relates to file (IN_ISDIR).
     *
     * @return true - if directory related, false - otherwise.
     */
    public final boolean isDirectory() {
        return ((mask.getValue() & 0x40000000L) != 0);
    }

    /**
     * Checks if object corresponding to this watch was deleted (IN_DELETE_SELF).
     *
     * @return true - if object was deleted, false - otherwise.
     */
    public final boolean isDeleteSelf() {
        return ((mask.getValue() & 0x400L) != 0);
    }

    /**
     * Checks if object corresponding to the watch was deleted (IN_DELETE).
     *
     * @return true - if object was deleted, false - otherwise.
     */
    public final boolean isDeleted() {
        return ((mask.getValue() & 0x200L) != 0);
    }

    /**
     * Checks if object corresponding to this watch was modified, accessed or
     * had its attributes changed (IN_MODIFY, IN_ACCESS, IN_ATTRIB).
     *
     * @return true - if object was changed in some aspect, false - otherwise.
     */
    public final boolean isChanged() {
        long value = mask.getValue();
        // True if any one of the three bits is set, so callers cannot tell which kind of change
        // happened.
        return ((value & 0x2L) != 0) || ((value & 0x1L) != 0)
                || ((value & 0x4L) != 0);
    }

    /**
     * Checks if object corresponding to this watch itself was moved (IN_MOVE_SELF).
     *
     * @return true - if object itself was moved, false - otherwise
     */
    public final boolean isMoveSelf() {
        return ((mask.getValue() & 0x800L) != 0);
    }

    /**
     * Checks if object corresponding to this watch was moved from this watched
     * directory (IN_MOVED_FROM).
     *
     * @return true - if object was moved from this watched directory, false -
     *         otherwise
     */
    public final boolean isMovedFrom() {
        return ((mask.getValue() & 0x40L) != 0);
    }

    /**
     * Checks if object corresponding to this watch was moved to this watched
     * directory (IN_MOVED_TO).
     *
     * @return true - if object was moved to this watched directory, false -
     *         otherwise
     */
    public final boolean isMovedTo() {
        return ((mask.getValue() & 0x80L) != 0);
    }
}
