package com.ixdaro.activepivot.core.intf.api.location;

/**
 * Builds the point locations of an {@link IPointLocationPattern} by setting the members of its
 * range coordinates. After {@link #reset()}, every range coordinate is unset ({@code -1}).
 */
public interface IPointLocationBuilder extends IPointLocationPattern {

	/**
	 * @param expressedPosition index of a range coordinate
	 * @param value dictionarized member
	 */
	void setDictionarizedCoordinate(int expressedPosition, int value);

	/**
	 * @param hierarchyIdx hierarchy index in the location
	 * @param levelIdx level index
	 * @param value dictionarized member
	 */
	void setDictionarizedCoordinate(int hierarchyIdx, int levelIdx, int value);

	/**
	 * @param expressedPosition index of a range coordinate
	 * @param value member
	 */
	void setCoordinate(int expressedPosition, Object value);

	/**
	 * @param hierarchyIdx hierarchy index in the location
	 * @param levelIdx level index
	 * @param value member
	 */
	void setCoordinate(int hierarchyIdx, int levelIdx, Object value);

	/**
	 * @param expressedPosition index of a range coordinate
	 * @param value member
	 * @return {@code false} if the member is unknown to the coordinate's dictionary (nothing set)
	 */
	boolean trySetCoordinate(int expressedPosition, Object value);

	/**
	 * @param hierarchyIdx hierarchy index in the location
	 * @param levelIdx level index
	 * @return the member currently set
	 */
	Object readCoordinate(int hierarchyIdx, int levelIdx);

	/**
	 * @param dictionaryIdx index of a range coordinate
	 * @return the dictionarized member currently set
	 */
	int readDictionarizedCoordinate(int dictionaryIdx);

	/** Unsets every range coordinate. */
	void reset();

	/** @return an immutable location of the coordinates set; the builder is reset */
	IPointLocation build();

	/** @return a reader of the coordinates set, valid until the builder changes */
	IPointLocationReader buildWithoutReset();

	/**
	 * Sets the range coordinates from a point of the same mapping.
	 *
	 * @param pointReader the point
	 * @return whether the point expresses every range coordinate (those it does not are left as
	 *     they were)
	 */
	boolean setCoordinatesFrom(IPointLocationReader pointReader);

	/**
	 * Sets the range coordinates from a location.
	 *
	 * @param location the location
	 * @return whether the location gives a member to every range coordinate (those it does not are
	 *     left as they were)
	 */
	boolean setCoordinatesFrom(ILocation location);

}
