package com.ixdaro.tech.core.internal.setcover;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;

/**
 * An implementation of {@link ISetCoverSolver} that can solve any SetCover problem instance.
 */
@AllArgsConstructor
public abstract class ASetCoverSolver implements ISetCoverSolver {

    /**
     * The set cover instance.
     */
    protected final SetCoverInstance setCoverInstance;

    /**
     * Compute the cost of the given solution.
     */
    double computeSolutionCost(final Set<Integer> solution) {
        return solution
                .stream()
                .mapToDouble(subsetIndex -> this.setCoverInstance.getSubsets().get(subsetIndex).weight())
                .sum();
    }

    /**
     * @return {@code true} if the given {@link Set} of {@link SetCoverSubset} indexes
     * is a valid cover.
     */
    public boolean isCoverValid(final Set<Integer> subsetIndexes) {
        final Set<Integer> elementsToCover = IntStream
                .range(0, this.setCoverInstance.getUniverseSize())
                .boxed()
                .collect(Collectors.toSet());
        // An empty universe is covered by any set of indexes, including the empty one.
        return this.isTargetCoveredBySubsets(elementsToCover, subsetIndexes);
    }

    /**
     * @return {@code true} if the given {@link Set} of {@link SetCoverSubset} indexes
     * covers the target.
     */
    protected boolean isTargetCoveredBySubsets(
            final Set<Integer> target,
            final Set<Integer> subsetIndexes
    ) {
        final Set<Integer> coveredElements = subsetIndexes
                .stream()
                .flatMap(subsetIndex -> this.setCoverInstance.getSubsets().get(subsetIndex).coveredElements().stream())
                .collect(Collectors.toSet());
        return coveredElements.containsAll(target);
    }

    /**
     * Remove redundant {@link SetCoverSubset} in the resulting cover.
     */
    protected Set<Integer> removeRedundantSubsets(final List<Integer> subsetIndexes) {
        // Counts, for each element, how many of the listed subsets contain it; the counts are kept
        // in step as subsets are dropped.
        final long[] elementOccurrences = this.getElementOccurrences(subsetIndexes);
        // Walks from the last chosen subset back to the first, so subsets picked late by the
        // greedy pass are tried for removal before early ones.
        for (int index = subsetIndexes.size() - 1; index >= 0; index--) {
            final Integer subsetIndex = subsetIndexes.get(index);
            if (this.isTargetSubsetRedundant(subsetIndex, elementOccurrences)) {
                // Removes by value, not by position, because subsetIndex is an Integer; the call
                // index is unaffected since only the current or a later slot goes.
                subsetIndexes.remove(subsetIndex);
                // Counts must drop right away, or two subsets that only back each other up could
                // both be judged redundant and the cover would break.
                this.removeSubsetFromOccurrences(subsetIndex, elementOccurrences);
            }
        }
        // Note this also mutates the list passed in.
        return new HashSet<>(subsetIndexes);
    }

    /**
     * Get an array containing for each element its number of occurrences in
     * the given {@link SetCoverSubset}.
     */
    private long[] getElementOccurrences(final List<Integer> subsetIndexes) {
        return IntStream
                .range(0, this.setCoverInstance.getUniverseSize())
                .mapToLong(elementIndex -> subsetIndexes
                        .stream()
                        .filter(subsetIndex -> this.setCoverInstance.getSetCoverMatrix()[elementIndex][subsetIndex])
                        .count()
                )
                .toArray();
    }

    /**
     * Decrement the number of occurrences of each elements of the given {@link SetCoverSubset}.
     */
    private void removeSubsetFromOccurrences(
            final Integer subsetToRemove,
            final long[] elementOccurrences
    ) {
        this.setCoverInstance.getSubsets().get(subsetToRemove).coveredElements()
                .forEach(elementIndex -> elementOccurrences[elementIndex] -= 1);
    }

    /**
     * {@link SetCoverSubset} is redundant if all its elements have a number of occurrences of at
     * least 2 (Itself plus at least one more).
     */
    private boolean isTargetSubsetRedundant(
            final Integer targetIndex,
            final long[] elementOccurrences
    ) {
        // An empty subset matches vacuously and is always removed. Example: counts {a:2, b:1} for
        // a subset {a, b} keep it, since b has no other cover.
        return this.setCoverInstance.getSubsets().get(targetIndex).
                coveredElements().stream()
                .allMatch(coveredElementIndex -> elementOccurrences[coveredElementIndex] >= 2);
    }
}
