/*
 * Tests scenario application against a job repository started in a test shell. One scenario is
 * configured, and two jobs are created with a flag and two properties. An unknown scenario name
 * must throw without changing any job. The known scenario is then applied to a missing id and one
 * job, and the other job must stay as it was.
 */
package pcms2.tools.runman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import pcms2.local.repository.JobRepositoryTest;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.services.run.RunScenarioService;
import pcms2.shell.TestShell;

/**
 * RunScenarioManager over the real repository in the shell.
 */
public class RunScenarioManagerTest {

	private TestShell sh;

	@After
	public void tearDown() throws Exception {
		// The shell is stopped only if start succeeded, so a failed start does not also raise a
		// NullPointerException here.
		if (sh != null)
			sh.stop();
	}

	/** A named scenario sets and clears flags and nulls properties; an unknown name touches nothing. */
	@Test
	public void appliesScenarios() throws Exception {
		// Each run uses a new temporary repository directory, so jobs from earlier runs are not
		// present.
		sh = TestShell.start(
			"config/job-repository.xml", "<job-repository directory=\"" + Files.createTempDirectory("repository") + "\"/>",
			"config/run-scenario-manager.xml", "<run-scenario-manager><scenarios>"
				+ "<scenario name=\"rejudge\"><set-flag name=\"judged\" value=\"clear\"/><set-flag name=\"again\" value=\"set\"/>"
				+ "<null-property name=\"outcome\"/></scenario>"
				+ "</scenarios></run-scenario-manager>");
		RunScenarioService scenarios = JobRepositoryTest.lookup(sh, RunScenarioService.class);
		JobControlService control = sh.lookup(JobControlService.class);
		String a = control.createJob("a", 0);
		String b = control.createJob("b", 0);
		for (String id : new String[] {a, b}) {
			JobImage image = control.getImage(id, new String[] {"judged"}, new String[] {"outcome", "results"});
			image.setFlag("judged", true);
			image.setProperty("outcome", "accepted");
			// The scenario does not name "results", so this property shows that untouched
			// properties survive.
			image.setProperty("results", "kept");
			control.applyImage(image);
		}

		try {
			scenarios.applyScenario("no-such", new String[] {a});
			// This is reached only if the unknown name did not throw.
			fail("unknown scenario");
		} catch (RunScenarioService.NoSuchScenarioException e) {
		}
		assertEquals("accepted", control.getImage(a, null, new String[] {"outcome"}).getProperty("outcome"));

		// a missing job is skipped, the others are changed
		scenarios.applyScenario("rejudge", new String[] {"job.999999", a});
		JobImage image = control.getImage(a, new String[] {"judged", "again"}, new String[] {"outcome", "results"});
		assertFalse(image.getFlag("judged"));
		assertTrue(image.getFlag("again"));
		assertNull(image.getProperty("outcome"));
		assertEquals("kept", image.getProperty("results"));
		// Job b was not passed to the scenario, so its flag stays set.
		assertTrue(control.getImage(b, new String[] {"judged"}, null).getFlag("judged"));
	}
}
