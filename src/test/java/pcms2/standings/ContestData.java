/*
 * Builds a full standings fixture inside a fresh test shell. The data pairs become files under
 * data/, and each etc object kind gets a factory config rooted at the etc directory. The etc
 * manager, clock and run frontends, and generator configs follow. start then polls until the
 * generator service can be looked up, so callers can use it at once. The boolean goes straight
 * into the generator's use-per-contest-run-retrieval attribute. Both contests share the parties
 * under etc/teams and the problem ids p.a and p.b.
 */
package pcms2.standings;

import pcms2.framework.ComponentContext;
import pcms2.services.scoring.StandingsGeneratorService;
import pcms2.shell.TestShell;

/**
 * Starts a shell with the etc components (VFS, XML factories, run directory, EtcManager, the etc
 * clock and run frontends, the standings generator) over two contests: c1 (ICPC, running, at 3h of 5h) and c2 (IOI, over).
 */
public final class ContestData {
	private ContestData() {
	}

	/**
	 * Path and content pairs, read two at a time by start, so the length must stay even. Escapes
	 * such as &amp; and &lt; are decoded by the XML parser, which is why the tests expect names
	 * like Contest & Co and A < B. Run times are contest times; with c1's clock at 3h, t2's 4h
	 * accept lies beyond it.
	 */
	private static final String[] DATA = {
		"etc/c1/contest.xml", "<contest name=\"Contest &amp; Co\" challenge-id=\"c1\" clock-id=\"c1\"/>",
		"etc/c1/challenge.xml", "<challenge name=\"ICPC\" scoring-model=\"icpc\"/>",
		"etc/c1/clock.xml", "<clock status=\"running\" time=\"3h\" length=\"5h\"/>",
		"etc/c1/A/problem-ref.xml", "<problem-ref alias=\"A\" name=\"A &lt; B\" problem-id=\"p.a\" challenge-id=\"c1\"/>",
		"etc/c1/B/problem-ref.xml", "<problem-ref alias=\"B\" name=\"Bee\" problem-id=\"p.b\" challenge-id=\"c1\"/>",
		"etc/c1/r1/session-ref.xml", "<session-ref session-id=\"c1.t1\" alias=\"01\"/>",
		"etc/c1/r2/session-ref.xml", "<session-ref session-id=\"c1.t2\" alias=\"02\"/>",
		"etc/c1/r3/session-ref.xml", "<session-ref session-id=\"c1.t3\" alias=\"03\"/>",
		"etc/c1/t1/session.xml", "<session party-id=\"teams.t1\" challenge-id=\"c1\" clock-id=\"c1\" alias=\"01\"/>",
		"etc/c1/t2/session.xml", "<session party-id=\"teams.t2\" challenge-id=\"c1\" clock-id=\"c1\" alias=\"02\"/>",
		"etc/c1/t3/session.xml", "<session party-id=\"teams.t3\" challenge-id=\"c1\" clock-id=\"c1\" alias=\"03\"/>",
		"etc/teams/t1/party.xml", "<party name=\"One &amp; Only\"/>",
		"etc/teams/t2/party.xml", "<party name=\"Two\"/>",
		"etc/teams/t3/party.xml", "<party name=\"Three\"/>",
		// t1: A rejected at 10m, accepted at 30m; B accepted at 100m
		"runs/c1.t1.A.1.xml", "<run session-id=\"c1.t1\" problem-id=\"p.a\" accepted=\"no\" time=\"10m\" attempt=\"1\"/>",
		"runs/c1.t1.A.2.xml", "<run session-id=\"c1.t1\" problem-id=\"p.a\" accepted=\"yes\" time=\"30m\" attempt=\"2\"/>",
		"runs/c1.t1.B.1.xml", "<run session-id=\"c1.t1\" problem-id=\"p.b\" accepted=\"yes\" time=\"100m\" attempt=\"1\"/>",
		// t2: A accepted at 20m; B rejected at 50m, accepted at 4h (after the clock's 3h)
		"runs/c1.t2.A.1.xml", "<run session-id=\"c1.t2\" problem-id=\"p.a\" accepted=\"yes\" time=\"20m\" attempt=\"1\"/>",
		"runs/c1.t2.B.1.xml", "<run session-id=\"c1.t2\" problem-id=\"p.b\" accepted=\"no\" time=\"50m\" attempt=\"1\"/>",
		"runs/c1.t2.B.2.xml", "<run session-id=\"c1.t2\" problem-id=\"p.b\" accepted=\"yes\" time=\"4h\" attempt=\"2\"/>",
		// t3: A accepted at 20m30s (same penalty as t2, later time)
		"runs/c1.t3.A.1.xml", "<run session-id=\"c1.t3\" problem-id=\"p.a\" accepted=\"yes\" time=\"20m30s\" attempt=\"1\"/>",

		"etc/c2/contest.xml", "<contest name=\"Olympiad\" challenge-id=\"c2\" clock-id=\"c2\"/>",
		"etc/c2/challenge.xml", "<challenge name=\"IOI\" scoring-model=\"ioi\"/>",
		"etc/c2/clock.xml", "<clock status=\"over\" time=\"5h\" length=\"5h\"/>",
		"etc/c2/A/problem-ref.xml", "<problem-ref alias=\"A\" name=\"A\" problem-id=\"p.a\" challenge-id=\"c2\"/>",
		"etc/c2/B/problem-ref.xml", "<problem-ref alias=\"B\" name=\"B\" problem-id=\"p.b\" challenge-id=\"c2\"/>",
		"etc/c2/r1/session-ref.xml", "<session-ref session-id=\"c2.t1\" alias=\"01\"/>",
		"etc/c2/r2/session-ref.xml", "<session-ref session-id=\"c2.t2\" alias=\"02\"/>",
		"etc/c2/t1/session.xml", "<session party-id=\"teams.t1\" challenge-id=\"c2\" clock-id=\"c2\" alias=\"01\"/>",
		"etc/c2/t2/session.xml", "<session party-id=\"teams.t2\" challenge-id=\"c2\" clock-id=\"c2\" alias=\"02\"/>",
		// t1: A 80 then 30 (the last accepted run counts), B rejected with 50; t2: A 40
		"runs/c2.t1.A.1.xml", "<run session-id=\"c2.t1\" problem-id=\"p.a\" accepted=\"yes\" score=\"80\" time=\"10m\" attempt=\"1\"/>",
		"runs/c2.t1.A.2.xml", "<run session-id=\"c2.t1\" problem-id=\"p.a\" accepted=\"yes\" score=\"30\" time=\"20m\" attempt=\"2\"/>",
		"runs/c2.t1.B.1.xml", "<run session-id=\"c2.t1\" problem-id=\"p.b\" accepted=\"no\" score=\"50\" time=\"30m\" attempt=\"1\"/>",
		"runs/c2.t2.A.1.xml", "<run session-id=\"c2.t2\" problem-id=\"p.a\" accepted=\"yes\" score=\"40\" time=\"40m\" attempt=\"1\"/>",
	};

