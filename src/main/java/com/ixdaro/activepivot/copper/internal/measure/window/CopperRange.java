package com.ixdaro.activepivot.copper.internal.measure.window;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;

import java.io.Serializable;

/**
 * A window range for window-based analytic measures.
 *
 * <p>For example a range can be a sliding sum over 5 rows:
 *
 * <blockquote>
 * <pre> StartIndex
 * ↓
 * [-2, -1, 0, 1, 2, 3]
 *                  ↑
 *              EndIndex
 * </pre>
 * </blockquote>
 */
public class CopperRange implements Serializable {

	/**
	 * The range that will include all items of the traversal.
	 *
	 * <p>The range will always be [-Inf, +Inf].
	 */
	public static final CopperRange UNBOUNDED = CopperRange.between(Integer.MIN_VALUE, Integer.MAX_VALUE);

	/**
	 * The range that will browse the traversal until the specified location.
	 *
	 * <p>In a ordered time traversal this range
	 * will start the range at the first recorded record by the traversal and end at the current location
	 */
	public static final CopperRange UNBOUNDED_PRECEDING = CopperRange.between(Integer.MIN_VALUE, 0);

	/** the range start */
	public final int start;

	/** the range end */
	public final int end;

	/**
	 * Constructor.
	 *
	 * @param start the range start
	 * @param end   the range end
	 */
	CopperRange(int start, int end) {
		// Equal bounds are allowed. For example between(0, 0) is a window holding only the current
		// row, while between(1, 0) throws.
		if (start > end) {
			throw new UserErrorException("Invalid range: the lower bound ("
					+ start
					+ ") must be less than or equal to the upper bound ("
					+ end + ")");
		}
		this.start = start;
		this.end = end;
	}

	/**
	 * Tells if the range has no lower bound.
	 *
	 * @return <code>true</code> if the range start is unbounded
	 */
	public boolean isUnboundedPreceding() {
		// Integer.MIN_VALUE is the marker for no lower bound, so a literal start of that value is
		// read as unbounded too.
		return this.start == Integer.MIN_VALUE;
	}

	/**
	 * Create a copper range between the inclusive start and the inclusive end.
	 *
	 * @param start range inclusive start
	 * @param end   range inclusive end
	 * @return a new range
	 */
	public static CopperRange between(int start, int end) {
		return new CopperRange(start, end);
	}

	@Override
	public String toString() {
		return "CopperRange:[" + start + "," + end + "]";
	}


}
