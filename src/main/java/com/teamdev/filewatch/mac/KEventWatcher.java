/*
 * Watches a folder on macOS through kqueue vnode filters, turning the kernel's write, delete,
 * rename and attribute notifications into FileEvent lists. startWatching creates the kqueue and a
 * pipe whose read end is registered in it, so that stopWatching can wake a blocked readEvents by
 * writing to the other end, and then opens one descriptor per watched file or directory. Two maps
 * are kept in step: nodesByDescriptor holds a tree of Node objects, each storing only its parent
 * descriptor and a name, and descriptorsByInode maps each inode to its descriptor so a rescan can
 * tell a moved entry from a new one. readEvents blocks for a batch of kernel events and rescans
 * directories whose listing changed. release must come after stopWatching, and startWatching must
 * come before any readEvents call.
 */
package com.teamdev.filewatch.mac;

import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Int32;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.teamdev.filewatch.FileEvent;
import com.teamdev.filewatch.FileEventFilter;
import com.teamdev.filewatch.FileWatcher;
import com.teamdev.filewatch.WatchingAttributes;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses kqueue/kevent functions in MAC file API.
 */
public class KEventWatcher extends FileWatcher {
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * If true, report MOVE events instead of matching pairs of ADD and REMOVE
     * when a file is moved inside the watched tree.
     */
    private static final boolean reportMoveEvents =
            Boolean.getBoolean(MOVE_EVENTS_OPTION);

    /**
     * Used to do the trick with stopping watching thread without polling the
     * native code for events. We create pipe, register one of its ends in the
     * kqueue as an event source, and when termination of the watcher is needed,
     * we write something to the other end of the pipe, thus signalling the
     * watcher thread to exit.
     */
    private final Function pipeFunction;
    /**
     * Used only by stopWatching, to write to the pipe's write end.
     */
    private final Function writeFunction;

    /**
     * Only resolves the native pipe and write functions; no kqueue, pipe or descriptors exist
     * until startWatching runs.
     */
    public KEventWatcher(final File file) {
        super(file);
        pipeFunction = SystemLibrary.getInstance().getFunction("pipe");
        writeFunction = SystemLibrary.getInstance().getFunction("write");
    }

    /**
     * Parent marker of the root node: a Node whose parent equals it keeps its absolute path as its
     * name and ends the upward walk in getPath. It is never stored in either map.
     */
    private static final FileDescriptor invalidDescriptor =
            new FileDescriptor(-1, 0L);

    /**
     * Every watched descriptor's node. Node.getPath resolves parents through this map, so removing
     * a directory's entry changes how its children's paths resolve.
     */
    private final Map<FileDescriptor, Node> nodesByDescriptor = new HashMap<FileDescriptor, Node>();

    /**
     * Inode of each watched descriptor. handleDirectoryEntry looks up the inode of a newly listed
     * entry here to recognise a rename or move instead of an addition. putNode,
     * putNodeWithChildren and removeNode update it together with nodesByDescriptor.
     */
    private final Map<Long, FileDescriptor> descriptorsByInode = new HashMap<Long, FileDescriptor>();

    /**
     * Paths of files detected as moved; no Deleted event is reported for them
     * when their old descriptor signals a change.
     */
    private final Set<String> movedPaths = new HashSet<String>();

    /**
     * Created in startWatching and set to null by release; readEvents returns an empty list while
     * it is null or closed.
     */
    private KQueue kqueue;

    /**
     * Both pipe ends start at -1 and get real values only when pipe() succeeds, so stopWatching
     * writes only if the pipe exists.
     */
    private FileDescriptor pipeReadEnd = new FileDescriptor();

    private FileDescriptor pipeWriteEnd = new FileDescriptor();

    /**
     * Reused by every fetch; each kevent call overwrites its elements, so readEvents reads them
     * before the next fetch.
     */
    private PrimitiveArray eventBuffer;

