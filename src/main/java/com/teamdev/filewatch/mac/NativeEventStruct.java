package com.teamdev.filewatch.mac;

import com.jniwrapper.Int16;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;

/**
 * Maps a native event structure having the following fields: path pointer, event type, sequence
 * number, flags, a reserved pointer and a context pointer. The default constructor prepares the
 * structure to read native data; the other constructors fill it from a {@link FileDescriptor}
 * instance.
 *
 * @see FileDescriptor
 */
final class NativeEventStruct extends Structure {

  private Pointer.Void pathPointer = new Pointer.Void();
  private Int16 kind = new Int16();
  private UInt16 sequence = new UInt16();
  private UInt32 flags = new UInt32();
  private Pointer.Void reserved = new Pointer.Void();
  private Pointer.Void context = new Pointer.Void();

  /**
   * Allocates memory for a {@link NativeEventStruct} instance and prepares it to read from the
   * native structure data.
   */
  public NativeEventStruct() {
    // The field order in this array fixes the native layout, so it must match the native
    // structure; 4 is the alignment passed to init.
    init(new Parameter[] {pathPointer, kind, sequence, flags, reserved, context}, (short) 4);
  }

  /**
   * Allocates memory for a {@link NativeEventStruct} instance with values filled from the
   * parameters.
   *
   * @param entry the file descriptor whose value and context fill the path and context fields
   */
  public NativeEventStruct(FileDescriptor entry, short type, int sequence) {
    // The path pointer and context come from the descriptor, so toEntry on this instance yields a
    // descriptor with the same value and context.
    pathPointer.setValue(entry.getValue());
    this.kind.setValue(type);
    this.sequence.setValue(sequence);
    context.setValue(entry.getInode());

    init(new Parameter[] {pathPointer, kind, this.sequence, flags, reserved, context}, (short) 4);
  }

  /**
   * Allocates memory for a {@link NativeEventStruct} instance and fills it with the passed
   * descriptor and flags; the type and sequence fields get fixed values.
   */
  public NativeEventStruct(FileDescriptor entry, short type, int sequence, long flags) {
    pathPointer.setValue(entry.getValue());
    // This constructor ignores the type and sequence arguments and always writes -4 and 37; only
    // the flags argument is taken from the caller.
    kind.setValue(-4);
    this.sequence.setValue(37);
    this.flags.setValue(flags);
    context.setValue(entry.getInode());

    init(
        new Parameter[] {pathPointer, kind, this.sequence, this.flags, reserved, context},
        (short) 4);
  }

  /**
   * Converts the native struct to {@link FileDescriptor} instance using the native context object.
   *
   * @return an instance of {@link FileDescriptor}
   */
  public final FileDescriptor toEntry() {
    // The path pointer is narrowed to int, so only its low 32 bits reach the descriptor.
    return new FileDescriptor((int) pathPointer.getValue(), context.getValue());
  }

  /**
   * Checks if the event appeared on a directory.
   *
   * @return <code>true</code> if the current event appeared on a directory otherwise <code>false
   *     </code> is returned
   */
  public final boolean isDirectoryEvent() {
    // Each flag test checks one bit: 1 file, 2 directory, 8 attributes, 32 rename; several may be
    // set at once.
    return ((flags.getValue() & 2) != 0);
  }

  /**
   * Checks if the event appeared on a file.
   *
   * @return <code>true</code> if the current event appeared on a file otherwise <code>false</code>
   *     is returned
   */
  public final boolean isFileEvent() {
    return ((flags.getValue() & 1) != 0);
  }

  /**
   * Checks if the event is about renaming a file or folder.
   *
   * @return <code>true</code> if it is a file or folder name event otherwise <code>false
   *     </code> is returned
   */
  public final boolean isRenameEvent() {
    return ((flags.getValue() & 32) != 0);
  }

  /**
   * Checks if this is an attribute related event.
   *
   * @return <code>true</code> if it's an attribute change event otherwise <code>false</code> is
   *     returned
   */
  public final boolean isAttributeEvent() {
    return ((flags.getValue() & 8) != 0);
  }

  /**
   * {@inheritDoc}
   *
   * @see Object#clone()
   */
  @Override
  public final Object clone() {
    // The copy is built with the default constructor so it has the same field layout before
    // initFrom copies the data.
    NativeEventStruct eventStruct = new NativeEventStruct();
    eventStruct.initFrom(this);
    return eventStruct;
  }
}
