package com.teamdev.filewatch.win;

import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.Pointer;
import com.jniwrapper.WideString;

final class EventHandle extends HandleWrapper {

  private final Function createEventFn;
  private final Function setEventFn;

  private String name;

  EventHandle(String name) {
    Kernel32Cache functionCache = Kernel32Cache.getInstance();
    createEventFn = functionCache.getFunction("CreateEventW");
    setEventFn = functionCache.getFunction("SetEvent");
    // The ResetEvent lookup only loads it into the cache; its result is not kept.
    functionCache.getFunction("ResetEvent");
    this.name = name;
    // the event is manual reset, not signaled and named by the given name if any
    createEventFn.invoke(
        this, new HandleWrapper(), new Bool(true), new Bool(false),
        new Pointer(this.name == null ? null : new WideString(this.name), false));
  }

  /** Sets the current state of this event to 'signaled'. */
  final void signal() {
    // Because the event is manual reset, it stays signaled after this call.
    setEventFn.invoke(null, this);
  }
}
