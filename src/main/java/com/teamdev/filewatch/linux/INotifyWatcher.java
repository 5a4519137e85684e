/*
 * Watches a folder tree on Linux by pairing an inotify descriptor, which receives kernel change
 * records, with an epoll descriptor that blocks the reading thread until records arrive or a stop
 * request wakes it. startWatching creates both descriptors and adds watches for the folder and,
 * with Subtree, its subdirectories. readEvents then waits, reads the raw records and turns them
 * into FileEvent objects, and release closes everything. When moves are paired, moved-from records
 * wait in pendingMoves for a matching moved-to cookie, and a Timer thread turns unmatched ones
 * into deletions that readEvents collects from expiredMoveEvents.
 */
package com.teamdev.filewatch.linux;

import com.jniwrapper.AnsiString;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Int32;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt8;
import com.teamdev.filewatch.FileEvent;
import com.teamdev.filewatch.FileWatcher;
import com.teamdev.filewatch.WatchingAttributes;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Linux file watcher implementation.
 * <p/>
 * It's based on inotify/epoll functionality.
 * Inotify provides a 32 bit cookie to combine move from/move to events. Moved-from events are kept
 * for a load-dependent timeout waiting for the matching moved-to event.
 * <p/>The kind of events reported for moves is configurable by the following system properties:
 * <li><tt>teamdev.jxfilewatcher.reportMoveEvents</tt> (default value is false): report move events instead of delete/added events;
 * <li><tt>teamdev.jxfilewatcher.noFakeRenames</tt> (default value is false): do not report rename events;
 */
public final class INotifyWatcher extends FileWatcher {
    private final Function readFunction;
    private final Function ioctlFunction;
    /**
     * __lxstat64 is the lstat form, which reports on a link itself rather than its target;
     * watchDirectory relies on this to skip symbolic links.
     */
    private final Function statFunction;
    /**
     * Switch for simple renaming mode. A move whose source and target lie in the same directory
     * is reported as a rename event instead of delete/added ones.
     */
    private static final boolean fakeRenamesEnabled = !Boolean.getBoolean(FAKE_RENAMES_OPTION);
    private static final boolean reportMoveEvents = Boolean.getBoolean(MOVE_EVENTS_OPTION);
    /**
     * Pairing is on unless noFakeRenames is set and reportMoveEvents is not. With pairing off,
     * moved-from becomes Deleted and moved-to becomes Added at once, and no timer thread is
     * created.
     */
    private static final boolean pairMovedEvents = reportMoveEvents || fakeRenamesEnabled;
    private InotifyDescriptor inotifyDescriptor;
    private EpollDescriptor epollDescriptor;
    private int bufferSize = 0x400;
    private PrimitiveArray eventBuffer;
    private Timer timer;
    /**
     * Time in milliseconds to wait for a moved-to event matching a pending moved-from event.
     */
    private int pollTimeout;
    /**
     * Counts moved-from records since the last resetLoadState, not the current size of
     * pendingMoves. It returns to 0 only after expired moves were drained with no move still
     * pending.
     */
    private int pendingCount;

    /**
     * Request code for the ioctl in readEvents; its reply is taken as the number of bytes waiting
     * on the inotify descriptor.
     */
    private final Int32 bytesAvailableRequest = new Int32(0x541b);
    /**
     * Maps each watch to its folder path. readEvents looks it up with a new WatchDescriptor built
     * from the record's number, so lookups need equal watch numbers to compare equal.
     */
    private final Map<WatchDescriptor, String> watchPaths = new HashMap<WatchDescriptor, String>();
    /**
     * Keyed by inotify cookie and synchronized, because the reading thread adds and removes
     * entries while DeletionTask removes them on the timer thread.
     */
    private final Map<UInt32, File> pendingMoves = Collections.synchronizedMap(new HashMap<UInt32, File>());
    /**
     * Filled by DeletionTask on the timer thread and drained by readEvents.
     */
    private final List<FileEvent> expiredMoveEvents = Collections.synchronizedList(new LinkedList<FileEvent>());

