/*
 * Plain stand-in for the macOS System library, which this machine lacks: used only where JNA
 * cannot load the real library. It holds just what the project's macOS watcher calls (open, close,
 * fstat, strerror, errno, pipe, write, kqueue, kevent), working on this machine's real files, with
 * descriptors of its own. A kevent call that waits for events compares the registered files and
 * folders with their last seen state every 50 ms.
 */
package com.jniwrapper;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MacSystemStandIn extends StandIn {
    private static final int ENOENT = 2;
    private static final int EBADF = 9;
    private static final int EVFILT_READ = -1;
    private static final int EVFILT_VNODE = -4;
    private static final int EV_ADD = 0x1;
    private static final int EV_DELETE = 0x2;
    private static final int NOTE_DELETE = 0x1;
    private static final int NOTE_WRITE = 0x2;
    private static final int NOTE_ATTRIB = 0x8;
    private static final int NOTE_RENAME = 0x20;
    private static final int KEVENT_SIZE = 32;

    private final Memory errno = new Memory(4);
    private final Map<Long, Memory> messages = new HashMap<Long, Memory>();
    private final Map<Integer, Object> descriptors = new HashMap<Integer, Object>();

    /**
     * An open file or folder, followed by its inode, with its state as last seen.
     */
    private static final class Vnode {
        File file;
        final long inode;
        boolean gone;
        long size;
        long modified;
        int mode;
        Map<String, Long> entries;

        Vnode(File file, long inode) {
            this.file = file;
            this.inode = inode;
        }
    }

    private static final class Pipe {
        long written;
    }

    private static final class PipeEnd {
        final Pipe pipe;
        final boolean readEnd;

        PipeEnd(Pipe pipe, boolean readEnd) {
            this.pipe = pipe;
            this.readEnd = readEnd;
        }
    }

    private static final class Registration {
        final long ident;
        final int filter;
        int fflags;
        long udata;
        int pending;
        long delivered;

        Registration(long ident, int filter) {
            this.ident = ident;
            this.filter = filter;
        }
    }

    private static final class Queue {
        final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();
        final List<Registration> pending = new ArrayList<Registration>();
    }

    @Override
    public Pointer getVariable(String name) {
        return name.equals("errno") ? errno : super.getVariable(name);
    }

    private long error(int code, long result) {
        errno.setInt(0, code);
        return fail(code, result);
    }

    /**
     * The lowest free descriptor number from 3 on.
     */
    private int allocate(Object object) {
        // The real open hands out the lowest free descriptor from 0, but here 0 to 2 are never
        // handed out.
        int fd = 3;
        while (descriptors.containsKey(fd)) {
            fd++;
        }
        descriptors.put(fd, object);
        return fd;
    }

    private static int mode(File file) {
        try {
            return ((Number) Files.getAttribute(file.toPath(), "unix:mode", LinkOption.NOFOLLOW_LINKS)).intValue();
        } catch (Exception e) {
            return (file.isDirectory() ? 0x4000 : 0x8000) | (file.canWrite() ? 0600 : 0400);
        }
    }

    public synchronized long open(Object... args) {
        // Unlike the real open, this one ignores the flags argument and opens no file: it only
        // records the path and the inode it has now.
        File file = new File(((Pointer) args[0]).getString(0, "UTF-8"));
        long inode = inode(file);
        if (inode == -1) {
            return error(ENOENT, -1);
        }
        return allocate(new Vnode(file, inode));
    }

    /**
     * Closes the descriptor; its registrations in every queue go with it.
     */
    public synchronized long close(Object... args) {
        long fd = number(args[0]);
        if (descriptors.remove((int) fd) == null) {
            return error(EBADF, -1);
        }
        for (Object object : descriptors.values()) {
            if (object instanceof Queue) {
                Iterator<Registration> registrations = ((Queue) object).registrations.values().iterator();
                while (registrations.hasNext()) {
                    Registration registration = registrations.next();
                    if (registration.ident == fd) {
                        registrations.remove();
                        ((Queue) object).pending.remove(registration);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Fills the fields mac/FileStat reads: the 32-bit inode at offset 4, the mode at offset 8.
     */
    public synchronized long fstat(Object... args) {
        // The real fstat fills the whole struct stat, but this one writes only these two fields
        // and leaves the rest as they were.
        Object object = descriptors.get((int) number(args[0]));
        if (!(object instanceof Vnode)) {
            return error(EBADF, -1);
        }
        Pointer stat = (Pointer) args[1];
        stat.setInt(4, (int) ((Vnode) object).inode);
        stat.setShort(8, (short) mode(((Vnode) object).file));
        return 0;
    }

    public synchronized long strerror(Object... args) {
        // The real strerror gives a descriptive message, but this one gives only "Error " and the
        // number, kept per code.
        long code = number(args[0]);
        Memory message = messages.get(code);
        if (message == null) {
            String text = "Error " + code;
            message = new Memory(text.length() + 1);
            message.setString(0, text, "US-ASCII");
            messages.put(code, message);
        }
        return Pointer.nativeValue(message);
    }

    public synchronized long pipe(Object... args) {
        Pipe pipe = new Pipe();
        Pointer fds = (Pointer) args[0];
        fds.setInt(0, allocate(new PipeEnd(pipe, true)));
        fds.setInt(4, allocate(new PipeEnd(pipe, false)));
        return 0;
    }

    public synchronized long write(Object... args) {
        Object object = descriptors.get((int) number(args[0]));
        if (!(object instanceof PipeEnd) || ((PipeEnd) object).readEnd) {
            return error(EBADF, -1);
        }
        // The real write copies the buffer into the pipe, but this one ignores the buffer and only
        // counts the bytes.
        long count = number(args[2]);
        ((PipeEnd) object).pipe.written += count;
        notifyAll();
        return count;
    }

    public synchronized long kqueue(Object... args) {
        return allocate(new Queue());
    }

    /**
     * Applies the change list, then, given room for events, blocks until some are due and writes
     * them as struct kevent {ident 8, filter 2, flags 2, fflags 4, data 8, udata 8}.
     */
    public synchronized long kevent(Object... args) throws InterruptedException {
        Object object = descriptors.get((int) number(args[0]));
        if (!(object instanceof Queue)) {
            return error(EBADF, -1);
        }
        Queue queue = (Queue) object;
        for (int i = 0; i < number(args[2]); i++) {
            Pointer changes = (Pointer) args[1];
            long ident = changes.getLong(i * KEVENT_SIZE);
            int filter = changes.getShort(i * KEVENT_SIZE + 8);
            int flags = changes.getShort(i * KEVENT_SIZE + 10) & 0xFFFF;
            String key = ident + ":" + filter;
            if ((flags & EV_DELETE) != 0) {
                queue.pending.remove(queue.registrations.remove(key));
            } else if ((flags & EV_ADD) != 0) {
                Object target = descriptors.get((int) ident);
                if (target == null) {
                    return error(EBADF, -1);
                }
                Registration registration = queue.registrations.get(key);
                if (registration == null) {
                    registration = new Registration(ident, filter);
                    queue.registrations.put(key, registration);
                }
                registration.fflags = changes.getInt(i * KEVENT_SIZE + 12);
                registration.udata = changes.getLong(i * KEVENT_SIZE + 24);
                if (target instanceof Vnode) {
                    Vnode vnode = (Vnode) target;
                    refresh(vnode);
                    vnode.entries = vnode.file.isDirectory() ? entries(vnode.file) : null;
                } else if (target instanceof PipeEnd) {
                    registration.delivered = ((PipeEnd) target).pipe.written;
                }
            }
        }
        int room = (int) number(args[4]);
        if (room <= 0) {
            return 0;
        }
        // The timeout argument is ignored. The real kevent returns 0 once its timeout runs out,
        // but this one waits until an event is due or the queue's descriptor is closed.
        poll(queue);
        while (queue.pending.isEmpty()) {
            wait(50);
            if (descriptors.get((int) number(args[0])) != queue) {
                return error(EBADF, -1);
            }
            poll(queue);
        }
        Pointer events = (Pointer) args[3];
        int count = 0;
        while (count < room && !queue.pending.isEmpty()) {
            Registration registration = queue.pending.remove(0);
            Object target = descriptors.get((int) registration.ident);
            long data = 0;
            if (target instanceof PipeEnd) {
                data = ((PipeEnd) target).pipe.written - registration.delivered;
                registration.delivered = ((PipeEnd) target).pipe.written;
            }
            long base = (long) count * KEVENT_SIZE;
            events.setLong(base, registration.ident);
            events.setShort(base + 8, (short) registration.filter);
            events.setShort(base + 10, (short) 0);
            events.setInt(base + 12, registration.pending);
            events.setLong(base + 16, data);
            events.setLong(base + 24, registration.udata);
            registration.pending = 0;
            count++;
        }
        return count;
    }

    /**
     * Records the vnode's present size, time and mode; a registered folder's entries are kept
     * apart, since poll compares them first.
     */
    private static void refresh(Vnode vnode) {
        vnode.size = vnode.file.length();
        vnode.modified = vnode.file.lastModified();
        vnode.mode = mode(vnode.file);
    }

    private static Map<String, Long> entries(File folder) {
        Map<String, Long> entries = new HashMap<String, Long>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                entries.put(file.getName(), inode(file));
            }
        }
        return entries;
    }

    private void trigger(Queue queue, Registration registration, int note) {
        if ((registration.fflags & note) != 0) {
            if (registration.pending == 0 && !queue.pending.contains(registration)) {
                queue.pending.add(registration);
            }
            registration.pending |= note;
        }
    }

    /**
     * Finds what is due: a folder whose entries changed gets NOTE_WRITE first; then a vnode whose
     * name is gone gets NOTE_RENAME when its inode still stands under a registered folder and
     * NOTE_DELETE otherwise; a file written to gets NOTE_WRITE, a changed mode NOTE_ATTRIB; a
     * pipe's read end is due when written to.
     */
    private void poll(Queue queue) {
        Map<Registration, Vnode> vnodes = new LinkedHashMap<Registration, Vnode>();
        for (Registration registration : queue.registrations.values()) {
            Object target = descriptors.get((int) registration.ident);
            if (registration.filter == EVFILT_VNODE && target instanceof Vnode && !((Vnode) target).gone) {
                vnodes.put(registration, (Vnode) target);
            } else if (registration.filter == EVFILT_READ && target instanceof PipeEnd
                    && ((PipeEnd) target).pipe.written > registration.delivered && registration.pending == 0) {
                registration.pending = 1;
                queue.pending.add(registration);
            }
        }
        for (Map.Entry<Registration, Vnode> entry : vnodes.entrySet()) {
            Vnode vnode = entry.getValue();
            if (vnode.entries != null && inode(vnode.file) == vnode.inode) {
                Map<String, Long> now = entries(vnode.file);
                if (!now.equals(vnode.entries)) {
                    vnode.entries = now;
                    trigger(queue, entry.getKey(), NOTE_WRITE);
                }
            }
        }
        for (Map.Entry<Registration, Vnode> entry : vnodes.entrySet()) {
            Vnode vnode = entry.getValue();
            if (inode(vnode.file) != vnode.inode) {
                File moved = find(vnodes.values(), vnode.inode);
                if (moved != null) {
                    vnode.file = moved;
                    trigger(queue, entry.getKey(), NOTE_RENAME);
                } else {
                    vnode.gone = true;
                    trigger(queue, entry.getKey(), NOTE_DELETE);
                    continue;
                }
            }
            if (vnode.entries == null && (vnode.file.length() != vnode.size || vnode.file.lastModified() != vnode.modified)) {
                trigger(queue, entry.getKey(), NOTE_WRITE);
            }
            if (mode(vnode.file) != vnode.mode) {
                trigger(queue, entry.getKey(), NOTE_ATTRIB);
            }
            refresh(vnode);
        }
    }

    /**
     * Where the inode now stands under one of the folders, or null.
     */
    private static File find(Iterable<Vnode> folders, long inode) {
        for (Vnode folder : folders) {
            if (folder.entries != null && !folder.gone) {
                for (Map.Entry<String, Long> entry : folder.entries.entrySet()) {
                    if (entry.getValue() == inode) {
                        return new File(folder.file, entry.getKey());
                    }
                }
            }
        }
        return null;
    }
}
