/*
 * Event objects for one change in a watched folder, each holding the affected File and, as its
 * source, the FileWatcher that reported it. Each concrete kind passes itself to the matching
 * listener callback through dispatch, so the watcher can deliver any event without type checks.
 * Moved reuses the dispatch it inherits from Renamed, so listeners get it through fileRenamed.
 * toString builds a bracketed label from the class name and a file-or-directory prefix.
 */
package com.teamdev.filewatch;

import java.io.File;
import java.util.EventObject;

public abstract class FileEvent extends EventObject {
	private final File file;

	public FileEvent(FileWatcher source, File file) {
		super(source);
		// Only the file is checked here; EventObject's constructor already rejects a null source
		// with IllegalArgumentException.
		if (file == null) {
			throw new NullPointerException("null file passed");
		}
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(getClass().getSimpleName());
		// For an added plain file this yields something like "Added[file=/tmp/a.txt]". The prefix
		// reads the disk when toString runs, not when the event was created.
		sb.append(getNativeKind()).append(file).append(']');
		return sb.toString();
	}

	/**
	 * File.isDirectory is false for a path that no longer exists, so a removed directory would
	 * print as "[file="; Deleted overrides this for that case.
	 */
	protected String getNativeKind() {
		if (file.isDirectory()) {
			return "[directory=";
		} else {
			return "[file=";
		}
	}

	/**
	 * Called by FileWatcher once per accepted listener, so each subclass needs only to pick its
	 * callback.
	 */
	protected abstract void dispatch(FileEventsListener listener);

	//----------------------------------------------------------------------------------------------------------
	//------------- public static nested classes -----------------------------------------------------------------
	//----------------------------------------------------------------------------------------------------------

	public static class Added extends FileEvent {

		public Added(FileWatcher source, File file) {
			super(source, file);
		}

		protected void dispatch(FileEventsListener listener) {
			listener.fileAdded(this);
		}
	}

	public static class Deleted extends FileEvent {
		/**
		 * Only consulted once the path is gone from disk; the two-argument constructor leaves it
		 * false, so such deletions print as files.
		 */
		private boolean directory = false;

		public Deleted(FileWatcher source, File file) {
			super(source, file);
		}

		public Deleted(FileWatcher source, File file, boolean directory) {
			super(source, file);
			this.directory = directory;
		}

		/**
		 * Live disk state wins while the path still exists; otherwise the flag recorded at
		 * construction decides the prefix.
		 */
		protected String getNativeKind() {
			String nativeKind = null;
			if (getFile().exists()) {
				if (getFile().isDirectory()) {
					nativeKind = "[directory=";
				} else {
					nativeKind = "[file=";
				}
			} else {
				if (this.directory) {
					nativeKind = "[directory=";
				} else {
					nativeKind = "[file=";
				}
			}
			return nativeKind;
		}

		protected void dispatch(FileEventsListener listener) {
			listener.fileDeleted(this);
		}
	}

	public static class Changed extends FileEvent {

		public Changed(FileWatcher source, File file) {
			super(source, file);
		}

		protected void dispatch(FileEventsListener listener) {
			listener.fileChanged(this);
		}
	}

	public static class Renamed extends FileEvent {
		private final File oldFile;

		public Renamed(FileWatcher source, File file, File oldFile) {
			super(source, file);
			if (oldFile == null) {
				throw new NullPointerException("oldFile cannot be null");
			}
			this.oldFile = oldFile;
		}

		public File getOldFile() {
			return oldFile;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer(getClass().getSimpleName());
			// For example "Renamed[old name=/d/a.txt, new name=/d/b.txt]"; the old name goes
			// first.
			sb.append("[old name=").append(getOldFile()).append(", ");
			sb.append("new name=").append(getFile()).append(']');
			return sb.toString();
		}

		protected void dispatch(FileEventsListener listener) {
			listener.fileRenamed(this);
		}
	}

	/**
	 * Differs from Renamed only in its label; listeners receive it through fileRenamed and can
	 * tell it apart with instanceof.
	 */
	public static class Moved extends FileEvent.Renamed {

		public Moved(FileWatcher source, File file, File oldFile) {
			super(source, file, oldFile);
		}

		public String toString() {
			StringBuffer sb = new StringBuffer(getClass().getSimpleName());
			sb.append("[old path=").append(getOldFile()).append(", ");
			sb.append("new path=").append(getFile()).append(']');
			return sb.toString();
		}
	}
}
