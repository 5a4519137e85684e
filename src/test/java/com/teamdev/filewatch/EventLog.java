package com.teamdev.filewatch;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: records a watcher's events as text ("Added /path", "Renamed /old -> /new",
 * "Stopped REASON") and waits, bounded, for one to arrive.
 */
public final class EventLog implements FileEventsListener, WatcherEventListener {
	private static final long TIMEOUT = 5000;
	private final List<String> events = new ArrayList<String>();

	/**
	 * Attaches a new log to the watcher, starts it and waits for Started.
	 */
	public static EventLog start(FileWatcher watcher) throws InterruptedException {
		EventLog log = new EventLog();
		// The casts pick the addListener overload, since the log implements both listener
		// interfaces.
		watcher.addListener((FileEventsListener) log);
		watcher.addListener((WatcherEventListener) log);
		// Listeners are attached before start so the Started event is not missed.
		watcher.start();
		assertTrue("not started", log.waitFor("Started"));
		return log;
	}

	public void fileAdded(FileEvent.Added evt) {
		add("Added " + evt.getFile());
	}

	public void fileDeleted(FileEvent.Deleted evt) {
		add("Deleted " + evt.getFile());
	}

	public void fileChanged(FileEvent.Changed evt) {
		add("Changed " + evt.getFile());
	}

	public void fileRenamed(FileEvent.Renamed evt) {
		add("Renamed " + evt.getOldFile() + " -> " + evt.getFile());
	}

	public void fileWatcherStarted(WatcherEvent.Started evt) {
		add("Started");
	}

	public void fileWatcherStopped(WatcherEvent.Stopped evt) {
		add("Stopped " + evt.getStopReason());
	}

	/**
	 * Events may come from another thread; notifyAll wakes any waitFor in progress.
	 */
	private synchronized void add(String event) {
		events.add(event);
		notifyAll();
	}

	public static void append(File file, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(file, true);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	public static String event(String kind, File file) {
		return kind + " " + file;
	}

	/**
	 * Waits up to five seconds for the event; true when it has arrived.
	 */
	public synchronized boolean waitFor(String event) throws InterruptedException {
		long deadline = System.currentTimeMillis() + TIMEOUT;
		// An event logged earlier counts, so waiting again for one already seen returns true at
		// once.
		while (!events.contains(event) && System.currentTimeMillis() < deadline) {
			// The minimum of 1 keeps this off wait(0), which would wait with no time limit once
			// the deadline has just passed.
			wait(Math.max(1, deadline - System.currentTimeMillis()));
		}
		// Checked again because the loop also ends at the deadline.
		return events.contains(event);
	}

	/**
	 * Creates a.txt in the folder, appends to it, renames it to b.txt and deletes that, asserting
	 * Added, Changed, Renamed and Deleted in turn.
	 */
	public void checkFileLifecycle(File folder) throws IOException, InterruptedException {
		File file = new File(folder, "a.txt");
		File renamed = new File(folder, "b.txt");
		assertTrue(file.createNewFile());
		assertTrue(waitFor(event("Added", file)));
		append(file, "text");
		assertTrue(waitFor(event("Changed", file)));
		assertTrue(file.renameTo(renamed));
		assertTrue(waitFor("Renamed " + file + " -> " + renamed));
		assertTrue(renamed.delete());
		assertTrue(waitFor(event("Deleted", renamed)));
	}

	public synchronized List<String> events() {
		return new ArrayList<String>(events);
	}
}
