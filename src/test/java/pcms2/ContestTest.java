/*
 * Starts a TestShell, loads the example VFS and configuration into its directory, and creates and
 * starts clock c1. It then acts as the client over XML-RPC and checks what the shell produces.
 * Every call goes through call, which prefixes "contest." to the method name, with the team's
 * credentials serialized by team as the first argument. awaitMessages and TestShell.waitFor poll
 * until the asynchronous judging, publishing and notification have caught up, so the assertions
 * after them see final results.
 */
package pcms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import org.apache.xmlrpc.XmlRpcClient;
import org.junit.After;
import org.junit.Test;

import pcms2.local.server.AnchoredMessage;
import pcms2.local.server.Communicator;
import pcms2.services.Outcome;
import pcms2.services.client.ClientStandingsGeneratorService.StandingsEx;
import pcms2.services.client.LoginPassword;
import pcms2.services.client.MessageCollection;
import pcms2.services.client.SubmitService;
import pcms2.services.run.Run;
import pcms2.services.run.RunEnumService;
import pcms2.services.run.RunScenarioService;
import pcms2.services.scoring.SessionStandings;
import pcms2.services.site.ClockManagementService;
import pcms2.services.vfs.VirtualFileSource;
import pcms2.shell.TestShell;

/**
 * The contest of example/: its configuration (less the display-only components) and VFS in a
 * temporary directory, the teams' submissions of example/solutions over XML-RPC as the client
 * sends them, then the verdicts, standings, XMLPublisher and ExportNotifier files, MessengerNotifier
 * messages and a rejudge.
 */
public class ContestTest {
    /**
     * Config file base names that are not written to the shell; the loop below strips ".xml" from
     * each file name and compares it with these.
     */
    private static final String[] GUI = {"gui", "component-manager", "clock-manager-gui", "run-inspector", "monitor", "ioi-reevaluator"};

    private TestShell sh;
    private XmlRpcClient client;

    @After
    public void stop() throws Exception {
        // sh is still null when TestShell.start threw, so there is nothing to stop.
        if (sh != null)
            sh.stop();
    }

    @Test
    public void theExampleContestJudgesPublishesNotifiesAndRejudges() throws Exception {
        sh = TestShell.start();
        String d = sh.dir.getAbsolutePath();
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the server
        // configured below with this port can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Files.walk also yields directories, hence the filter; paths are relativized against
        // "example", so example/vfs/x is written as vfs/x in the shell directory.
        try (Stream<Path> files = Files.walk(new File("example/vfs").toPath())) {
            for (Iterator<Path> i = files.filter(Files::isRegularFile).iterator(); i.hasNext();) {
                Path p = i.next();
                sh.write(new File("example").toPath().relativize(p).toString(), new String(Files.readAllBytes(p), "UTF-8"));
            }
        }
        // Local paths (not the VFS paths of judge.xml) made absolute; published every second.
        for (File f : new File("example/config").listFiles()) {
            // For example, "judge.xml" becomes "judge", which is the form GUI and the judge check
            // compare against.
            String name = f.getName().replace(".xml", "");
            String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            if (!name.equals("judge"))
                xml = xml.replace("=\"data/", "=\"" + d + "/data/");
            if (!Arrays.asList(GUI).contains(name))
                sh.write("config/" + f.getName(), xml.replace("root=\".\"", "root=\"" + d + "\"")
                    .replace("18090", "" + port).replace("interval=\"30s\"", "interval=\"1s\""));
        }
        // once the shell has seen the files, the jury creates and starts the contest clock (a team
        // can log in only to a contest whose clock exists)
        Thread.sleep(1000);
        ClockManagementService clocks = sh.lookup(ClockManagementService.class);
        // Five hours in milliseconds: 5 * 3600 * 1000 = 18,000,000.
        clocks.createClock("c1", 5 * 3600 * 1000L);
        clocks.startClock("c1");
        client = new XmlRpcClient("http://127.0.0.1:" + port + "/");
        // Logging in is retried until it returns 1, for at most 20 s; an exception, for example
        // while the server is not yet listening, counts as not yet.
        TestShell.waitFor(() -> {
            try {
                return call("login", team("01"), 121).equals(1);
            } catch (Exception e) {
                return false;
            }
        }, 20000);

        // Each submission is sent with the file's name and bytes from example/solutions and must
        // return 0.
        assertEquals(0, submit("01", "A", "c", "a.c"));
        assertEquals(0, submit("01", "B", "java", "Main.java"));
        assertEquals(0, submit("02", "A", "c", "loop.c"));
        // The messages are compared as a whole list in order, so team 01 must have exactly these
        // two notifications and nothing more.
        awaitMessages("01", "$NOTIFY:A:1:Accepted:0", "$NOTIFY:B:1:Wrong answer:0");
        awaitMessages("02", "$NOTIFY:A:1:Time limit exceeded:0");

        RunEnumService runs = sh.lookup(RunEnumService.class);
        Run[] team01 = runs.getRunsSession("c1.team01");
        assertEquals(2, team01.length);
        // The two runs may come back in either order, so B is picked by its id.
        Run b = team01[0].getId().equals("c1.team01.B.1") ? team01[0] : team01[1];
        assertTrue(b.getOutcome().is(Outcome.WRONG_ANSWER));
        assertEquals(2, b.getTestNo());
        Run tle = runs.getRunsSession("c1.team02")[0];
        assertTrue(tle.getOutcome().is(Outcome.TIME_LIMIT_EXCEEDED));
        assertEquals(1, tle.getTestNo());

        // The standings arrive as bytes and are deserialized; index 0 is the team with one solved
        // problem (01), index 1 is team 02 with its one attempt on A.
        StandingsEx standings = (StandingsEx) Communicator.fromByteArray((byte[]) call("standings", team("02")));
        SessionStandings first = standings.standings.getStandings()[0];
        assertEquals("01", first.getSessionAlias());
        assertEquals(1, first.getCalculationResult().getCategoryScore("solved"));
        assertEquals(1, first.getCalculationResultProblem("A").getCategoryScore("accepted"));
        assertEquals(0, first.getCalculationResultProblem("B").getCategoryScore("accepted"));
        assertEquals(1, standings.standings.getStandings()[1].getCalculationResultProblem("A").getCategoryScore("attempts"));
        // Splitting on "<run accepted=" gives one more piece than there are matches, so a length
        // of 4 means the published file holds all three runs.
        TestShell.waitFor(() -> published().split("<run accepted=").length == 4, 10000);
        // The published text doubles as the failure message, so a mismatch shows the whole file.
        assertTrue(published(), published().matches("(?s).*<session id=\"c1.team01\" party=\"Team One\" alias=\"01\" solved=\"1\".*"));

        assertTrue(export("c1.team01.A.1").contains("outcome=\"accepted\""));
        assertTrue(export("c1.team01.B.1").contains("outcome=\"wrong-answer\""));
        assertTrue(export("c1.team02.A.1").contains("outcome=\"time-limit-exceeded\""));

        // the jury rejudges B: judged, confirmed and notified again
        sh.lookup(RunScenarioService.class).applyScenario("rejudge", new String[] {b.getJobId()});
        // Messages accumulate, so the rejudge adds a third entry, B's notification repeated, after
        // the two earlier ones.
        awaitMessages("01", "$NOTIFY:A:1:Accepted:0", "$NOTIFY:B:1:Wrong answer:0", "$NOTIFY:B:1:Wrong answer:0");
        // A.1 is not checked; every other run of team 01, here B, must still be a wrong answer on
        // test 2.
        for (Run r : runs.getRunsSession("c1.team01"))
            assertTrue(r.getId().equals("c1.team01.A.1") || r.getOutcome().is(Outcome.WRONG_ANSWER) && r.getTestNo() == 2);
    }