    protected void startWatching() {
        // The KQueue keeps -1 when the native kqueue() call fails, which isOpen reports.
        kqueue = new KQueue();
        if (!kqueue.isOpen()) {
            throw new RuntimeException("Could not create KQueue descriptor.");
        }
        try {
            // pipe() fills element 0 with the read end and element 1 with the write end.
            final PrimitiveArray fdArray = new PrimitiveArray(Int32.class, 2);
            final Int result = new Int();
            pipeFunction.invoke(result, fdArray);
            // If pipe() fails, the ends stay invalid and watching goes on without the wake-up
            // channel.
            if (result.getValue() != -1) {
                pipeReadEnd.setValue(((Int32) fdArray.getElement(0)).getValue());
                pipeWriteEnd.setValue(((Int32) fdArray.getElement(1)).getValue());
                // Add pipeReadEnd to the kqueue as it will be the sign
                // that we should stop reading the events and terminate
                // (EVFILT_READ; EV_ADD | EV_ENABLE | EV_CLEAR)
                final NativeEventStruct nes =
                        new NativeEventStruct(pipeReadEnd, (short) -1, 37);
                final PrimitiveArray changes =
                        new PrimitiveArray(new NativeEventStruct(), 1);
                changes.setElement(0, nes);
                kqueue.applyChanges(changes);
            }

            // At most 100 kernel events are returned per readEvents call; the kernel keeps further
            // pending events for the next fetch.
            eventBuffer = new PrimitiveArray(new NativeEventStruct(), 100);

            // The root is registered with root=true, so it gets write notifications and its
            // entries are listed even without the Subtree option, and with invalidDescriptor as
            // parent, so its node name is its absolute path.
            openNode(invalidDescriptor, getFolder(), true);
        } catch (final RuntimeException e) {
            // On any failure the pipe is signalled and all native resources are closed before the
            // exception is passed on, so a failed start does not leave descriptors open.
            stopWatching();
            release();
            throw e;
        }
    }

    protected void stopWatching() {
        // The bytes written are the kqueue value's own memory; their content is ignored, because
        // readEvents skips any event whose descriptor is the pipe's read end. Only the read end
        // becoming readable matters.
        if (pipeWriteEnd.isValid()) {
            // We don't check for result here, because if we fail
            // to write to this pipe, the watcher thread still can
            // terminate
            writeFunction.invoke(null, pipeWriteEnd, new Pointer(kqueue),
                                 new Int(kqueue.getLength()));
        }
    }

    /**
     * Release only system resources in this method.
     */
    protected void release() {
        // The guard makes a second call close nothing. removeWatches deletes each descriptor's
        // vnode filter and closes it, and it throws on a failed kevent before the maps are
        // cleared.
        if (kqueue != null && kqueue.isOpen()) {
            pipeReadEnd.close();
            pipeWriteEnd.close();
            kqueue.removeWatches(nodesByDescriptor.keySet());
            nodesByDescriptor.clear();
            descriptorsByInode.clear();
            kqueue.close();
        }
        // With both set to null, readEvents returns early, and a later startWatching builds a
        // fresh queue and buffer.
        eventBuffer = null;
        kqueue = null;
    }

    /**
     * Directory events pass only with DirectoryName. File events pass when they are Changed or
     * when FileName is set; for example, a file's Deleted event is dropped without FileName, while
     * its Changed event is always kept.
     */
    private void addEventIfWanted(final List<FileEvent> events, final FileEvent event, final boolean isDirectory) {
        if (isDirectory && getOptions().contains(WatchingAttributes.DirectoryName)) {
            events.add(event);
        } else if (!isDirectory && (event instanceof FileEvent.Changed || getOptions() . contains (WatchingAttributes.FileName))) {
            events.add(event);
        }
    }

