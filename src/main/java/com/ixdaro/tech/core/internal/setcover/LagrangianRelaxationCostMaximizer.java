package com.ixdaro.tech.core.internal.setcover;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Computes an heuristic solution of a set covering problem using sub gradient algorithm.
 *
 * <p>Maximizes the Lagrangian relaxation cost. Since the problem is a relaxation, it won't
 * necessary lead to an exact solution.
 */
final class LagrangianRelaxationCostMaximizer {

  private final boolean[][] setCoverMatrix;
  private final List<SetCoverSubset> setCoverSubsets;
  private final int elementsToCoverNumber;
  private final int subsetsNumber;
  private final double costUpperBound;

  // The search stops once the step size falls to this value
  private static final double STEP_SIZE_MIN = 0.005;

  /**
   * Creates a Lagrangian cost maximizer.
   */
  LagrangianRelaxationCostMaximizer(SetCoverInstance setCoverInstance) {
    this.setCoverMatrix = setCoverInstance.getSetCoverMatrix();
    this.setCoverSubsets = setCoverInstance.getSubsets();
    this.subsetsNumber = setCoverInstance.getSubsetSize();
    this.elementsToCoverNumber = setCoverInstance.getUniverseSize();
    this.costUpperBound = computeCostUpperBound(setCoverInstance);
  }

  /**
   * Computes an upper bound on the cost of the set cover solution.
   *
   * @return the cost of a greedy solution.
   */
  private double computeCostUpperBound(SetCoverInstance setCoverInstance) {
    GreedySolver greedySolver = new GreedySolver(setCoverInstance, 1.0);
    PartialSetCoverSolution solution = greedySolver.solve();
    // Throws when the greedy solver finds no cover, so callers must check that a cover exists
    // before building this class.
    if (solution == null) {
      throw new IllegalStateException("A check for solution should have been run already.");
    }
    return solution.getSolutionCost();
  }

  /**
   * Runs a sub gradient algorithm.
   *
   * @return The up to 100 best Lagrangian solutions found.
   */
  public List<int[]> applySubGradientMethod() {
    double[] firstLagrangianMultiplier =
        IntStream.range(0, elementsToCoverNumber)
            .mapToDouble(this::initLagrangianMultiplier)
            .toArray();
    List<LagrangianSolution> visitedLagrangianSolutions =
        initVisitedLagrangianSolutions(firstLagrangianMultiplier);
    LagrangianCostMaximizationState state =
        new LagrangianCostMaximizationState(
            firstLagrangianMultiplier, visitedLagrangianSolutions.get(0).lagrangianCost);

    // Counts iterations since the best cost last improved; after 30 of them the step size halves.
    int iterationWithoutIncrease = 0;

    // Search maximum but stop when step size is too low
    while (state.getStepSize() > STEP_SIZE_MIN) {
      // Compute Lagrangian solution and cost
      int[] lagrangianSolution = computeLagrangianSolution(state.getLagrangianMultipliers());
      double lagrangianCost =
          computeLagrangianRelaxationCost(state.getLagrangianMultipliers(), lagrangianSolution);
      iterationWithoutIncrease++;

      // Update Max Cost if needed and reset the number of iteration without increase
      if (lagrangianCost > state.getMaxLagrangianCost()) {
        state.setMaxLagrangianCost(lagrangianCost);
        iterationWithoutIncrease = 0;
      }

      // Add the current solution to the visited solution list
      visitedLagrangianSolutions.add(new LagrangianSolution(lagrangianSolution, lagrangianCost));

      // Compute the sub gradient vector
      int[] subGradientVector = computeSubgradientVector(lagrangianSolution);

      // If the max cost found reaches the upper bound or the sub gradient vector is null,
      // stop the algorithm
      if (optimalSolutionFound(state.getMaxLagrangianCost(), subGradientVector)) {
        // Only this solution is returned; the visited list is dropped on this path.
        return List.of(lagrangianSolution);
      }

      // Update multipliers
      state.updateLagrangianMultipliers(subGradientVector, lagrangianCost);

      // If after MAX_ITERATION_WITHOUT_COST_INCREASE there is no update of the max Lagrangian cost
      if (iterationWithoutIncrease >= LagrangianCostMaximizationState.MAX_ITERATION_WITHOUT_COST_INCREASE) {
        // divide step size by two and reset count of useless iteration
        iterationWithoutIncrease = 0;
        state.divideStepSizeByTwo();
      }
    }
    // Reached only once the step size has dropped to STEP_SIZE_MIN; from 2, that takes nine
    // halvings, so at least 270 iterations.
    return selectBestVisitedLagrangianSolutions(visitedLagrangianSolutions);
  }

