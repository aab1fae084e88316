/*
 * Solves a weighted set cover instance, either fully or for a proportion of weighted element
 * occurrences. solve checks the proportion, turns it into a target occurrence count for
 * GreedySubsetSelector, prunes redundant subsets from the selector's pick, and prices what
 * remains. Each element's weight comes from elementOccurrences, which defaults to 1 per element,
 * so by default the target is simply a count of elements.
 */
package com.ixdaro.tech.core.internal.setcover;

import java.util.Arrays;
import java.util.Set;

/**
 * The {@link GreedySolver} of the set cover problem implements  {@link ISetCoverSolver}.
 * <p>
 * This solver can solve any instance of set cover problem
 * <p>
 * This implementation is a heuristic algorithm, meaning that it might not find an optimal solution.
 */
public final class GreedySolver extends ASetCoverSolver {

    private static final double FULL_COVER = 1.0;
    private final double coverProportion;
    private final int[] elementOccurrences;

    public GreedySolver(
            final SetCoverInstance setCoverInstance,
            final double coverProportion,
            final int[] elementOccurrences
    ) {
        super(setCoverInstance);
        this.coverProportion = coverProportion;
        this.elementOccurrences = elementOccurrences;
    }

    public GreedySolver(
            final SetCoverInstance setCoverInstance,
            final double coverProportion
    ) {
        super(setCoverInstance);
        this.coverProportion = coverProportion;
        // With every weight at 1, the occurrence sum equals the universe size.
        this.elementOccurrences = new int[setCoverInstance.getUniverseSize()];
        Arrays.fill(this.elementOccurrences, 1);
    }

    public GreedySolver(final SetCoverInstance setCoverInstance) {
        this(setCoverInstance, FULL_COVER);
    }

    @Override
    public PartialSetCoverSolution solve() {
        // The proportion is checked here rather than in the constructors, so an out-of-range value
        // fails only when solve is called.
        if ((this.coverProportion > 1.0) || (this.coverProportion < 0.0)) {
            throw new IllegalArgumentException(
                    "The cover proportion " + this.coverProportion + " is not included in [0,1]"
            );
        } else if ((this.coverProportion == 1) && this.setCoverInstance.hasNoSolution()) {
            // Only a full cover of an unsolvable instance yields null; a partial cover still goes
            // ahead.
            return null;
        } else {
            // The target is rounded up. For example, a proportion of 0.5 with weights {1,1,1}
            // gives ceil(1.5) = 2.
            final int numberOfOccurencesToCover =
                    (int) Math.ceil(this.coverProportion * Arrays.stream(this.elementOccurrences).sum());
            final GreedySubsetSelector subsetSelector =
                    new GreedySubsetSelector(this.setCoverInstance, numberOfOccurencesToCover, this.elementOccurrences);
            // A subset is dropped only when every one of its elements still appears in another
            // kept subset. The selector's covered elements therefore stay valid for the result.
            final Set<Integer> selectedSubsets =
                    this.removeRedundantSubsets(subsetSelector.findBestSolution());
            return new PartialSetCoverSolution(
                    selectedSubsets,
                    subsetSelector.getCoveredElements(),
                    this.computeSolutionCost(selectedSubsets)
            );
        }
    }
}
