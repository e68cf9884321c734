/*
 * Tests the IOI re-evaluation tab, which applies a named run scenario to the latest accepted run
 * of each session and problem. The first test builds runs in the site fixture's repository and
 * real scenarios that set and clear flags. It presses both buttons and checks which runs the flags
 * reach. The second test replaces the scenario service with SlowScenarios, which blocks inside its
 * first call. This shows that a second press returns while the worker is busy, and that both
 * scenarios are then applied in press order. Both tests need a display and dispose of all windows
 * afterwards.
 */
package pcms2.local.ioireeval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pcms2.local.SwingDriver.button;
import static pcms2.local.SwingDriver.press;

import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import pcms2.framework.BaseComponent;
import pcms2.local.JudgedRuns;
import pcms2.local.SiteFixture;
import pcms2.local.SwingDriver;
import pcms2.services.Outcome;
import pcms2.services.gui.GUIService;
import pcms2.services.repository.JobControlService;
import pcms2.services.run.RunEnumService;
import pcms2.services.run.RunScenarioService;
import pcms2.shell.TestShell;

public class IOIReevaluatorTest {
    private TestShell sh;

    @Before
    public void display() {
        // Without a display no frame can be built, so the test is skipped instead of failing.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @After
    public void stop() throws Exception {
        if (sh != null)
            sh.stop();
        // Runs even when the shell was never started, so windows left over cannot keep the JVM
        // alive.
        SwingDriver.disposeAll();
    }

    /** Each button applies its scenario to the latest accepted (listed) run per session and problem. */
    @Test
    public void marksAndReevaluatesTheLatestAcceptedRuns() throws Exception {
        sh = SiteFixture.start();
        JobControlService control = JudgedRuns.repository(sh);
        // Only runs carrying the visible flag are listed, which is why hidden below can never be
        // chosen.
        sh.write("config/run-adapter.xml", "<run-adapter visible-flag=\"visible\"" + JudgedRuns.PROPERTIES + "/>");
        // The mark scenario sets the marked flag, and the again scenario clears the judged flag.
        sh.write("config/run-scenario-manager.xml", "<run-scenario-manager><scenarios>"
            + "<scenario name=\"mark\"><set-flag name=\"marked\" value=\"set\"/></scenario>"
            + "<scenario name=\"again\"><set-flag name=\"judged\" value=\"clear\"/></scenario>"
            + "</scenarios></run-scenario-manager>");
        sh.write("config/gui.xml", "<gui frame-width=\"500\" frame-height=\"300\"/>");
        SiteFixture.settle();
        // For c1.team01 on A, late (attempt 2) is the latest accepted run; wrong (attempt 3) is
        // later but not accepted, and early is superseded. hidden is accepted but not visible.
        // other is the only run of c1.team02 on A.
        String early = JudgedRuns.add(control, "c1.team01", "A", "problems.aplusb", 1, 10000, Outcome.ACCEPTED, -1, 50, "visible");
        String late = JudgedRuns.add(control, "c1.team01", "A", "problems.aplusb", 2, 20000, Outcome.ACCEPTED, -1, 100, "visible");
        String wrong = JudgedRuns.add(control, "c1.team01", "A", "problems.aplusb", 3, 30000, Outcome.WRONG_ANSWER, 0, 0, "visible");
        String hidden = JudgedRuns.add(control, "c1.team01", "B", "problems.max", 1, 5000, Outcome.ACCEPTED, -1, 100);
        String other = JudgedRuns.add(control, "c1.team02", "A", "problems.aplusb", 1, 5000, Outcome.ACCEPTED, -1, 100, "visible");
        // Both services are looked up, and so started, before the reevaluator configuration is
        // written.
        sh.lookup(RunEnumService.class);
        sh.lookup(RunScenarioService.class);
        GUIService gui = sh.lookup(GUIService.class);
        sh.write("config/ioi-reevaluator.xml", "<ioi-reevaluator start=\"always\" contest-id=\"c1\" mark-scenario=\"mark\""
            + " reevaluate-scenario=\"again\"/>");
        Container tab = SwingDriver.tab(gui, "IOI re-evaluation");

        press(button(tab, "Mark latest accepted runs"));
        // Exactly one run per session and problem gets marked: late and other, while early, wrong
        // and hidden stay unmarked.
        TestShell.waitFor(() -> JudgedRuns.flag(control, late, "marked") && JudgedRuns.flag(control, other, "marked"), 10000);
        assertFalse(JudgedRuns.flag(control, early, "marked"));
        assertFalse(JudgedRuns.flag(control, wrong, "marked"));
        assertFalse(JudgedRuns.flag(control, hidden, "marked"));

        press(button(tab, "Re-evaluate latest accepted runs"));
        // The again scenario clears judged only on the two chosen runs, and early still carries
        // it.
        TestShell.waitFor(() -> !JudgedRuns.flag(control, late, "judged") && !JudgedRuns.flag(control, other, "judged"), 10000);
        assertTrue(JudgedRuns.flag(control, early, "judged"));
    }

    /** A press while the worker applies a scenario does not wait for it, and is carried out next. */
    @Test
    public void aPressDoesNotWaitForTheWorker() throws Exception {
        sh = SiteFixture.start();
        JudgedRuns.repository(sh);
        sh.write("config/run-adapter.xml", "<run-adapter visible-flag=\"visible\"" + JudgedRuns.PROPERTIES + "/>");
        // The class attribute loads SlowScenarios as the RunScenarioService in place of the
        // scenario manager used above.
        sh.write("config/slow-scenarios.xml", "<slow-scenarios class=\"" + SlowScenarios.class.getName() + "\" start=\"always\"/>");
        sh.write("config/gui.xml", "<gui frame-width=\"500\" frame-height=\"300\"/>");
        SiteFixture.settle();
        sh.lookup(RunEnumService.class);
        sh.lookup(RunScenarioService.class);
        GUIService gui = sh.lookup(GUIService.class);
        sh.write("config/ioi-reevaluator.xml", "<ioi-reevaluator start=\"always\" contest-id=\"c1\" mark-scenario=\"mark\""
            + " reevaluate-scenario=\"again\"/>");
        Container tab = SwingDriver.tab(gui, "IOI re-evaluation");

        // The press returns once the click has run on the event thread; ENTERED then proves the
        // worker is inside applyScenario, where it stays blocked.
        press(button(tab, "Mark latest accepted runs"));
        assertTrue(SlowScenarios.ENTERED.await(10, TimeUnit.SECONDS));
        // The second press runs on its own thread, so if the click waited for the busy worker, the
        // thread would still be alive after the three-second join.
        Thread presser = new Thread(() -> {
            try {
                press(button(tab, "Re-evaluate latest accepted runs"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        presser.start();
        presser.join(3000);
        boolean waited = presser.isAlive();
        // The release comes before the assertion, so the blocked worker finishes even when the
        // assertion fails.
        SlowScenarios.RELEASE.countDown();
        assertFalse(waited);
        // The second scenario runs only after the first is released, and the list shows press
        // order.
        TestShell.waitFor(() -> SlowScenarios.APPLIED.size() == 2, 10000);
        assertEquals(Arrays.asList("mark", "again"), SlowScenarios.APPLIED);
    }

    /** A scenario service that holds the first scenario until released. */
    public static class SlowScenarios extends BaseComponent implements RunScenarioService {
        /**
         * Counted down by the first applyScenario call, so the test knows the worker has started.
         */
        static final CountDownLatch ENTERED = new CountDownLatch(1);
        /**
         * Every applyScenario call blocks on this latch, so from the moment it is counted down,
         * calls no longer wait.
         */
        static final CountDownLatch RELEASE = new CountDownLatch(1);
        /**
         * Scenario names in call order; a copy-on-write list because the worker thread adds while
         * the test thread reads.
         */
        static final List<String> APPLIED = new CopyOnWriteArrayList<String>();

        protected void activate() {
            // Registers itself so that lookups of RunScenarioService, including the reevaluator's,
            // get this instance.
            registerService(null, RunScenarioService.class, this);
        }

        public void applyScenario(String scenarioName, String[] jobIds) {
            APPLIED.add(scenarioName);
            ENTERED.countDown();
            try {
                RELEASE.await();
            } catch (InterruptedException e) {
                // Restores the interrupt status, since the interface method cannot throw
                // InterruptedException.
                Thread.currentThread().interrupt();
            }
        }
    }
}
