/*
 * Callbacks may run on the watcher's own threads or stop's caller.
 */
package com.teamdev.filewatch;

import java.util.EventListener;

public interface WatcherEventListener extends EventListener {
	void fileWatcherStarted(WatcherEvent.Started evt);
	void fileWatcherStopped(WatcherEvent.Stopped evt);
}
