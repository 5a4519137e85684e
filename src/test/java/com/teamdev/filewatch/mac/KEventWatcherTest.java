/*
 * Builds KEventWatcher directly on a fresh temporary folder and checks what it reports: the whole
 * file lifecycle, a new folder, and a file made in a subfolder that existed before start. A second
 * test checks that folders give no Added when only FileName is set. Each test marks the license
 * check passed first and stops the watcher in finally, so a failing assertion still ends it.
 */
package com.teamdev.filewatch.mac;

import static com.teamdev.filewatch.EventLog.event;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.teamdev.filewatch.EventLog;
import com.teamdev.filewatch.LicenseCheck;
import com.teamdev.filewatch.WatchingAttributes;

public class KEventWatcherTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void reportsChangesInTheTreeUntilStopped() throws Exception {
		LicenseCheck.markPassed();
		File root = temp.newFolder("watched");
		File sub = new File(root, "sub");
		assertTrue(sub.mkdir());
		KEventWatcher watcher = new KEventWatcher(root);
		EventLog log = EventLog.start(watcher);
		try {
			File folder = new File(root, "dir");
			assertTrue(folder.mkdir());
			log.checkFileLifecycle(root);
			assertTrue(log.waitFor(event("Added", folder)));
			File inSub = new File(sub, "c.txt");
			assertTrue(inSub.createNewFile());
			// sub was made before start, so the default options must cover subfolders already
			// there.
			assertTrue(log.waitFor(event("Added", inSub)));
		} finally {
			watcher.stop();
		}
		assertTrue(log.waitFor("Stopped STOPPED_BY_CALLER"));
	}

	@Test
	public void folderEventsNeedDirectoryName() throws Exception {
		LicenseCheck.markPassed();
		File root = temp.newFolder("watched");
		KEventWatcher watcher = new KEventWatcher(root);
		watcher.setOptions(WatchingAttributes.FileName);
		EventLog log = EventLog.start(watcher);
		try {
			File folder = new File(root, "dir");
			File file = new File(root, "a.txt");
			assertTrue(folder.mkdir() && file.createNewFile());
			assertTrue(log.waitFor(event("Added", file)));
			assertFalse(log.events().contains(event("Added", folder)));
		} finally {
			watcher.stop();
		}
	}
}
