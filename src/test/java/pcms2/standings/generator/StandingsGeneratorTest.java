/*
 * Checks generated standings against the ContestData fixture. The ICPC contest is checked for
 * names, clock, table order, per-problem detail, the last accepted run, a run filter acting as a
 * freeze, and the unknown-contest error. The IOI contest is checked for score order with
 * per-contest run retrieval. table flattens standings into one string, so each order and score
 * check is a single assertion.
 */
package pcms2.standings.generator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

import pcms2.services.etc.Challenge;
import pcms2.services.etc.EtcService;
import pcms2.services.etc.NoSuchEtcObjectException;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionStandings;
import pcms2.services.scoring.Standings;
import pcms2.services.scoring.StandingsGeneratorService;
import pcms2.shell.TestShell;
import pcms2.standings.ContestData;

public class StandingsGeneratorTest {
	private TestShell sh;

	@After
	public void stop() throws Exception {
		if (sh != null)
			sh.stop();
	}

	/** alias:category=value,... of every session, in standings order */
	static String table(Standings s, String... categories) {
		StringBuilder b = new StringBuilder();
		SessionStandings[] ss = s.getStandings();
		for (int i = 0; i < ss.length; i++) {
			b.append(i > 0 ? " " : "").append(ss[i].getSessionAlias());
			CalculationResult cr = ss[i].getCalculationResult();
			for (int j = 0; j < categories.length; j++)
				b.append(j == 0 ? ":" : ",").append(cr.getCategoryScore(categories[j]));
		}
		return b.toString();
	}

	@Test
	public void icpcStandingsWithFilterAndUnknownContest() throws Exception {
		sh = ContestData.start(false);
		StandingsGeneratorService gen = sh.lookup(StandingsGeneratorService.class);
		Standings s = gen.getStandings("c1");
		assertEquals("Contest & Co", s.getContestName());
		// 10800000 ms is the 3h clock, which also drops t2's 4h accept from the table below; t2
		// and t3 then tie on penalty 20, since 20m30s counts as 20 whole minutes, and split by
		// time, 1200000 before 1230000.
		assertEquals(10800000L, s.getClock().getTime());
		assertEquals("file:/scoring/icpc", s.getScoringModelURL().toString());
		// solved, penalty, time: t2's accept at 4h is past the clock
		assertEquals("01:2,150,6000000 02:1,20,1200000 03:1,20,1230000",
				table(s, "solved", "penalty", "time"));
		// t1 leads on two solved; its A penalty of 50 is the 30m accept plus 20 for one rejection,
		// and its 150 total adds B's 100m.
		SessionStandings t1 = s.getStandings()[0];
		assertEquals("c1.t1", t1.getSessionId());
		assertEquals("One & Only", t1.getPartyName());
		CalculationResult a = t1.getCalculationResultProblem("A");
		assertEquals(1, a.getCategoryScore("accepted"));
		assertEquals(50, a.getCategoryScore("penalty"));
		assertEquals(2, a.getCategoryScore("attempts"));
		assertEquals(2, t1.getRuns("A").length);
		// Only one of t2's two B runs is listed, in line with the clock cutoff.
		assertEquals(1, s.getStandings()[1].getRuns("B").length);
		assertEquals("01 B 6000000", s.getLastAcceptedRun().getSessionAlias() + " "
				+ s.getLastAcceptedRun().getProblemAlias() + " " + s.getLastAcceptedRun().getTime());
		assertEquals("A", s.getProblems()[0].getAlias());
		assertNull(s.getProblems()[0].getChallengeId());
		// the challenge's own problem refs are left as they are
		Challenge challenge = (Challenge) sh.lookup(EtcService.class).getObject(Challenge.class, "c1");
		assertEquals("c1", challenge.getProblems()[0].getChallengeId());

		// a freeze at 25m: only t1's rejected run on A and the accepts of t2 and t3 count
		Standings frozen = gen.getStandings("c1", run -> run.getTime() <= 1500000);
		assertEquals("02:1,20 03:1,20 01:0,0", table(frozen, "solved", "penalty"));
		assertEquals(1, frozen.getStandings()[2].getCalculationResultProblem("A").getCategoryScore("attempts"));

		try {
			gen.getStandings("nope");
			fail();
		} catch (NoSuchEtcObjectException expected) {
		}
	}

	@Test
	public void ioiStandingsFromContestWideRunRetrieval() throws Exception {
		// true is written as use-per-contest-run-retrieval in the generator config.
		sh = ContestData.start(true);
		Standings s = sh.lookup(StandingsGeneratorService.class).getStandings("c2");
		// t1's later accepted 30 replaces its 80 on A and the rejected B gives 0, so t2's 40 ranks
		// first; t2's A at 40m is also the last accept, 2400000 ms.
		assertEquals("02:40 01:30", table(s, "score"));
		assertEquals(0, s.getStandings()[1].getCalculationResultProblem("B").getCategoryScore("score"));
		assertEquals("02 A 2400000", s.getLastAcceptedRun().getSessionAlias() + " "
				+ s.getLastAcceptedRun().getProblemAlias() + " " + s.getLastAcceptedRun().getTime());
	}
}