    protected List<FileEvent> readEvents() {
        // Returns at once instead of blocking when the watcher is stopped or the queue is gone.
        if (!isRunning() || kqueue == null || !kqueue.isOpen()) return Collections.emptyList();

        // Blocking call, waiting for some directory changes.
        final int eventCount = kqueue.fetchEvents(eventBuffer);
        // fetchEvents returns -1 on a kevent error and 0 when nothing arrived; both give an empty
        // list.
        if (eventCount <= 0) return Collections.emptyList();

        String path;
        Node node;
        final List<FileEvent> events = new LinkedList<FileEvent>();
        for (int i = 0; i < eventCount; i++) {
            final NativeEventStruct nativeEvent =
                    (NativeEventStruct)eventBuffer.getElement(i);
            // The event's ident is read back as a descriptor and used as the key into
            // nodesByDescriptor.
            final FileDescriptor descriptor = nativeEvent.toDescriptor();
            // Check if it is a sign that we should complete now
            if (pipeReadEnd.equals(descriptor)) continue;
            node = findNode(descriptor);
            // An earlier event of this batch may have removed the node, as with a deleted
            // directory's children.
            if (node == null) continue;
            // The path is computed here, before any removal or renaming in this iteration changes
            // how getPath resolves.
            path = node.getPath();
            final File file = new File(path);
            final boolean isDirectory = node.isDirectory();
            // A write on a watched directory that comes with a delete is handled as removal; a
            // write alone means its entry list changed and it is rescanned.
            if (isDirectory && nativeEvent.isWriteEvent()) {
                // NOTE_DELETE on a directory removes it from its parent's child list, drops it and
                // closes its descriptor.
                if (nativeEvent.isDeleteEvent()) {
                    // Directory removed, find parent and remove this node there
                    final FileDescriptor parent = node.getParent();
                    DirectoryNode parentNode;
                    // The root's parent is invalidDescriptor, so removing the root updates no
                    // parent; putNode stores the same parent node again under its descriptor.
                    if (!invalidDescriptor.equals(parent)
                            && (parentNode =
                            (DirectoryNode)findNode(parent)) != null) {
                        parentNode.removeChild(descriptor);
                        putNode(parent, parentNode);
                    }
                    // removeNode runs first because it looks the node up through this descriptor
                    // and rewrites its children's names to full paths.
                    removeNode(descriptor);
                    descriptor.close();
                    addEventIfWanted(events, new FileEvent.Deleted(this, file, isDirectory), isDirectory);
                } else {
                    // Directory changed
                    events.addAll(scanDirectory(descriptor, (DirectoryNode)node));
                }
            } else {
                // Refreshes the timestamp that Node.equals compares, so a later scanDirectory does
                // not take this file for a new entry.
                node.setLastModified(file.lastModified());
                if (nativeEvent.isWriteEvent() || nativeEvent.isAttributeEvent()) {
                    // A directory reaches this branch only on an attribute change, since a
                    // directory write is handled above; its Changed event then needs
                    // DirectoryName.
                    addEventIfWanted(events, new FileEvent.Changed(this, file), isDirectory);
                } else if (nativeEvent.isRenameEvent()) {
                    // In any case, rescan parent directory in order to notice
                    // siblings that were added, moved or deleted
                    final FileDescriptor parent = node.getParent();
                    // This is null for the root, whose parent is invalidDescriptor; scanDirectory
                    // then returns no events.
                    final DirectoryNode parentNode =
                            (DirectoryNode)findNode(parent);
                    // Rescan parent directory
                    events.addAll(scanDirectory(parent, parentNode));

                    // A file that was not moved and no longer exists is reported as deleted
                    if (!movedPaths.remove(path) && !file.exists()) {
                        // An entry is reported deleted only when its path from the start of this
                        // event is not found in movedPaths and no longer exists on disk; a path
                        // that is found is consumed from movedPaths.
                        addEventIfWanted(events, new FileEvent.Deleted(this, file, isDirectory), isDirectory);
                        if (parentNode != null) {
                            parentNode.removeChild(descriptor);
                        }
                        removeNode(descriptor);
                        descriptor.close();
                        // Every descendant of a deleted directory is dropped and reported too,
                        // each as if it had been deleted itself.
                        if (node.isDirectory()) {
                            DirectoryNode deletedNode = (DirectoryNode)node;
                            // Delete all nodes under this directory node...
                            final Queue<FileDescriptor> queue = new ConcurrentLinkedQueue<FileDescriptor>(deletedNode.getChildren());
                            for (FileDescriptor desc : queue) {
                                Node anotherNode = findNode(desc);
                                boolean isDir;
                                if (isDir = anotherNode.isDirectory()) {
                                    // ..and enqueue its children
                                    DirectoryNode asDir = (DirectoryNode)anotherNode;
                                    queue.addAll(asDir.getChildren());
                                }
                                // The name is already a full path here, because removeNode on the
                                // parent directory rewrote each child's name to its full path
                                // before this child is visited.
                                File anotherFile = new File(anotherNode.getName());
                                removeNode(desc);
                                desc.close();
                                // Add events just like the corresponding directory was deleted
                                addEventIfWanted (events, new FileEvent.Deleted (this, anotherFile, isDir), isDir);
                            }
                        }
                    }
                } else if (nativeEvent.isDeleteEvent()) {
                    // Remove child from parent
                    final FileDescriptor parent = node.getParent();
                    final Node parentNode = findNode(parent);
                    DirectoryNode parentDirNode = null;
                    // The parent is cast only after checking that it is a directory node; the
                    // root's parent has no node at all.
                    if (parentNode != null && parentNode.isDirectory()) {
                        parentDirNode = (DirectoryNode)parentNode;
                    }
                    if (!invalidDescriptor.equals(parent)
                            && parentDirNode != null) {
                        parentDirNode.removeChild(descriptor);
                        putNode(parent, parentDirNode);
                    }
                    removeNode(descriptor);
                    descriptor.close();
                    addEventIfWanted(events, new FileEvent.Deleted(this, file, isDirectory), isDirectory);
                }
            }
        }
        return events;
    }

