/*
 * Represents one inotify watch as its watch number, with -1 when invalid. The first constructor
 * builds an event mask from the top-level flag and the watching attributes, then calls
 * inotify_add_watch on the shared inotify descriptor. The second constructor only wraps a number
 * so that INotifyWatcher can look up the folder for an event. removeWatch hands the number back to
 * inotify_rm_watch.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.teamdev.filewatch.WatchingAttributes;

import java.io.File;
import java.util.Set;

final class WatchDescriptor extends Int {
    private final InotifyDescriptor inotify;

    public WatchDescriptor(InotifyDescriptor inotify, File file, boolean isTopLevel, Set<WatchingAttributes> options) {
        super(-1);
        this.inotify = inotify;
        // IN_MOVED_FROM | IN_MOVED_TO | IN_CREATE | IN_DELETE
        long eventMask = 0x3C0L;
        if (isTopLevel) {
            // IN_DELETE_SELF | IN_MOVE_SELF
            eventMask |= 0x400L | 0x800L;
        }
        if (options.contains(WatchingAttributes.Attributes)) {
            eventMask |= 4;
        }
        // Size and ModifiedDate share bit 2, so either one alone enables it. For example,
        // Attributes plus Size on a top-level folder gives 0x3C0 | 0xC00 | 4 | 2 = 0xFC6.
        if (options.contains(WatchingAttributes.Size) || options.contains(WatchingAttributes.ModifiedDate)) {
            eventMask |= 2;
        }
        if (options.contains(WatchingAttributes.AccessDate)) {
            eventMask |= 1;
        }
        Function function = GlibcLocator.getInstance().getFunction("inotify_add_watch");
        // inotify_add_watch writes the new watch number, or -1 on failure, into this object.
        function.invoke(this, this.inotify, new AnsiString(file.getAbsolutePath()),
                new Int(eventMask));
    }

    /**
     * Wraps an existing watch descriptor value, e.g. to look it up.
     */
    public WatchDescriptor(int wdValue, InotifyDescriptor inotify) {
        super(wdValue);
        this.inotify = inotify;
    }

    public final boolean isValid() {
        return getValue() != -1;
    }

    /**
     * Returns true when there is nothing to remove or inotify_rm_watch succeeded, and false only
     * when that call returns -1.
     */
    public final boolean removeWatch() {
        if (isValid()) {
            Function function = GlibcLocator.getInstance().getFunction("inotify_rm_watch");
            Int result = new Int();
            function.invoke(result, inotify, this);
            if (result.getValue() != -1) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
}
