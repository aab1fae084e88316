package com.ixdaro.tech.core.internal.setcover;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * The {@link GreedySubsetSelector} is responsible for finding a {@link List} of {@link Integer}
 * that are the indexes of the {@link SetCoverSubset} added to the solution.
 */
public final class GreedySubsetSelector {

    @Getter(AccessLevel.PACKAGE)
    private final Set<Integer> coveredElements;
    private int coveredOccurrences;
    private final Set<Integer> availableSubsetIndexes;
    private final List<SetCoverSubset> setCoverSubsets;
    private final List<Integer> currentSolution;
    private final int numberOfOccurrencesToCover;
    private final int[] elementOccurrences;

    GreedySubsetSelector(
            final SetCoverInstance setCoverInstance,
            final int numberOfOccurrencesToCover,
            final int[] elementOccurrences
    ) {
        this.coveredElements = new HashSet<>();
        this.coveredOccurrences = 0;
        this.availableSubsetIndexes = IntStream
                .range(0, setCoverInstance.getSubsetSize())
                .boxed()
                .collect(Collectors.toSet());
        this.setCoverSubsets = setCoverInstance.getSubsets();
        this.currentSolution = new ArrayList<>();
        this.numberOfOccurrencesToCover = numberOfOccurrencesToCover;
        this.elementOccurrences = elementOccurrences;
    }

    GreedySubsetSelector(
            final SetCoverInstance setCoverInstance,
            final int numberOfOccurrencesToCover
    ) {
        this.coveredElements = new HashSet<>();
        this.coveredOccurrences = 0;
        this.availableSubsetIndexes = IntStream
                .range(0, setCoverInstance.getSubsetSize())
                .boxed()
                .collect(Collectors.toSet());
        this.setCoverSubsets = setCoverInstance.getSubsets();
        this.currentSolution = new ArrayList<>();
        this.numberOfOccurrencesToCover = numberOfOccurrencesToCover;
        this.elementOccurrences = new int[setCoverInstance.getUniverseSize()];
        Arrays.fill(this.elementOccurrences, 1);
    }

    /**
     * Find the best approximation of the solution up to full or partial cover.
     */
    List<Integer> findBestSolution() {
        while (this.hasNext(this.numberOfOccurrencesToCover)) {
            this.selectNextBestSubset();
        }
        return this.currentSolution;
    }

    /**
     * Check if the current solution already covers the enough elements for a partial cover or all
     * of them for a complete one.
     */
    private boolean hasNext(final int numberOfOccurrencesToCover) {
        // Stops when the target is reached or every subset is used, so an unreachable target ends
        // without throwing.
        return (this.coveredOccurrences < numberOfOccurrencesToCover) &&
                (this.currentSolution.size() < this.setCoverSubsets.size());
    }

    /**
     * Select the next best {@link SetCoverSubset} to add to the solution and updates the state after
     * its addition.
     */
    private void selectNextBestSubset() {
        final Map<Integer, Set<Integer>> newCoveredElementsPerAvailableSubset =
                this.getNewCoveredElementsPerAvailableSubset();

        // Picks the highest ratio; ties go to whichever the hash set streams first, so the choice
        // among equal subsets is not fixed by index.
        final Integer selectedSubsetIndex = this.availableSubsetIndexes
                .stream()
                .max(Comparator.comparingDouble(
                        subsetIndex -> this.computeSubsetEfficiency(
                                subsetIndex,
                                newCoveredElementsPerAvailableSubset
                        )
                ))
                .orElseThrow();

        final Set<Integer> newCoveredElements = newCoveredElementsPerAvailableSubset.get(selectedSubsetIndex);

        this.selectSubset(selectedSubsetIndex, newCoveredElements);
    }

    /**
     * Add a selected {@link SetCoverSubset} to the solution and updates the state after its addition.
     */
    private void selectSubset(
            final Integer selectedSubsetIndex,
            final Set<Integer> newCoveredElements
    ) {
        this.currentSolution.add(selectedSubsetIndex);
        this.updateState(selectedSubsetIndex, newCoveredElements);
    }

    /**
     * Add a selected {@link SetCoverSubset} to the solution and updates the state after its addition.
     */
    void selectSubset(final Integer selectedSubsetIndex) {
        // Lets a caller force a subset in before the greedy loop; already covered elements are
        // filtered out first.
        Set<Integer> newCoveredElements = this.setCoverSubsets.get(selectedSubsetIndex)
                .coveredElements()
                .stream()
                .filter(element -> !this.coveredElements.contains(element))
                .collect(Collectors.toSet());

        this.selectSubset(selectedSubsetIndex, newCoveredElements);
    }

    /**
     * Update the covered elements, computes the newly-covered occurrences and removes the added
     * {@link SetCoverSubset} from the set of available ones.
     */
    private void updateState(
            final Integer selectedSubsetIndex,
            final Set<Integer> newCoveredElements
    ) {
        this.coveredElements.addAll(newCoveredElements);
        this.availableSubsetIndexes.remove(selectedSubsetIndex);
        // Adds weights only for elements new to the cover, so no element is counted twice.
        newCoveredElements.forEach(elementIndex -> this.coveredOccurrences += this.elementOccurrences[elementIndex]);
    }

    /**
     * Get for each {@link SetCoverSubset} in the set of available ones
     * the {@link SetCoverSubset#coveredElements()} minus the
     * {@link GreedySubsetSelector#coveredElements}
     */
    private Map<Integer, Set<Integer>> getNewCoveredElementsPerAvailableSubset() {
        final Map<Integer, Set<Integer>> newCoveredElementsPerAvailableSubset
                = new HashMap<>();
        for (final Integer availableSubsetIndex : this.availableSubsetIndexes) {
            final SetCoverSubset subset = this.setCoverSubsets.get(availableSubsetIndex);
            final Set<Integer> newCoveredElements = subset.coveredElements()
                    .stream()
                    .filter(element -> !this.coveredElements.contains(element))
                    .collect(Collectors.toSet());
            newCoveredElementsPerAvailableSubset.put(availableSubsetIndex, newCoveredElements);
        }
        return newCoveredElementsPerAvailableSubset;
    }

    /**
     * The efficiency of subset is computed as: min(remainingOccurrencesToCover,
     * #newlyCoveredElementsOccurrences) / weight.
     */
    private double computeSubsetEfficiency(
            final Integer subsetIndex,
            final Map<Integer, Set<Integer>> newCoveredElementsPerAvailableSubset
    ) {
        final SetCoverSubset subset = this.setCoverSubsets.get(subsetIndex);
        // Capping by what remains stops a large subset from beating a cheaper one that already
        // finishes the target.
        final int remainingOccurrencesToCover = this.numberOfOccurrencesToCover - this.coveredOccurrences;
        final int numberOfNewCoveredOccurrences = newCoveredElementsPerAvailableSubset.get(subsetIndex)
                .stream()
                .mapToInt(newCoveredElementIndex -> this.elementOccurrences[newCoveredElementIndex])
                .sum();

        // A zero weight gives infinity (or NaN when nothing new is covered), so free subsets are
        // chosen first.
        return (Math.min(remainingOccurrencesToCover, numberOfNewCoveredOccurrences)) / subset.weight();
    }
}
