package com.ixdaro.tech.core.internal.setcover;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class LagrangianSolver extends ASetCoverSolver {

	/**
	 * Initialise the Lagrangian relaxation procedure
	 *
	 * @param setCoverInstance setCover instance to solve
	 */
	public LagrangianSolver(final SetCoverInstance setCoverInstance) {
		super(setCoverInstance);
	}

	/**
	 * If one element cannot be covered by any subset, the problem has no solution and null is returned.
	 * Otherwise the process computes up to the 100 best Lagrangian solutions according to the Lagrangian relaxation cost penalties
	 * and converts each of them into a valid cover.
	 *
	 * @return Best identified solution to cover all elements
	 */
	@Override
	public SetCoverSolution solve() {
		// Checked before building the maximizer, whose greedy upper bound and multiplier setup
		// both fail on an uncoverable element.
		if (setCoverInstance.hasNoSolution()){
			return null;
		}
		final LagrangianRelaxationCostMaximizer lagrangianRelaxationCostMaximizer = new LagrangianRelaxationCostMaximizer(setCoverInstance);
		final List<int[]> visitedLagrangianSolution = lagrangianRelaxationCostMaximizer.applySubGradientMethod();
		// Every candidate is completed into a full cover and the cheapest one is returned; the
		// list is never empty, so orElseThrow does not fire.
		return visitedLagrangianSolution.stream()
			.map(this::convertLagrangianSolutionToValidCover)
			.min(Comparator.comparingDouble(SetCoverSolution::getSolutionCost))
			.orElseThrow();
	}

	/**
	 * Each candidate solution is converted into a covering one with a greedy algorithm
	 * The subsets of the candidate solution are selected first, then the greedy algorithm completes the cover
	 *
	 * @param lagrangianSolution candidate solution
	 * @return                   final covering solution
	 */
	private SetCoverSolution convertLagrangianSolutionToValidCover(final int[] lagrangianSolution) {
		// distinct has no effect here, since the indices from range are already unique.
		final List<Integer> partialSolution = IntStream.range(0, lagrangianSolution.length).filter(i -> lagrangianSolution[i] == 1)
			.boxed()
			.distinct()
			.collect(Collectors.toList());
		final GreedySubsetSelector greedySelector = new GreedySubsetSelector(setCoverInstance, setCoverInstance.getUniverseSize());
		for (final Integer subsetIndex : partialSolution) {
			// The Lagrangian subsets are forced in first, and the greedy selector then only adds
			// what is still needed to cover everything.
			greedySelector.selectSubset(subsetIndex);
		}
		// Redundant subsets are pruned only after the greedy completion, so the forced ones may be
		// dropped too.
		final Set<Integer> solution = removeRedundantSubsets(greedySelector.findBestSolution());
		return new SetCoverSolution(solution, computeSolutionCost(solution));
	}
}