    public INotifyWatcher(File file) {
        super(file);
        // All three functions are resolved here, so creating a watcher throws
        // LibraryNotFoundException when glibc cannot be found.
        readFunction = GlibcLocator.getInstance().getFunction("read");
        ioctlFunction = GlibcLocator.getInstance().getFunction("ioctl");
        statFunction = GlibcLocator.getInstance().getFunction("__lxstat64");
    }

    /**
     * Number of files watched -> timeout value to process events.
     */
    private enum LoadThreshold {
        /**
         * Read as (timeout, load): when pendingCount reaches load, pollTimeout becomes timeout
         * in ms. The 100th pending move sets 300 ms, the 800th 500 ms, and the 2500th 10000 ms.
         */
        BELOW_HUNDRED_FILES_LOAD(20, 0),
        OVER_HUNDRED_FILES_LOAD(300, 100),
        FIVE_HUNDRED_FILES_LOAD(500, 800),
        /**
         * Only exact counts switch the timeout, and between rungs the last value holds: the 1000th
         * pending move still waits the 500 ms set at the 800th.
         */
        THOUSAND_FILES_LOAD(1000, 1300),
        FIVE_THOUSAND_FILES_LOAD(5000, 1700),
        TEN_THOUSAND_FILES_LOAD(10000, 2500),
        /**
         * This load marks where updatePollTimeout stops using the table and switches to its
         * formula.
         */
        UPPER_LIMIT(100000, 5000);

        private final int timeout;
        private final int load;

        public static LoadThreshold[] copyValues() {
            return values().clone();
        }

        LoadThreshold(int timeout, int load) {
            this.timeout = timeout;
            this.load = load;
        }

        public final int getLoad() {
            return load;
        }

        public final int getTimeout() {
            return timeout;
        }
    }

    /**
     * Called at start, and again once expired moves were delivered with nothing left pending, so
     * the next burst of moves starts from the lowest rung.
     */
    private void resetLoadState() {
        // Starts at 20 ms, the timeout of the first rung.
        pollTimeout = LoadThreshold.BELOW_HUNDRED_FILES_LOAD.getTimeout();
        pendingCount = 0;
    }

    /**
     * Adds a watch for folder and records its path. With Subtree it recurses into each child that
     * lstat reports as a directory that is not a link, so each nested level adds one stack frame.
     */
    private void watchDirectory(File folder, boolean isTopLevel) {
        WatchDescriptor wd = new WatchDescriptor(inotifyDescriptor, folder, isTopLevel, getOptions());
        if (!wd.isValid()) {
            if (!isTopLevel && !folder.isDirectory()) {
                // A subdirectory removed before its watch was added is skipped; its parent's watch
                // reports the deletion.
                return;
            }
            throw new RuntimeException("Could not open folder: " + folder);
        }
        watchPaths.put(wd, folder.getAbsolutePath());

        // listFiles returns null for an unreadable folder, which then keeps its watch but gets no
        // descent.
        File[] files = folder.listFiles();
        Int version = null;
        // The first argument of __lxstat64 is chosen per architecture; on an undefined
        // architecture it stays null, and forArchitecture also returns null.
        if (Architecture.current() == Architecture.i386) {
            version = new Int(3L);
        } else if (Architecture.current() == Architecture.x86_64) {
            version = new Int(1L);
        } else if (Architecture.current() == Architecture.aarch64) {
            version = new Int(0L);
        }
        if (files != null) {
            final boolean recursiveWatch = getOptions().contains(WatchingAttributes.Subtree);
            for (File f : files) {
                Int rc = new Int();
                // A new structure is made for each child, because the call writes its result into
                // it.
                FileStat stat = FileStat.forArchitecture();
                statFunction.invoke(rc, version, new AnsiString(f.getAbsolutePath()), new Pointer(stat));
                // An rc of -1 means the child could not be examined, for example one removed after
                // listing, and it is skipped; links are never followed, even when they point to
                // directories.
                if (rc.getValue() != -1 && !stat.isSymbolicLink()) {
                    if (recursiveWatch && stat.isDirectory()) {
                        watchDirectory(f, false);
                    }
                }
            }
        }
    }