    /**
     * Scans a node and adds descriptors for all its children.
     *
     * @param dirNode  the node corresponding to the watched directory to be
     *                 scanned
     */
    private List<FileEvent> scanDirectory(final FileDescriptor dirDescriptor, final DirectoryNode dirNode) {
        final List<FileEvent> events = new LinkedList<FileEvent>();
        if (dirNode != null) {
            final FileEventFilter eventFilter = getFilter();
            FileFilter filter = null;
            // The filter is applied to listings only when the configured event filter also
            // implements FileFilter.
            if (eventFilter != null && eventFilter instanceof FileFilter)
                filter = (FileFilter)eventFilter;
            final File dir = new File(dirNode.getPath());
            // listFiles returns null when the directory cannot be read, and listNames turns that
            // into an empty list.
            final File[] rawFiles = filter != null ? dir.listFiles(filter) : dir.listFiles();
            final List<String> filesInOS = listNames (rawFiles);
            final List<String> filesInJava = dirNode.getChildNames();

            // First look for names that are new in the directory;
            // if there are none, compare the nodes themselves.
            filesInOS.removeAll(filesInJava);
            // Example: the OS lists a, b and c while the node knows a and b, so only c is handled
            // here, and handleDirectoryEntry may still recognise it by inode as a moved entry.
            if (!filesInOS.isEmpty()) {
                // Check new files (potentially catch
                // some moved files here automatically)
                filesInOS.removeAll(filesInJava);
                for (String child : filesInOS) {
                    final String childPath = dirNode.getPath()
                            + File.separatorChar
                            + child;
                    final File childFile = new File(childPath);
                    handleDirectoryEntry(dirDescriptor, dirNode, events, child, childFile);
                }
            } else {
                // No new names: look for regular files whose node is not known yet
                final Set<Node> nodesInJava = dirNode.getChildNodes();
                final List<String> filesNow = listNames (filter != null ? dir.listFiles(filter) : dir.listFiles());
                for (String child : filesNow) {
                    final String childPath = dirNode.getPath()
                            + File.separatorChar
                            + child;
                    final File childFile = new File(childPath);
                    // The candidate node has this directory as its parent, so its path and hash
                    // match those of an existing child with the same name.
                    final Node node = new Node(dirDescriptor, childFile);
                    if (!nodesInJava.contains(node) && node.isFile()) {
                        handleDirectoryEntry(dirDescriptor, dirNode, events, child, childFile);
                    }
                }
            }
        }
        return events;
    }

