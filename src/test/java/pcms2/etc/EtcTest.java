/*
 * Before each test, starts a test shell with the DOM, clock and run frontends, copies the example
 * VFS tree and the example etc configurations into its directory, and points the VFS at that
 * directory. Tests then look up EtcService and the other frontends to check loading, routing
 * through the manager, prefix lists, reloading after a change, missing objects and the
 * test-problem dump. Files are written into the live shell during the tests, so many checks poll
 * with TestShell.waitFor until getUptodate returns a different object. Each test gets its own
 * shell, stopped after it.
 */
package pcms2.etc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pcms2.framework.config.Configuration;
import pcms2.services.etc.Challenge;
import pcms2.services.etc.Contest;
import pcms2.services.etc.EtcFactoryService;
import pcms2.services.etc.EtcObject;
import pcms2.services.etc.EtcObjectList;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.etc.Party;
import pcms2.services.etc.ProblemRef;
import pcms2.services.etc.Session;
import pcms2.services.etc.SessionRef;
import pcms2.services.problem.NoSuchProblemException;
import pcms2.services.problem.Problem;
import pcms2.services.problem.ProblemService;
import pcms2.services.run.Run;
import pcms2.services.run.RunEnumService;
import pcms2.services.site.Clock;
import pcms2.services.site.ClockService;
import pcms2.services.site.NoSuchClockException;
import pcms2.shell.TestShell;

/**
 * The etc components in the shell, on a copy of the example's VFS tree and configuration.
 */
public class EtcTest {
    /**
     * Copied verbatim from example/config; etc-manager is among them, so a test that rewrites it
     * replaces the example routing.
     */
    private static final String[] EXAMPLE_CONFIGS = {"contest-factory", "challenge-factory",
            "problem-ref-factory", "party-factory", "clock-factory", "problem-factory", "session-factory",
            "session-ref-factory", "run-directory-factory", "etc-manager", "etc-problem-frontend"};

    private TestShell sh;

    @Before
    public void start() throws Exception {
        sh = TestShell.start("config/dom.xml", "<dom-to-configuration/>",
                "config/etc-clock-frontend.xml", "<etc-clock-frontend/>",
                "config/etc-run-frontend.xml", "<etc-run-frontend contest-runs-live-for=\"1s\"/>");
        Path example = Paths.get("example");
        // Files.walk must be closed, hence the try-with-resources; only regular files are copied,
        // and their paths relative to example put them under vfs/ in the shell directory.
        try (Stream<Path> files = Files.walk(example.resolve("vfs"))) {
            for (Path p : (Iterable<Path>)files::iterator) {
                if (Files.isRegularFile(p)) sh.write(example.relativize(p).toString(), Files.readString(p));
            }
        }
        for (String c : EXAMPLE_CONFIGS) {
            sh.write("config/" + c + ".xml", Files.readString(example.resolve("config/" + c + ".xml")));
        }
        // Written after the tree is copied, so the VFS root points at a directory that already
        // holds the data.
        sh.write("config/vfs.xml", "<vfs root=\"" + sh.dir.getAbsolutePath() + "\"/>");
        // A fixed sleep rather than a wait condition gives the shell time to read the
        // configuration files.
        Thread.sleep(1000); // the shell reads the configuration files
    }

    @After
    public void stop() throws Exception {
        sh.stop();
    }

    private EtcService etc() {
        return sh.lookup(EtcService.class);
    }

    /**
     * Returns the ids sorted, so comparisons do not depend on the order in which factories return
     * objects.
     */
    private static String[] ids(EtcObjectList list) {
        EtcObject[] objects = list.getObjects();
        String[] ids = new String[objects.length];
        for (int i = 0; i < objects.length; i++) ids[i] = objects[i].getId();
        java.util.Arrays.sort(ids);
        return ids;
    }

