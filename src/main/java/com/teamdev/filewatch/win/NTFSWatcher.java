package com.teamdev.filewatch.win;

import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt8;
import com.jniwrapper.WideChar;
import com.jniwrapper.WideString;
import com.teamdev.filewatch.FileEvent;
import com.teamdev.filewatch.FileWatcher;
import com.teamdev.filewatch.WatchingAttributes;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * <p/>
 * This watcher reads change records from the native Windows API
 * ({@code ReadDirectoryChangesW}) using overlapped reads and converts them to file events.
 * </p>
 *
 * @see FATWatcher
 */
public final class NTFSWatcher extends FileWatcher {

  /**
   * Lower bound enforced by setBufferSize.
   */
  private static final int BUFFER_MIN_SIZE = 1024;

  private static final long FILE_LIST_DIRECTORY = 0x1L;
  private static final long FILE_SHARE_READ = 0x1L;
  private static final long FILE_SHARE_WRITE = 0x2L;
  private static final long FILE_SHARE_DELETE = 0x4L;
  private static final long OPEN_EXISTING = 3L;
  private static final long FILE_FLAG_BACKUP_SEMANTICS = 0x02000000L;
  private static final long FILE_FLAG_OVERLAPPED = 0x40000000L;

  private static final int FILE_ACTION_ADDED = 1;
  private static final int FILE_ACTION_REMOVED = 2;
  private static final int FILE_ACTION_MODIFIED = 3;
  private static final int FILE_ACTION_RENAMED_OLD_NAME = 4;
  private static final int FILE_ACTION_RENAMED_NEW_NAME = 5;

  private final Function overlappedResultFn;
  private final Function readChangesFn;
  private final Function createFileFn;

  /**
   * The size is read when the buffer is allocated in startWatching; a change while running takes
   * effect at the next start.
   */
  private int bufferSize = 0x10000; // in bytes (64 KB is the default)

  private HandleWrapper directoryHandle;
  private PrimitiveArray buffer;
  private OverlappedStruct overlapped;
  private EventHandle eventHandle;

  /**
   * Constructs an instance of NTFSWatcher with specified path a folder which is watched.
   *
   * @param watchFolder a folder which is watched
   */
  public NTFSWatcher(File watchFolder) {
    super(watchFolder);
    Kernel32Cache functionCache = Kernel32Cache.getInstance();
    overlappedResultFn = functionCache.getFunction("GetOverlappedResult");
    readChangesFn = functionCache.getFunction("ReadDirectoryChangesW");
    createFileFn = functionCache.getFunction("CreateFileW");
  }

  /**
   * Gets the current buffer size used to hold changes.
   *
   * @return the buffer size value in bytes
   */
  public final int getBufferSize() {
    return bufferSize;
  }

  /**
   * Sets a new buffer size for this watcher.
   *
   * @param bufferSize the buffer size in bytes
   * @throws IllegalArgumentException if the passed buffer size value is <= 0 or less than minimal
   *     required size (1024 bytes).
   */
  public final void setBufferSize(int bufferSize) {
    if (bufferSize <= 0) {
      throw new IllegalArgumentException("Invalid buffer size value: " + bufferSize);
    }
    if (bufferSize < NTFSWatcher.BUFFER_MIN_SIZE) {
      throw new IllegalArgumentException(
          "Buffer size is too small: "
              + bufferSize
              + ". It should be not less than "
              + NTFSWatcher.BUFFER_MIN_SIZE
              + " bytes");
    }
    this.bufferSize = bufferSize;
  }

  @Override
  protected final void startWatching() {
    // Get a handle to the directory to be monitored
    File folder = getFolder();
    // FILE_FLAG_BACKUP_SEMANTICS is needed to open a directory, and FILE_FLAG_OVERLAPPED allows
    // the asynchronous reads issued in requestChanges.
    HandleWrapper directoryHandle = new HandleWrapper();
    long errorCode =
        createFileFn.invoke(
            directoryHandle,
            new Parameter[] {
              new WideString(folder.getAbsolutePath()),
              new UInt32(FILE_LIST_DIRECTORY),
              new UInt32(FILE_SHARE_READ | FILE_SHARE_DELETE | FILE_SHARE_WRITE),
              new HandleWrapper(), // NULL
              new UInt32(OPEN_EXISTING),
              new UInt32(FILE_FLAG_BACKUP_SEMANTICS | FILE_FLAG_OVERLAPPED),
              new HandleWrapper() // NULL
            });
    if (directoryHandle.isValid()) {
      this.directoryHandle = directoryHandle;
    } else {
      throw new RuntimeException(
          "Could not create handle for folder: "
              + getFolder()
              + " because of error: "
              + ErrorMessage.formatErrorMessage(errorCode));
    }
    // Prepare the notification output buffer and asynchronous call
    this.buffer = new PrimitiveArray(UInt8.class, getBufferSize());
    // Create the event handle which is used to shut down the watcher thread
    eventHandle = new EventHandle("NTFSWatcher" + hashCode());
    // Create the system overlapped struct so that we can use asynchronous reads
    overlapped = new OverlappedStruct(eventHandle);

    // The first read is queued at start so changes are captured before readEvents is first called.
    requestChanges();
  }

  private void requestChanges() {
    UInt32 bytesReturned = new UInt32();
    Int status = new Int();
    WatchFlags watchFlags = new WatchFlags(getOptions());
    long flags = watchFlags.getFlags();
    boolean subtree = getOptions().contains(WatchingAttributes.Subtree);
    // The call returns at once because of the overlapped structure; completion signals
    // eventHandle.
    long errorCode =
        readChangesFn.invoke(
            status,
            new Parameter[] {
              directoryHandle,
              new Pointer(buffer),
              new UInt32(buffer.getLength()),
              new Bool(subtree),
              new UInt32(flags),
              new Pointer(bytesReturned),
              new Pointer(overlapped),
              new HandleWrapper() // NULL
            });
    if (status.getValue() == 0) {
      throw new RuntimeException(
          "readDirectoryChanges failed: " + ErrorMessage.formatErrorMessage(errorCode));
    }
  }