  /**
   * Initializes a members of the initial lagrangian multiplier vector.
   *
   * <p>Sets the value of u_i to the minimum ratio of cost to number of covered elements of all sets
   * containing i.
   *
   * @return the value of the initial multiplier for given element.
   */
  private double initLagrangianMultiplier(int elementIndex) {
    // Throws if an element is in no subset, so every element must be coverable by at least one
    // subset.
    return IntStream.range(0, subsetsNumber)
        .filter(subsetIndex -> setCoverMatrix[elementIndex][subsetIndex])
        .mapToDouble(
            subsetIndex ->
                setCoverSubsets.get(subsetIndex).weight()
                    / setCoverSubsets.get(subsetIndex).getNumberOfCoveredElements())
        .min()
        .orElseThrow();
  }

  /**
   * Initialize the list of visited lagrangian solutions.
   *
   * @return the list of solutions visited
   */
  private List<LagrangianSolution> initVisitedLagrangianSolutions(
      double[] firstLagrangianMultipliers) {
    List<LagrangianSolution> visitedLagrangianSolutions = new ArrayList<>();
    int[] firstLagrangianSolution = computeLagrangianSolution(firstLagrangianMultipliers);
    double firstLagrangianCost =
        computeLagrangianRelaxationCost(firstLagrangianMultipliers, firstLagrangianSolution);
    visitedLagrangianSolutions.add(
        new LagrangianSolution(firstLagrangianSolution, firstLagrangianCost));
    return visitedLagrangianSolutions;
  }

  /**
   * Tells whether the algorithm can stop with the current solution: the max cost reaches the upper
   * bound or the sub gradient vector is null.
   */
  private boolean optimalSolutionFound(double maxCost, int[] subGradientVector) {

    // The greedy cost is an upper bound and the Lagrangian cost a lower bound, so once the ceiling
    // of the lower bound reaches it, for example 6.2 rounded up to 7 against a greedy cost of 7,
    // no better cover can exist.
    boolean lagrangianCostGreaterThanUpperBound = costUpperBound <= Math.ceil(maxCost);
    // An all-zero subgradient means every element is covered exactly once by the current solution.
    boolean nullSubGradientVector = !IntStream.of(subGradientVector).anyMatch(i -> i != 0);
    return lagrangianCostGreaterThanUpperBound || nullSubGradientVector;
  }

  /**
   * @return the Lagrangian solution as vector X_j where x_j in {0,1}
   */
  private int[] computeLagrangianSolution(double[] lagrangianMultipliers) {
    int[] lagrangianSolution = new int[this.subsetsNumber];
    for (int subsetIndex = 0; subsetIndex < this.subsetsNumber; subsetIndex++) {
      double reducedCost = setCoverSubsets.get(subsetIndex).weight();
      for (int elementIndex = 0; elementIndex < this.elementsToCoverNumber; elementIndex++) {
        if (setCoverMatrix[elementIndex][subsetIndex]) {
          reducedCost -= lagrangianMultipliers[elementIndex];
        }
      }
      // A subset is taken only when its multipliers outweigh its weight; a reduced cost of exactly
      // zero leaves it out.
      lagrangianSolution[subsetIndex] = (reducedCost < 0) ? 1 : 0;
    }
    return lagrangianSolution;
  }

  /**
   * Computes the subgradient vector G as: G_i in {-1, 0, 1}^ground set size.
   *
   * @return Subgradient vector
   */
  private int[] computeSubgradientVector(int[] lagrangianSolution) {
    int[] subgradientVector = new int[this.elementsToCoverNumber];
    for (int elementIndex = 0; elementIndex < this.elementsToCoverNumber; elementIndex++) {
      // Each entry is one minus the number of chosen subsets covering the element: 1 if uncovered,
      // 0 if covered once, negative if covered several times.
      subgradientVector[elementIndex] = 1;
      for (int subsetIndex = 0; subsetIndex < this.subsetsNumber; subsetIndex++) {
        if (setCoverMatrix[elementIndex][subsetIndex]) {
          subgradientVector[elementIndex] -= lagrangianSolution[subsetIndex];
        }
      }
    }
    return subgradientVector;
  }

