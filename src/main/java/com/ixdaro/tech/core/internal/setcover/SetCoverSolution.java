/*
 * Holds the chosen subset indices and their total cost; LagrangianSolver keeps the lowest-cost
 * candidate.
 */
package com.ixdaro.tech.core.internal.setcover;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class SetCoverSolution implements ISetCoverSolution {

	/**
	 * Selected subsets
	 */
	private final Set<Integer> selectedSubsets;
	/**
	 * Solution cost
	 */
	private final double solutionCost;
}
