package com.ixdaro.activepivot.core.impl.private_.location;

import com.ixdaro.activepivot.core.impl.api.location.LocationPattern;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.tech.core.internal.trove.impl.QIntObjectMap;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.Collection;

/**
 * A location which wraps around another existing location and overrides the axes specified in the
 * map {@code modifiedCoordinatePaths} given at construction time.
 *
 */
public final class ModifiedLocation implements ILocation {
	/** The underlying modified location. */
	private final ILocation originalLocation;
	/** The modified paths. */
	private final TIntObjectMap<Object[]> modifiedCoordinatePaths;
	/** Cache for the hash code. <code>hashCode==0</code> when the hash code has not been computed yet. */
	private int hashCode;
	/** Flag to know if this location is a range */
	private final boolean isRange;

	/**
	 * Constructor.
	 *
	 * @param originalLocation         The underlying modified location
	 * @param modifiedCoordinatePaths  The modified paths
	 * @param isRange                  Flag to know if this location is a range
	 */
	private ModifiedLocation(final ILocation originalLocation, final TIntObjectMap<Object[]> modifiedCoordinatePaths, final boolean isRange) {
		this.originalLocation = originalLocation;
		this.modifiedCoordinatePaths = modifiedCoordinatePaths;
		this.isRange = isRange;
	}

	@Override
	public int getHierarchyCount() {
		return this.originalLocation.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(final int hierarchyIdx) {
		final Object[] modifiedPath = this.modifiedCoordinatePaths.get(hierarchyIdx);
		// A modified hierarchy takes its depth from the override path, which may differ from the
		// original depth.
		return null == modifiedPath ? this.originalLocation.getLevelDepth(hierarchyIdx) : modifiedPath.length;
	}

	@Override
	public Object getCoordinate(final int hierarchyIdx, final int levelIndex) {
		final Object[] modifiedPath = this.modifiedCoordinatePaths.get(hierarchyIdx);
		return null == modifiedPath ? this.originalLocation.getCoordinate(hierarchyIdx, levelIndex) : modifiedPath[levelIndex];
	}

	@Override
	public Object[][] arrayCopy() {
		final Object[][] copy = this.originalLocation.arrayCopy();
		// Each override path is copied so that callers mutating the result cannot alter this
		// location's stored paths.
		this.modifiedCoordinatePaths.forEachEntry((modifiedHierarchy, modifiedPath) -> {
			final int depthForHierarchy = modifiedPath.length;
			final Object[] copyForHierarchy = new Object[depthForHierarchy];
			System.arraycopy(modifiedPath, 0, copyForHierarchy, 0, depthForHierarchy);
			copy[modifiedHierarchy] = copyForHierarchy;
			return true;
		});
		return copy;
	}

	@Override
	public ILocationPattern createPattern(final boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return new LocationPattern(this);
	}

	@Override
	public boolean isRange() {
		return this.isRange;
	}

	/**
	 * The hash code is derived from the hash code of the original location:
	 * <ul>
	 *     <li>we compute the "new" hash code - the part relative to the modified coordinates
	 *     <li>we subtract the "old" hash code - the part relative to the overridden coordinates
	 * </ul>
	 * The result is cached in this instance; a cached value of 0 means it has not been computed yet.
	 */
	@Override
	public int hashCode() {
		// A computed hash that happens to be 0 is recomputed on every call; the result stays
		// correct, only the caching is lost.
		if (this.hashCode == 0) {
			this.hashCode = this.computeHashCode();
		}
		return this.hashCode;
	}

	/**
	 * Computation of the hash code for this location.
	 *
	 * @return the computed hash code
	 * @see #hashCode()
	 */
	private int computeHashCode() {
		int hashCodeOfModifiedHierarchiesForModifiedLocation = 0;
		int hashCodeOfModifiedHierarchiesForOriginalLocation = 0;

		for (final int modifiedHierarchy : modifiedCoordinatePaths.keys()) {
			final Object[] modifiedPath = modifiedCoordinatePaths.get(modifiedHierarchy);
			final int originalDepth = originalLocation.getLevelDepth(modifiedHierarchy);

			for (int levelDepth = 0; levelDepth < modifiedPath.length; levelDepth++) {
				// The same hierarchy/depth coefficient is used on both sides, so subtracting the
				// original terms cancels exactly what the original hash added for those
				// coordinates.
				final int coefficient = InternalLocationUtil.hashMix(modifiedHierarchy, levelDepth);

				// Part relative to the coordinates defining the modified location
				final Object modifiedCoordinate = modifiedPath[levelDepth];
				hashCodeOfModifiedHierarchiesForModifiedLocation += InternalLocationUtil.coordinateHashCode(modifiedCoordinate) * coefficient;
			}

			// The original depth can differ from the override's length, so the original terms are
			// summed over their own depth.
			for (int levelDepth = 0; levelDepth < originalDepth; levelDepth++) {
				final int coefficient = InternalLocationUtil.hashMix(modifiedHierarchy, levelDepth);

				// Part relative to the coordinates defining the original location
				final Object originalCoordinate = this.originalLocation.getCoordinate(modifiedHierarchy, levelDepth);
				hashCodeOfModifiedHierarchiesForOriginalLocation += InternalLocationUtil.coordinateHashCode(originalCoordinate) * coefficient;
			}
		}

		// Integer overflow wraps consistently here, so the result matches a location built
		// directly with these coordinates only if hashing is additive over coordinates in the same
		// way.
		return this.originalLocation.hashCode() - hashCodeOfModifiedHierarchiesForOriginalLocation + hashCodeOfModifiedHierarchiesForModifiedLocation;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			// NPE-safety
			return false;
		} else if (obj == this) {
			// Fast case
			return true;
		} else if (obj instanceof ILocation) {
			// Standard case: defer equality to the static util method
			final ILocation that = (ILocation) obj;
			return InternalLocationUtil.equals(this, that);
		}
		// else: not a location
		return false;
	}