    private String published() {
        // Only the first file listed is read; the directory is expected to hold a single standings
        // file.
        File[] files = sh.file("data/standings").listFiles();
        try {
            // Returns "" when the directory is missing or empty or the read fails, so the waitFor
            // above keeps polling rather than throwing.
            return files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    private String export(String run) throws Exception {
        return new String(Files.readAllBytes(sh.file("data/export/" + run + ".xml").toPath()), "UTF-8");
    }

    private void awaitMessages(String login, String... expected) throws Exception {
        List<String> got = new ArrayList<>();
        // Polls every 200 ms for up to 120 s and stops as soon as at least as many messages as
        // expected have arrived; the list is rebuilt each time, so got always holds the latest
        // full set.
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            got.clear();
            MessageCollection mc = (MessageCollection) Communicator.fromByteArray((byte[]) call("messages", team(login)));
            for (Object m : mc.messages)
                got.add(((AnchoredMessage) m).getMessage());
            if (got.size() >= expected.length)
                break;
        }
        // Fails on a timeout with too few messages, on extra messages, and on any difference in
        // text or order.
        assertEquals(Arrays.asList(expected), got);
    }

    private static byte[] team(String login) throws Exception {
        // Team 01 uses "12345"; any other login uses "23456".
        return Communicator.toByteArray(new LoginPassword(login, login.equals("01") ? "12345" : "23456"));
    }

    private int submit(String login, String problem, String language, String file) throws Exception {
        byte[] text = Files.readAllBytes(new File("example/solutions", file).toPath());
        return (Integer) call("submit", team(login), Communicator.toByteArray(new Request(problem, language, file, text)));
    }

    private Object call(String method, Object... args) throws Exception {
        // The XML-RPC client takes its parameters as a Vector, in call order.
        return client.execute("contest." + method, new Vector<Object>(Arrays.asList(args)));
    }

    /** A submission of one file, as ConnectionClient serializes it. */
    static final class Request implements SubmitService.Request, VirtualFileSource, Serializable {
        private final String problem, language, name;
        private final byte[] text;

        Request(String problem, String language, String name, byte[] text) {
            this.problem = problem;
            this.language = language;
            this.name = name;
            this.text = text;
        }

        public String getLanguageId() {
            return language;
        }

        public String getProblemAlias() {
            return problem;
        }

        /**
         * The request is its own single source file.
         */
        public VirtualFileSource[] getSources() {
            return new VirtualFileSource[] {this};
        }

        public String getName() {
            return name;
        }

        public InputStream getInputStream() {
            // A fresh stream over the same bytes on each call, so the source can be read more than
            // once.
            return new ByteArrayInputStream(text);
        }

        public boolean delete() {
            // Nothing is deleted; the bytes stay in memory.
            return false;
        }
    }
}
