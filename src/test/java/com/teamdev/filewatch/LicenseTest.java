/*
 * Checks that FileWatcher.create is refused when the license check cannot pass. The first test has
 * no native library on java.library.path; the second has the library file present and a license
 * whose signature does not verify. Each test clears the cached check first, and the library path,
 * a global property both tests change, is put back afterwards.
 */
package com.teamdev.filewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jniwrapper.Library;
import com.jniwrapper.LibraryNotFoundException;

public class LicenseTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final String libraryPath = System.getProperty("java.library.path");

	@Before
	public void freshCheck() {
		// Without this, a mark left by another test class would let create skip the check for 24
		// hours.
		LicenseCheck.clear();
	}

	@After
	public void restore() {
		System.setProperty("java.library.path", libraryPath);
	}

	@Test
	public void refusedWithoutNativeLibrary() throws IOException {
		System.setProperty("java.library.path", temp.newFolder("empty").getPath());
		try {
			FileWatcher.create(temp.getRoot());
			fail("created without a license check");
		} catch (LibraryNotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(Library.NATIVE_NAME));
		}
	}

	@Test
	public void refusedWithWrongSignature() throws IOException {
		File folder = temp.newFolder("lib");
		// The test expects an empty file under the library's name to be enough to get a license
		// failure rather than a missing-library one.
		assertTrue(new File(folder, Library.NATIVE_NAME).createNewFile());
		FileWriter writer = new FileWriter(new File(folder, "my-15haqf53w43jnvtf9dxu9fwaxzx.lic"));
		writer.write("Product: 99wkexwhubanuma4opyq\nVersion: 4dks8\nExpiration date: 01-01-2099\n"
				+ "Generation date: 01-01-2020\nSignature: AAAA\n");
		writer.close();
		System.setProperty("java.library.path", folder.getPath());
		try {
			FileWatcher.create(temp.getRoot());
			fail("created with a forged license");
		} catch (RuntimeException e) {
			assertEquals("99wkexwhubanuma4opyq license check failed: No valid license found.", e.getMessage());
		}
	}
}