	@Override
	public String toString() {
		return InternalLocationUtil.locationToString(this);
	}

	/**
	 * Checks if the result {@link ModifiedLocation} is a range location by examining the modified coordinates for the presence of range coordinates.
	 *
	 * @param originalLocation         the original location
	 * @param modifiedCoordinatePaths the set of paths for the modified coordinates
	 * @return {@code true} if the modified location contains some range coordinates, {@code false} otherwise
	 */
	private static boolean computeIsRange(final ILocation originalLocation, final TIntObjectMap<Object[]> modifiedCoordinatePaths) {
		// Checks if the modified coordinate paths contain ranges
		for (final Object[] modifiedPath : modifiedCoordinatePaths.valueCollection()) {
			// Any range coordinate in an override makes the whole location a range, whatever the
			// original holds.
			if (LocationUtil.isRange(modifiedPath)) {
				return true;
			}
		}
		// The original location may contain ranges if it is a range itself
		if (!originalLocation.isRange()) {
			// A non-range original contributes no ranges, so only overrides matter.
			return false;
		}
		// It is a range, but we have to check that some the original ranges have not been overridden by the modified paths
		for (int hierarchyIndex = 0; hierarchyIndex < originalLocation.getHierarchyCount(); hierarchyIndex++) {
			// If the current hierarchy has not been modified, its dimensions paths relative to this hierarchy may contain some range coordinates
			if (!modifiedCoordinatePaths.containsKey(hierarchyIndex)) {
				for (int coordDepth = 0; coordDepth < originalLocation.getLevelDepth(hierarchyIndex); coordDepth++) {
					final Object coordinate = originalLocation.getCoordinate(hierarchyIndex, coordDepth);
					// A null or a Collection coordinate is treated as a range here.
					if (coordinate == null || coordinate instanceof Collection) {
						return true;
					}
				}
			}
		}
		// No ranges at all
		return false;
	}

	/**
	 * Creates a new modified location using the given location, the indexes of the modified hierarchies
	 * and the new coordinates. If the specified original location is itself a {@link ModifiedLocation},
	 * then the new location is built upon its underlying original location, and its already modified
	 * coordinates are updated with {@code modifiedHierarchiesIndexes} and {@code modifiedCoordinates}.
	 *
	 * @param originalLocation           the original location to be modified
	 * @param modifiedHierarchiesIndexes the indexes of the hierarchies whose coordinates will be modified
	 * @param modifiedCoordinates        the new coordinates (one array of coordinates per modified hierarchy)
	 *
	 * @return the new modified location
	 */
	public static ILocation createModifiedLocation(
			final ILocation originalLocation,
			final int[] modifiedHierarchiesIndexes,
			final Object[][] modifiedCoordinates) {
		final TIntObjectMap<Object[]> modifiedCoordinatePaths;
		final ILocation underlyingLocation;
		if (originalLocation instanceof ModifiedLocation) {
			// The earlier overrides are copied, never shared, so that adding new overrides does
			// not change the existing ModifiedLocation.
			modifiedCoordinatePaths = new TIntObjectHashMap<>(((ModifiedLocation) originalLocation).modifiedCoordinatePaths);
			// The new location wraps the innermost location, so wrappers never nest more than one
			// level deep.
			underlyingLocation = ((ModifiedLocation) originalLocation).originalLocation;
		} else {
			modifiedCoordinatePaths = new QIntObjectMap<>(-2, modifiedCoordinates.length);
			underlyingLocation = originalLocation;
		}

		// The two arrays are read in step; modifiedHierarchiesIndexes must be at least as long as
		// modifiedCoordinates. A repeated hierarchy index keeps the last path given.
		for (int i = 0; i < modifiedCoordinates.length; i++) {
			final int modifiedHierarchyIndex = modifiedHierarchiesIndexes[i];
			final Object[] modifiedPath = modifiedCoordinates[i];
			modifiedCoordinatePaths.put(modifiedHierarchyIndex, modifiedPath);
		}

		// The range check runs against the argument, which may itself be a ModifiedLocation,
		// rather than the unwrapped location.
		final boolean isRange = ModifiedLocation.computeIsRange(originalLocation, modifiedCoordinatePaths);

		return new ModifiedLocation(underlyingLocation, modifiedCoordinatePaths, isRange);
	}

}
