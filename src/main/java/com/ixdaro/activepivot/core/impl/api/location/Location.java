package com.ixdaro.activepivot.core.impl.api.location;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * Default implementation of {@link ILocation}.
 * <p>
 * This class implements a {@link Externalizable} aspect so that it can be fully serialized even in
 * a non-stable state.
 *
 */
public final class Location implements ILocation, Externalizable {

	/**
	 * Logger shared within the package.
	 */
	static final Logger logger = MessagesCore.getLogger(Location.class);

	/** Version identifier for serialization. */
	private static final long serialVersionUID = 444916353209434334L;

	/**
	 * The coordinates of the {@link Location}.
	 *
	 * The {@link Location} is represented as an array of arrays, with a dimension for the Hierarchy
	 * and a dimension for the {@link ILevelInfo}
	 */
	private Object[][] arrayLocation;

	/** Cached hash code */
	private int hashCode;

	/** Cached isRange boolean */
	private boolean isRange;

	/** Empty constructor. */
	public Location() {
		// No hierarchies; readExternal fills this in when deserializing.
		this.arrayLocation = new Object[0][0];
		this.hashCode = 0;
		this.isRange = false;
	}

	/**
	 * Creates a {@link Location} instance directly from an array of array of objects.
	 *
	 * @param arrayLocation array of array of object describing the location coordinates
	 */
	public Location(final Object[][] arrayLocation) {
		// The array is kept, not copied, so changing it afterwards leaves the cached hash code and
		// range flag stale.
		this.arrayLocation = arrayLocation;
		this.computeHashCodeAndIsRange(arrayLocation);
	}

	/**
	 * Creates a {@link Location} instance from another ILocation.
	 *
	 * @param location the location to copy into this location
	 */
	public Location(ILocation location) {
		// Hash code and range flag are taken from the source instead of recomputed, so they stay
		// equal to it as long as the source follows the same rules.
		this.arrayLocation = location.arrayCopy();
		this.hashCode = location.hashCode();
		this.isRange = location.isRange();
	}

	@Override
	public boolean isRange() {
		return this.isRange;
	}

	@Override
	public int hashCode() {
		return this.hashCode;
	}

	@Override
	public Object getCoordinate(final int hierarchyIdx, final int levelIndex) {
		return this.arrayLocation[hierarchyIdx][levelIndex];
	}

	@Override
	public int getHierarchyCount() {
		return this.arrayLocation.length;
	}

	@Override
	public int getLevelDepth(final int hierarchyIdx) {
		// A null hierarchy array counts as depth 0, the same as an empty one.
		return this.arrayLocation[hierarchyIdx] == null ? 0 : this.arrayLocation[hierarchyIdx].length;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (obj == this) {
			return true;
		} else {
			// Note: hash codes may be equal for two positions with different values for
			// "bizarre" values (NaN, Infinity, -0.0).
			// Still the individual comparisons below will be ok about this.
			if (obj instanceof Location) {
				// Most of the time, obj is a Location. Small optimization for this case:
				return equals(this, (Location) obj);
			} else if (obj instanceof ILocation) {
				final ILocation iloc1 = this;
				final ILocation iloc2 = (ILocation) obj;
				return InternalLocationUtil.equals(iloc1, iloc2);
			} else {
				return false;
			}
		}
	}

	private static boolean equals(final Location l1, final Location l2) {
		// Differing cached hashes prove inequality; equal hashes still need the element checks
		// below.
		if (l1.hashCode != l2.hashCode) {
			return false;
		} else {
			final Object[][] array1 = l1.arrayLocation;
			final Object[][] array2 = l2.arrayLocation;
			final int l = array1.length;
			if (l != array2.length) {
				return false;
			} else {
				for (int i = 0; i < l; i++) {
					// A null hierarchy array and an empty one are treated as equal, matching
					// getLevelDepth.
					if (array1[i] == null) {
						if (array2[i] != null && array2[i].length > 0) {
							return false;
						}
					} else if (array2[i] == null) {
						if (array1[i].length > 0) {
							return false;
						}
					} else if (array1[i].length != array2[i].length) {
						return false;
					}
				}

				// Second pass only runs once all lengths match, so indexing array2 here stays in
				// bounds.
				for (int i = 0; i < l; i++) {
					if (array1[i] != null) {
						for (int j = 0; j < array1[i].length; j++) {
							if (array1[i][j] == null) {
								if (array2[i][j] != null) {
									return false;
								}
							} else if (!array1[i][j].equals(array2[i][j])) {
								return false;
							}
						}
					}
				}

				return true;
			}
		}
	}

	@Override
	public String toString() {
		return InternalLocationUtil.locationToString(this);
	}

	@Override
	public Object[][] arrayCopy() {
		// Mirrors a null array as null instead of throwing.
		if (this.arrayLocation == null) {
			return null;
		}

		// Deep by one level: inner arrays are new, but the coordinate objects are shared.
		Object[][] copy = new Object[this.arrayLocation.length][];

		for (int i = 0; i < this.arrayLocation.length; i++) {
			if (this.arrayLocation[i] == null) {
				copy[i] = null;
			} else {
				copy[i] = new Object[this.arrayLocation[i].length];
				// Call to native method
				System.arraycopy(this.arrayLocation[i], 0, copy[i], 0, this.arrayLocation[i].length);
			}
		}

		return copy;
	}

	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return new LocationPattern(this);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		InternalLocationUtil.writeExternal(this, out);

	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Must read back exactly the layout the utility writes: a hierarchy count, then per
		// hierarchy a level count followed by its objects.
		final int numHierarchies = in.readInt();
		final Object[][] locArray = this.arrayLocation = new Object[numHierarchies][];
		for (int h = 0; h < numHierarchies; h++) {
			final int numLevels = in.readInt();
			final Object[] lvlArray = locArray[h] = new Object[numLevels];
			for (int lvl = 0; lvl < numLevels; ++lvl) {
				lvlArray[lvl] = in.readObject();
			}
		}
		// Cached fields are not serialized, so they are rebuilt after reading.
		this.computeHashCodeAndIsRange(this.arrayLocation);
	}

	private void computeHashCodeAndIsRange(final Object[][] arrayLocation) {
		boolean isRangeTmp = false;
		int hashCodeTmp = 0;

		for (int d = 0; d < arrayLocation.length; d++) {
			final Object[] hierarchy = arrayLocation[d];
			if (hierarchy != null) {
				for (int l = 0; l < hierarchy.length; l++) {
					// Weighting by position makes the same value at different levels hash
					// differently.
					final int coef = InternalLocationUtil.hashMix(d, l);
					final Object coordinate = hierarchy[l];
					if (coordinate != null) {
						if (coordinate instanceof Collection<?>) {
							// A collection coordinate marks a range.
							isRangeTmp = true;
						}
						hashCodeTmp += coef * coordinate.hashCode();
					} else {
						// A null coordinate, the total, also counts as a range.
						isRangeTmp = true;
						// The hash code of null is treated as 0xDEADBEEF
						hashCodeTmp += coef * 0xDEADBEEF;
					}

				}
			}
		}

		this.hashCode = hashCodeTmp;
		this.isRange = isRangeTmp;
	}
}