    private void handleDirectoryEntry (final FileDescriptor dirDescriptor,
                                       final DirectoryNode dirNode,
                                       final List<FileEvent> events,
                                       final String child,
                                       final File childFile)
    {
        try {
            // The constructor throws FileOpenException when fstat fails; the catch below logs it
            // and skips the entry.
            FileDescriptor descriptor = new FileDescriptor(childFile);
            FileDescriptor otherDescriptor;
            final long theInode = descriptor.getInode ();
            // A known inode means an existing watched entry appeared under a new name or
            // directory. The new descriptor is closed and the old one is kept, so its kqueue
            // registration and node survive the move.
            if ((otherDescriptor = descriptorsByInode.get (theInode)) != null) {
                // The inode is already watched, so we just close the new
                // descriptor and use the old node
                descriptor.close ();
                descriptor = otherDescriptor;

                // We have found the node already registered for this inode
                final Node otherNode = findNode(otherDescriptor);
                final DirectoryNode otherParent;
                if ((otherParent = (DirectoryNode)findNode(otherNode.getParent())) != null) {
                    // Remove descriptor of the old file node from its parent,
                    // we will add it to the (current) parent node
                    otherParent.removeChild (otherDescriptor);
                }

                // Compare the parent paths of the old and the new location
                String otherPath = otherNode.getPath ();
                // The parents are treated as the same when both last separators sit at the same
                // index and the prefixes before it match. Example: /w/a/x to /w/a/y has both at
                // index 4 with prefix /w/a, so it is a rename; /w/a/x to /w/b/x matches the index
                // but not the prefix; /w/a/x to /w/ab/x differs in index.
                int otherSeparator = otherPath.lastIndexOf (File.separator);
                String newPath = childFile.getAbsolutePath ();
                int newSeparator = newPath.lastIndexOf (File.separator);
                boolean sameParentPath = false;
                final boolean isDir = otherNode.isDirectory();
                final File oldFile = new File(otherPath);
                if (otherSeparator == newSeparator) {
                    sameParentPath = otherPath.regionMatches (0, newPath, 0, otherSeparator);
                }
                if (sameParentPath) {
                    addEventIfWanted(events, new FileEvent.Renamed(this, childFile, oldFile), isDir);
                } else {
                    if (reportMoveEvents) {
                        addEventIfWanted(events, new FileEvent.Moved(this, childFile, oldFile), isDir);
                    } else {
                        addEventIfWanted(events, new FileEvent.Deleted(this, oldFile, isDir), isDir);
                        addEventIfWanted(events, new FileEvent.Added(this, childFile), isDir);
                    }
                }
                // Recording the new path lets the rename notification on the old descriptor find
                // it and skip the Deleted report.
                movedPaths.add (childFile.getAbsolutePath ());
                // The node is renamed and reparented instead of rebuilt; since descendants store
                // only names, their paths follow automatically.
                otherNode.setName (child);
                otherNode.setParent (dirDescriptor);
            } else {
                // In other cases, we have a real new file notification
                registerNode(dirDescriptor, descriptor, childFile, false);
                events.addAll(collectAddedEvents(descriptor));
            }
            // For both cases, the new file is child of this directory
            dirNode.addChild(descriptor);
        }
        catch (final FileOpenException ignored) {
            log.debug("Failed to open file: " + childFile.getAbsolutePath());
        }
    }

