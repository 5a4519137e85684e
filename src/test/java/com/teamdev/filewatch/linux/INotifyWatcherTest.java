/*
 * Tests the Linux watcher on a fresh temporary folder each time, recording events with EventLog
 * and waiting for each expected line. Setup marks the license check passed and creates the
 * watcher; teardown stops it only while it runs. The cases cover argument checks, the event kinds,
 * renames and moves, the Subtree option, option and filter rules, stopping, removal of the watched
 * folder, a tiny read buffer and folders that vanish at once.
 */
package com.teamdev.filewatch.linux;

import static com.teamdev.filewatch.EventLog.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.teamdev.filewatch.EventLog;
import com.teamdev.filewatch.FileMaskFilter;
import com.teamdev.filewatch.FileWatcher;
import com.teamdev.filewatch.LicenseCheck;
import com.teamdev.filewatch.WatchingAttributes;

public class INotifyWatcherTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File root;
	private FileWatcher watcher;
	private EventLog log;

	@Before
	public void create() throws IOException {
		// FileWatcher.create runs the license check, as LicenseTest shows, so the pass must be
		// marked before it.
		LicenseCheck.markPassed();
		root = temp.newFolder("watched");
		watcher = FileWatcher.create(root);
	}

	@After
	public void stop() {
		if (watcher.isRunning()) {
			watcher.stop();
		}
	}

	@Test
	public void createRefusesWhatIsNoFolder() throws IOException {
		// On this platform create is expected to hand back the inotify implementation.
		assertTrue(watcher instanceof INotifyWatcher);
		try {
			FileWatcher.create(null);
			fail();
		} catch (NullPointerException expected) {
		}
		// A missing path and a plain file both give IllegalArgumentException, while null gives
		// NullPointerException.
		for (File wrong : new File[]{new File(root, "missing"), temp.newFile("plain")}) {
			try {
				FileWatcher.create(wrong);
				fail(wrong.getPath());
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void reportsAddedChangedAndDeleted() throws Exception {
		log = EventLog.start(watcher);
		File file = new File(root, "a.txt");
		File folder = new File(root, "dir");
		assertTrue(file.createNewFile() && folder.mkdir());
		assertTrue(log.waitFor(event("Added", file)));
		assertTrue(log.waitFor(event("Added", folder)));
		EventLog.append(file, "text");
		assertTrue(log.waitFor(event("Changed", file)));
		assertTrue(file.delete());
		assertTrue(log.waitFor(event("Deleted", file)));
	}

	@Test
	public void reportsRenamesAndMoves() throws Exception {
		File other = new File(root, "other");
		assertTrue(other.mkdir());
		log = EventLog.start(watcher);
		File file = new File(root, "a.txt");
		File renamed = new File(root, "b.txt");
		File moved = new File(other, "b.txt");
		File outside = temp.newFile("outside.txt");
		assertTrue(file.createNewFile());
		assertTrue(log.waitFor(event("Added", file)));
		assertTrue(file.renameTo(renamed));
		assertTrue(log.waitFor("Renamed " + file + " -> " + renamed));
		assertTrue(renamed.renameTo(moved));
		// other existed before start and no options were set, so the defaults must reach
		// subfolders that were already there.
		assertTrue(log.waitFor(event("Added", moved)));
		List<String> events = log.events();
		// A move to another folder comes as Deleted at the old path, logged before Added at the
		// new one, not as a rename.
		assertTrue(events.contains(event("Deleted", renamed))
				&& events.indexOf(event("Deleted", renamed)) < events.indexOf(event("Added", moved)));
		// outside lies beside the watched folder; the rename replaces the empty file newFile made
		// there, and the watcher sees only the file leaving.
		assertTrue(moved.renameTo(outside));
		assertTrue(log.waitFor(event("Deleted", moved)));
	}

	@Test
	public void watchesSubtreeOnlyWithSubtreeOption() throws Exception {
		File old = new File(root, "old");
		assertTrue(old.mkdir());
		watcher.setOptions(EnumSet.of(WatchingAttributes.Subtree, WatchingAttributes.FileName,
				WatchingAttributes.DirectoryName));
		log = EventLog.start(watcher);
		File fresh = new File(root, "new");
		// new is made after start and old before it; the test expects files in both to be
		// reported.
		assertTrue(fresh.mkdir());
		assertTrue(log.waitFor(event("Added", fresh)));
		File inOld = new File(old, "a.txt");
		File inFresh = new File(fresh, "b.txt");
		assertTrue(inOld.createNewFile() && inFresh.createNewFile());
		assertTrue(log.waitFor(event("Added", inOld)));
		assertTrue(log.waitFor(event("Added", inFresh)));
	}

	@Test
	public void ignoresSubfoldersWithoutSubtreeOption() throws Exception {
		File old = new File(root, "old");
		assertTrue(old.mkdir());
		watcher.setOptions(WatchingAttributes.FileName, WatchingAttributes.DirectoryName);
		log = EventLog.start(watcher);
		File fresh = new File(root, "new");
		assertTrue(fresh.mkdir());
		assertTrue(log.waitFor(event("Added", fresh)));
		// These two files must give no events; the test relies on marker's Added, made after them,
		// to show the watcher has caught up.
		assertTrue(new File(old, "a.txt").createNewFile() && new File(fresh, "b.txt").createNewFile());
		File marker = new File(root, "marker");
		assertTrue(marker.createNewFile());
		assertTrue(log.waitFor(event("Added", marker)));
		assertEquals("[Started, Added " + fresh + ", Added " + marker + "]", log.events().toString());
	}

	@Test
	public void optionsNeedAnAttributeBesideSubtree() throws Exception {
		try {
			// The cast selects the Set overload of setOptions rather than the one taking
			// attributes one by one.
			watcher.setOptions((Set<WatchingAttributes>) null);
			fail();
		} catch (NullPointerException expected) {
		}
		// Both the empty set and Subtree alone give IllegalArgumentException.
		for (Set<WatchingAttributes> wrong : Arrays.asList(
				Collections.<WatchingAttributes>emptySet(), EnumSet.of(WatchingAttributes.Subtree))) {
			try {
				watcher.setOptions(wrong);
				fail(wrong.toString());
			} catch (IllegalArgumentException expected) {
			}
		}
		// DirectoryName alone passes folders only; the file's absence is checked once the folder's
		// Added has come.
		watcher.setOptions(WatchingAttributes.DirectoryName);
		log = EventLog.start(watcher);
		File file = new File(root, "a.txt");
		File folder = new File(root, "dir");
		assertTrue(file.createNewFile() && folder.mkdir());
		assertTrue(log.waitFor(event("Added", folder)));
		assertFalse(log.events().contains(event("Added", file)));
	}

	@Test
	public void filterPassesMatchingNamesOnly() throws Exception {
		// Masks are split at ';': x.txt matches *.txt and ab.log matches a?.log, while b.log
		// matches neither.
		watcher.setFilter(new FileMaskFilter("*.txt;a?.log"));
		log = EventLog.start(watcher);
		File[] files = {new File(root, "b.log"), new File(root, "ab.log"), new File(root, "x.txt")};
		for (File file : files) {
			assertTrue(file.createNewFile());
		}
		assertTrue(log.waitFor(event("Added", files[2])));
		assertTrue(log.waitFor(event("Added", files[1])));
		assertFalse(log.events().contains(event("Added", files[0])));
	}

	@Test
	public void stopEndsWatching() throws Exception {
		log = EventLog.start(watcher);
		try {
			watcher.start();
			fail();
		} catch (IllegalStateException expected) {
		}
		watcher.stop();
		assertTrue(log.waitFor("Stopped STOPPED_BY_CALLER"));
		assertFalse(watcher.isRunning());
		int count = log.events().size();
		// After stop, a new file must add nothing to the log within 300 ms.
		assertTrue(new File(root, "late.txt").createNewFile());
		Thread.sleep(300);
		assertEquals(count, log.events().size());
		try {
			// Stopping again throws too, which is why teardown checks isRunning first.
			watcher.stop();
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void removingWatchedFolderStopsWatching() throws Exception {
		log = EventLog.start(watcher);
		// root holds nothing yet, so the delete succeeds.
		assertTrue(root.delete());
		assertTrue(log.waitFor("Stopped WATCHING_FOLDER_REMOVED"));
		assertFalse(watcher.isRunning());
	}

	@Test
	public void smallBufferLosesNoEvents() throws Exception {
		((INotifyWatcher) watcher).setBufferSize(64);
		log = EventLog.start(watcher);
		// Raised while running: reads stay within the buffer allocated at start.
		((INotifyWatcher) watcher).setBufferSize(0x10000);
		for (int i = 0; i < 50; i++) {
			assertTrue(new File(root, "burst" + i).createNewFile());
		}
		for (int i = 0; i < 50; i++) {
			assertTrue(log.waitFor(event("Added", new File(root, "burst" + i))));
		}
	}

	@Test
	public void subfolderGoneBeforeItsWatchKeepsWatching() throws Exception {
		log = EventLog.start(watcher);
		// Each folder goes away right after it appears, so the watcher may find it gone before it
		// can watch it; that must not stop watching.
		for (int i = 0; i < 50; i++) {
			File brief = new File(root, "brief" + i);
			assertTrue(brief.mkdir() && brief.delete());
		}
		File marker = new File(root, "marker");
		assertTrue(marker.createNewFile());
		assertTrue(log.waitFor(event("Added", marker)));
		assertTrue(watcher.isRunning());
	}
}
