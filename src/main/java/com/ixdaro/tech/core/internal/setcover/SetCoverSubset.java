package com.ixdaro.tech.core.internal.setcover;

import java.util.Set;

/**
 * Class representing a subset in a set cover problem.
 */
public record SetCoverSubset(int subsetIndex, double weight, Set<Integer> coveredElements) {

	int getNumberOfCoveredElements() {
		// This is the divisor of the initial multiplier ratios.
		return coveredElements.size();
	}
}
