/*
 * Builds the two Windows watchers directly on a fresh temporary folder after marking the license
 * check passed. The NTFS watcher runs EventLog's lifecycle check and must refuse small buffers.
 * The FAT watcher, set to FileName and Size, runs the same check and then pairs of changes made
 * close together.
 */
package com.teamdev.filewatch.win;

import static com.teamdev.filewatch.EventLog.event;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.teamdev.filewatch.EventLog;
import com.teamdev.filewatch.FileWatcher;
import com.teamdev.filewatch.LicenseCheck;
import com.teamdev.filewatch.WatchingAttributes;

public class WindowsWatchersTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File root;
	private FileWatcher watcher;

	@Before
	public void passLicenseCheck() throws IOException {
		LicenseCheck.markPassed();
		root = temp.newFolder("watched");
	}

	@After
	public void stop() {
		// watcher stays null in tests such as ntfsBufferHasALowerBound, which only build a local
		// watcher.
		if (watcher != null && watcher.isRunning()) {
			watcher.stop();
		}
	}

	@Test
	public void ntfsWatcherReportsChangesUntilStopped() throws Exception {
		watcher = new NTFSWatcher(root);
		EventLog log = EventLog.start(watcher);
		log.checkFileLifecycle(root);
		// Stopped here, not only in teardown, so the Stopped event can be awaited.
		watcher.stop();
		assertTrue(log.waitFor("Stopped STOPPED_BY_CALLER"));
	}

	@Test
	public void ntfsBufferHasALowerBound() {
		NTFSWatcher ntfs = new NTFSWatcher(root);
		// Both 0 and 1023 are refused, so any lower bound lies above 1023.
		for (int size : new int[]{0, 1023}) {
			try {
				ntfs.setBufferSize(size);
				fail("accepted " + size);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void fatWatcherReportsAddedDeletedChangedAndRenamed() throws Exception {
		watcher = new FATWatcher(root);
		// With these two attributes the test expects name events and appends alike to be reported.
		watcher.setOptions(WatchingAttributes.FileName, WatchingAttributes.Size);
		EventLog log = EventLog.start(watcher);
		log.checkFileLifecycle(root);
		File kept = new File(root, "kept.txt");
		File other = new File(root, "other.txt");
		assertTrue(kept.createNewFile());
		assertTrue(log.waitFor(event("Added", kept)));
		// A change beside an addition, then beside a deletion, in one scan.
		EventLog.append(kept, "text");
		assertTrue(other.createNewFile());
		assertTrue(log.waitFor(event("Changed", kept)));
		assertTrue(log.waitFor(event("Added", other)));
		EventLog.append(other, "text");
		assertTrue(kept.delete());
		assertTrue(log.waitFor(event("Changed", other)));
		assertTrue(log.waitFor(event("Deleted", kept)));
	}
}
