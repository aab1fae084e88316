package com.ixdaro.tech.core.internal.setcover;

import static java.lang.Math.ceil;
import static java.lang.Math.max;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * This class implements the Lagrangian Relaxation technique to compute a lower bound of the set cover.
 * Each constraint of the original set cover problem is multiplied by a positive weight : a Lagrangian multiplier.
 * Then the constraints are introduced in the original objective function, ending up with a Lagrangian subproblem,
 * a following function with the Lagrangian multipliers as decision variables.
 * In fact, this vector lambda has |U| number of components, one per element to be covered.
 * It is now necessary to find feasible Lagrangian multipliers greater than 0, leading to a non-negative objective cost function.
 * The way to find those is given by a subgradient method.
 */
final class LagrangianRelaxationCostMaximizer {

	/**
	 * Parameter for the Subgradient method.
	 * Shrink size lower bound, when this value is reached, the subgradient optimisation is stopped.
	 */
	private static final double STEP_SIZE_MIN = 5e-3d;

	/**
	 * Boolean array of size |U| * |S| with |U| line, i.e. the number of elements to be covered and |S| columns,
	 * the number of available subsets.
	 * The entry [i][j] is true if and only if the element i of the universe is covered by the subset j.
	 *
	 * <p>    0   1   2   3</p>
	 * <p>0   T   T   T   F</p>
	 * <p>1   F   F   T   F</p>
	 * <p>2   F   F   F   T</p>
	 * <p>3   T   F   F   F</p>
	 * <p>4   F   T   F   F</p>
	 * <p>The element 0 is thus covered by the subsets (0, 1, 2).</p>
	 */
	private final boolean[][] setCoverMatrix;
	/**
	 * All available subsets.
	 */
	private final List<SetCoverSubset> setCoverSubsets;
	/**
	 * Number of elements to be covered by the sets.
	 */
	private final int elementsToCoverNumber;
	/**
	 * Number of available subsets
	 */
	private final int subsetsNumber;
	/**
	 * Upper bound on the set cover cost, given by the greedy algorithm.
	 * Note that the problem is feasible (because of the previous check).
	 */
	private final double costUpperBound;

	/**
	 * Initialises the Lagrangian relaxation procedure by declaring the upper bound and the subsets' scores
	 * @param setCoverInstance instance to solve
	 */
	LagrangianRelaxationCostMaximizer(final SetCoverInstance setCoverInstance) {
		// The matrix is shared, not copied, so later changes to the instance's matrix are seen
		// here.
		this.setCoverMatrix = setCoverInstance.getSetCoverMatrix();
		this.setCoverSubsets = setCoverInstance.getSubsets();
		this.subsetsNumber = setCoverInstance.getSubsetSize();
		this.elementsToCoverNumber = setCoverInstance.getUniverseSize();
		// Must run after the sizes are set; the greedy solve is done once here and reused as UB in
		// every multiplier update.
		this.costUpperBound = computeCostUpperBound(setCoverInstance);
	}

	/**
	 * The problem is first solved by a greedy approximate solution that provide an upper bound.
	 * This one will be an important parameter for the subgradient computation.
	 *
	 * @param setCoverInstance the setCover instance
	 * @return the upper bound to set cover cost
	 */
	private double computeCostUpperBound(final SetCoverInstance setCoverInstance) {
		final GreedySolver greedySolver = new GreedySolver(setCoverInstance, 1);
		final PartialSetCoverSolution solution = greedySolver.solve();
		// A null greedy result means some element is uncoverable; callers are expected to run
		// hasNoSolution first.
		if (solution == null){
			throw new IllegalStateException("A check for solution should have been run already.");
		}
		return solution.getSolutionCost();
	}