    /**
     * Returns a mutable list of names, or an empty list when the listing failed.
     */
    private static List<String> listNames(final File[] files) {
        if (files != null) {
            final List<String> names = new ArrayList<String>(files.length);
            for (File file : files) {
                names.add(file.getName());
            }
            return names;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Opening may throw FileOpenException, which reaches the caller before anything is registered.
     */
    private FileDescriptor openNode (FileDescriptor parent, File file, boolean root)
    {
        FileDescriptor descriptor = new FileDescriptor(file);
        return registerNode (parent, descriptor, file, root);
    }

    private FileDescriptor registerNode(final FileDescriptor parent,
                                        FileDescriptor descriptor,
                                        final File file,
                                        final boolean root) {
        // A descriptor that failed to open is returned without a watch or a node.
        if (descriptor.isValid()) {
            // Regular files and the root always get write notifications; other directories get
            // them only in subtree mode.
            kqueue.addWatch(descriptor, getOptions(), file.isFile(), root);
            // Directories are walked recursively only for the root or in subtree mode; a child
            // that fails to open is logged and left out.
            if (file.isDirectory() && (isSubtreeWatched() || root)) {
                final FileEventFilter eventFilter = getFilter();
                FileFilter filter = null;
                if (eventFilter != null && eventFilter instanceof FileFilter)
                    filter = (FileFilter)eventFilter;
                final File[] rawFiles;
                // When the listing returns null, no node is stored for this directory, so its
                // later events find no node and are skipped in readEvents.
                if ((rawFiles = filter != null ? file.listFiles(filter) : file.listFiles()) != null) {
                    final List<FileDescriptor> children = new ArrayList<FileDescriptor>(rawFiles.length);
                    for (File child : rawFiles) {
                        try {
                            children.add(openNode(descriptor, child, false));
                        } catch (final FileOpenException ignored) {
                            log.debug("Failed to open file: " + child.getAbsolutePath());
                        }
                    }
                    putNodeWithChildren(descriptor, parent, file, children);
                }
            } else {
                // Regular files, and directories outside subtree mode, are stored with no
                // children.
                putNodeWithChildren(descriptor, parent, file, null);
            }
        }
        return descriptor;
    }

    /**
     * Expects the descriptor to be registered already; it emits Added for the node and, in subtree
     * mode, recursively for each descendant.
     */
    private List<FileEvent> collectAddedEvents(final FileDescriptor descriptor) {
        final List<FileEvent> events = new LinkedList<FileEvent>();
        final Node node = findNode(descriptor);
        final String path = node.getPath();
        final File file = new File(path);
        addEventIfWanted(events, new FileEvent.Added(this, file), node.isDirectory());
        if (node.isDirectory() && isSubtreeWatched()) {
            final DirectoryNode dirNode = (DirectoryNode)node;
            final List<FileDescriptor> children = dirNode.getChildren();
            for (FileDescriptor childDescriptor : children) {
                events.addAll(collectAddedEvents(childDescriptor));
            }
        }
        return events;
    }

    private boolean isSubtreeWatched() {
        return getOptions().contains(WatchingAttributes.Subtree);
    }

    private void putNode(FileDescriptor descriptor, Node node) {
        nodesByDescriptor.put(descriptor, node);
        descriptorsByInode.put(descriptor.getInode(), descriptor);
    }

    private void putNodeWithChildren(FileDescriptor descriptor,
                                     final FileDescriptor parent,
                                     final File file,
                                     final List<FileDescriptor> children) {
        // Anything that is not a regular file gets a DirectoryNode, with an empty child list when
        // children is null.
        Node node = file.isFile()
                ? new Node(parent, file)
                : new DirectoryNode(parent, file, children);
        if (descriptor.isValid()) {
            nodesByDescriptor.put(descriptor, node);
            descriptorsByInode.put(descriptor.getInode(), descriptor);
        }
    }

    /**
     * Detaches the node from its parent. For a directory it also rewrites each child's name to its
     * full path, because getPath falls back to the bare name once the parent's node is gone; for
     * example, child f of /w/d is renamed /w/d/f.
     */
    private void removeNode(FileDescriptor descriptor) {
        final Node node = findNode(descriptor);
        DirectoryNode dirNode;
        if ((dirNode = (DirectoryNode)findNode(node.getParent())) != null) {
            dirNode.removeChild(descriptor);
        }
        if (node.isDirectory()) {
            // Children keep their full path as name, since their parent
            // node is being removed
            dirNode = (DirectoryNode)node;
            final List<FileDescriptor> children = dirNode.getChildren();
            Node child;
            for (FileDescriptor childDescriptor : children) {
                if ((child = findNode(childDescriptor)) != null) {
                    child.setName(child.getPath());
                    putNode(childDescriptor, child);
                }
            }
        }
        nodesByDescriptor.remove(descriptor);
        descriptorsByInode.remove(descriptor.getInode());
    }

    private Node findNode(final FileDescriptor descriptor) {
        return nodesByDescriptor.get(descriptor);
    }

    /**
     * Stores a parent descriptor and a name instead of a full path, so renaming or moving a
     * directory node changes every descendant's path without touching them.
     */
    class Node {

        private FileDescriptor parent;
        private String name;
        private final boolean regularFile;
        private final boolean directoryFlag;
        private long lastModified;

        public Node(final FileDescriptor parent, final File file) {
            this.parent = parent;
            if (invalidDescriptor.equals(parent))
            {
                name = file.getAbsolutePath();
            }
            else
            {
                name = file.getName();
            }
            this.regularFile = file.isFile();
            this.directoryFlag = file.isDirectory();
            lastModified = file.lastModified();
        }

        public final FileDescriptor getParent() {
            return parent;
        }

        public final void setParent (FileDescriptor parent) {
            this.parent = parent;
        }

        /**
         * Builds the path by walking parents through nodesByDescriptor, stopping at the root
         * marker or at a parent with no node.
         */
        public final String getPath() {
            if (invalidDescriptor.equals(parent)) {
                return name;
            } else {
                final Node parentNode = findNode(parent);
                if (parentNode == null) {
                    return name;
                } else {
                    return parentNode.getPath() + '/' + name;
                }
            }
        }

        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        public final boolean isFile() {
            return regularFile;
        }

        public final boolean isDirectory() {
            return directoryFlag;
        }

        public final void setLastModified(final long time) {
            lastModified = time;
        }

        /**
         * The hash comes from the current path while equality compares name and lastModified;
         * because renaming changes the hash, getChildNodes builds a fresh set on each call.
         */
        public int hashCode() {
            return getPath().hashCode();
        }

        public boolean equals(final Object o) {
            return o instanceof Node &&
                    name.equals(((Node)o).name) &&
                    lastModified == ((Node)o).lastModified;
        }
    }

    /**
     * Holds child descriptors only; names and paths are looked up through nodesByDescriptor when
     * needed.
     */
    final class DirectoryNode extends Node {

        private List<FileDescriptor> children = new LinkedList<FileDescriptor>();

        public DirectoryNode(final FileDescriptor parent,
                             final File file,
                             final List<FileDescriptor> children) {
            super(parent, file);
            if (children != null) {
                this.children.addAll(children);
            }
        }

        public final List<FileDescriptor> getChildren() {
            // A copy is returned so callers can iterate while removeNode or removeChild changes
            // this list.
            return new LinkedList<FileDescriptor>(children);
        }

        public final void addChild(final FileDescriptor child) {
            children.add(child);
        }

        public final void removeChild(final FileDescriptor child) {
            children.remove(child);
        }

        /**
         * Children whose descriptors no longer have a node are skipped, so the result can be
         * shorter than the child list.
         */
        public final List<String> getChildNames() {
            final List<String> names = new ArrayList<String>(children.size());
            Node child;
            for (FileDescriptor descriptor : children) {
                child = findNode(descriptor);
                if (child != null) {
                    names.add(child.getName());
                }
            }
            return names;
        }

        public final Set<Node> getChildNodes() {
            final Set<Node> nodes = new HashSet<Node>(children.size());
            Node child;
            for (FileDescriptor descriptor : children) {
                child = findNode(descriptor);
                if (child != null) {
                    nodes.add(child);
                }
            }
            return nodes;
        }
    }
}
