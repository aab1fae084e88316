/*
 * Reads a point location as a shared builder's scope plus this instance's own array of range
 * coordinate values. Builder scopePoint entries at or above -1 are fixed dictionarized values,
 * while entries below -1 point into rangeCoordValues. getDictionarizedCoordinate resolves both
 * cases, and the coordinate, copy, hash and equality methods build on it. A negative resolved
 * value gives a null coordinate; any other value is read through the mapping's dictionaries.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationPattern;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;

import java.util.Arrays;

/**
 * Base implementation of a point location read through a {@link PointLocationBuilder} and the values of its range coordinates.
 */
@SuppressWarnings("PMD.FormattingStandards")
public abstract class ASubPointLocation implements IPointLocationReader {

	/** The builder holding the scope of this location. */
	protected final PointLocationBuilder builder;

	/** The dictionarized values of the range coordinates, in the same order as in the builder. */
	protected final int[] rangeCoordValues;

	/**
	 * Constructor.
	 *
	 * @param writer the writer.
	 * @param rangeCoordValues the dictionarized values of the range coordinates, in the same order as in the builder.
	 */
	protected ASubPointLocation(
			final PointLocationBuilder writer,
			final int[] rangeCoordValues) {

		// The builder is kept by reference, so locations built from one builder share its scope,
		// mapping and partial hash; equals uses this to compare only range values when the
		// builders match.
		this.builder = writer;
		this.rangeCoordValues = rangeCoordValues;
	}

	/**
	 * @return The hash code of this location
	 */
	protected int computeHashCode() {
		final int[] rangeCoordToMappingIndexes = this.builder.rangeCoordsToMappingIndexes;
		final IHierarchicalMapping mapping = this.builder.mapping;
		// Starts from the builder's partial hash and adds one term per range coordinate, each
		// weighted by a coefficient mixed from its hierarchy and level.
		int hashCode = this.builder.partialHashCode;
		final int numRangeCoords = this.rangeCoordValues.length;
		for (int c=0; c<numRangeCoords; c++) {
			final int mappingIdx = rangeCoordToMappingIndexes[c];
			final int coordValue = this.rangeCoordValues[c];
			// A negative dictionarized value stands for a missing coordinate and is not read from
			// the dictionary.
			final Object coordinate = coordValue >= 0 ? mapping.getDictionaries()[mappingIdx].read(coordValue) : null;

			// The mapping's hierarchy indexes are one-based, hence the minus one before mixing;
			// getCoordinate adds one when going the other way.
			final int hier = mapping.getHierarchyIndex(mappingIdx)-1;
			final int level = mapping.getLevelIndex(mappingIdx);
			final int coef = InternalLocationUtil.hashMix(hier,level);
			if (coordinate != null) {
				hashCode += coef * coordinate.hashCode();
			} else {
				// Fixed hash contribution of a missing coordinate
				hashCode += coef * -559038737;
			}
		}
		return hashCode;
	}

