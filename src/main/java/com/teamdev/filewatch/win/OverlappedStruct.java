/*
 * Lays out the Windows OVERLAPPED structure used for asynchronous calls. It holds two internal
 * status fields, a union of a 32-bit offset pair with a pointer, and the event handle that is
 * signaled on completion.
 */
package com.teamdev.filewatch.win;

import com.jniwrapper.Parameter;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.Union;

final class OverlappedStruct extends Structure {

  private final HandleWrapper internal = new HandleWrapper();
  private final HandleWrapper internalHigh = new HandleWrapper();
  /**
   * Sizes the union to pointer width, so it is never smaller than the offset pair.
   */
  private final HandleWrapper pointer = new HandleWrapper(); // by size of void* pointer

  private HandleWrapper eventHandle;

  OverlappedStruct() {
    // Without a given event, the event field gets a new, separate handle wrapper.
    this.eventHandle = new HandleWrapper();
    initFields();
  }

  OverlappedStruct(HandleWrapper eventHandle) {
    this.eventHandle = eventHandle;
    initFields();
  }

  private void initFields() {
    Structure offsetStructure = new Structure(new Parameter[] {new UInt32(), new UInt32()});
    Union union = new Union(new Parameter[] {offsetStructure, pointer});
    init(new Parameter[] {internal, internalHigh, union, eventHandle}, (short) 8);
  }
}
