package com.ixdaro.tech.core.internal.setcover;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Data;

@Data
public final class SetCoverInstance {

	/**
	 * All available subsets.
	 */
	private List<SetCoverSubset> subsets;

	/**
	 * Boolean array with |U| lines and |S| columns
	 * The entry [i][j] is true if and only if the element i of the universe is covered by the subset j.
	 *
	 * <p>    0   1   2   3</p>
	 * <p>0   T   T   T   F</p>
	 * <p>1   F   F   T   F</p>
	 * <p>2   F   F   F   T</p>
	 * <p>3   T   F   F   F</p>
	 * <p>4   F   T   F   F</p>
	 *<p> The element 0 is thus covered by the subsets (0, 1, 2)</p>
	 */
	private boolean[][] setCoverMatrix;

	/**
	 * Builder for the set cover instance.
	 *
	 * @param setCoverMatrix the set cover matrix.
	 * @param setCoverWeights the set cover weights.
	 */
	public SetCoverInstance(final boolean[][] setCoverMatrix, final double[] setCoverWeights) {
		this.setCoverMatrix = setCoverMatrix;
		// The subset count comes from the weights array, so every matrix row is expected to have
		// at least that many columns.
		this.subsets = IntStream.range(0, setCoverWeights.length).mapToObj(subsetIndex -> createSubset(subsetIndex, setCoverWeights)).collect(Collectors.toList());
	}

	/**
	 * Creates the subset of the given index, with its weight and the elements of the universe it covers.
	 */
	private SetCoverSubset createSubset(final int subsetIndex, final double[] setCoverWeights) {
		// Rows are elements, so the universe size is the number of rows of the matrix.
		final Set<Integer> coveredElements = IntStream.range(0, setCoverMatrix.length)
			.filter(elementIndex -> setCoverMatrix[elementIndex][subsetIndex]).boxed()
			.collect(Collectors.toSet());
		return new SetCoverSubset(subsetIndex, setCoverWeights[subsetIndex], coveredElements);
	}

	public int getUniverseSize() {
		return this.setCoverMatrix.length;
	}

	int getSubsetSize() {
		return this.subsets.size();
	}

	/**
	 * A set cover instance has no solution if one of the element of the universe is not covered by any subset.
	 */
	boolean hasNoSolution() {
		final int subsetSize = getSubsetSize();
		for (int elementIndex = 0; elementIndex < getUniverseSize(); elementIndex++) {
			boolean isCovered = false;
			for (int subsetIndex = 0; subsetIndex < subsetSize; subsetIndex++) {
				if (setCoverMatrix[elementIndex][subsetIndex]) {
					isCovered = true;
					break;
				}
			}
			if (!isCovered) {
				// It stops at the first element with no covering subset; an empty universe counts
				// as solvable.
				return true;
			}
		}
		return false;
	}

}
