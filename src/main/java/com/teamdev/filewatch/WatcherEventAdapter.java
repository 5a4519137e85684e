/*
 * Empty implementations of both watcher callbacks, for subclasses needing one.
 */
package com.teamdev.filewatch;

public class WatcherEventAdapter implements WatcherEventListener {

	public void fileWatcherStarted(WatcherEvent.Started evt) {
	}

	public void fileWatcherStopped(WatcherEvent.Stopped evt) {
	}
}
