/*
 * Adds judged runs to a site's job repository, configures the run adapter with the "visible" flag,
 * and checks what RunEnumService lists for one session and for the whole contest c1. Runs without
 * the visible flag, and runs carrying the fail flag, are left out of both lists. Each run keeps
 * the values given to JudgedRuns.add: id parts, time in milliseconds, test number, score and
 * outcome. A run added after the first queries appears in the next contest query.
 */
package pcms2.local.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.rmi.RemoteException;

import org.junit.After;
import org.junit.Test;

import pcms2.local.JudgedRuns;
import pcms2.local.SiteFixture;
import pcms2.services.Outcome;
import pcms2.services.repository.JobControlService;
import pcms2.services.repository.JobImage;
import pcms2.services.run.Run;
import pcms2.services.run.RunEnumService;
import pcms2.shell.TestShell;

public class RunAdapterTest {
    private TestShell sh;

    @After
    public void stop() throws Exception {
        if (sh != null)
            sh.stop();
    }

    /** The active, judged, visible, not failed runs of a session and of a contest. */
    @Test
    public void listsVisibleJudgedRunsOfSessionAndContest() throws Exception {
        sh = SiteFixture.start();
        JobControlService control = JudgedRuns.repository(sh);
        sh.write("config/run-adapter.xml", "<run-adapter visible-flag=\"visible\"" + JudgedRuns.PROPERTIES + "/>");
        SiteFixture.settle();
        // The argument 2 is reported as test 3 by getTestNo.
        String wa = JudgedRuns.add(control, "c1.team01", "A", "problems.aplusb", 1, 61000, Outcome.WRONG_ANSWER, 2, 0, "visible");
        JudgedRuns.add(control, "c1.team01", "A", "problems.aplusb", 2, 62000, Outcome.ACCEPTED, -1, 0);   // not visible
        String failed = JudgedRuns.add(control, "c1.team01", "B", "problems.max", 1, 63000, Outcome.ACCEPTED, -1, 0, "visible");
        // Setting "fail" through an image excludes this run even though it is visible.
        JobImage image = control.getImage(failed, new String[] {"fail"}, null);
        image.setFlag("fail", true);
        control.applyImage(image);
        // The score argument of 100 is what getScore reports below.
        JudgedRuns.add(control, "c1.team02", "B", "problems.max", 1, 64000, Outcome.ACCEPTED, -1, 100, "visible");

        RunEnumService runs = sh.lookup(RunEnumService.class);
        // Only the wrong-answer run remains for team01: attempt 2 is not visible, and the run on
        // problem B failed.
        Run[] session = runs.getRunsSession("c1.team01");
        assertEquals(1, session.length);
        Run run = session[0];
        assertEquals(wa, run.getJobId());
        // The time stays in milliseconds (61000), and the outcome name is wrong-answer.
        assertEquals("c1.team01.A.1 c1.team01 problems.aplusb c site1 1 61000 3 false wrong-answer",
            run.getId() + " " + run.getSessionId() + " " + run.getProblemId() + " " + run.getLanguageId() + " "
            + run.getSourceSite() + " " + run.getAttempt() + " " + run.getTime() + " " + run.getTestNo() + " "
            + run.isAccepted() + " " + run.getOutcome().getName());

        Run[][] contest = runs.getRunsContest("c1");
        assertEquals(2, contest.length);   // sessions s01 (team01), s02 (team02)
        assertEquals(1, contest[0].length);
        assertEquals(1, contest[1].length);
        // team02's run carries the score 100 passed to add.
        assertEquals(100, contest[1][0].getScore());
        assertTrue(contest[1][0].isAccepted());

        // a run that becomes visible later is listed by the same contest query
        JudgedRuns.add(control, "c1.team02", "A", "problems.aplusb", 1, 65000, Outcome.ACCEPTED, -1, 0, "visible");
        // team02's list grows from one run to two.
        assertEquals(2, runs.getRunsContest("c1")[1].length);
    }
}