	/**
	 * Compute the Lagrangian Multipliers, named lambda,
	 * and an approximate solution such that the following condition are met :
	 * ∂B / ∂lambda.T = 0, with B(lambda) = min { Σweight * sj + lambda(1 - sum{ai,j*sj }}.
	 *
	 * @return the best visited Lagrangian solutions
	 */
	public List<int[]> applySubGradientMethod() {
		// Each multiplier starts at the cheapest weight per covered element among subsets holding
		// that element, e.g. weights 4 over 2 elements and 3 over 1 give 2.
		final double[] firstLagrangianMultiplier = IntStream.range(0, elementsToCoverNumber).mapToDouble(this::initLagrangianMultiplier).toArray();
		final List<LagrangianSolution> visitedLagrangianSolutions = initVisitedLagrangianSolutions(firstLagrangianMultiplier);

		// The first visited solution seeds the best cost so that only a strict improvement resets
		// the stall counter.
		final LagrangianCostMaximizationState state = new LagrangianCostMaximizationState(firstLagrangianMultiplier, visitedLagrangianSolutions.get(0).lagrangianCost);
		int iterationWithoutIncrease = 0;
		while (state.getStepSize() > STEP_SIZE_MIN) {
			final int[] lagrangianSolution = computeLagrangianSolution(state.getLagrangianMultipliers());
			final double lagrangianCost = computeLagrangianRelaxationCost(state.getLagrangianMultipliers(), lagrangianSolution);
			// The counter is bumped before the comparison so that an improving iteration ends at
			// zero.
			iterationWithoutIncrease++;
			if (lagrangianCost > state.getMaxLagrangianCost()) {
				state.setMaxLagrangianCost(lagrangianCost);
				iterationWithoutIncrease = 0;
			}
			// Every iteration's solution is kept, even when it does not improve the best cost, so
			// the final ranking sees them all.
			visitedLagrangianSolutions.add(new LagrangianSolution(lagrangianSolution, lagrangianCost));
			final int[] subGradientVector = computeSubgradientVector(lagrangianSolution);
			// The optimality check runs before the update, which also keeps a zero subgradient
			// from reaching the division by its squared norm.
			if (optimalSolutionFound(state.getMaxLagrangianCost(), subGradientVector)) {
				return List.of(lagrangianSolution);
			}
			state.updateLagrangianMultipliers(subGradientVector, lagrangianCost);
			// After 30 iterations without a strict improvement the step halves; starting from 2 it
			// takes 9 halvings to drop to or below 0.005.
			if (iterationWithoutIncrease >= LagrangianCostMaximizationState.MAX_ITERATION_WITHOUT_COST_INCREASE) {
				iterationWithoutIncrease = 0;
				state.divideStepSizeByTwo();
			}
		}
		return selectBestVisitedLagrangianSolutions(visitedLagrangianSolutions);

	}

	/**
	 * Computing the first Lagrangian multiplier is done according to the following reflexion :
	 * For each subset covering the element, the ratio of its weight over its number of covered elements
	 * represents the cost by new element covered when choosing this subset.
	 *
	 * Consequently, the minimal ratio for a given element express the minimal cost by new element covered and thus,
	 * can be used to initialise the reduced called multiplier of this element.
	 *
	 * Subsets the element does not belong to are not considered.
	 *
	 * @param elementIndex the index of the element that have to be covered
	 * @return The Lagrangian Multiplier of the constraint
	 */
	private double initLagrangianMultiplier(final int elementIndex) {
		// orElseThrow fails when no subset covers the element, so this relies on the instance
		// being coverable.
		return IntStream.range(0, subsetsNumber)
			.filter(subsetIndex -> setCoverMatrix[elementIndex][subsetIndex])
			.mapToDouble(subsetIndex -> setCoverSubsets.get(subsetIndex).weight() / setCoverSubsets.get(subsetIndex).getNumberOfCoveredElements())
			.min()
			.orElseThrow();
	}

	private List<LagrangianSolution> initVisitedLagrangianSolutions(final double[] firstLagrangianMultipliers) {
		final List<LagrangianSolution> visitedLagrangianSolutions = new ArrayList<>();
		final int[] firstLagrangianSolution = computeLagrangianSolution(firstLagrangianMultipliers);
		final double firstLagrangianCost = computeLagrangianRelaxationCost(firstLagrangianMultipliers, firstLagrangianSolution);
		visitedLagrangianSolutions.add(new LagrangianSolution(firstLagrangianSolution, firstLagrangianCost));
		return visitedLagrangianSolutions;
	}

	/**
	 * Either find a optimal lagrangian solutions, i.e. all subgradient component equals zero,
	 * either if the LagrangianCost reach the problem upper bound.
	 *
	 * @param maxLagrangianCost    highest lagrangian cost reached so far
	 * @param subGradientVector subgradient vector for the given state
	 * @return The boolean stop condition
	 */
	private boolean optimalSolutionFound(final double maxLagrangianCost, final int[] subGradientVector) {
		// The lower bound is rounded up before comparison, e.g. 9.2 becomes 10 and stops the
		// search when the greedy cost is 10, since a bound that reaches the upper bound leaves no
		// gap.
		final boolean lagrangianCostGreaterThanUpperBound = costUpperBound <= ceil(maxLagrangianCost);
		// True also when the vector is empty, that is when there are no elements to cover.
		final boolean nullSubGradientVector = !IntStream.of(subGradientVector).anyMatch(i -> i != 0);
		return lagrangianCostGreaterThanUpperBound || nullSubGradientVector;
	}

