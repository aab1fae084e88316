/*
 * Pairs a solution's selected subsets and cost with the elements they cover; the greedy solver
 * returns this type when the cost upper bound is computed.
 */
package com.ixdaro.tech.core.internal.setcover;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality also compares the inherited subsets and cost.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PartialSetCoverSolution extends SetCoverSolution {

	/**
	 * Set covered element according to a solution
	 */
	private final Set<Integer> coveredElements;

	public PartialSetCoverSolution(final Set<Integer> selectedSubsets,
								   final Set<Integer> coveredElements,
								   final double solutionCost ){
		super(selectedSubsets, solutionCost);
		this.coveredElements = coveredElements;
	}

}
