/*
 * Checks that writeCalculationResults and readCalculationResults carry every category value of a
 * result array through Java serialization unchanged. A second test checks that a value beyond the
 * widest supported range is refused.
 */
package pcms2.standings.generator.calc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ICPCAndIOICalculationResultTest {

	static ICPCAndIOICalculationResult[] roundTrip(ICPCAndIOICalculationResult[] in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bytes);
		ICPCAndIOICalculationResult.writeCalculationResults(os, in);
		// Closing flushes ObjectOutputStream's buffered block data; taking toByteArray before it
		// could miss the tail.
		os.close();
		return ICPCAndIOICalculationResult.readCalculationResults(
				new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	public void valuesOfEveryWidthAndSignSurviveTheWire() throws Exception {
		// one category per width: 0/1 (bit-packed, 40 results span two words), negatives of
		// each packed length, a lone -1 among 0/1 values, and large positives
		int[][] columns = {
			{0, 1, 1, 0, 1},
			{-5, -7, 31, -31, 0},
			{-100, 100, -8191, 8191, 3},
			{-70000, 2097151, -2097151, 0, 1},
			{-1, 0, 1, 0, 1},
			{536870911, -536870911, -(1 << 28), 12345678, -2},
		};
		String[] cat = new ICPCAndIOICalculationResult().getCategories();
		ICPCAndIOICalculationResult[] in = new ICPCAndIOICalculationResult[40];
		// Result j takes row j % 5 of each column, so the five patterns repeat over all 40
		// results; the categories must number no more than the six columns.
		for (int j = 0; j < in.length; j++) {
			in[j] = new ICPCAndIOICalculationResult();
			for (int i = 0; i < cat.length; i++)
				in[j].setCategoryScore(cat[i], columns[i][j % 5]);
		}
		ICPCAndIOICalculationResult[] out = roundTrip(in);
		assertEquals(in.length, out.length);
		for (int j = 0; j < in.length; j++)
			for (int i = 0; i < cat.length; i++)
				assertEquals(cat[i] + "#" + j, columns[i][j % 5], out[j].getCategoryScore(cat[i]));
	}

	@Test(expected = IllegalArgumentException.class)
	public void tooLargeValueIsRefused() throws Exception {
		ICPCAndIOICalculationResult r = new ICPCAndIOICalculationResult();
		// 1 << 29 = 536870912 is one above 536870911, the largest value the width test
		// round-trips; either setting it or the round trip must throw IllegalArgumentException.
		r.setCategoryScore("time", 1 << 29);
		roundTrip(new ICPCAndIOICalculationResult[] {r});
	}
}
