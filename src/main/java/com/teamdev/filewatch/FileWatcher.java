/*
 * Base class for platform watchers of one folder. Subclasses supply startWatching, readEvents,
 * stopWatching and release, and this class runs them on two threads. A watcher thread loops on
 * readEvents and queues the results in pendingEvents. A notify thread drains that queue and hands
 * each event to the file listeners, subject to the filter. runningFlag holds the running state and
 * is the monitor for start's handshake, while pendingEvents is the monitor shared by the two
 * threads. create picks the subclass from watchers.properties by OS and file-system key and builds
 * it by reflection.
 */
package com.teamdev.filewatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileWatcher {
	private static final Logger log = LoggerFactory.getLogger(FileWatcher.class);

	public static final String MOVE_EVENTS_OPTION = "teamdev.jxfilewatcher.reportMoveEvents";
	public static final String FAKE_RENAMES_OPTION = "teamdev.jxfilewatcher.noFakeRenames";

	private final File folder;
	private FileEventFilter filter;
	/**
	 * Filled with every attribute by the constructor; setOptions replaces it as a whole, and
	 * subclasses can read it only through getOptions.
	 */
	private final Set<WatchingAttributes> options = EnumSet.noneOf(WatchingAttributes.class);
	/**
	 * Synchronized so listeners can be added or removed from any thread while the delivery threads
	 * copy the list.
	 */
	private final List<FileEventsListener> fileEventsListeners = Collections.synchronizedList(new LinkedList<FileEventsListener>());
	private final List<WatcherEventListener> watcherListeners = Collections.synchronizedList(new LinkedList<WatcherEventListener>());

	/**
	 * Determines whether watcher is running (acts as a synchronization lock)
	 */
	private final boolean[] runningFlag = new boolean[]{false};

	private Thread watcherThread;
	private Thread notifyThread;

	/**
	 * Not a synchronized list: every access goes through synchronized (pendingEvents), which also
	 * carries the wait and notify between the threads.
	 */
	private final List<FileEvent> pendingEvents = new LinkedList<FileEvent>();

	protected static final String WATCHING_FOLDER_REMOVED = "Watching folder was removed";

	protected FileWatcher(File folder) {
		Bootstrap.ensureInitialized();
		validateFolder(folder);
		this.folder = folder;
		resetOptions();
	}

	private static void validateFolder(File folder) {
		if (folder == null) {
			throw new NullPointerException("Watching folder is null");
		}
		if (!folder.exists()) {
			throw new IllegalArgumentException("The specified folder \"" + folder + "\" does not exist");
		}
		if (!folder.isDirectory()) {
			throw new IllegalArgumentException("The specified path \"" + folder + "\" is not a directory");
		}
	}

	public final void resetOptions() {
		options.clear();
		options.addAll(EnumSet.allOf(WatchingAttributes.class));
	}

	/**
	 * The new set replaces the old one rather than merging with it. The only one-element set
	 * rejected is {Subtree}, so {Subtree, Size} is accepted and {Size} is too.
	 */
	public void setOptions(Set<WatchingAttributes> options) {
		if (options == null) {
			throw new NullPointerException("WatchingAttributes set is null");
		}
		if (options.isEmpty()) {
			throw new IllegalArgumentException("Watching options cannot be empty");
		}
		if (options.contains(WatchingAttributes.Subtree) && options.size() == 1) {
			throw new IllegalArgumentException("At least one watching attribute (except Subtree) should be specified");
		}
		this.options.clear();
		this.options.addAll(options);
	}

	/**
	 * Repeated values collapse in the set before the checks above run.
	 */
	public void setOptions(WatchingAttributes... options) {
		if (options == null) {
			throw new NullPointerException("WatchingAttributes array is null");
		}
		Set<WatchingAttributes> attributesSet = new HashSet<WatchingAttributes>();
		Collections.addAll(attributesSet, options);
		setOptions(attributesSet);
	}

	public final void start() {
		Bootstrap.ensureInitialized();
		if (fileEventsListeners.isEmpty()) {
			log.warn("There are no file events fileEventListeners attached.");
		}
		if (isRunning()) {
			throw new IllegalStateException("File watcher is already running.");
		}
		try {
			// Runs on the caller's thread before any thread exists; if it fails, the exception is
			// wrapped and no threads are started.
			startWatching();
		} catch (Exception e) {
			log.error("Failed to start watching", e);
			throw new RuntimeException("Failed to start watching", e);
		}
		watcherThread = new Thread(new Runnable() {
			public final void run() {
				// Started is dispatched on the watcher thread before start's waiting caller is
				// woken.
				setRunning(true, new WatcherEvent.Started(FileWatcher.this));
				synchronized (runningFlag) {
					runningFlag.notify();
				}
				try {
					while (isRunning()) {
						// Checked on each pass. When the folder is gone, the watcher stops with
						// WATCHING_FOLDER_REMOVED, releases resources and wakes the notify thread
						// so it can exit.
						if (!getFolder().exists()) {
							setRunning(false, new WatcherEvent.Stopped(FileWatcher.this,
									WatcherEvent.StopReason.WATCHING_FOLDER_REMOVED));
							log.error(WATCHING_FOLDER_REMOVED);
							release();
							synchronized (pendingEvents) {
								// wake up the notify thread, so it sees that watching has stopped.
								pendingEvents.notify();
							}
							return;
						}
						// A result of null would make addAll throw; the catch below would then
						// stop the watcher with reason UNDEFINED.
						List<FileEvent> events = readEvents();
						synchronized (pendingEvents) {
							pendingEvents.addAll(events);
							// notify waiting for synch thread, that events are added.
							pendingEvents.notify();
						}
					}
				} catch (Exception e) {
					// Failures caused by a vanished folder still report WATCHING_FOLDER_REMOVED;
					// all other failures report UNDEFINED.
					if (!getFolder().exists()) {
						setRunning(false, new WatcherEvent.Stopped(FileWatcher.this,
								WatcherEvent.StopReason.WATCHING_FOLDER_REMOVED));
						log.error(WATCHING_FOLDER_REMOVED);
						release();
						synchronized (pendingEvents) {
							// wake up the notify thread, so it sees that watching has stopped.
							pendingEvents.notify();
						}
						return;
					}
					setRunning(false, new WatcherEvent.Stopped(FileWatcher.this, WatcherEvent.StopReason.UNDEFINED));
					log.error("WatcherThread has stopped unexpectedly", e);
					release();
					synchronized (pendingEvents) {
						// wake up the notify thread, so it sees that watching has stopped.
						pendingEvents.notify();
					}
				}
			}
		}, "WatcherThread" + hashCode());
		watcherThread.start();
		synchronized (runningFlag) {
			try {
				// The flag test covers the case where the watcher thread already set it and called
				// notify before this wait began, since a notify is not remembered. If interrupted,
				// start logs and goes on.
				if (!runningFlag[0]) {
					runningFlag.wait();
				}
			} catch (InterruptedException e) {
				log.warn("waiting for started object failed", e);
			}
		}

		// Started only after the running flag is true, so its loop condition holds on entry.
		notifyThread = new Thread(new Runnable() {
			public final void run() {
				try {
					while (isRunning()) {
						List<FileEvent> events;
						synchronized (pendingEvents) {
							// The wait can also end because stop or a failure sent a notify with
							// nothing queued; the copy is then empty and the loop rechecks
							// isRunning. Rechecked here under the lock, a stop whose notify came
							// before this wait is not missed.
							if (pendingEvents.isEmpty() && isRunning()) {
								pendingEvents.wait();
							}
							// The queue is copied and cleared under the lock, so listeners run
							// without it and slow listeners do not block the watcher thread.
							events = new LinkedList<FileEvent>(pendingEvents);
							pendingEvents.clear();
						}
						// The listener list is copied for each batch, so adds and removes take
						// effect from the next batch.
						final List<FileEventsListener> listeners = new LinkedList<FileEventsListener>(fileEventsListeners);
						while (!events.isEmpty()) {
							notifyListeners(listeners, events.remove(0));
						}
					}
				} catch (Exception e) {
					setRunning(false, new WatcherEvent.Stopped(FileWatcher.this, WatcherEvent.StopReason.UNDEFINED));
					log.error("NotifyThread has stopped unexpectedly", e);
				}
			}
		}, "NotifyThread" + hashCode());
		notifyThread.start();

		log.info("FileWatcher started, folder: " + getFolder());
	}

	/**
	 * The filter is tested for each listener and event pair. A listener's exception is logged, and
	 * the remaining listeners still receive the event.
	 */
	private void notifyListeners(List<FileEventsListener> listeners, FileEvent event) {
		for (FileEventsListener listener : listeners) {
			if (accept(event)) {
				try {
					event.dispatch(listener);
				} catch (Exception e) {
					log.warn("File event listener has failed to process event", e);
				}
			}
		}
	}

	private void dispatchWatcherEvent(final WatcherEvent evt) {
		final LinkedList<WatcherEventListener> listeners = new LinkedList<WatcherEventListener>(watcherListeners);
		for (WatcherEventListener listener : listeners) {
			try {
				evt.dispatch(listener);
			} catch (Exception e) {
				log.warn("Watcher listener has failed to process event", e);
			}
		}
	}

	public boolean isRunning() {
		synchronized (runningFlag) {
			return runningFlag[0];
		}
	}

	/**
	 * The flag changes before the event goes out, so watcher listeners see the new state.
	 */
	protected void setRunning(boolean flag, WatcherEvent event) {
		setRunning(flag);
		dispatchWatcherEvent(event);
	}

	protected void setRunning(boolean flag) {
		synchronized (runningFlag) {
			runningFlag[0] = flag;
		}
	}

	/**
	 * Order: clear the flag, call stopWatching, join the watcher thread, release, send Stopped
	 * with STOPPED_BY_CALLER, then wake and join the notify thread. It throws if watching has
	 * already ended, including after the folder was removed.
	 */
	public final void stop() {
		if (!isRunning()) {
			throw new IllegalStateException("File watcher is already stopped.");
		}
		setRunning(false);
		try {
			stopWatching();
		} catch (Exception e) {
			log.error("Failed to stop watching", e);
		}
		if (watcherThread != null) {
			try {
				watcherThread.join();
			} catch (InterruptedException e) {
				log.error("Failed to join to watcher thread", e);
			}
		}
		try {
			release();
			dispatchWatcherEvent(new WatcherEvent.Stopped(this, WatcherEvent.StopReason.STOPPED_BY_CALLER));
		} catch (Exception e) {
			log.error("Failed to stop watching", e);
		}
		if (notifyThread != null) {
			try {
				synchronized (pendingEvents) {
					// notify waiting for synch thread, that isRunning = false.
					pendingEvents.notify();
				}
				notifyThread.join();
			} catch (InterruptedException e) {
				log.error("Failed to join to notify thread", e);
			}
		}
	}

	protected abstract void startWatching();

	/**
	 * Called repeatedly on the watcher thread, and its results are queued in order. An empty list
	 * is fine, but a thrown exception ends watching.
	 */
	protected abstract List<FileEvent> readEvents();

	protected abstract void stopWatching();

	/**
	 * Called from stop, or from the watcher thread itself when watching ends on its own.
	 */
	protected abstract void release();

	public void addListener(FileEventsListener listener) {
		addFileEventsListener(listener);
	}

	/**
	 * Duplicates are kept, so a listener added twice gets each event twice; removal drops one
	 * occurrence.
	 */
	public void addFileEventsListener(FileEventsListener listener) {
		fileEventsListeners.add(listener);
	}

	public void removeListener(FileEventsListener listener) {
		removeFileEventsListener(listener);
	}

	public void removeFileEventsListener(FileEventsListener listener) {
		fileEventsListeners.remove(listener);
	}

	public void addListener(WatcherEventListener listener) {
		addWatcherListener(listener);
	}

	public void addWatcherListener(WatcherEventListener listener) {
		watcherListeners.add(listener);
	}

	public void removeListener(WatcherEventListener listener) {
		removeWatcherListener(listener);
	}

	public void removeWatcherListener(WatcherEventListener listener) {
		watcherListeners.remove(listener);
	}

	public File getFolder() {
		return folder;
	}

	public FileEventFilter getFilter() {
		return filter;
	}

	public void setFilter(FileEventFilter filter) {
		this.filter = filter;
	}

	protected boolean accept(FileEvent evt) {
		// A null filter accepts every event.
		if (filter == null || filter.accept(evt)) {
			return true;
		} else {
			return false;
		}
	}

	public Set<WatchingAttributes> getOptions() {
		// A read-only view that reflects later changes to the options.
		return Collections.unmodifiableSet(options);
	}

	public static FileWatcher create(File folder) {
		Bootstrap.ensureInitialized();
		validateFolder(folder);
		final OperatingSystem platform = OperatingSystem.current();
		log.info("Detected OS: " + platform);
		final FileSystemType fsType = FileSystemType.fromOperatingSystem(platform);
		// The key is the platform's string form, a dot, and the FileSystemType name, for example a
		// key ending in ".NTFS" on Windows with Unicode.
		final String watcherFactoryName = platform.toString() + '.' + fsType.toString();
		final String watcherClassName = WatcherProperties.properties.getProperty(watcherFactoryName);
		if (watcherClassName == null) {
			throw new IllegalStateException("Unable to find an appropriate watcher for given operating system and file system type: " + watcherFactoryName);
		}
		Class<? extends FileWatcher> watcherClass = null;
		try {
			final Class<?> cls = Class.forName(watcherClassName);
			watcherClass = cls.asSubclass(FileWatcher.class);
		} catch (Exception e) {
			throw new RuntimeException("Could not find a required watcher class: " + watcherClassName, e);
		}
		Constructor<? extends FileWatcher> watcherConstruct = null;
		try {
			// The subclass must declare a constructor taking a File; setAccessible lets it be
			// non-public.
			watcherConstruct = watcherClass.getDeclaredConstructor(File.class);
			watcherConstruct.setAccessible(true);
			return watcherConstruct.newInstance(folder);
		} catch (Exception e) {
			throw new RuntimeException("Could not create a watcher instance", e);
		}
	}

	/**
	 * Holder class that loads the file on first use in create. A read failure there surfaces as an
	 * ExceptionInInitializerError wrapping the IllegalStateException.
	 */
	private static final class WatcherProperties {
		private static final Properties properties = new Properties();

		static {
			try {
				final InputStream stream = FileWatcher.class.getResourceAsStream("watchers.properties");
				try {
					properties.load(stream);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot locate or read the required 'watchers.properties' file", e);
			}
		}
	}
}
