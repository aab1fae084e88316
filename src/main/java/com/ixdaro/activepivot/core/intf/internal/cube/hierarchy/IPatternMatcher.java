/*
 * Declares a string matcher that also reports its pattern.
 */
package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

public interface IPatternMatcher {

	boolean match(String string);

	String getPattern();
}