    @Test
    public void managerRoutesToTheNamedFactoriesAndJoinsTheirLists() throws Exception {
        // A second session-ref tree under more/: s01 repeats an id from the example tree with a
        // different session, and s03 is new.
        sh.write("more/c1/s01/session-ref.xml", "<session-ref session-id=\"other\"/>");
        sh.write("more/c1/s03/session-ref.xml", "<session-ref session-id=\"c1.team03\"/>");
        sh.write("config/more-refs.xml", "<session-ref-factory start=\"always\" service-name=\"more-refs\""
                + " directory=\"more\" id-prefix=\"c1.*\"/>");
        // Rewriting etc-manager limits routing to these three factories, so no contest factory is
        // in use.
        sh.write("config/etc-manager.xml", "<etc-manager><use-factory name=\"vfs.xml.session-ref\"/>"
                + "<use-factory name=\"more-refs\"/><use-factory name=\"vfs.xml.party\"/></etc-manager>");
        // The new factory registers asynchronously; the wait makes sure the manager can reach it.
        TestShell.waitFor(() -> sh.framework.getServiceManager().isRegistred("more-refs", EtcFactoryService.class), 10000);
        EtcService etc = etc();

        assertEquals("Team One", ((Party)etc.getObject(Party.class, "teams.t01")).getName());
        // getObjectForce returns null instead of throwing, as the next assert shows for contests
        // when no contest factory is used.
        assertEquals("c1.team03", ((SessionRef)etc.getObjectForce(SessionRef.class, "c1.s03")).getSessionId());
        assertNull(etc.getObjectForce(Contest.class, "c1")); // no contest factory used here
        EtcObjectList joined = etc.getEtcList(SessionRef.class, "c1.*");
        // The joined list has three ids, not four: c1.s01 appears once, and the loop below shows
        // its session is c1.team01, so the entry from more/ pointing at other did not replace it.
        assertArrayEquals(new String[] {"c1.s01", "c1.s02", "c1.s03"}, ids(joined));
        for (EtcObject o : joined.getObjects()) {
            if (o.getId().equals("c1.s01")) assertEquals("c1.team01", ((SessionRef)o).getSessionId());
        }
        assertArrayEquals(new String[] {"c1.s01", "c1.s02", "c1.s03"}, etc.getEtcChildren(SessionRef.class, "c1.*"));
        // With no contest factory, the contest list is empty rather than an error.
        assertEquals(0, etc.getEtcList(Contest.class, "c1.*").getObjects().length);
    }

    @Test
    public void factoriesLoadTheExampleData() throws Exception {
        EtcService etc = etc();
        Contest contest = (Contest)etc.getObject(Contest.class, "c1");
        assertEquals("c1", contest.getChallengeId());
        assertEquals("c1", contest.getClockId());
        // The example contest c1 uses challenge c1 and clock c1 and has two sessions.
        assertEquals(2, contest.getSessions().length);

        Challenge challenge = (Challenge)etc.getObject(Challenge.class, contest.getChallengeId());
        assertEquals("A", challenge.getProblems()[0].getAlias());
        assertEquals("B", challenge.getProblems()[1].getAlias());
        assertEquals("problems.aplusb", challenge.getProblemByAlias("A").getProblemId());
        assertEquals(new URL("http://neerc.ifmo.ru/develop/judging/scoring-models.html#icpc"),
                challenge.getScoringModel().getURL());
        assertEquals("pcms2.standings.generator.calc.ICPCComparator",
                challenge.getScoringModel().getComparator().getClass().getName());

        Session session = (Session)etc.getObject(Session.class, contest.getSessions()[0].getSessionId());
        assertEquals("Team One", ((Party)etc.getObject(Party.class, session.getPartyId())).getName());
        Clock clock = (Clock)etc.getObject(Clock.class, session.getClockId());
        assertEquals(1, clock.getStatus());
        // 5 * 3600000L is five hours in milliseconds.
        assertEquals(5 * 3600000L, clock.getLength());

        Problem problem = (Problem)etc.getObject(Problem.class, "problems.aplusb");
        // The directory is relative to the VFS root.
        assertEquals("vfs/problems/aplusb", problem.getDirectory().toString());
        assertEquals(1, problem.getAvailableJudgingScripts().length);
    }