	/**
	 * Compute the solution of the Lagrangian subproblem, which the Lagrangian Relaxation solves exactly.
	 * Actually, if a reduced cost related to the subset is negative, then its value is set 1.
	 *
	 * @param lagrangianMultipliers            current instance of the Lagrangian multiplier
	 * @return                                 evaluation the candidate solution to the relaxed problem
	 */
	private int[] computeLagrangianSolution(final double[] lagrangianMultipliers) {
		final int[] lagrangianSolution = new int[subsetsNumber];
		for (int subsetIndex = 0; subsetIndex < subsetsNumber; subsetIndex++) {
			double reducedCost = setCoverSubsets.get(subsetIndex).weight();
			for (int elementIndex = 0; elementIndex < elementsToCoverNumber; elementIndex++) {
				if (setCoverMatrix[elementIndex][subsetIndex]) {
					reducedCost -= lagrangianMultipliers[elementIndex];
				}
			}
			// Only a strictly negative reduced cost selects the subset; a reduced cost of exactly
			// zero leaves it out.
			if (reducedCost < 0) {
				lagrangianSolution[subsetIndex] = 1;
			} else {
				lagrangianSolution[subsetIndex] = 0;
			}
		}
		return lagrangianSolution;
	}

	/**
	 * The subgradient vector is used to update the multipliers.
	 * It is a vector of size |U| with the element i equals to 1 minus the number of subsets covering the element i in the current Lagrangian Solution.
	 * This leads to a vector that contains negative, positive or null elements.
	 *
	 * @param lagrangianSolution current candidate solution to the relaxed problem
	 * @return                   vector values according to the lagrangian solution
	 */
	private int[] computeSubgradientVector(final int[] lagrangianSolution) {
		final int[] subgradientVector = new int[elementsToCoverNumber];
		for (int elementIndex = 0; elementIndex < elementsToCoverNumber; elementIndex++) {
			subgradientVector[elementIndex] = 1;
			for (int subsetIndex = 0; subsetIndex < subsetsNumber; subsetIndex++) {
				if (setCoverMatrix[elementIndex][subsetIndex]) {
					// The component is 1 minus the number of chosen subsets covering the element:
					// 1 when uncovered, 0 when covered once, negative when covered several times.
					subgradientVector[elementIndex] -= lagrangianSolution[subsetIndex];
				}
			}
		}
		return subgradientVector;
	}

	/**
	 * Compute value Lagrangian Relaxation present bellow.
	 * LagrangianProblemCostFunction = Σ(cj * sj) + Σ(Σ(λi) * (1 - (Σ(ai,j * sj)))
	 *
	 * @param lagrangianMultipliers current Lagrangian Multiplier for each element
	 * @param lagrangianSolution    current candidate solution to the relaxed problem
	 * @return                      candidate's score
	 */
	private double computeLagrangianRelaxationCost(final double[] lagrangianMultipliers, final int[] lagrangianSolution) {
		double lagrangianRelaxationCost = IntStream.range(0, subsetsNumber)
			.mapToDouble(subsetIndex -> setCoverSubsets.get(subsetIndex).weight() * lagrangianSolution[subsetIndex])
			.sum();
		for (int elementIndex = 0; elementIndex < elementsToCoverNumber; elementIndex++) {
			int inclusiveSolutionSubsets = 0;
			for (int subsetIndex = 0; subsetIndex < subsetsNumber; subsetIndex++) {
				if (setCoverMatrix[elementIndex][subsetIndex]) {
					inclusiveSolutionSubsets += lagrangianSolution[subsetIndex];
				}
			}
			// An uncovered element adds its multiplier and an element covered k times subtracts (k
			// - 1) times it.
			lagrangianRelaxationCost += lagrangianMultipliers[elementIndex] * (1 - inclusiveSolutionSubsets);
		}
		return lagrangianRelaxationCost;
	}

	/**
	 * Among all the visited lagrangianSolution, account only to the 100 best to design the common solution
	 *
	 * @return the best visited lagrangianSolution
	 */
	private List<int[]> selectBestVisitedLagrangianSolutions(final List<LagrangianSolution> visitedLagrangianSolutions) {
		// Sorting reorders the caller's list in place, best Lagrangian cost first.
		visitedLagrangianSolutions.sort(LagrangianSolution.SOLUTION_COMPARATOR);
		// At most 100 solutions are kept; fewer are returned when fewer were visited.
		return visitedLagrangianSolutions.subList(0, Math.min(visitedLagrangianSolutions.size(), 100)).stream()
			.map(s -> s.solution)
			.collect(Collectors.toList());
	}