    @Override
    protected final void startWatching() {
        resetLoadState();
        inotifyDescriptor = new InotifyDescriptor();
        if (!inotifyDescriptor.isValid()) {
            throw new RuntimeException("Could not create INotify descriptor. " + ErrnoMessages.getErrorMessage());
        }
        epollDescriptor = new EpollDescriptor();
        if (!epollDescriptor.isValid()) {
            throw new RuntimeException("Could not create EPoll descriptor. " + ErrnoMessages.getErrorMessage());
        }
        epollDescriptor.registerFd((int) inotifyDescriptor.getValue());
        // The buffer is sized once here from the current getBufferSize(); a later change takes
        // effect at the next start.
        eventBuffer = new PrimitiveArray(UInt8.class, getBufferSize());
        if (pairMovedEvents) {
            timer = new Timer("TimerThread" + hashCode());
        }
        // -1 makes epoll_wait block until something arrives; readEvents switches to pollTimeout
        // only while moves are pending.
        epollDescriptor.setTimeout(-1);
        
        // Watching starts at the top folder, which is the only watch that gets the self-delete and
        // self-move bits.
        watchDirectory(getFolder(), true);
    }

    @Override
    protected final void stopWatching() {
        epollDescriptor.removeFd((int) inotifyDescriptor.getValue());
    }

