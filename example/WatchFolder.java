/*
 * Creates a watcher for the folder named by the first argument and attaches one listener that
 * prints each file event and another that prints the watcher's start and stop. It then lets the
 * watcher run for a fixed time and stops it.
 */
import com.teamdev.filewatch.FileEvent;
import com.teamdev.filewatch.FileEventsAdapter;
import com.teamdev.filewatch.FileWatcher;
import com.teamdev.filewatch.WatcherEvent;
import com.teamdev.filewatch.WatcherEventAdapter;

import java.io.File;

/**
 * Watches the folder given as the argument for 30 seconds and prints what changes in it.
 */
public class WatchFolder {
	public static void main(String[] args) throws InterruptedException {
		// Throws ArrayIndexOutOfBoundsException when no argument is given.
		FileWatcher watcher = FileWatcher.create(new File(args[0]));
		watcher.addListener(new FileEventsAdapter() {
			public void fileAdded(FileEvent.Added evt) {
				System.out.println(evt);
			}

			public void fileDeleted(FileEvent.Deleted evt) {
				System.out.println(evt);
			}

			public void fileChanged(FileEvent.Changed evt) {
				System.out.println(evt);
			}

			public void fileRenamed(FileEvent.Renamed evt) {
				System.out.println(evt);
			}
		});
		watcher.addListener(new WatcherEventAdapter() {
			public void fileWatcherStarted(WatcherEvent.Started evt) {
				System.out.println(evt);
			}

			public void fileWatcherStopped(WatcherEvent.Stopped evt) {
				System.out.println(evt);
			}
		});
		watcher.start();
		// main only sleeps here, so any event printed meanwhile comes from a thread the watcher
		// runs itself.
		Thread.sleep(30000);
		watcher.stop();
	}
}
