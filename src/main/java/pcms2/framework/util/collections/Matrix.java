package pcms2.framework.util.collections;

import java.util.HashMap;

/**
 * Sparse two-dimensional table; an unset cell holds null.
 */
public class Matrix {
	private final HashMap cells = new HashMap();

	public void put(int row, int col, Object value) {
		cells.put(((long) row << 32) + col, value);
	}

	public Object get(int row, int col) {
		return cells.get(((long) row << 32) + col);
	}
}
