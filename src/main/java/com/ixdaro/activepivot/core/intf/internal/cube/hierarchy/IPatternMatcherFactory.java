/*
 * Builds a pattern matcher from a pattern string.
 */
package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

public interface IPatternMatcherFactory {

	IPatternMatcher create(String pattern);

}
