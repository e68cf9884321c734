/*
 * Tests that the auto-submit component turns a submit list into judged runs. It starts the site
 * fixture with a repository and a judge configuration, then writes a four-entry submit list whose
 * fourth entry follows an empty line. A job query then waits for three confirmed jobs. The test
 * checks each job's run id, problem id, time in milliseconds, attempt number, scoring model and
 * copied source file.
 */
package pcms2.local.auto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import pcms2.local.JudgedRuns;
import pcms2.local.SiteFixture;
import pcms2.local.run.LocalRunParameters;
import pcms2.services.repository.JobQueryService;
import pcms2.services.repository.JobRequest;
import pcms2.services.repository.JobSnapshot;
import pcms2.shell.TestShell;

public class AutoSubmitTest {
    private TestShell sh;

    @After
    public void stop() throws Exception {
        if (sh != null)
            sh.stop();
    }

    /** One run per line of the submit list (up to the first empty line), through the judge. */
    @Test
    public void createsRunsFromTheSubmitList() throws Exception {
        sh = SiteFixture.start();
        JudgedRuns.repository(sh);
        // run-directory runs/{job-id} is why each job's sources are later expected under runs/<job
        // id>/sources.
        sh.write("config/judge.xml", "<judge run-flag=\"run\" target-flag=\"judged\" work-type=\"judge\" run-directory=\"runs/{job-id}\""
            + " run-parameters-property=\"run-parameters\" language-id-property=\"language-id\" sources-property=\"sources\""
            + " outcome-property=\"outcome\" run-directory-property=\"run-directory\" scoring-model-property=\"scoring-model\""
            + " problem-id-property=\"problem-id\"/>");
        sh.write("solutions/a.c", "int main(){return 0;}");
        String a = sh.file("solutions/a.c").getAbsolutePath();
        // Each entry gives a session id, problem alias, language id, contest time and source path;
        // the entry after the blank line, for c1.team02 A, must never become a job.
        sh.write("submit.txt", "c1.team01 A c 10m " + a + "\nc1.team01 A c 12m " + a + "\nc1.team02 B c 1h " + a
            + "\n\nc1.team02 A c 1m " + a + "\n");
        sh.write("config/auto-submit.xml", "<auto-submit start=\"always\" submit-list=\"" + sh.file("submit.txt").getAbsolutePath() + "\"/>");

        // The query selects jobs whose confirm flag is 1 and fetches only the run-parameters
        // property that the loop below reads.
        JobRequest request = new JobRequest(new JobRequest.FlagRequest[] {new JobRequest.FlagRequest("confirm", 1)},
            new String[] {"run-parameters"});
        JobQueryService.Connection query = sh.lookup(JobQueryService.class).connect(request, null);
        // Polls for up to ten seconds; a RemoteException counts as not yet ready instead of
        // failing the test.
        TestShell.waitFor(() -> {
            try {
                return query.select().length == 3;
            } catch (java.rmi.RemoteException e) {
                return false;
            }
        }, 10000);
        JobSnapshot[] jobs = query.select();
        StringBuilder runs = new StringBuilder();
        for (int i = 0; i < jobs.length; i++) {
            LocalRunParameters rp = (LocalRunParameters)jobs[i].getProperty("run-parameters");
            // Each job appends "id problem time attempt;" so all three can be compared in one
            // string.
            runs.append(rp.id).append(' ').append(rp.problemId).append(' ').append(rp.time).append(' ').append(rp.attempt).append(';');
            assertNull(rp.siteName);
            assertTrue(rp.scoringModel.toString().endsWith("#icpc"));
            assertTrue(sh.file("runs/" + jobs[i].getId() + "/sources/a.c").isFile());
        }
        // The expected string traces the submit list: 10m becomes 600000 ms and 12m becomes 720000
        // ms, the second A entry for c1.team01 gets attempt 2 and id suffix .2, and 1h on B
        // becomes 3600000 ms on problems.max through its problem-ref.
        assertEquals("c1.team01.A.1 problems.aplusb 600000 1;c1.team01.A.2 problems.aplusb 720000 2;"
            + "c1.team02.B.1 problems.max 3600000 1;", runs.toString());
    }
}
