/*
 * Converts between duration texts and milliseconds. Parsing adds each number times the worth of
 * its unit, and printing splits into hours, minutes, seconds and milliseconds.
 */
package pcms2.framework.util;

/**
 * Durations written as numbers with units, e.g. "2s", "1h02m05s", "250ms", "1d"; a bare
 * number is milliseconds.
 */
public final class Duration {
	/**
	 * This array runs parallel to MILLIS, so UNITS[k] is worth MILLIS[k] milliseconds.
	 */
	private static final String[] UNITS = {"d", "h", "m", "s", "ms"};
	private static final long[] MILLIS = {86400000L, 3600000L, 60000L, 1000L, 1L};

	private Duration() {
	}

	public static long parseMillis(String text) throws NumberFormatException {
		String s = text.trim();
		if (s.startsWith("-"))
			return -parseMillis(s.substring(1));
		// This check must come before the digit test, since allMatch is true for empty text.
		if (s.length() == 0)
			throw new NumberFormatException(text);
		if (s.chars().allMatch(Character::isDigit))
			return Long.parseLong(s);
		long result = 0;
		int i = 0;
		// Each pass reads a number and then its unit, so "1h02m05s" gives 3600000 + 120000 + 5000
		// = 3725000.
		while (i < s.length()) {
			int start = i;
			while (i < s.length() && Character.isDigit(s.charAt(i)))
				i++;
			// Text with no digits here, such as a unit alone or a space in "1h 2m", is rejected.
			if (start == i)
				throw new NumberFormatException(text);
			long value = Long.parseLong(s.substring(start, i));
			int unit = start = i;
			while (i < s.length() && Character.isLetter(s.charAt(i)))
				i++;
			String name = s.substring(unit, i);
			int k = 0;
			while (k < UNITS.length && !UNITS[k].equals(name))
				k++;
			// An unknown unit, or a trailing bare number as in "5s3", throws. Unit names are
			// case-sensitive.
			if (k == UNITS.length)
				throw new NumberFormatException(text);
			result += value * MILLIS[k];
		}
		return result;
	}

	/**
	 * Hours are not folded into days: 90000000 prints as "25h0m0s", and 1500 prints as "1s500ms".
	 * Both forms parse back.
	 */
	public static String toString(long ms) {
		StringBuffer result = new StringBuffer(ms < 0 ? "-" : "");
		ms = Math.abs(ms);
		if (ms >= 3600000L)
			result.append(ms / 3600000L).append("h");
		if (ms >= 60000L)
			result.append(ms / 60000L % 60).append("m");
		result.append(ms / 1000L % 60).append("s");
		if (ms % 1000L != 0)
			result.append(ms % 1000L).append("ms");
		return result.toString();
	}
}