    @Test
    public void aChangedFileIsReloaded() throws Exception {
        EtcService etc = etc();
        Party party = (Party)etc.getObject(Party.class, "teams.t01");
        // A freshly loaded object is its own up-to-date version. After its file changes,
        // getUptodate returns a new object, and getObject then returns that same instance on each
        // lookup, as the last assert shows.
        assertSame(party, party.getUptodate());
        sh.write("vfs/teams/t01/party.xml", "<party name=\"Renamed\"/>");
        TestShell.waitFor(() -> uptodate(party) != party, 5000);
        assertEquals("Renamed", ((Party)party.getUptodate()).getName());
        assertEquals("Renamed", ((Party)etc.getObject(Party.class, "teams.t01")).getName());
        Party renamed = (Party)etc.getObject(Party.class, "teams.t01");
        assertSame(renamed, etc.getObject(Party.class, "teams.t01"));
    }

    @Test
    public void aMissingOrInvalidObjectIsNoSuchEtcObject() throws Exception {
        EtcService etc = etc();
        try {
            etc.getObject(Party.class, "teams.t99");
            fail();
        } catch (NoSuchEtcObjectException e) {
            // The message names the id that was not found.
            assertTrue(e.getMessage().contains("teams.t99"));
        }
        // A contest without a challenge and a truncated party file both fail to load, which
        // getObjectForce reports as null.
        sh.write("vfs/c2/contest.xml", "<contest name=\"no challenge\"/>");
        assertNull(etc.getObjectForce(Contest.class, "c2"));
        sh.write("vfs/teams/t03/party.xml", "<party name=");
        assertNull(etc.getObjectForce(Party.class, "teams.t03"));
        Party party = (Party)etc.getObject(Party.class, "teams.t02");
        // Removing the file makes getUptodate return null, and the object is no longer found.
        sh.remove("vfs/teams/t02/party.xml");
        TestShell.waitFor(() -> uptodate(party) == null, 5000);
        assertNull(etc.getObjectForce(Party.class, "teams.t02"));
    }

    @Test
    public void listsFollowTheIdPrefixAndTheTree() throws Exception {
        EtcService etc = etc();
        EtcObjectList refs = etc.getEtcList(SessionRef.class, "c1.*");
        assertArrayEquals(new String[] {"c1.s01", "c1.s02"}, ids(refs));
        assertArrayEquals(new String[] {"teams.t01", "teams.t02"}, ids(etc.getEtcList(Party.class, "teams.*")));
        // The pattern "*" matches the same parties as "teams.*", while c1.* matches none.
        assertArrayEquals(new String[] {"teams.t01", "teams.t02"}, ids(etc.getEtcList(Party.class, "*")));
        assertEquals(0, etc.getEtcList(Party.class, "c1.*").getObjects().length);
        // Lists follow the same rule as objects: a list is its own up-to-date version until a
        // matching file appears.
        assertSame(refs, refs.getUptodate());

        sh.write("vfs/c1/s03/session-ref.xml", "<session-ref session-id=\"c1.team03\"/>");
        TestShell.waitFor(() -> uptodate(refs) != refs, 5000);
        assertArrayEquals(new String[] {"c1.s01", "c1.s02", "c1.s03"}, ids((EtcObjectList)refs.getUptodate()));
        // getEtcChildren returns bare ids, here the problem refs A and B of c1.
        assertArrayEquals(new String[] {"c1.A", "c1.B"}, etc.getEtcChildren(ProblemRef.class, "c1.*"));
    }

    @Test
    public void runFrontendListsTheRunsOfASessionAndAContest() throws Exception {
        RunEnumService runs = sh.lookup(RunEnumService.class);
        Run[] session = runs.getRunsSession("c1.team01");
        // team01 has two example runs: A.1 rejected and A.2 accepted at 600000 ms, which is ten
        // minutes.
        assertEquals(2, session.length);
        Run[][] contest = runs.getRunsContest("c1");
        // Two arrays come back for the contest, holding two runs in all.
        assertEquals(2, contest.length);
        assertEquals(2, contest[0].length + contest[1].length);
        Run run = (Run)etc().getObject(Run.class, "c1.team01.A.2");
        assertTrue(run.isAccepted());
        assertEquals(600000L, run.getTime());
        assertFalse(((Run)etc().getObject(Run.class, "c1.team01.A.1")).isAccepted());
    }

