package com.ixdaro.activepivot.core.intf.api.location;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.io.Serializable;
import java.util.List;

/**
 * Maps the levels of the hierarchies of a cube to <i>coordinates</i>: dense indices, one per
 * mapped level, each with the dictionary of its members. A location is then a <i>point</i>: one
 * dictionarized member per coordinate, {@code -1} for a wildcard.
 *
 * <p>Hierarchies are given by ordinal, the Measures hierarchy being the ordinal 0; the hierarchy
 * index of a location is its ordinal minus one.
 */
public interface IHierarchicalMapping extends Serializable {

	/** @return the hierarchies of the mapping, Measures included */
	List<? extends IHierarchyInfo> getHierarchies();

	/**
	 * @param hierarchyOrdinal ordinal of a hierarchy
	 * @return that hierarchy
	 */
	IHierarchyInfo getHierarchy(int hierarchyOrdinal);

	/**
	 * @param hierarchyOrdinal ordinal of a hierarchy (not Measures)
	 * @return the mapped levels of that hierarchy
	 */
	List<? extends ILevelInfo> getLevels(int hierarchyOrdinal);

	/** @return the number of coordinates, the pseudo levels of analysis hierarchies included */
	int getCoordinateCount();

	/** @return the number of coordinates of standard levels: they come first */
	int getStandardCoordinateCount();

	/** @return the number of hierarchies, Measures included */
	int getHierarchyCount();

	/** @return the dictionary of the members of each coordinate */
	IDictionary<Object>[] getDictionaries();

	/**
	 * @param coordinate a coordinate
	 * @return whether it maps a level of an analysis hierarchy
	 */
	boolean isAnalysisLevel(int coordinate);

	/**
	 * @param coordinate a coordinate
	 * @return the ordinal of the hierarchy of that coordinate
	 */
	int getHierarchyIndex(int coordinate);

	/**
	 * @param coordinate a coordinate
	 * @return the ordinal of the level of that coordinate in its hierarchy
	 */
	int getLevelIndex(int coordinate);

	/**
	 * @param coordinate a coordinate
	 * @return the level of that coordinate
	 */
	ILevelInfo getLevelInfo(int coordinate);

	/**
	 * @param hierarchyOrdinal ordinal of a hierarchy
	 * @param levelOrdinal ordinal of a level of that hierarchy
	 * @return the coordinate of that level
	 * @throws IllegalArgumentException if the level is not mapped
	 */
	int getCoordinate(int hierarchyOrdinal, int levelOrdinal);

	/**
	 * @param hierarchyOrdinal ordinal of a hierarchy
	 * @return whether that hierarchy has an ALL level
	 */
	boolean hierarchyHasAll(int hierarchyOrdinal);

	/**
	 * @param point one dictionarized member per coordinate, {@code -1} for a wildcard
	 * @return the location of that point
	 */
	ILocation pointToLocation(int[] point);

	/**
	 * @param location a location
	 * @return its point over all coordinates ({@code -1} for a wildcard or a collection), {@code
	 *     null} if a member is unknown
	 */
	int[] locationToPoint(ILocation location);

	/**
	 * @param location a location
	 * @return its point over the standard coordinates, {@code null} if a member is unknown
	 */
	int[] locationToStandardPoint(ILocation location);

	/**
	 * @param location a location
	 * @return for each coordinate the dictionarized members it covers, {@code null} if one
	 *     coordinate covers no known member
	 */
	int[][] locationToPoints(ILocation location);

	/**
	 * @param location a location
	 * @return {@link #locationToPoints(ILocation)} restricted to the standard coordinates
	 */
	int[][] locationToStandardPoints(ILocation location);

	/**
	 * @param location a location
	 * @param mappingIndex a coordinate
	 * @return the dictionarized members the location covers on that coordinate ({@code {-1}} for a
	 *     wildcard), {@code null} if none is known
	 */
	int[] extractDictionarizedCoordinates(ILocation location, int mappingIndex);

}
