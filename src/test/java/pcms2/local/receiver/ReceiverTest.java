/*
 * Runs the receiver inside a site fixture and checks how submissions turn into runs. Before the
 * clock starts, a submission returns 1; after the start it returns 0; an unknown problem alias
 * returns 2; and a wrong password throws AuthorizationFailedException. Only the submission that
 * returned 0 reaches RecordingRunCreation, which holds its parameters, sources and flags. The
 * attempts file keeps one line per attempt of a team's problem. It starts with one line for
 * problem A, so the new run becomes attempt 2 and a second line is appended. Request supplies a
 * fixed one-file Java source.
 */
package pcms2.local.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import pcms2.local.SiteFixture;
import pcms2.local.run.LocalRunParameters;
import pcms2.services.client.AuthorizationFailedException;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.SubmitService;
import pcms2.services.judging.RunCreationService;
import pcms2.services.site.ClockManagementService;
import pcms2.services.vfs.VirtualFileSource;
import pcms2.shell.TestShell;

public class ReceiverTest {
    /**
     * Credentials of team01 on site1.
     */
    private static final LoginPassword TEAM01 = new LoginPassword("01", "12345");

    private TestShell sh;

    @After
    public void stop() throws Exception {
        if (sh != null)
            sh.stop();
    }

    @Test
    public void submissionsBecomeNumberedRunsWhileTheClockRuns() throws Exception {
        sh = SiteFixture.start();
        // The path is taken before the file is written because the receiver configuration needs
        // it.
        String attempts = sh.file("data/attempts.txt").getAbsolutePath();
        sh.write("data/attempts.txt", "c1.team01.A\n");
        sh.write("config/recording-run-creation.xml",
            "<recording-run-creation class=\"pcms2.local.receiver.RecordingRunCreation\" start=\"always\"/>");
        sh.write("config/receiver.xml", "<receiver attempts-file=\"" + attempts + "\">"
            + "<set-flag name=\"confirm\"/><set-flag name=\"notify-messenger\"/></receiver>");
        SiteFixture.settle();
        ClockManagementService clocks = sh.lookup(ClockManagementService.class);
        // A contest of 5 hours, which is 18,000,000 ms.
        clocks.createClock("c1", 5 * 3600 * 1000L);
        // Fails here, rather than inside submit, if the recording service is not yet registered.
        sh.lookup(RunCreationService.class);
        SubmitService receiver = sh.lookup(SubmitService.class);

        // The clock exists but has not started, so the receiver answers 1 and creates no run.
        assertEquals(1, receiver.submit(TEAM01, new Request("java", "A")));
        clocks.startClock("c1");
        assertEquals(0, receiver.submit(TEAM01, new Request("java", "A")));
        // Problem alias Z is unknown and gives 2.
        assertEquals(2, receiver.submit(TEAM01, new Request("java", "Z")));
        try {
            receiver.submit(new LoginPassword("01", "wrong"), new Request("java", "A"));
            fail();
        } catch (AuthorizationFailedException e) {
            // wrong password
        }

        assertEquals(1, RecordingRunCreation.RUNS.size());
        Object[] run = RecordingRunCreation.RUNS.get(0);
        LocalRunParameters p = (LocalRunParameters) run[0];
        // attempt 1 was already in the attempts file
        assertEquals("c1.team01.A.2", p.id);
        assertEquals(2, p.attempt);
        assertEquals("c1.team01", p.sessionId);
        assertEquals("problems.aplusb", p.problemId);
        assertEquals("java", p.languageId);
        assertEquals("site1", p.siteName);
        assertEquals("http://neerc.ifmo.ru/develop/judging/scoring-models.html#icpc", p.scoringModel.toString());
        assertEquals("a.java", ((VirtualFileSource[]) run[1])[0].getName());
        // The flags come from the set-flag elements, in configuration order.
        assertArrayEquals(new String[] {"confirm", "notify-messenger"}, (String[]) run[2]);
        // The receiver appended one line for the new attempt, so the file now holds two lines for
        // c1.team01.A.
        assertEquals("c1.team01.A\nc1.team01.A\n", new String(Files.readAllBytes(sh.file("data/attempts.txt").toPath())));
    }

    /**
     * A submission with the given language and problem alias; getSources builds a new source, with
     * a fresh stream, on each call.
     */
    static final class Request implements SubmitService.Request {
        private final String language;
        private final String alias;

        Request(String language, String alias) {
            this.language = language;
            this.alias = alias;
        }

        public String getLanguageId() {
            return language;
        }

        public String getProblemAlias() {
            return alias;
        }

        public VirtualFileSource[] getSources() {
            return new VirtualFileSource[] {new VirtualFileSource() {
                public String getName() {
                    return "a.java";
                }

                public InputStream getInputStream() {
                    return new ByteArrayInputStream("class A {}".getBytes());
                }

                public boolean delete() {
                    return false;
                }
            }};
        }
    }
}