    @Test
    public void clockAndProblemFrontends() throws Exception {
        ClockService clocks = sh.lookup(ClockService.class);
        assertEquals(5 * 3600000L, clocks.getClock("c1").getLength());
        // Unknown ids throw rather than return null, for both the clock and the problem frontend.
        try {
            clocks.getClock("c9");
            fail();
        } catch (NoSuchClockException e) {
            // expected
        }
        ProblemService problems = sh.lookup(ProblemService.class);
        assertEquals("problems.max", problems.getProblem("problems.max").getId());
        try {
            problems.getProblem("problems.none");
            fail();
        } catch (NoSuchProblemException e) {
            // expected
        }
    }

    @Test
    public void expandedScriptsCarryTheirTypeAsTheProblemFactoryReadsIt() throws Exception {
        // A problem written with "%"-prefixed shorthand types and ref attributes; the assertions
        // check how the problem factory expands it.
        sh.write("vfs/problems/uprf/problem.xml", "<problem><judging>"
                + "<script type=\"%icpc\" verifier-ref=\"chk\" testset-ref=\"main\"/>"
                + "<verifier id=\"chk\" type=\"%testlib\"><binary executable-id=\"linux.elf\" file=\"check\"/></verifier>"
                + "<testset id=\"main\" input-href=\"tests/##\" input-name=\"*\" output-name=\"*\""
                + " answer-href=\"tests/##.a\" test-count=\"2\" points=\"1 2\"/>"
                + "</judging></problem>");
        Problem problem = sh.lookup(ProblemService.class).getProblem("problems.uprf");
        URL icpc = new URL("file:/judging/icpc");
        // %icpc becomes file:/judging/icpc, the only available script, and the script's type
        // attribute carries that URL.
        assertArrayEquals(new URL[] {icpc}, problem.getAvailableJudgingScripts());
        Configuration script = problem.getJudgingScript(icpc).getConfiguration();
        assertEquals("file:/judging/icpc", script.get("type"));
        assertFalse(script.hasAttribute("id"));
        // The verifier's type loses its prefix. The testset's input-href and answer-href become
        // href attributes on input and answer children, and input-name is dropped. test-count 2
        // with points "1 2" yields test children, the second of which has points 2.
        Configuration verifier = script.getChildrenByType("verifier")[0];
        assertEquals("testlib", verifier.get("type"));
        Configuration testset = script.getChildrenByType("testset")[0];
        assertEquals("tests/##", testset.getChildrenByType("input")[0].get("href"));
        assertFalse(testset.getChildrenByType("input")[0].hasAttribute("name"));
        assertEquals("tests/##.a", testset.getChildrenByType("answer")[0].get("href"));
        Configuration[] tests = testset.getChildrenByType("test");
        assertEquals("2", tests[1].get("points"));
        String log = new String(Files.readAllBytes(new File(sh.dir, "logs/problem-factory.log").toPath()));
        // The factory's log must not contain a deprecation warning for this form.
        assertFalse(log, log.contains("deprecated"));
    }

    @Test
    public void testProblemDumpsTheProblemsItNames() throws Exception {
        // test-problem writes under local/home in the working directory, not in the shell
        // directory, so local is deleted afterwards only if this test created it.
        File out = new File("local/home/test-problem/info");
        boolean existed = new File("local").exists();
        sh.write("vfs/ru/ifmo/test/a/problem.xml", "<problem><judging><script type=\"file:/judging/raw\">"
                + "<testset><test/></testset></script></judging></problem>");
        try {
            sh.write("config/test-problem.xml", "<test-problem start=\"always\"/>");
            // Waits for the dump to mention a problem; read returns "" while the file is absent.
            TestShell.waitFor(() -> read(out).contains("Problem d"), 10000);
            String info = read(out);
            assertTrue(info, info.contains("file:/judging/raw"));
            assertTrue(info, info.contains("<testset"));
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
            // number of "not found!" occurrences, here three.
            assertEquals(3, info.split("not found!", -1).length - 1);
        } finally {
            if (!existed) deleteTree(new File("local"));
        }
    }

    /**
     * Wraps getUptodate for both kinds so the lambdas passed to waitFor need no checked
     * exceptions.
     */
    private static Object uptodate(Object o) {
        try {
            return o instanceof EtcObject ? ((EtcObject)o).getUptodate() : ((EtcObjectList)o).getUptodate();
        } catch (java.rmi.RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Deletes depth first, since File.delete fails on a non-empty directory; listFiles returns
     * null for a plain file, which ends the recursion.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
