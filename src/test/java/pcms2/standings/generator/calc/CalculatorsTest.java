/*
 * Unit-tests the ICPC and IOI problem calculators, session calculators and comparators without a
 * shell. run and session return dynamic proxies that answer only the getters named in their
 * handlers and return null for any other call. order sorts sessions with a comparator and returns
 * their aliases. Each test builds problem results from runs, sums them with the session calculator
 * and checks the ordering.
 */
package pcms2.standings.generator.calc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import pcms2.services.run.Run;
import pcms2.services.scoring.CalculationResult;
import pcms2.services.scoring.SessionStandings;

public class CalculatorsTest {

	static Run run(long time, boolean accepted, int score) {
		return (Run) Proxy.newProxyInstance(Run.class.getClassLoader(), new Class[] {Run.class},
				(p, m, a) -> m.getName().equals("getTime") ? (Object) time
						: m.getName().equals("isAccepted") ? (Object) accepted
						: m.getName().equals("getScore") ? (Object) score : null);
	}

	static SessionStandings session(String alias, CalculationResult total) {
		return (SessionStandings) Proxy.newProxyInstance(SessionStandings.class.getClassLoader(),
				new Class[] {SessionStandings.class},
				(p, m, a) -> m.getName().equals("getSessionAlias") ? alias
						: m.getName().equals("getCalculationResult") ? total : null);
	}

	/**
	 * Arrays.sort on objects is stable, so sessions the comparator calls equal keep their given
	 * order.
	 */
	static String[] order(java.util.Comparator cmp, SessionStandings... ss) {
		Arrays.sort(ss, cmp);
		String[] r = new String[ss.length];
		for (int i = 0; i < ss.length; i++)
			r[i] = ss[i].getSessionAlias();
		return r;
	}

	@Test
	public void icpcProblemSessionAndOrder() {
		// Attempts count the runs up to the accept, 3; the 3800000 rejection after it is ignored.
		// Penalty 62 + 40: 3725000 ms is 62 min 5 s, taken as whole minutes, plus 20 for each of
		// the two earlier rejections.
		List runs = Arrays.asList(run(60000, false, 0), run(120000, false, 0),
				run(3725000, true, 0), run(3800000, false, 0));
		CalculationResult a = new ICPCCalculatorProblem().calculate(runs);
		assertEquals(1, a.getCategoryScore("accepted"));
		assertEquals(62 + 40, a.getCategoryScore("penalty"));
		assertEquals(3, a.getCategoryScore("attempts"));
		assertEquals(3725000, a.getCategoryScore("time"));
		CalculationResult b = new ICPCCalculatorProblem().calculate(Arrays.asList(run(600000, true, 0)));
		CalculationResult unsolved = new ICPCCalculatorProblem().calculate(Arrays.asList(run(1000, false, 0)));
		assertEquals(0, unsolved.getCategoryScore("penalty"));
		assertEquals(1, unsolved.getCategoryScore("attempts"));

		ICPCCalculatorSession sc = new ICPCCalculatorSession();
		// Totals are 2 solved and penalty 102 + 10, where the other accept at 600000 ms is 10 min;
		// time is 3725000, the later accept, and the unsolved result adds nothing.
		CalculationResult s = sc.calculate(new CalculationResult[] {a, unsolved, b});
		assertEquals(2, s.getCategoryScore("solved"));
		assertEquals(102 + 10, s.getCategoryScore("penalty"));
		assertEquals(3725000, s.getCategoryScore("time"));

		// solved desc, penalty asc, time asc, alias
		CalculationResult one = sc.calculate(new CalculationResult[] {b});
		// 600001 ms is still 10 whole minutes, so the one-problem results tie on penalty. b and c
		// are identical and split by alias, a trails by 1 ms, z leads with 2 solved, and d is
		// last.
		CalculationResult oneLater = sc.calculate(new CalculationResult[] {
				new ICPCCalculatorProblem().calculate(Arrays.asList(run(600001, true, 0)))});
		assertArrayEquals(new String[] {"z", "b", "c", "a", "d"}, order(new ICPCComparator(),
				session("d", sc.calculate(new CalculationResult[] {unsolved})), session("a", oneLater),
				session("c", one), session("b", one), session("z", s)));
	}

	@Test
	public void ioiProblemSessionAndOrder() {
		// The last accepted run sets score and time, 30 at 2000; the rejected 100 is ignored.
		CalculationResult p = new IOICalculatorProblem().calculate(Arrays.asList(
				run(1000, true, 80), run(2000, true, 30), run(3000, false, 100)));
		assertEquals(30, p.getCategoryScore("score"));
		assertEquals(2000, p.getCategoryScore("time"));
		CalculationResult neg = new IOICalculatorProblem().calculate(Arrays.asList(run(1000, true, -5)));
		CalculationResult none = new IOICalculatorProblem().calculate(Collections.EMPTY_LIST);
		assertEquals(0, none.getCategoryScore("accepted"));

		IOICalculatorSession sc = new IOICalculatorSession();
		// 60 = 30 + 30 from the repeated result, so the -5 and the empty result add nothing.
		CalculationResult s = sc.calculate(new CalculationResult[] {p, neg, none, p});
		assertEquals(60, s.getCategoryScore("score"));

		assertArrayEquals(new String[] {"c", "a", "b"}, order(new IOIComparator(),
				session("b", sc.calculate(new CalculationResult[] {p})), session("c", s),
				session("a", sc.calculate(new CalculationResult[] {p}))));
	}

	@Test(expected = UnknownCategoryException.class)
	public void calculationResultImplRejectsUnsetCategory() {
		// No category is set on a fresh result, so any read throws.
		new CalculationResultImpl().getCategoryScore("solved");
	}
}