  @Override
  protected final List<FileEvent> readEvents() {
    // Wakes on either read completion or stopWatching's signal; isRunning tells the two apart.
    eventHandle.waitForever();
    // Check for the shut down condition
    if (!isRunning()) {
      return Collections.emptyList();
    }
    // Now that we have some data, process it and copy it so we can resume waiting for
    // the next request
    Bool status = new Bool();
    UInt32 bytesReturned = new UInt32();
    // The final false means no wait here, since the event has already been signaled.
    overlappedResultFn.invoke(
        status, directoryHandle, new Pointer(overlapped), new Pointer(bytesReturned), new Bool(false));
    // If 0 bytes were returned then the buffer wasn't large enough to record
    // all the changes.  In this case no events are reported
    List<FileEvent> events;
    // Zero bytes means the buffer overflowed, so this batch of changes is lost rather than partly
    // reported.
    if (bytesReturned.getValue() == 0) {
      events = Collections.emptyList();
    } else {
      // Copy the buffer
      byte[] dataBuffer = buffer.getBytes();
      events = parseEvents(dataBuffer);
    }
    // make another request and wait for changes until the next iteration of the loop
    requestChanges();
    return events;
  }

  @Override
  protected final void stopWatching() {
    // Tell the thread to shut down
    eventHandle.signal();
  }

  @Override
  protected final void release() {
    if (directoryHandle.isValid()) {
      directoryHandle.close();
    }
    eventHandle.close();
  }

  private List<FileEvent> parseEvents(byte[] dataBuffer) {
    int dataOffset = 0, nextOffset = 0;
    boolean endOfData = false;
    List<FileEvent> events = new LinkedList<FileEvent>();
    String oldName = null;
    ChangeReader changeReader = new ChangeReader(dataBuffer);
    // for each event read the data and create new event object of the appropriate kind
    while (changeReader.getPosition() < dataBuffer.length && !endOfData) {
      // find next move offset
      nextOffset = changeReader.readInt();
      // Offsets are relative to the current record, so they are summed; for example offsets 40
      // then 32 put records at 0, 40 and 72.
      dataOffset += nextOffset;
      endOfData = nextOffset == 0;
      // the kind of event may be: added, removed, changed, renamed to or renamed from
      int action = changeReader.readInt();
      // size of file name in bytes
      int fileNameLength = changeReader.readInt();
      StringBuilder fileName = new StringBuilder(getFolder().getAbsolutePath());
      fileName.append(File.separatorChar).append(changeReader.readString(fileNameLength));
      // Jumps to the next record, skipping any padding after the name.
      changeReader.setPosition(dataOffset);
      File entity = new File(fileName.toString());
      FileEvent event;
      switch (action) {
        case FILE_ACTION_ADDED:
          event = new FileEvent.Added(this, entity);
          break;
        case FILE_ACTION_REMOVED:
          event = new FileEvent.Deleted(this, entity);
          break;
        case FILE_ACTION_MODIFIED:
          event = new FileEvent.Changed(this, entity);
          break;
        case FILE_ACTION_RENAMED_OLD_NAME:
          oldName = fileName.toString();
          // An old-name record only remembers the path; the event is built when the matching
          // new-name record follows.
          continue;
        case FILE_ACTION_RENAMED_NEW_NAME:
          event = new FileEvent.Renamed(this, entity, new File(oldName));
          oldName = null;
          break;
        default:
          throw new IllegalArgumentException("Unsupported event kind: " + action);
      }
      // add the new event to list
      events.add(event);
    }
    return events;
  }

  /**
   * This inner class is used for sequentially reading values from the data array supplied by the
   * system.
   */
  private final static class ChangeReader {

    private byte data[];
    private int position;
    private final UInt32 uint32Value = new UInt32();
    private final WideChar charValue = new WideChar();

    /**
     * Constructor which accepts the data byte array as an argument.
     *
     * @param data the array to read bytes sequentially from
     */
    public ChangeReader(byte[] data) {
      this.data = data;
    }

    /**
     * Reads four bytes from the internal data array according to current position.
     *
     * @return integer value of four bytes (unsigned)
     */
    public final int readInt() {
      // Values are read as unsigned 32-bit and cast to int, so the advance equals the UInt32
      // length, 4 bytes.
      uint32Value.read(data, position);
      position += uint32Value.getLength();
      return (int) uint32Value.getValue();
    }

    /**
     * Reads string of characters from the array according to the current position with the desired
     * length.
     *
     * @param bytesLength the length of the string to read in bytes
     * @return the string value
     */
    public final String readString(int bytesLength) {
      // The byte length is divided by the character width; for example 12 bytes give 6 UTF-16
      // characters.
      int length = bytesLength / charValue.getLength();
      StringBuilder value = new StringBuilder(length);
      for (int i = 0; i < length; i++) {
        charValue.read(data, position);
        position += charValue.getLength();
        value.append(charValue.getValue());
      }
      return value.toString();
    }

    /**
     * Gets the current position.
     *
     * @return current position value
     */
    public final int getPosition() {
      return position;
    }

    /**
     * Sets the current position of array reader.
     *
     * @param newPosition the new position
     * @see #getPosition()
     */
    public final void setPosition(int newPosition) {
      this.position = newPosition;
    }
  }
}
