package com.ixdaro.activepivot.core.impl.internal.cellset;

import com.ixdaro.activepivot.core.impl.internal.testing.ICellSetTester;

/**
 * A query result that keeps track of its origin query (MDX, JSON, Builder...).
 * 
 * It provides methods to quickly assert and format results.
 */
public interface ICellSetResult {
	
	/**
	 * Origin used when the origin query is not known.
	 */
	String UNKNOWN_ORIGIN = "<unknown>";
	
	/**
	 * The origin is a {@link String} representing the origin query, MDX, JSON, Builder... 
	 */
	String getOrigin();
	
	/**
	 * Displays this result.
	 */
	ICellSetResult show();

	/**
	 * @return the tester used to assert cell values or properties
	 */
	ICellSetTester getTester();

	
	/**
	 * Returns a markdown table representation of the result view.
	 * 
	 * @return a string representing the result tree structure, with cell values, as markdown data.
	 */
	String toMarkdown();

	
	/**
	 * Prints the result of {@link #toMarkdown()} to the standard output.
	 *
	 * @return this result
	 */
	default ICellSetResult printMarkdown() {
		// Writes to standard output, so it suits tests and debugging rather than production
		// logging.
		System.out.println(toMarkdown());
		
		return this;
	}
}
