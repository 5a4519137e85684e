/*
 * Lifecycle events a FileWatcher sends to its watcher listeners: Started once the watcher thread
 * begins running, and Stopped when watching ends. As with file events, each kind passes itself to
 * its listener method through dispatch.
 */
package com.teamdev.filewatch;

import java.io.File;
import java.util.EventObject;

public abstract class WatcherEvent extends EventObject {
	/**
	 * FileWatcher uses STOPPED_BY_CALLER from stop, WATCHING_FOLDER_REMOVED when the folder
	 * disappears, and UNDEFINED for other failures.
	 */
	public enum StopReason {
		UNDEFINED,
		STOPPED_BY_CALLER,
		WATCHING_FOLDER_REMOVED
	}

	public WatcherEvent(FileWatcher source) {
		super(source);
	}

	protected abstract void dispatch(WatcherEventListener listener);

	public static class Started extends WatcherEvent {
		public Started(FileWatcher source) {
			super(source);
		}

		protected void dispatch(WatcherEventListener listener) {
			listener.fileWatcherStarted(this);
		}

		public String toString() {
			final StringBuilder builder = new StringBuilder("File Watcher started");
			final FileWatcher watcher = (FileWatcher) getSource();
			if (watcher != null) {
				final File folder = watcher.getFolder();
				if (folder != null) {
					final String path = folder.getAbsolutePath();
					// The folder is appended only when its path is non-empty, giving for example
					// "File Watcher started on folder /data/in".
					if (path != null && !path.equals("")) {
						builder.append(" on folder ").append(folder.getAbsolutePath());
					}
				}
			}
			return builder.toString();
		}
	}

	public static class Stopped extends WatcherEvent {
		/**
		 * The one-argument constructor leaves this as UNDEFINED.
		 */
		private StopReason stopReason = StopReason.UNDEFINED;

		public Stopped(FileWatcher source) {
			super(source);
		}

		protected void dispatch(WatcherEventListener listener) {
			listener.fileWatcherStopped(this);
		}

		public Stopped(FileWatcher source, StopReason stopReason) {
			this(source);
			this.stopReason = stopReason;
		}

		public String toString() {
			return "File Watcher stopped for the following reason: " + stopReason;
		}

		public StopReason getStopReason() {
			return stopReason;
		}
	}
}
