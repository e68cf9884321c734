/*
 * Checks that each of three notifiers (export, print and messenger) acts on a judged run that is
 * visible and flagged for it, and leaves alone a second run that is flagged for it but not
 * visible. Each test first calls start, which launches the site, adds the two runs to the job
 * repository and configures the notifier adapter. The test then writes the notifier's own
 * configuration and calls waitNotified, which blocks until the visible run carries the "notified-"
 * flag. Finally it checks what the notifier produced: a run file, a printed form or a posted
 * message. The fields share the shell and both run ids between start, waitNotified and the tests,
 * and stop shuts the shell after each test.
 */
package pcms2.local.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import pcms2.local.JudgedRuns;
import pcms2.local.SiteFixture;
import pcms2.services.Outcome;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.Message;
import pcms2.services.client.MessengerService;
import pcms2.services.repository.JobControlService;
import pcms2.shell.TestShell;

/**
 * Each notifier gets the judged, visible runs flagged for it, once (the notifier adapter
 * sets "notified-id").
 */
public class NotifiersTest {
    /**
     * Stays null if SiteFixture.start throws, which is why stop checks it before stopping.
     */
    private TestShell sh;
    private JobControlService control;
    /**
     * Job id of the visible run; the tests wait for its "notified-" flag.
     */
    private String first;
    /**
     * Job id of the run without the "visible" flag, which no notifier may mark.
     */
    private String hidden;

    @After
    public void stop() throws Exception {
        if (sh != null)
            sh.stop();
    }

    /** Two runs of team01 flagged for the notifier: one visible (WA on test 3), one not yet visible. */
    private void start(String notifier) throws Exception {
        sh = SiteFixture.start();
        control = JudgedRuns.repository(sh);
        // The argument 2 appears as "test 3" in every expected output below, and 61000 ms is the
        // run time.
        first = JudgedRuns.add(control, "c1.team01", "A", "problems.aplusb", 1, 61000, Outcome.WRONG_ANSWER, 2, 0,
            "visible", "notify-" + notifier);
        // This run carries only the notify flag and no "visible" flag, so the adapter must skip
        // it.
        hidden = JudgedRuns.add(control, "c1.team01", "A", "problems.aplusb", 2, 125000, Outcome.ACCEPTED, -1, 0,
            "notify-" + notifier);
        // The adapter is configured only after both runs exist. With these prefixes,
        // "notify-export" selects the runs for the export notifier and "notified-export" is the
        // flag it sets. JudgedRuns.PROPERTIES appends more attributes, the same ones the run
        // adapter configurations use.
        sh.write("config/notifier-adapter.xml", "<notifier-adapter work-type-prefix=\"notifier-\" notify-flag-prefix=\"notify-\""
            + " notified-flag-prefix=\"notified-\" visible-flag=\"visible\"" + JudgedRuns.PROPERTIES + "/>");
    }