	/**
	 * Each name yields both a config file <name>-factory.xml and a vfs.xml.<name> entry in the etc
	 * manager, so one list drives both loops in start.
	 */
	private static final String[] FACTORIES = {"contest", "challenge", "problem-ref", "party", "clock", "session", "session-ref"};

	public static TestShell start(boolean perContest) throws Exception {
		TestShell sh = TestShell.start();
		// Absolute path of the data directory, used as the VFS root so that the etc and runs
		// directories named by the factories resolve under it.
		String data = sh.file("data").getPath();
		for (int i = 0; i < DATA.length; i += 2)
			sh.write("data/" + DATA[i], DATA[i + 1]);
		sh.write("config/dom-to-configuration.xml", "<dom-to-configuration/>");
		sh.write("config/vfs.xml", "<vfs root=\"" + data + "\"/>");
		// Every factory reads from etc, accepts any id prefix and caches for 1s; only the
		// challenge factory gets a body, listing the icpc and ioi scoring models that the
		// challenge files name.
		for (int i = 0; i < FACTORIES.length; i++)
			sh.write("config/" + FACTORIES[i] + "-factory.xml",
					"<" + FACTORIES[i] + "-factory directory=\"etc\" id-prefix=\"*\" time-to-live=\"1s\""
					+ (FACTORIES[i].equals("challenge") ? ">" + model("icpc", "ICPC") + model("ioi", "IOI") + "</challenge-factory>" : "/>"));
		sh.write("config/run-directory-factory.xml", "<run-directory-factory service-name=\"runs\" id-prefix=\"*\""
				+ " directory=\"runs\" time-to-live=\"1s\" rescan-time=\"1s\"/>");
		// The etc manager takes each factory by its vfs.xml.* name, plus the run directory factory
		// registered under the service name runs.
		StringBuilder etc = new StringBuilder("<etc-manager joined-lists-live-for=\"1s\">");
		for (int i = 0; i < FACTORIES.length; i++)
			etc.append("<use-factory name=\"vfs.xml.").append(FACTORIES[i]).append("\"/>");
		sh.write("config/etc-manager.xml", etc.append("<use-factory name=\"runs\"/></etc-manager>").toString());
		sh.write("config/etc-clock-frontend.xml", "<etc-clock-frontend/>");
		sh.write("config/etc-run-frontend.xml", "<etc-run-frontend contest-runs-live-for=\"1s\"/>");
		sh.write("config/standings-generator.xml", "<standings-generator use-per-contest-run-retrieval=\"" + perContest + "\"/>");
		// the lookup starts the generator (and what it looks up) once the tracker has seen the files
		TestShell.waitFor(() -> {
			try {
				return sh.lookup(StandingsGeneratorService.class) != null;
			} catch (ComponentContext.ServiceNotFoundException e) {
				return false;
			}
		}, 10000);
		return sh;
	}

	/**
	 * The three calculator classes share the prefix pcms2.standings.generator.calc.<kind>, e.g.
	 * ICPCCalculatorSession, ICPCCalculatorProblem and ICPCComparator for ICPC; the alias maps the
	 * short name to the file:/scoring/<alias> URL that the standings later report.
	 */
	private static String model(String alias, String kind) {
		String url = "file:/scoring/" + alias;
		String calc = "pcms2.standings.generator.calc." + kind;
		return "<scoring-model url=\"" + url + "\" session-score-calculator-class=\"" + calc + "CalculatorSession\""
				+ " problem-score-calculator-class=\"" + calc + "CalculatorProblem\" comparator-class=\"" + calc + "Comparator\"/>"
				+ "<alias local=\"" + alias + "\" global=\"" + url + "\"/>";
	}
}
