/*
 * Tests that the automatic confirmer confirms every run flagged "confirm" and splits them by its
 * filters. It adds three runs, then writes the confirmer adapter and confirmer configurations. It
 * waits until both runs flagged for confirmation carry the confirmed flag, then checks which one
 * got the visible flag and which got the warning flag.
 */
package pcms2.local.confirmer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import pcms2.local.JudgedRuns;
import pcms2.local.SiteFixture;
import pcms2.services.Outcome;
import pcms2.services.repository.JobControlService;
import pcms2.shell.TestShell;

public class AutomaticConfirmerTest {
    private TestShell sh;

    @After
    public void stop() throws Exception {
        if (sh != null)
            sh.stop();
    }

    /**
     * A run matching no filter becomes visible, one matching a filter (all of its attributes,
     * outcome by short name) gets the warning flag; both are confirmed; a run not flagged "confirm"
     * is left alone.
     */
    @Test
    public void confirmsRunsAndWarnsTheJuryOfFilteredOnes() throws Exception {
        sh = SiteFixture.start();
        JobControlService control = JudgedRuns.repository(sh);
        // ok is a team01 wrong answer on A; held is a team01 wrong answer on B and so matches
        // every attribute of the first filter; other carries no "confirm" flag.
        String ok = JudgedRuns.add(control, "c1.team01", "A", "problems.aplusb", 1, 1000, Outcome.WRONG_ANSWER, 0, 0, "confirm");
        String held = JudgedRuns.add(control, "c1.team01", "B", "problems.max", 1, 2000, Outcome.WRONG_ANSWER, 0, 0, "confirm");
        String other = JudgedRuns.add(control, "c1.team02", "B", "problems.max", 1, 3000, Outcome.ACCEPTED, -1, 0);
        sh.write("config/confirmer-adapter.xml", "<confirmer-adapter work-type=\"confirmer\" confirm-flag=\"confirm\""
            + " confirmed-flag=\"confirmed\" visible-flag=\"visible\" warning-flag=\"warning\"" + JudgedRuns.PROPERTIES + "/>");
        sh.write("config/automatic-confirmer.xml", "<automatic-confirmer start=\"always\"><filters>"
            + "<filter problem-alias=\"B\" party-id=\"teams.t01\" outcome=\"WA\"/>"
            + "<filter language-id=\"java\"/></filters></automatic-confirmer>");

        // Each wait allows up to ten seconds; only after both are confirmed are the visible and
        // warning flags checked.
        TestShell.waitFor(() -> JudgedRuns.flag(control, held, "confirmed"), 10000);
        TestShell.waitFor(() -> JudgedRuns.flag(control, ok, "confirmed"), 10000);
        assertTrue(JudgedRuns.flag(control, ok, "visible"));
        assertFalse(JudgedRuns.flag(control, ok, "warning"));
        assertTrue(JudgedRuns.flag(control, held, "warning"));
        assertFalse(JudgedRuns.flag(control, held, "visible"));
        // Only the state at this moment is checked.
        assertFalse(JudgedRuns.flag(control, other, "confirmed"));
    }
}