	@Override
	public int getHierarchyCount() {
		return this.builder.scopeLocation.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(final int hierarchyIndex) {
		return this.builder.scopeLocation.getLevelDepth(hierarchyIndex);
	}

	@Override
	public boolean isCoordinateExpressed(final int mappingIdx) {
		final IHierarchicalMapping mapping = this.builder.mapping;
		final int h = mapping.getHierarchyIndex(mappingIdx)-1;
		final int l = mapping.getLevelIndex(mappingIdx);
		return this.builder.scopeLocation.getLevelDepth(h) > l;
	}

	@Override
	public Object getCoordinate(final int hierarchyIndex, final int levelIndex) {
		final PointLocationBuilder writer = this.builder;

		// check if All members is referred to
		if (levelIndex == 0 && writer.mapping.hierarchyHasAll(hierarchyIndex+1)) {
			// Level zero of a hierarchy that has an All level is answered with a constant marker
			// string rather than a dictionary lookup.
			return "AllMember";
		}

		// The caller's zero-based hierarchy index is shifted to the mapping's one-based numbering
		// before the mapping index is looked up.
		final int mappingIdx = writer.mapping.getCoordinate(hierarchyIndex+1, levelIndex);
		final int valueDic = getDictionarizedCoordinate(mappingIdx);

		return valueDic >= 0 ? writer.mapping.getDictionaries()[mappingIdx].read(valueDic) : null;
	}

	@Override
	public Object[][] arrayCopy() {

		final PointLocationBuilder writer = this.builder;
		final IHierarchicalMapping mapping = writer.mapping;
		final int[] rangeCoords = writer.rangeCoordsToMappingIndexes;
		final int[] currentRangeCoordValues = this.rangeCoordValues;

		// Fill this using writer
		final Object[][] copy = writer.scopeLocation.arrayCopy();
		// The scope copy already holds the fixed coordinates; this loop overwrites only the range
		// coordinate slots with this location's decoded values, or null where the value is
		// negative.
		final int numRangeCoords = rangeCoords.length;
		for (int expressedCoord=0; expressedCoord<numRangeCoords; expressedCoord++) {
			final int mappingIdx = rangeCoords[expressedCoord];
			final int valueDic = currentRangeCoordValues[expressedCoord];
			final Object value = valueDic >= 0 ? writer.mapping.getDictionaries()[mappingIdx].read(valueDic) : null;
			copy[mapping.getHierarchyIndex(mappingIdx)-1][mapping.getLevelIndex(mappingIdx)] = value;
		}

		return copy;
	}

	@Override
	public boolean isRange() {
		// Every coordinate resolves to a single value, so this location is never a range.
		return false;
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
	public int getDictionarizedCoordinate(final int mappingIdx) {
		// Example: a scope entry of -2 reads rangeCoordValues[0] and -5 reads rangeCoordValues[3],
		// while 7 or -1 are returned unchanged.
		final int scopePointVal = this.builder.scopePoint[mappingIdx];
		// Values below -1 encode an index into the range coordinate values
		return scopePointVal < -1 ? this.rangeCoordValues[-scopePointVal-2] : scopePointVal;
	}

	@Override
	public IPointLocationBuilder getPointLocationPattern() {
		return this.builder;
	}

	@Override
	public int[] getExpressedValues() {
		// The internal array itself is returned, so writing into it changes this location.
		return this.rangeCoordValues;
	}

	@Override
	public abstract int hashCode();

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (obj == this) {
			return true;
		} else if (obj instanceof ASubPointLocation) {
			// Another sub point location is compared through dictionarized values; any other
			// ILocation falls back to the generic comparison.
			return equals(this, (ASubPointLocation) obj);
		} else if (obj instanceof ILocation) {
			return InternalLocationUtil.equals(this, (ILocation) obj);
		} else {
			return false;
		}
	}

	protected static boolean equals(final ASubPointLocation l1, final ASubPointLocation l2) {
		if (l1.builder == l2.builder) {
			// With the same builder the scopes match, so equal range value arrays are enough.
			return Arrays.equals(l1.rangeCoordValues, l2.rangeCoordValues);
		} else {
			final int[] scope1 = l1.builder.scopePoint;
			final int[] scope2 = l2.builder.scopePoint;
			final int numCoords = scope1.length;
			for (int c=0; c<numCoords; c++) {
				final int val1 = scope1[c];
				final int val2 = scope2[c];
				// If both entries are fixed they are compared directly; if either is a range
				// reference, both sides are first resolved to their dictionarized values.
				if (val1>=-1 && val2>=-1) {
					if (val1 != val2) return false;
				} else {
					if (l1.getDictionarizedCoordinate(c) != l2.getDictionarizedCoordinate(c)) return false;
				}
			}
			return true;
		}
	}

	@Override
	public String toString() {
		return InternalLocationUtil.locationToString(this);
	}

}
