package com.teamdev.filewatch.win;

import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.IntBool;
import com.jniwrapper.UInt32;
import com.jniwrapper.WideString;
import com.teamdev.filewatch.FileEvent;
import com.teamdev.filewatch.FileEventFilter;
import com.teamdev.filewatch.FileWatcher;
import com.teamdev.filewatch.WatchingAttributes;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p/>
 * This watcher waits for change notifications and then scans the whole folder (and its
 * sub-folders' tree if the <code>Subtree</code> option is set), comparing two sorted lists of
 * {@link FileEntry} objects instead of parsing modifications read from the file system
 * notification API.
 * </p>
 *
 * @see NTFSWatcher
 */
public final class FATWatcher extends FileWatcher {

  private final Logger log = LoggerFactory.getLogger(FATWatcher.class);

  private final Function findFirstFn;
  private final Function findNextFn;
  private final Function findCloseFn;
  private final Function getFileAttributesFn;

  private final HandleWrapper handle = new HandleWrapper();

  private boolean subtree;
  private List<FileEntry> entries;

  /**
   * Constructs an instance of FATWatcher.
   *
   * @param watchFolder a folder which is watched
   */
  public FATWatcher(File watchFolder) {
    super(watchFolder);
    Kernel32Cache functionCache = Kernel32Cache.getInstance();
    findFirstFn = functionCache.getFunction("FindFirstChangeNotificationW");
    findNextFn = functionCache.getFunction("FindNextChangeNotification");
    findCloseFn = functionCache.getFunction("FindCloseChangeNotification");
    getFileAttributesFn = functionCache.getFunction("GetFileAttributesW");
  }

  @Override
  protected final void startWatching() {
    // The subtree option is read once here and reused by every later scan, so changing options
    // after start does not affect it.
    subtree = getOptions().contains(WatchingAttributes.Subtree);
    // The baseline snapshot is taken before the notification handle exists, so changes made
    // between the scan and the handle creation are not reported.
    entries = scanFolder(getFolder(), subtree);
    WatchFlags watchFlags = new WatchFlags(getOptions());
    long flags = watchFlags.getFlags();
    long errorCode =
        findFirstFn.invoke(
            handle,
            new WideString(getFolder().getAbsolutePath()),
            new Bool(subtree),
            new UInt32(flags));
    // Failure is detected from the returned handle, not from the error code, which is only used to
    // build the message.
    if (handle.getValue() <= 0) {
      throw new RuntimeException(
          "Failed to start FATWatcher due to error: "
              + ErrorMessage.formatErrorMessage(errorCode));
    }
  }

  @Override
  protected final List<FileEvent> readEvents() {
    if (!isRunning()) {
      return Collections.emptyList();
    }
    // Blocks until the system signals a change; the rescan below then finds what changed.
    handle.waitForever();
    long startTime = System.currentTimeMillis();
    List<FileEntry> newEntries = scanFolder(getFolder(), subtree);
    logTiming("Loading changes", startTime, System.currentTimeMillis());
    IntBool result = new IntBool();
    // The notification is re-armed after the rescan, so changes made during the scan may only show
    // up on the next cycle.
    long errorCode = findNextFn.invoke(result, handle);
    // A resume failure is ignored once the watcher is stopping, since the handle may already be
    // closed.
    if (result.getValue() == 0 && isRunning()) {
      throw new RuntimeException(
          "Failed to resume FATWatcher: " + ErrorMessage.formatErrorMessage(errorCode));
    }
    long detectionStartTime = System.currentTimeMillis();
    List<FileEvent> changes = computeChanges(entries, newEntries);
    logTiming("Detecting changes", detectionStartTime, System.currentTimeMillis());
    // The old snapshot is cleared before being replaced because it is never read again.
    entries.clear();
    entries = newEntries;
    return changes;
  }

  private void logTiming(String message, long startTime, long endTime) {
    log.info(String.format("%s took: %d millis.", message, endTime - startTime));
  }

  private List<FileEvent> computeChanges(List<FileEntry> oldEntries, List<FileEntry> newEntries) {
    List<FileEvent> events = new LinkedList<FileEvent>();
    int oldSize = oldEntries.size();
    int newSize = newEntries.size();
    // With equal counts, entries that differ only in size, attributes or date are paired up; with
    // different counts only additions or only deletions are reported, beside changes of entries
    // whose path stands in both lists.
    // newOnly holds new entries absent from the old list, oldOnly old entries absent from the new
    // one.
    List<FileEntry> newOnly = missingEntries(newEntries, oldEntries);
    List<FileEntry> oldOnly = missingEntries(oldEntries, newEntries);
    if (oldSize == newSize) {
      //the newOnly and oldOnly lists are expected to have equal sizes and keep the sorted
      //order, so they are walked pairwise
      Iterator<FileEntry> newIt = newOnly.iterator();
      Iterator<FileEntry> oldIt = oldOnly.iterator();
      while (newIt.hasNext()) {
        FileEntry newEntry = newIt.next();
        // oldIt.next() assumes oldOnly has at least as many items as newOnly.
        FileEntry oldEntry = oldIt.next();
        if (newEntry != null) {
          File target = new File(newEntry.getPath());
          // A differing path at the same sorted position is treated as a rename from the old path
          // to the new one; an equal path means content or attributes changed.
          if (oldEntry == null || !newEntry.getPath().equals(oldEntry.getPath())) {
            events.add(new FileEvent.Renamed(this, target, new File(oldEntry.getPath())));
          } else {
            events.add(new FileEvent.Changed(this, target));
          }
        }
      }
    } else if (oldSize < newSize) {
      for (FileEntry entry : newOnly) {
        File target = new File(entry.getPath());
        events.add(
            hasPath(oldOnly, entry)
                ? new FileEvent.Changed(this, target)
                : new FileEvent.Added(this, target));
      }
    } else if (oldSize > newSize) {
      for (FileEntry entry : oldOnly) {
        File target = new File(entry.getPath());
        events.add(
            hasPath(newOnly, entry)
                ? new FileEvent.Changed(this, target)
                : new FileEvent.Deleted(this, target));
      }
    }
    return events;
  }

  /**
   * Tells whether an entry of the list has the given entry's path.
   */
  private static boolean hasPath(List<FileEntry> entries, FileEntry entry) {
    for (FileEntry other : entries) {
      if (other.getPath().equals(entry.getPath())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Calculates the difference between two lists of {@link FileEntry} objects. The second list
   * should be sorted in ascending order of its items.
   *
   * @param first the first list of {@link FileEntry} objects
   * @param second the second sorted list of {@link FileEntry} objects
   * @return the list of items which are present in the first list but missing in the sorted second
   *     one. The order of items is preserved as in the first list.
   */
  private static List<FileEntry> missingEntries(List<FileEntry> first, List<FileEntry> second) {
    List<FileEntry> entries = new LinkedList<FileEntry>();
    for (FileEntry entry : first) {
      // binarySearch relies on second being sorted by compareTo; scanFolder sorts every list it
      // returns.
      if (Collections.binarySearch(second, entry) < 0) {
        entries.add(entry);
      }
    }
    return entries;
  }

  private List<FileEntry> scanFolder(File folder, boolean subtree) {
    FileEventFilter eventFilter = getFilter();
    // The filter only prunes listing when it also implements FileFilter; otherwise every entity is
    // listed.
    FileFilter folderFilter = eventFilter instanceof FileFilter ? (FileFilter) eventFilter : null;
    File[] entities =
        folderFilter == null ? folder.listFiles() : folder.listFiles(folderFilter);
    // return empty list if the folder could not be listed
    if (entities == null) {
      return Collections.emptyList();
    }
    List<FileEntry> entries = new ArrayList<FileEntry>(entities.length);
    for (File entity : entities) {
      // Fields not selected by the options stay 0, so changes to them never make entries differ;
      // folders always keep 0 for all three.
      long size = 0, attributes = 0, lastModified = 0;
      Set<WatchingAttributes> watchingAttributes = getOptions();
      if (entity.isFile()) {
        if (watchingAttributes.contains(WatchingAttributes.Size)) {
          size = entity.length();
        }
        if (watchingAttributes.contains(WatchingAttributes.Attributes)) {
          UInt32 dwFileAttributes = new UInt32();
          getFileAttributesFn.invoke(dwFileAttributes, new WideString(entity.getAbsolutePath()));
          attributes = dwFileAttributes.getValue();
        }
        if (watchingAttributes.contains(WatchingAttributes.AccessDate)
            || watchingAttributes.contains(WatchingAttributes.ModifiedDate)) {
          lastModified = entity.lastModified();
        }
      }
      FileEntry entry =
          new FileEntry(entity.getAbsolutePath(), size, attributes, lastModified);
      entries.add(entry);
      // Sub-folder entries are appended after their parent and the whole list is sorted once at
      // the end of each level.
      if (entity.isDirectory() && subtree) {
        entries.addAll(scanFolder(entity, subtree));
      }
    }
    // Sorting is required for missingEntries' binary search and for pairwise matching in
    // computeChanges.
    Collections.sort(entries);
    return entries;
  }

  @Override
  protected final void stopWatching() {
    IntBool result = new IntBool();
    long errorCode = findCloseFn.invoke(result, handle);
    if (result.getValue() == 0) {
      throw new RuntimeException(
          "Failed to stop FATWatcher: " + ErrorMessage.formatErrorMessage(errorCode));
    }
  }

  @Override
  protected final void release() {
    // Only the snapshot is dropped here; the notification handle is closed in stopWatching.
    entries.clear();
    entries = null;
  }
}