    @Override
    protected final void release() {
        if (epollDescriptor != null && epollDescriptor.isValid()) {
            epollDescriptor.closeDescriptor();
        }
        epollDescriptor = null;
        if (inotifyDescriptor != null && inotifyDescriptor.isValid()) {
            for (WatchDescriptor watchDescriptor : watchPaths.keySet()) {
                watchDescriptor.removeWatch();
            }
            if (inotifyDescriptor.isValid()) {
                Function function = GlibcLocator.getInstance().getFunction("close");
                Int result = new Int();
                function.invoke(result, inotifyDescriptor);
                if (result.getValue() != -1) {
                    inotifyDescriptor.setValue(-1);
                }
            }
        }
        inotifyDescriptor = null;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    @Override
    protected final List<FileEvent> readEvents() {
        if (!isRunning() || inotifyDescriptor == null || !inotifyDescriptor.isValid()) {
            return Collections.emptyList();
        }
        boolean hasEvents = false;
        List<FileEvent> fileEvents = new LinkedList<FileEvent>();
        if (pairMovedEvents) {
            if (epollDescriptor == null) {
                return Collections.emptyList();
            }
            if (!epollDescriptor.isValid()) {
                return Collections.emptyList();
            }
            boolean done = false;
            while (!done && isRunning()) {
                if (epollDescriptor.waitForEvents()) {
                    done = true;
                    hasEvents = true;
                }
                if (!expiredMoveEvents.isEmpty()) {
                    done = true;
                    // The timer thread adds under the list's own lock, so copy and clear hold it.
                    synchronized (expiredMoveEvents) {
                        fileEvents.addAll(expiredMoveEvents);
                        expiredMoveEvents.clear();
                    }
                    if (pendingMoves.isEmpty()) {
                        epollDescriptor.setTimeout(-1); // wait without timeout while no moves are pending
                        resetLoadState();
                    }
                }
            }
        } else {
            if (epollDescriptor == null || !epollDescriptor.isValid() || !epollDescriptor.waitForEvents()) {
                return Collections.emptyList();
            }
            hasEvents = true;
        }
        if (hasEvents) {
            // The pending byte count only decides whether to read; the read itself is bounded by
            // the buffer length.
            Int32 bytesAvailable = new Int32(0);
            ioctlFunction.invoke(null, inotifyDescriptor, bytesAvailableRequest, new Pointer(bytesAvailable));
            if (bytesAvailable.getValue() <= 0) {
                return Collections.emptyList();
            }

            // read overwrites bytesAvailable with the byte count actually read, capped at the size
            // of the buffer allocated at start.
            readFunction.invoke(bytesAvailable, inotifyDescriptor, eventBuffer, new Int(eventBuffer.getLength()));
            if (bytesAvailable.getValue() <= 0) {
                return Collections.emptyList();
            }
            long nBytesRead = bytesAvailable.getValue();
            InotifyEvent event = new InotifyEvent();
            // Each record is a fixed header of structSize bytes followed by nameSize bytes of
            // name. For example, with a 16-byte header and a 16-byte name the record spans 32
            // bytes, and the next one starts at offset 32.
            int structSize = event.getLength();
            int offset = 0;
            while (nBytesRead > 0) {
                // The header is read first to learn the name length, then the same offset is read
                // again into a larger event that includes the name.
                event = new InotifyEvent();
                event.read(eventBuffer.getBytes(), offset);
                long nameSize = event.getNameLength();
                if (nameSize > 0) {
                    event = new InotifyEvent((int) (structSize + nameSize));
                    event.read(eventBuffer.getBytes(), offset);
                }
                long recordSize = structSize + nameSize;
                offset += recordSize;
                nBytesRead -= recordSize;
                WatchDescriptor wd = new WatchDescriptor((int) event.getWatchDescriptor(), inotifyDescriptor);
                String folder = watchPaths.get(wd);
                File changedFile = new File(folder + File.separatorChar + event.getName());
                FileEvent fileEvent = null;
                // The first matching test decides the event, so a record with several bits set is
                // classified by the earliest branch that matches.
                if (event.isCreated()) {
                    fileEvent = new FileEvent.Added(this, changedFile);
                } else if (event.isDeleteSelf() || event.isMoveSelf()) {
                    fileEvent = new FileEvent.Deleted(this, getFolder());
                } else if (event.isDeleted()) {
                    fileEvent = new FileEvent.Deleted(this, changedFile);
                } else if (event.isChanged()) {
                    fileEvents.add(new FileEvent.Changed(this, changedFile));
                } else if (event.isMovedFrom()) {
                    if (pairMovedEvents) {
                        // The first pending move switches epoll to pollTimeout so that the
                        // readEvents loop wakes to collect expirations. It is set before
                        // updatePollTimeout runs, so it uses the previous value.
                        if (pendingMoves.isEmpty()) {
                            epollDescriptor.setTimeout(pollTimeout);
                        }
                        UInt32 cookieKey = new UInt32(event.getCookie());
                        pendingMoves.put(cookieKey, changedFile);
                        pendingCount++;
                        updatePollTimeout();
                        // Unlike the epoll timeout above, the timer delay already includes this
                        // move's update to pollTimeout.
                        timer.schedule(new DeletionTask(cookieKey, event.isDirectory()), pollTimeout);
                    } else {
                        fileEvent = new FileEvent.Deleted(this, changedFile);
                    }
                } else if (event.isMovedTo()) {
                    if (pairMovedEvents) {
                        // Removing by cookie claims the pending entry, so a DeletionTask for it
                        // later finds nothing.
                        File fromFile = pendingMoves.remove(new UInt32(event.getCookie()));
                        if (fromFile != null) {
                            // Two paths count as the same directory when their last separators sit
                            // at the same index and the text before them matches. For example,
                            // /a/b/x to /a/b/y matches, /a/b/x to /a/c/y differs in the prefix,
                            // and /a/x to /a/b/y differs in the index.
                            boolean sameDirectory = false;
                            String fromPath = fromFile.getAbsolutePath();
                            int fileSepIndex = fromPath.lastIndexOf(File.separator);
                            String toPath = changedFile.getAbsolutePath();
                            if (fileSepIndex == toPath.lastIndexOf(File.separator)) {
                                sameDirectory = toPath.regionMatches(0, fromPath, 0, fileSepIndex);
                            }
                            // A same-directory move becomes Renamed when fake renames are on, and
                            // a cross-directory move becomes Moved when move events are on. Every
                            // other pairing yields Deleted for the old path plus Added for the new
                            // one, and that Added may start watching a directory moved in.
                            if (fakeRenamesEnabled && sameDirectory) {
                                fileEvent = new FileEvent.Renamed(this, changedFile, fromFile);
                            } else {
                                if (reportMoveEvents && !sameDirectory) {
                                    // Report move from/to events
                                    fileEvent = new FileEvent.Moved(this, changedFile, fromFile);
                                } else {
                                    // Report delete/added instead of the move from/to events
                                    FileEvent.Deleted delEvent = new FileEvent.Deleted(this, fromFile);
                                    addEvent(fileEvents, event.isDirectory(), fromFile, delEvent, false);
                                    fileEvent = new FileEvent.Added(this, changedFile);
                                }
                            }
                        } else {
                            // There is no pending partner, for example because the source lay
                            // outside the watched tree or its timer already fired, so the target
                            // is reported as new.
                            fileEvent = new FileEvent.Added(this, changedFile);
                        }
                    } else {
                        fileEvent = new FileEvent.Added(this, changedFile);
                    }
                }
                // Recursive watching is allowed here, so an Added directory can be watched at
                // once.
                addEvent(fileEvents, event.isDirectory(), changedFile, fileEvent, true);
            }
        }
        return fileEvents;
    }

    /**
     * Below 5000 pending moves, only the exact table loads change the timeout. From 5000 on, each
     * multiple of 2500 sets it to about 9 times the count plus 800, so 5000 gives about 45800 ms
     * and 7500 about 68300 ms; counts in between keep the previous value.
     */
    private void updatePollTimeout() {
        if (pendingCount < LoadThreshold.UPPER_LIMIT.getLoad()) {
            for (LoadThreshold threshold : LoadThreshold.copyValues()) {
                if (pendingCount == threshold.getLoad()) {
                    pollTimeout = threshold.getTimeout();
                    break;
                }
            }
        } else {
            // Beyond the table, recompute the timeout from the pending count at every TEN_THOUSAND_FILES_LOAD step.
            if (pendingCount % LoadThreshold.TEN_THOUSAND_FILES_LOAD.getLoad() == 0) {
                pollTimeout = (int) Math.exp(Math.log(pendingCount)) * 9 + 800;
            }
        }
    }

    /**
     * A directory event is kept under DirectoryName; any other event, including a directory event
     * without DirectoryName, is kept under FileName. Only an Added directory event with
     * DirectoryName, Subtree and shouldWatchRecursive starts a new watch.
     */
    private void addEvent(List<FileEvent> events, boolean isDirectory, File file, FileEvent event, boolean shouldWatchRecursive) {
        if (event != null) {
            if (isDirectory && getOptions().contains(WatchingAttributes.DirectoryName)) {
                events.add(event);
                if (shouldWatchRecursive) {
                    if (getOptions().contains(WatchingAttributes.Subtree)) {
                        if (event instanceof FileEvent.Added) {
                            watchDirectory(file, false);
                        }
                    }
                }
            } else if (getOptions().contains(WatchingAttributes.FileName)) {
                events.add(event);
            }
        }
    }

    public final int getBufferSize() {
        return bufferSize;
    }

    public final void setBufferSize(final int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * One task is scheduled per moved-from record. When it runs on the timer thread and the cookie
     * is still pending, the move is treated as a deletion and queued through addEvent without
     * recursion, to be returned by the next readEvents pass.
     */
    private final class DeletionTask extends TimerTask {
        private UInt32 key;
        private boolean directory;

        public DeletionTask(final UInt32 key, boolean directory) {
            this.key = key;
            this.directory = directory;
        }

        @Override
        public final void run() {
            File movedFile = pendingMoves.remove(key);
            if (movedFile != null) {
                FileEvent.Deleted deleteEvent = new FileEvent.Deleted(INotifyWatcher.this, movedFile);
                addEvent(expiredMoveEvents, directory, movedFile, deleteEvent, false);
            }
        }
    }
}
