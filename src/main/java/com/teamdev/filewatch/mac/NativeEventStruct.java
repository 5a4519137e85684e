package com.teamdev.filewatch.mac;

import com.jniwrapper.Int16;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;

/**
 * Maps the native kevent structure having the following fields: identifier, filter, flags, filter
 * flags, filter data and user data. The default constructor prepares the structure to read native
 * data; the other constructors fill it from a {@link FileDescriptor} instance.
 *
 * @see FileDescriptor
 */
final class NativeEventStruct extends Structure {

  private Pointer.Void ident = new Pointer.Void();
  private Int16 filter = new Int16();
  private UInt16 flags = new UInt16();
  private UInt32 filterFlags = new UInt32();
  private Pointer.Void data = new Pointer.Void();
  private Pointer.Void userData = new Pointer.Void();

  /**
   * Allocates memory for a {@link NativeEventStruct} instance and prepares it to read from the
   * native structure data.
   */
  public NativeEventStruct() {
    // The field order in this array fixes the native layout, so it must match the native
    // structure; 4 is the alignment passed to init.
    init(new Parameter[] {ident, filter, flags, filterFlags, data, userData}, (short) 4);
  }

  /**
   * Allocates memory for a {@link NativeEventStruct} instance with values filled from the
   * parameters.
   *
   * @param descriptor the file descriptor whose value and inode fill the ident and user data fields
   */
  public NativeEventStruct(FileDescriptor descriptor, short filter, int flags) {
    // The ident and user data come from the descriptor, so toDescriptor on this instance yields a
    // descriptor with the same value and inode.
    ident.setValue(descriptor.getValue());
    this.filter.setValue(filter);
    this.flags.setValue(flags);
    userData.setValue(descriptor.getInode());

    init(new Parameter[] {ident, this.filter, this.flags, filterFlags, data, userData}, (short) 4);
  }

  /**
   * Allocates memory for a {@link NativeEventStruct} instance and fills it with the passed
   * descriptor, filter, flags and filter flags.
   */
  public NativeEventStruct(FileDescriptor descriptor, short filter, int flags, long filterFlags) {
    ident.setValue(descriptor.getValue());
    this.filter.setValue(filter);
    this.flags.setValue(flags);
    this.filterFlags.setValue(filterFlags);
    userData.setValue(descriptor.getInode());

    init(
        new Parameter[] {ident, this.filter, this.flags, this.filterFlags, data, userData},
        (short) 4);
  }

  /**
   * Converts the native struct to {@link FileDescriptor} instance using the native user data.
   *
   * @return an instance of {@link FileDescriptor}
   */
  public final FileDescriptor toDescriptor() {
    // The ident is narrowed to int, so only its low 32 bits reach the descriptor.
    return new FileDescriptor((int) ident.getValue(), userData.getValue());
  }

  /**
   * Checks if the event is about writing to a file or folder.
   *
   * @return <code>true</code> if it is a write event otherwise <code>false</code> is returned
   */
  public final boolean isWriteEvent() {
    // Each flag test checks one bit: 1 delete, 2 write, 8 attributes, 32 rename; several may be
    // set at once.
    return ((filterFlags.getValue() & 2) != 0);
  }

  /**
   * Checks if the event is about deleting a file or folder.
   *
   * @return <code>true</code> if it is a delete event otherwise <code>false</code> is returned
   */
  public final boolean isDeleteEvent() {
    return ((filterFlags.getValue() & 1) != 0);
  }

  /**
   * Checks if the event is about renaming a file or folder.
   *
   * @return <code>true</code> if it is a file or folder name event otherwise <code>false
   *     </code> is returned
   */
  public final boolean isRenameEvent() {
    return ((filterFlags.getValue() & 32) != 0);
  }

  /**
   * Checks if this is an attribute related event.
   *
   * @return <code>true</code> if it's an attribute change event otherwise <code>false</code> is
   *     returned
   */
  public final boolean isAttributeEvent() {
    return ((filterFlags.getValue() & 8) != 0);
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