    private void waitNotified(String notifier) throws Exception {
        // Polls for up to 10 seconds until the visible run is marked as notified.
        TestShell.waitFor(() -> JudgedRuns.flag(control, first, "notified-" + notifier), 10000);
        // The pause gives the notifier time to act on the hidden run, if it wrongly would. Without
        // it, the assertFalse below could pass only because the notifier had not got to that run
        // yet.
        Thread.sleep(500);
        assertFalse(JudgedRuns.flag(control, hidden, "notified-" + notifier));
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 text, so forms and XML compare as strings.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void exportNotifierWritesARunFile() throws Exception {
        start("export");
        // The export directory lies inside the shell's file area, and its absolute path goes into
        // the configuration.
        sh.write("config/export-notifier.xml", "<export-notifier start=\"always\" notifier-id=\"export\" directory=\""
            + sh.file("export").getAbsolutePath() + "\"/>");
        waitNotified("export");
        String[] files = sh.file("export").list();
        // Exactly one file is expected: the hidden run must not produce one.
        assertEquals(1, files.length);
        String xml = read(new File(sh.file("export"), "c1.team01.A.1.xml"));
        // time="61" is the run's 61000 ms expressed in whole seconds, and accepted="no" follows
        // from the wrong-answer outcome.
        assertTrue(xml, xml.contains("<run id=\"c1.team01.A.1\" session-id=\"c1.team01\" problem-id=\"problems.aplusb\""
            + " language-id=\"c\" attempt=\"1\" time=\"61\" accepted=\"no\" outcome=\"wrong-answer\" />"));
    }

    @Test
    public void printNotifierPrintsTheFormOfTheTeamsLogin() throws Exception {
        start("print");
        // A third visible, accepted run that is not flagged for printing. It shows up only in the
        // for-each-run lines, as attempt 3.
        JudgedRuns.add(control, "c1.team01", "A", "problems.aplusb", 3, 130000, Outcome.ACCEPTED, -1, 0, "visible");
        String dir = sh.file("print").getAbsolutePath();
        sh.write("config/run-adapter.xml", "<run-adapter visible-flag=\"visible\"" + JudgedRuns.PROPERTIES + "/>");
        // The form is 30 characters wide. Left and right texts are separated by padding, and
        // centered text is padded with the fill character. The outcome names map wrong-answer to
        // WA and accepted to OK. Each printed form goes to a per-run file and is also appended to
        // all.txt.
        sh.write("config/print-notifier.xml", "<print-notifier start=\"always\" notifier-id=\"print\">"
            + "<outcome-name outcome=\"wrong-answer\" name=\"WA\"/><outcome-name outcome=\"accepted\" name=\"OK\"/>"
            + "<form name=\"f\">"
            + "<line left=\"Team {party-id}\" right=\"{time}\"/>"
            + "<line center=\"{problem-alias}. {problem-name}\" fill=\"-\"/>"
            + "<line left=\"{run-id}\" right=\"{outcome-with-test}\"/>"
            + "<if-test-no><line left=\"test {test-no}\"/></if-test-no>"
            + "<for-each-run><line left=\"{attempt}\" right=\"{accepted}\" fill=\".\"/></for-each-run>"
            + "<new-page/></form>"
            + "<print-configuration><site-ref name=\"site1\" logins=\"01\"/><form-ref name=\"f\" width=\"30\"/>"
            + "<file name=\"" + dir + "/{run-id}.txt\"/><file name=\"" + dir + "/all.txt\" append=\"true\"/>"
            + "</print-configuration></print-notifier>");
        waitNotified("print");
        // Every line is 30 wide. "Team t01" (8 characters) plus 16 spaces plus "001:01" (6) makes
        // 30, and 61000 ms shows as 001:01, one minute and one second. The centered line has 9
        // dashes, "A. A plus B" (11 characters), then 10 dashes, so the odd dash goes to the
        // right. The for-each-run lines list attempts 1 and 3 but not the invisible attempt 2, and
        // new-page ends the form with "\f\n".
        String form = "Team t01                001:01\n"
            + "---------A. A plus B----------\n"
            + "c1.team01.A.1     WA on test 3\n"
            + "test 3                        \n"
            + "1.....................rejected\n"
            + "3.....................accepted\n"
            + "\f\n";
        // The per-run file name comes from {run-id}.
        assertEquals(form, read(new File(dir, "c1.team01.A.1.txt")));
        // all.txt holds exactly one copy, so the form was printed once: the hidden run was not
        // printed.
        assertEquals(form, read(new File(dir, "all.txt")));
    }

    @Test
    public void messengerNotifierPostsTheVerdictToTheTeam() throws Exception {
        start("messenger");
        // The message server keeps its messages in this file inside the shell's area.
        sh.write("config/message-server.xml", "<message-server messages-file=\"" + sh.file("messages.txt").getAbsolutePath() + "\"/>");
        sh.write("config/messenger-notifier.xml", "<messenger-notifier start=\"always\" notifier-id=\"messenger\">"
            + "<outcome-name outcome=\"wrong-answer\" name=\"Wrong answer\"/></messenger-notifier>");
        waitNotified("messenger");
        // Reads team01's messages through the messenger service using that team's login.
        List messages = sh.lookup(MessengerService.class).getMessages(new LoginPassword("01", "12345")).messages;
        assertEquals(1, messages.size());
        // The notification text joins, with colons, the problem alias A, attempt 1, the configured
        // outcome name and test 3.
        assertEquals("$NOTIFY:A:1:Wrong answer:3", ((Message)messages.get(0)).getMessage());
    }
}
