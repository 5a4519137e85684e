/*
 * Plain stand-in for kernel32, which this machine lacks: used only where JNA cannot load the real
 * library. It holds just the functions the project's Windows watchers call, working on this
 * machine's real files; folder changes are seen by comparing snapshots of the folder tree, taken
 * every 50 ms by a poller thread.
 */
package com.jniwrapper;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Kernel32StandIn extends StandIn {
    private static final long INVALID_HANDLE_VALUE = -1L;
    private static final long INVALID_FILE_ATTRIBUTES = 0xFFFFFFFFL;
    private static final long WAIT_FAILED = 0xFFFFFFFFL;
    private static final int ERROR_FILE_NOT_FOUND = 2;
    private static final int ERROR_PATH_NOT_FOUND = 3;
    private static final int ERROR_INVALID_HANDLE = 6;
    private static final int ERROR_DIRECTORY = 267;

    private static final int FILE_NOTIFY_CHANGE_FILE_NAME = 0x1;
    private static final int FILE_NOTIFY_CHANGE_DIR_NAME = 0x2;
    private static final int FILE_NOTIFY_CHANGE_ATTRIBUTES = 0x4;
    private static final int FILE_NOTIFY_CHANGE_SIZE = 0x8;
    private static final int FILE_NOTIFY_CHANGE_LAST_WRITE = 0x10;

    private static final int FILE_ACTION_ADDED = 1;
    private static final int FILE_ACTION_REMOVED = 2;
    private static final int FILE_ACTION_MODIFIED = 3;
    private static final int FILE_ACTION_RENAMED_OLD_NAME = 4;
    private static final int FILE_ACTION_RENAMED_NEW_NAME = 5;

    private final Map<Long, Waitable> handles = new HashMap<Long, Waitable>();
    private long nextHandle = 4;
    private Thread poller;

    /**
     * A kernel object that can be waited for; a manual-reset event is one.
     */
    private static class Waitable {
        boolean signaled;
        boolean closed;
    }

    /**
     * A folder handle or a change notification: the folder's tree as last seen, and for a folder
     * handle the pending ReadDirectoryChangesW request.
     */
    private static final class Watch extends Waitable {
        final File folder;
        final boolean notification;
        boolean subtree;
        int filter;
        Map<String, long[]> snapshot;
        Pointer buffer;
        int length;
        Pointer overlapped;
        Waitable completion;

        Watch(File folder, boolean notification) {
            this.folder = folder;
            this.notification = notification;
        }
    }

    private synchronized long register(Waitable object) {
        long handle = nextHandle;
        nextHandle += 4;
        handles.put(handle, object);
        return handle;
    }

    /**
     * Opens only existing folders, giving ERROR_DIRECTORY for a plain file, and ignores access,
     * share mode and flags; CreateFileW in Windows opens files too.
     */
    public synchronized long CreateFileW(Object... args) {
        File folder = new File(readWide((Pointer) args[0]));
        if (!folder.exists()) {
            return fail(ERROR_PATH_NOT_FOUND, INVALID_HANDLE_VALUE);
        }
        if (!folder.isDirectory()) {
            return fail(ERROR_DIRECTORY, INVALID_HANDLE_VALUE);
        }
        return register(new Watch(folder, false));
    }

    public synchronized long CloseHandle(Object... args) {
        Waitable object = handles.remove(number(args[0]));
        if (object == null) {
            return fail(ERROR_INVALID_HANDLE, 0);
        }
        object.closed = true;
        notifyAll();
        return 1;
    }

    public synchronized long CreateEventW(Object... args) {
        Waitable event = new Waitable();
        // Only the initial state is read; the manual-reset flag is ignored, so every event stays
        // signaled after a wait, unlike a Windows auto-reset event, which a successful wait
        // unsets.
        event.signaled = number(args[2]) != 0;
        return register(event);
    }

    public synchronized long SetEvent(Object... args) {
        return setSignaled(number(args[0]), true);
    }

    public synchronized long ResetEvent(Object... args) {
        return setSignaled(number(args[0]), false);
    }

    private long setSignaled(long handle, boolean signaled) {
        Waitable object = handles.get(handle);
        if (object == null) {
            return fail(ERROR_INVALID_HANDLE, 0);
        }
        object.signaled = signaled;
        notifyAll();
        return 1;
    }

    /**
     * Blocks until the object is signaled, or closed (WAIT_FAILED); the timeout is taken as
     * INFINITE.
     */
    public synchronized long WaitForSingleObject(Object... args) throws InterruptedException {
        Waitable object = handles.get(number(args[0]));
        if (object == null) {
            return fail(ERROR_INVALID_HANDLE, WAIT_FAILED);
        }
        while (!object.signaled && !object.closed) {
            wait();
        }
        return object.closed ? WAIT_FAILED : 0;
    }

    /**
     * Queues one asynchronous read of the folder's next changes and unsets the OVERLAPPED's event.
     */
    public synchronized long ReadDirectoryChangesW(Object... args) {
        Waitable object = handles.get(number(args[0]));
        if (!(object instanceof Watch) || ((Watch) object).notification) {
            return fail(ERROR_INVALID_HANDLE, 0);
        }
        Watch watch = (Watch) object;
        watch.buffer = (Pointer) args[1];
        watch.length = (int) number(args[2]);
        watch.subtree = number(args[3]) != 0;
        watch.filter = (int) number(args[4]);
        watch.overlapped = (Pointer) args[6];
        // The OVERLAPPED must carry an event handle made here; Windows also allows a null
        // OVERLAPPED for a blocking read, which this stub does not handle.
        watch.completion = handles.get(watch.overlapped.getLong(3L * Native.POINTER_SIZE));
        watch.completion.signaled = false;
        if (watch.snapshot == null) {
            watch.snapshot = scan(watch.folder, watch.subtree);
        }
        startPoller();
        return 1;
    }

    /**
     * Always returns TRUE and ignores the wait flag; in Windows it fails with ERROR_IO_INCOMPLETE
     * while the read is pending and that flag is FALSE.
     */
    public synchronized long GetOverlappedResult(Object... args) {
        Pointer overlapped = (Pointer) args[1];
        ((Pointer) args[2]).setInt(0, (int) overlapped.getLong(Native.POINTER_SIZE));
        return 1;
    }

    public synchronized long FindFirstChangeNotificationW(Object... args) {
        File folder = new File(readWide((Pointer) args[0]));
        if (!folder.isDirectory()) {
            return fail(ERROR_PATH_NOT_FOUND, INVALID_HANDLE_VALUE);
        }
        Watch watch = new Watch(folder, true);
        watch.subtree = number(args[1]) != 0;
        watch.filter = (int) number(args[2]);
        watch.snapshot = scan(folder, watch.subtree);
        startPoller();
        return register(watch);
    }

    public synchronized long FindNextChangeNotification(Object... args) {
        Waitable object = handles.get(number(args[0]));
        if (!(object instanceof Watch)) {
            return fail(ERROR_INVALID_HANDLE, 0);
        }
        object.signaled = false;
        return 1;
    }

    public synchronized long FindCloseChangeNotification(Object... args) {
        return CloseHandle(args);
    }

    public long GetFileAttributesW(Object... args) {
        File file = new File(readWide((Pointer) args[0]));
        if (!file.exists()) {
            return fail(ERROR_FILE_NOT_FOUND, INVALID_FILE_ATTRIBUTES);
        }
        return attributes(file);
    }

    /**
     * FILE_ATTRIBUTE_DIRECTORY, _READONLY and _HIDDEN, or _NORMAL when none of them applies.
     */
    private static long attributes(File file) {
        long attributes = (file.isDirectory() ? 0x10 : 0) | (file.canWrite() ? 0 : 0x1) | (file.isHidden() ? 0x2 : 0);
        return attributes == 0 ? 0x80 : attributes;
    }

    /**
     * Writes "Error" and the code rather than the system's text for that code as FormatMessageW in
     * Windows does.
     */
    public long FormatMessageW(Object... args) {
        return writeWide((Pointer) args[4], "Error " + number(args[2]), (int) number(args[5]));
    }

    private void startPoller() {
        if (poller == null) {
            poller = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        poll();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }, "kernel32 stand-in");
            poller.setDaemon(true);
            poller.start();
        }
    }

    /**
     * Compares each watched tree with its snapshot: a change notification is signaled, a pending
     * read gets its records, its byte count and its event set.
     */
    private synchronized void poll() {
        for (Waitable object : handles.values()) {
            if (!(object instanceof Watch)) {
                continue;
            }
            Watch watch = (Watch) object;
            boolean waiting = watch.notification ? !watch.signaled : watch.buffer != null;
            if (!waiting) {
                continue;
            }
            // Changes come from comparing two scans, so what happens between polls merges: a file
            // made and removed within 50 ms gives no record, where Windows reports both.
            Map<String, long[]> now = scan(watch.folder, watch.subtree);
            List<Object[]> changes = changes(watch, now);
            if (changes.isEmpty()) {
                continue;
            }
            watch.snapshot = now;
            if (watch.notification) {
                watch.signaled = true;
            } else {
                watch.overlapped.setLong(Native.POINTER_SIZE, writeRecords(watch, changes));
                watch.buffer = null;
                watch.completion.signaled = true;
            }
        }
        notifyAll();
    }

    /**
     * FILE_NOTIFY_INFORMATION records, aligned to 4 bytes; 0 when they overflow the buffer.
     */
    private static int writeRecords(Watch watch, List<Object[]> changes) {
        int offset = 0;
        for (int i = 0; i < changes.size(); i++) {
            byte[] name = ((String) changes.get(i)[1]).getBytes(StandardCharsets.UTF_16LE);
            int size = (12 + name.length + 3) / 4 * 4;
            if (offset + size > watch.length) {
                return 0;
            }
            watch.buffer.setInt(offset, i == changes.size() - 1 ? 0 : size);
            watch.buffer.setInt(offset + 4, (Integer) changes.get(i)[0]);
            watch.buffer.setInt(offset + 8, name.length);
            watch.buffer.write(offset + 12, name, 0, name.length);
            offset += size;
        }
        return offset;
    }

    /**
     * The changes the watch's filter selects, as {action, relative name}. A name gone and a name
     * new in the same folder that are the same file give the rename pair, old name then new.
     */
    private static List<Object[]> changes(Watch watch, Map<String, long[]> now) {
        List<Object[]> changes = new ArrayList<Object[]>();
        List<String> added = new ArrayList<String>();
        for (Map.Entry<String, long[]> entry : now.entrySet()) {
            if (!watch.snapshot.containsKey(entry.getKey()) && nameWatched(watch, entry.getValue())) {
                added.add(entry.getKey());
            }
        }
        for (Map.Entry<String, long[]> old : watch.snapshot.entrySet()) {
            long[] entry = now.get(old.getKey());
            if (entry == null) {
                if (nameWatched(watch, old.getValue())) {
                    String newName = renamedTo(old.getKey(), old.getValue(), added, now);
                    if (newName == null) {
                        changes.add(new Object[]{FILE_ACTION_REMOVED, old.getKey()});
                    } else {
                        added.remove(newName);
                        changes.add(new Object[]{FILE_ACTION_RENAMED_OLD_NAME, old.getKey()});
                        changes.add(new Object[]{FILE_ACTION_RENAMED_NEW_NAME, newName});
                    }
                }
            } else if (entry[0] == 0 && modified(watch.filter, old.getValue(), entry)) {
                changes.add(new Object[]{FILE_ACTION_MODIFIED, old.getKey()});
            }
        }
        // Additions come last and the rest follow the map's order, not the order the changes
        // happened in as in Windows.
        for (String name : added) {
            changes.add(new Object[]{FILE_ACTION_ADDED, name});
        }
        return changes;
    }

    /**
     * The added name in the removed name's folder whose inode is the removed one's, or null.
     */
    private static String renamedTo(String oldName, long[] old, List<String> added, Map<String, long[]> now) {
        for (String name : added) {
            if (now.get(name)[4] == old[4] && folder(name).equals(folder(oldName))) {
                return name;
            }
        }
        return null;
    }

    private static String folder(String name) {
        return name.substring(0, name.lastIndexOf(File.separatorChar) + 1);
    }

    private static boolean nameWatched(Watch watch, long[] entry) {
        return (watch.filter & (entry[0] != 0 ? FILE_NOTIFY_CHANGE_DIR_NAME : FILE_NOTIFY_CHANGE_FILE_NAME)) != 0;
    }

    /**
     * Only the size, last-write and attribute bits give modifications; other Windows filter bits,
     * such as last access or security, are not seen here.
     */
    private static boolean modified(int filter, long[] old, long[] now) {
        return ((filter & FILE_NOTIFY_CHANGE_SIZE) != 0 && old[1] != now[1])
                || ((filter & FILE_NOTIFY_CHANGE_LAST_WRITE) != 0 && old[2] != now[2])
                || ((filter & FILE_NOTIFY_CHANGE_ATTRIBUTES) != 0 && old[3] != now[3]);
    }

    /**
     * Relative name (parts joined by File.separatorChar) to {directory, size, last write,
     * attributes, inode}.
     */
    private static Map<String, long[]> scan(File folder, boolean subtree) {
        Map<String, long[]> entries = new HashMap<String, long[]>();
        scan(folder, "", subtree, entries);
        return entries;
    }

    private static void scan(File folder, String prefix, boolean subtree, Map<String, long[]> entries) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = prefix + file.getName();
            entries.put(name, new long[]{file.isDirectory() ? 1 : 0, file.length(), file.lastModified(), attributes(file), inode(file)});
            if (subtree && file.isDirectory()) {
                scan(file, name + File.separatorChar, true, entries);
            }
        }
    }
}