  /**
   * Sets a lower bound to the set cover problem. It represents the minimum cost a valid solution
   * can have.
   *
   * @return the Lagrangian relaxation cost.
   */
  private double computeLagrangianRelaxationCost(
      double[] lagrangianMultipliers, int[] lagrangianSolution) {
    // Cost is the sum of chosen weights plus u_i times (1 - times element i is covered), so
    // uncovered elements raise it and over-covered ones lower it.
    double lagrangianRelaxationCost =
        IntStream.range(0, this.subsetsNumber)
            .mapToDouble(
                subsetIndex ->
                    setCoverSubsets.get(subsetIndex).weight() * lagrangianSolution[subsetIndex])
            .sum();

    for (int elementIndex = 0; elementIndex < this.elementsToCoverNumber; elementIndex++) {
      int inclusiveSolutionSubsets = 0;
      for (int subsetIndex = 0; subsetIndex < this.subsetsNumber; subsetIndex++) {
        if (setCoverMatrix[elementIndex][subsetIndex]) {
          inclusiveSolutionSubsets += lagrangianSolution[subsetIndex];
        }
      }
      lagrangianRelaxationCost +=
          lagrangianMultipliers[elementIndex] * (1 - inclusiveSolutionSubsets);
    }
    return lagrangianRelaxationCost;
  }

  /**
   * Keeps only the best 100 Lagrangian solutions, ordered by highest Lagrangian cost.
   *
   * @return the list of Lagrangian solutions
   */
  private List<int[]> selectBestVisitedLagrangianSolutions(
      List<LagrangianSolution> visitedLagrangianSolutions) {
    // Sort from highest to lowest cost
    visitedLagrangianSolutions.sort(LagrangianSolution.SOLUTION_COMPARATOR);
    // Keep best 100 solutions
    return visitedLagrangianSolutions
        .subList(0, Math.min(visitedLagrangianSolutions.size(), 100))
        .stream()
        .map(s -> s.solution)
        .collect(Collectors.toList());
  }

  /** Internal object to regroup the state of the heuristic. */
  @Data
  private class LagrangianCostMaximizationState {

    static final int MAX_ITERATION_WITHOUT_COST_INCREASE = 30;

    private double[] lagrangianMultipliers;
    private double maxLagrangianCost;
    private double stepSize;

    private LagrangianCostMaximizationState(
        final double[] firstLagrangianMultipliers, final double maxLagrangianCost) {
      this.lagrangianMultipliers = firstLagrangianMultipliers;
      this.maxLagrangianCost = maxLagrangianCost;
      // Initial step size; halved each time the best cost stalls for
      // MAX_ITERATION_WITHOUT_COST_INCREASE iterations.
      this.stepSize = 2;
    }

    /**
     * Updates lagrangian multipliers vector following the vector of subGradient.
     */
    private void updateLagrangianMultipliers(int[] subGradientVector, double lagrangianCost) {

      double[] newLagrangianMultipliers = new double[elementsToCoverNumber];
      for (int elementIndex = 0; elementIndex < elementsToCoverNumber; elementIndex++) {
        // Step follows stepSize * (upper bound - current cost) * G_i / |G|^2. For example, step 2,
        // gap 4, G_i = 1 and |G|^2 = 4 add 2 to u_i.
        newLagrangianMultipliers[elementIndex] =
            lagrangianMultipliers[elementIndex]
                + this.stepSize
                    * (costUpperBound - lagrangianCost)
                    * subGradientVector[elementIndex]
                    / (this.computeSquaredNormSubgradientVector(subGradientVector));
        // Multipliers are clamped at zero, so a negative subgradient can lower u_i but never below
        // zero.
        newLagrangianMultipliers[elementIndex] =
            Math.max(newLagrangianMultipliers[elementIndex], 0.0);
      }
      this.lagrangianMultipliers = newLagrangianMultipliers;
    }

    /**
     * @return square of the norm of the subGradientVector
     */
    private int computeSquaredNormSubgradientVector(int[] subGradientVector) {
      // Never zero here, as this is only called after an all-zero subgradient has already ended
      // the search.
      return Arrays.stream(subGradientVector).map(value -> (int) Math.pow(value, 2)).sum();
    }

    /** Divides {@code stepSize} by 2. */
    private void divideStepSizeByTwo() {
      this.stepSize = this.stepSize * 0.5;
    }
  }

  /** Data class representing a Lagrangian solution. */
  @AllArgsConstructor
  private static class LagrangianSolution {
    private final int[] solution;
    private final double lagrangianCost;

    /**
     * Reverse order of cost, so sorting with it puts the highest Lagrangian cost first.
     */
    static final Comparator<LagrangianSolution> SOLUTION_COMPARATOR =
        (o1, o2) -> Double.compare(o2.lagrangianCost, o1.lagrangianCost);
  }
}
