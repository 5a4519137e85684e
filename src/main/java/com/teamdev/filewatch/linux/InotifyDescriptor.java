/*
 * Holds an inotify file descriptor, with -1 when none is available. The constructor first opens
 * /dev/inotify read-only, and only if that fails calls inotify_init; if both fail the value stays
 * -1.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Int32;

final class InotifyDescriptor extends Int32 {
    public InotifyDescriptor() {
        super(-1);
        Function function = GlibcLocator.getInstance().getFunction("open");
        function.invoke(this, new AnsiString("/dev/inotify"), new Int(0));
        if (!isValid()) {
            function = GlibcLocator.getInstance().getFunction("inotify_init");
            function.invoke(this);
        }
    }

    public final boolean isValid() {
        return getValue() != -1;
    }
}
