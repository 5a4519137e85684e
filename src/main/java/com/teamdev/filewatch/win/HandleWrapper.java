package com.teamdev.filewatch.win;

import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.Pointer;
import com.jniwrapper.UInt32;

class HandleWrapper extends Pointer.Void {

  /**
   * Both constants are -1: an invalid handle value and the infinite wait timeout.
   */
  private static final long INVALID_HANDLE_VALUE = -1L;
  private static final long INFINITE = -1L;

  private final Function closeHandleFn;
  private final Function waitForObjectFn;

  HandleWrapper() {
    Kernel32Cache functionCache = Kernel32Cache.getInstance();
    closeHandleFn = functionCache.getFunction("CloseHandle");
    waitForObjectFn = functionCache.getFunction("WaitForSingleObject");
  }

  /**
   * Checks if this handle has valid value not equaled to {@link #INVALID_HANDLE_VALUE} and is not
   * null.
   *
   * @return <code>true</code> if the handle has valid value otherwise <code>false</code>
   */
  final boolean isValid() {
    long value = getValue();
    // Creation calls may report failure either as -1 or as null, so both are rejected.
    return value != INVALID_HANDLE_VALUE && !isNull();
  }

  /**
   * Closes the handle.
   *
   * @return <code>true</code> if the handle has been successfully closed otherwise <code>false
   *     </code>
   */
  final boolean close() {
    // Closing a null handle is refused with an exception instead of calling the native function.
    if (isNull()) {
      throw new IllegalArgumentException();
    }
    Bool result = new Bool();
    closeHandleFn.invoke(result, this);
    return result.getValue();
  }

  /**
   * This function waits until object will be signaled.
   *
   * @return returns value of native function call
   */
  final long waitForever() {
    UInt32 status = new UInt32();
    // The wait has no timeout, so the call blocks until the object is signaled.
    waitForObjectFn.invoke(status, this, new UInt32(INFINITE));
    return status.getValue();
  }
}
