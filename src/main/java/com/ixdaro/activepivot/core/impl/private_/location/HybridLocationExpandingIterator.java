package com.ixdaro.activepivot.core.impl.private_.location;

import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationExpansionProcedure;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesLocationResult;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.location.ILocationExpandingIterator;

import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import lombok.NonNull;

/**
 * Iterates over a hybrid range location (i.e. with fixed and ranged coordinates both present) and returns
 * expanded locations
 * with only single coordinates on every level.
 */
public final class HybridLocationExpandingIterator implements ILocationExpandingIterator {

	private final PointLocationBuilder locationBuilder;
	private final LocationExpandingIteratorWithProcedure iteratorWithProcedure;
	private final LocationExpandingIteratorWithHierarchies iteratorWithHierarchies;

	/**
	 * Creates a new {@link HybridLocationExpandingIterator}, expanding the given
	 * {@link ILocation rangeLocation} and using the given {@link ILocationExpansionProcedure expansionProcedure} as
	 * well as the additionally provided expansion levels.
	 *
	 * @param rangeLocation the range location provided to the procedure
	 * @param mapping the {@link IHierarchicalMapping} used to construct future
	 *        the {@link IPointLocationBuilder builders}
	 * @param expansionProcedure the procedure, providing an expansion path
	 * @param additionalExpandLevels the expansion level provided directly to this iterator. These levels
	 *        must not intersect with the levels provided by the expansion procedure
	 * @param hierarchies the list of all hierarchies
	 */
	public HybridLocationExpandingIterator(@NonNull final ILocation rangeLocation,
			@NonNull final IHierarchicalMapping mapping,
			@NonNull final ILocationExpansionProcedure expansionProcedure,
			@NonNull final List<? extends ILevelInfo> additionalExpandLevels,
			@NonNull final List<? extends IHierarchy> hierarchies) {

		// The check runs first, so overlapping level lists fail before any builder is created.
		validateNoIntersections(expansionProcedure.getExpansionLevels(), additionalExpandLevels);

		// Both inner iterators write into this single builder: the hierarchy iterator fixes the
		// additional levels, and the procedure iterator expands the rest on top of them.
		this.locationBuilder = new PointLocationBuilder(mapping, rangeLocation);

		this.iteratorWithProcedure = new LocationExpandingIteratorWithProcedure(
				this.locationBuilder,
				expansionProcedure);

		this.iteratorWithHierarchies = new LocationExpandingIteratorWithHierarchies(
				this.locationBuilder,
				(IInternalHierarchicalMapping) mapping,
				additionalExpandLevels,
				hierarchies
		);

		// building first expanded location
		this.iteratorWithHierarchies.nextBuilder();
	}

	/**
	 * Checks that the two lists of levels do not intersect
	 */
	private static void validateNoIntersections(List<? extends ILevelInfo> procedureExpansionLevels,
			List<? extends ILevelInfo> additionalExpansionLevels) {
		final Set<ILevelInfo> setProcedure = new HashSet<>(procedureExpansionLevels);
		final Set<ILevelInfo> setAdditional = new HashSet<>(additionalExpansionLevels);
		// Removing both ways only detects whether any element is shared; the sets are local, so
		// mutating them is harmless.
		if (setProcedure.removeAll(setAdditional) || setAdditional.removeAll(setProcedure)) {
			String message = "Additional levels provided to hybrid iterator must not "
					+ "intersect with the expansion levels of the procedure. Procedure expansion levels: "
					+ procedureExpansionLevels + ". Additional specified expansion levels: " + additionalExpansionLevels;
			throw new IllegalArgumentException(message);
		}
	}

	@Override
	public void reset(final ILocation baseLocation, final IAggregatesLocationResult aggregatesLocationResult) {
		this.iteratorWithProcedure.reset(baseLocation, aggregatesLocationResult);
		this.iteratorWithHierarchies.reset(baseLocation, aggregatesLocationResult);
	}

	@Override
	public void reset(ILocation baseLocation) {
		this.iteratorWithProcedure.reset(baseLocation);
		this.iteratorWithHierarchies.reset(baseLocation);
	}

	@Override
	public IPointLocationReader next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		// Procedure results are drained first; the hierarchy iterator only advances once the
		// procedure is exhausted for the current combination.
		if (this.iteratorWithProcedure.hasNext()) {
			return advanceProcedureIterator();
		} else {
			// Reached only when the hierarchy iterator has a next value but the procedure yields
			// nothing, in which case the hierarchy combination itself is returned.
			return advanceHierarchyIterator().buildWithoutReset();
		}
	}

	private IPointLocationReader advanceProcedureIterator() {
		return this.iteratorWithProcedure.next();
	}

	private IPointLocationBuilder advanceHierarchyIterator() {
		// The procedure restarts from the builder's current scope, meaning the hierarchy
		// combination that was just written.
		final IPointLocationBuilder builder = this.iteratorWithHierarchies.nextBuilder();
		this.iteratorWithProcedure.reset(this.locationBuilder.getScope());
		return builder;
	}

	@Override
	public boolean hasNext() {
		// Skips hierarchy combinations for which the procedure produces no locations, advancing
		// until one does or both are exhausted.
		while (!this.iteratorWithProcedure.hasNext()) {
			if (!this.iteratorWithHierarchies.hasNext()) {
				return false;
			}
			advanceHierarchyIterator();
		}
		return true;
	}
}
