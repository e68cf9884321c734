/*
 * Builds a complete two-site test installation on a fresh TestShell and returns it. It writes the
 * contest tree under etc, the two site descriptions under sites, and the component configurations
 * under config. Those configurations point the VFS at the shell directory and chain one etc
 * factory per configuration kind, plus the run directory, into the etc manager. start() then
 * sleeps once so the shell's tracker can see the files. Tests call start() first, write their own
 * config files on top, and call settle() after any write that a later lookup depends on.
 */
package pcms2.local;

import java.io.IOException;

import pcms2.shell.TestShell;

/**
 * A shell over a temporary directory that is also the VFS root: contest c1 (problems A, B; teams
 * 01 and 02), sites site1 (login 01) and site2 (login 02), the etc chain, the file tracker, the
 * site clock and the site manager. Components start on the first lookup of their services.
 */
public final class SiteFixture {
    /**
     * Site1 offers languages c and java and accepts login 01 with password 12345 for session
     * team01. Its rule refuses language c for problems.max, which site2 has no rule for.
     */
    public static final String SITE1 =
        "<site name=\"site1\" default-contest-id=\"c1\" session-id-prefix=\"c1\">"
        + "<language id=\"c\" name=\"GNU C\" sources-mask=\"*.c\"/>"
        + "<language id=\"java\" name=\"Java\" sources-mask=\"*.java\"/>"
        + "<login login=\"01\" password=\"12345\" session-id=\"team01\"/>"
        + "<rule problem-id=\"problems.max\" language-id=\"c\" allow=\"false\"/>"
        + "</site>";

    private SiteFixture() {
    }

    /** Gives the shell's configuration tracker time to see newly written configuration files. */
    public static void settle() throws InterruptedException {
        Thread.sleep(1000);
    }

    /**
     * The caller owns the returned shell and must stop it; the shell's directory doubles as the
     * VFS root, so every relative path written here is also a VFS path.
     */
    public static TestShell start() throws IOException, InterruptedException {
        TestShell sh = TestShell.start();
        String d = sh.dir.getAbsolutePath();
        // Contest c1 names challenge c1 and clock c1; each problem-ref binds an alias (A, B) to a
        // problem id that runs later report, such as problems.aplusb.
        sh.write("etc/c1/contest.xml", "<contest name=\"Contest One\" challenge-id=\"c1\" clock-id=\"c1\"/>");
        sh.write("etc/c1/challenge.xml", "<challenge name=\"Challenge One\" scoring-model=\"icpc\"/>");
        sh.write("etc/c1/A/problem-ref.xml", "<problem-ref alias=\"A\" name=\"A plus B\" problem-id=\"problems.aplusb\" challenge-id=\"c1\"/>");
        sh.write("etc/c1/B/problem-ref.xml", "<problem-ref alias=\"B\" name=\"Maximum\" problem-id=\"problems.max\" challenge-id=\"c1\"/>");
        // Session-refs map the full session ids c1.team01 and c1.team02 to aliases, and each
        // session.xml names the party (teams.t01, teams.t02) whose party.xml is written just
        // below.
        sh.write("etc/c1/s01/session-ref.xml", "<session-ref session-id=\"c1.team01\" alias=\"01\"/>");
        sh.write("etc/c1/s02/session-ref.xml", "<session-ref session-id=\"c1.team02\" alias=\"02\"/>");
        sh.write("etc/c1/team01/session.xml", "<session party-id=\"teams.t01\" challenge-id=\"c1\" clock-id=\"c1\" alias=\"01\"/>");
        sh.write("etc/c1/team02/session.xml", "<session party-id=\"teams.t02\" challenge-id=\"c1\" clock-id=\"c1\" alias=\"02\"/>");
        sh.write("etc/teams/t01/party.xml", "<party name=\"Team One\"/>");
        sh.write("etc/teams/t02/party.xml", "<party name=\"Team Two\"/>");
        // Created empty because the run-directory factory configured below reads the directory
        // runs and the judge writes run directories under it.
        sh.file("runs").mkdirs();
        sh.write("sites/site1.xml", SITE1);
        sh.write("sites/site2.xml", "<site name=\"site2\" default-contest-id=\"c1\" session-id-prefix=\"c1\">"
            + "<language id=\"c\" name=\"GNU C\" sources-mask=\"*.c\"/>"
            + "<login login=\"02\" password=\"23456\" session-id=\"team02\"/></site>");

        sh.write("config/dom-to-configuration.xml", "<dom-to-configuration/>");
        // The VFS root is the shell directory itself, so the factories' directory="etc" and
        // directory="runs" resolve to the files written above.
        sh.write("config/vfs.xml", "<vfs root=\"" + d + "\"/>");
        sh.write("config/file-tracker.xml", "<file-tracker interval=\"100ms\"/>");
        // For each kind the loop writes config/<kind>-factory.xml and appends a use-factory entry
        // named vfs.xml.<kind>, so the etc manager uses the six factories in this array's order.
        String[] kinds = {"contest", "challenge", "problem-ref", "party", "session", "session-ref"};
        StringBuffer uses = new StringBuffer();
        for (int i = 0; i < kinds.length; i++) {
            // Only the challenge factory gets a body: a scoring model with its calculator and
            // comparator classes, and an alias so the short name icpc in challenge.xml resolves to
            // it; every other kind closes its element at once.
            String body = kinds[i].equals("challenge")
                ? "><scoring-model url=\"http://neerc.ifmo.ru/develop/judging/scoring-models.html#icpc\""
                    + " session-score-calculator-class=\"pcms2.standings.generator.calc.ICPCCalculatorSession\""
                    + " problem-score-calculator-class=\"pcms2.standings.generator.calc.ICPCCalculatorProblem\""
                    + " comparator-class=\"pcms2.standings.generator.calc.ICPCComparator\"/>"
                    + "<alias local=\"icpc\" global=\"http://neerc.ifmo.ru/develop/judging/scoring-models.html#icpc\"/>"
                    + "</challenge-factory>"
                : "/>";
            sh.write("config/" + kinds[i] + "-factory.xml",
                "<" + kinds[i] + "-factory directory=\"etc\" id-prefix=\"*\" time-to-live=\"100ms\"" + body);
            uses.append("<use-factory name=\"vfs.xml.").append(kinds[i]).append("\"/>");
        }
        // The runs factory is registered under the service name runs, which is the name the etc
        // manager's last use-factory entry refers to.
        sh.write("config/run-directory-factory.xml", "<run-directory-factory service-name=\"runs\" id-prefix=\"*\""
            + " directory=\"runs\" time-to-live=\"100ms\" rescan-time=\"100ms\"/>");
        sh.write("config/etc-manager.xml", "<etc-manager joined-lists-live-for=\"100ms\">" + uses
            + "<use-factory name=\"runs\"/></etc-manager>");
        // Clock state is kept under clocks inside the shell directory and saved every second.
        sh.write("config/site-clock.xml", "<site-clock home=\"" + d + "/clocks\" save-interval=\"1s\"/>");
        sh.write("config/site-manager.xml", "<site-manager><site href=\"sites/site1.xml\"/>"
            + "<site href=\"sites/site2.xml\"/></site-manager>");
        // One settle period lets the tracker pick up all the configuration before any test looks
        // up a service.
        settle();
        return sh;
    }
}
