package com.ixdaro.activepivot.core.intf.api.location;

/**
 * A point location read through a {@link IHierarchicalMapping}: besides its members it gives, for
 * each coordinate of the mapping, the dictionarized member. A reader may be reused for other
 * locations: {@link #asImmutable()} gives a copy that keeps this one.
 */
public interface IPointLocationReader extends ILocation {

	/**
	 * @param mappingIdx a coordinate of the mapping
	 * @return the dictionarized member of the location on that coordinate, {@code -1} if the level
	 *     is not expressed
	 */
	int getDictionarizedCoordinate(int mappingIdx);

	/**
	 * @param mappingIdx a coordinate of the mapping
	 * @return whether the location expresses the level of that coordinate
	 */
	boolean isCoordinateExpressed(int mappingIdx);

	/**
	 * @return the dictionarized members of the range coordinates of the pattern, in the order of
	 *     {@link IPointLocationPattern#getRangeCoordinates()}
	 */
	int[] getExpressedValues();

	/** @return the pattern whose range coordinates the location fills */
	IPointLocationPattern getPointLocationPattern();

	/** @return an immutable copy of the location */
	IPointLocation asImmutable();

}
