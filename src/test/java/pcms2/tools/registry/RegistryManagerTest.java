/*
 * Runs the registry manager in two successive shells over one directory. It checks that a key
 * persists as a file across a restart and that removing the key deletes both the file and the
 * value.
 */
package pcms2.tools.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import pcms2.local.repository.JobRepositoryTest;
import pcms2.services.tools.RegistryService;
import pcms2.shell.TestShell;

/**
 * RegistryManager in the shell.
 */
public class RegistryManagerTest {

	private TestShell sh;

	@After
	public void tearDown() throws Exception {
		if (sh != null)
			sh.stop();
	}

	/** Keys are stored as files in the directory, read back after a restart, and removed. */
	@Test
	public void storesKeysAsFiles() throws Exception {
		// The sub directory does not exist yet, so the manager has to create it.
		File dir = new File(Files.createTempDirectory("registry").toFile(), "sub");
		sh = TestShell.start("config/registry-manager.xml", "<registry-manager directory=\"" + dir + "\"/>");
		RegistryService registry = JobRepositoryTest.lookup(sh, RegistryService.class);
		assertNull(registry.getKey("runman.column.sizes"));
		registry.setKey("runman.column.sizes", Collections.singletonMap("Time", Integer.valueOf(40)));
		assertTrue(new File(dir, "runman.column.sizes").isFile());
		assertFalse(new File(dir, "runman.column.sizes.temp").exists());
		// The first shell is stopped so that the value can come back only from the file.
		sh.stop();

		sh = TestShell.start("config/registry-manager.xml", "<registry-manager directory=\"" + dir + "\"/>");
		registry = JobRepositoryTest.lookup(sh, RegistryService.class);
		assertEquals(Collections.singletonMap("Time", Integer.valueOf(40)), registry.getKey("runman.column.sizes"));
		registry.removeKey("runman.column.sizes");
		assertFalse(new File(dir, "runman.column.sizes").exists());
		assertNull(registry.getKey("runman.column.sizes"));
	}
}