	/**
	 * Track recurrent state's information
	 */
	@Data
	private class LagrangianCostMaximizationState {

		/**
		 * Read by the outer class to decide when to halve the step size.
		 */
		static final int MAX_ITERATION_WITHOUT_COST_INCREASE = 30;

		private double[] lagrangianMultipliers;
		private double maxLagrangianCost;
		private double stepSize;

		/**
		 * Initialised state is defined by the first Lagrangian Multipliers
		 * Step size of 2 is the default one
		 *
		 * @param firstLagrangianMultipliers Lagrangian multiplier for each element
		 * @param maxLagrangianCost          Lagrangian cost of the first Lagrangian solution
		 */
		private LagrangianCostMaximizationState(final double[] firstLagrangianMultipliers, final double maxLagrangianCost) {
			this.lagrangianMultipliers = firstLagrangianMultipliers;
			this.maxLagrangianCost = maxLagrangianCost;
			// The step size of 2 is the starting value that the outer loop halves after each
			// stall.
			this.stepSize = 2D;
		}

		/**
		 * For each elements in the universe, an update on the relative Lagrangian multiplier is done
		 * Each multiplier is updated as following :
		 * λ = λ +  tk * [(UB - Vk(λ)) * di / ||V||²]
		 * tk = step size, UB = cost upper bound
		 * Vk = lagrangian Relaxation cost with the multiplier vector λ
		 * ||V||² = squared L2 subgradient norm
		 * Negative multipliers are set to 0.
		 *
		 * @param subgradientVector vector of subgradient value for each element when the lagrangian solution is considered
		 * @param lagrangianCost    value of the lagrangian Relaxation cost for the current lagrangian solution
		 */
		private void updateLagrangianMultipliers(final int[] subgradientVector, final double lagrangianCost) {
			final double[] newLagrangianMultipliers = new double[elementsToCoverNumber];
			for (int elementIndex = 0; elementIndex < elementsToCoverNumber; elementIndex++) {
				// A positive component raises the multiplier of an uncovered element and a
				// negative one lowers it; the norm is recomputed for every element although it
				// does not change within the loop.
				newLagrangianMultipliers[elementIndex] = lagrangianMultipliers[elementIndex]
					+ stepSize * (costUpperBound - lagrangianCost) * subgradientVector[elementIndex] / computeSquaredNormSubgradientVector(subgradientVector);
				// Multipliers are clamped at zero so they stay non-negative.
				newLagrangianMultipliers[elementIndex] = max(newLagrangianMultipliers[elementIndex], 0);
			}
			// A new array replaces the old one rather than writing into it, so the array passed in
			// as the first multipliers stays unchanged.
			this.lagrangianMultipliers = newLagrangianMultipliers;
		}

		/**
		 * Squared L2 norm of the subgradient vector used to update the lagrangian multipliers
		 *
		 * @param subGradientVector the vector of subgradient components
		 * @return                  squared L2 norm
		 */
		private int computeSquaredNormSubgradientVector(final int[] subGradientVector) {
			// Components are small integers, so the int sum is exact; e.g. a vector (1, 0, -2)
			// gives 5.
			return Arrays.stream(subGradientVector).map(value -> (int) Math.pow(value, 2)).sum();
		}

		private void divideStepSizeByTwo() {
			this.stepSize *= 0.5;
		}

	}

	/**
	 * To each candidate solution is associated its corresponding Lagrangian cost
	 */
	@AllArgsConstructor
	private static class LagrangianSolution {

		/**
		 * Vector of size the number of subsets
		 * When the ith elements equals 1 (respectively 0), the ith subset belong to the (respectively do not belong to the) candidate solution
		 *
		 * <p>0   1   2   3   4</p>
		 * <p>  [1   0   0   1   0]</p>
		 * <p>Means that a solution is composed of the first and the fourth subsets</p>
		 */
		final private int[] solution;
		/**
		 * Current evaluation to the lagrangian Relaxation problem relative state
		 */
		final private double lagrangianCost;

		/**
		 * Sorts the solutions by decreasing Lagrangian cost
		 */
		static final Comparator<LagrangianSolution> SOLUTION_COMPARATOR = (o1, o2) -> Double.compare(o2.lagrangianCost, o1.lagrangianCost);
	}

}
