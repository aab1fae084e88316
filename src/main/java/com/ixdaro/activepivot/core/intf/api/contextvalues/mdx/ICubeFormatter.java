package com.ixdaro.activepivot.core.intf.api.contextvalues.mdx;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.core.api.format.IFormatter;

import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * ICubeFormatter is dedicated to format all Caption / Description of a Cube in order
 * to provide information for discovering the cube.
 * </p>
 * <p>
 * The properties Format will influence the format of caption/description of a cube. For instance, instead of return
 * the physical name, it will return a caption for all member of a cube.
 * Each discoverable entities in a cube will be available with a caption, a description, format(s)
 * </p>
 */

public interface ICubeFormatter {

	/**
	 * @return the locale
	 */
	Locale getLocale();

	/**
	 *
	 * @return The {@link IFormatter} of each format
	 **/
	@Deprecated(since = "6.1.0", forRemoval = true)
	Map<String, IFormatter> getFormatters();

	/**
	 * Returns the formatter applied to members of the given level; the identifier names the
	 * dimension, hierarchy and level together.
	 */
	IFormatter getLevelFormatter(LevelIdentifier levelIdentifier);

	/**
	 * Returns the formatter applied to values of the named measure, looked up by measure name
	 * rather than by caption.
	 */
	IFormatter getMeasureFormatter(String measureName);

	/**
	 * @return a caption for the Cube name
	 */
	String getCubeCaption();

	/**
	 * @param entityName name of the entity to describe
	 * @return a description for the entity
	 */
	String getDescription(String entityName);

	/**
	 * @param dimensionIdentifier {@link DimensionIdentifier} of the dimension to format.
	 * @return a caption for the dimension name
	 */
	String getDimensionCaption(DimensionIdentifier dimensionIdentifier);

	/**
	 * @param hierarchyIdentifier {@link HierarchyIdentifier} of the hierarchy to format.
	 * @return a caption for the hierarchy name
	 */
	String getHierarchyCaption(HierarchyIdentifier hierarchyIdentifier);

	/**
	 * @param levelIdentifier {@link LevelIdentifier} of the level to format.
	 * @return a caption for one level of a {@link DimensionIdentifier}
	 */
	String getLevelCaption(LevelIdentifier levelIdentifier);

	/**
	 * @param measureGroup name of the measure group to format.
	 * @return a caption for measure group
	 */
	String getMeasureGroupCaption(String measureGroup);

	/**
	 * @param drillthroughCaption to format
	 * @return a caption for a drillthrough
	 */
	String getDrillthroughCaption(String drillthroughCaption);

	/**
	 * @param measureName to format
	 * @return a caption for a measure name
	 */
	String getMeasureCaption(String measureName);

	/**
	 * @param levelIdentifier  to format
	 * @param measureName name of the calculate measure to format
	 * @return a caption for a calculated member name (measure or dimension calculation)
	 */
	String getCalculatedMemberCaption(LevelIdentifier levelIdentifier, String measureName);

	/**
	 * @param folder to format
	 * @return a caption for a folder
	 */
	String getFolderCaption(String folder);

	/**
	 * @param setName to format
	 * @return a caption for a a pre-defined set of members
	 */
	String getSetCaption(String setName);


	/**
	 * @param kpiName to format
	 * @return a caption for a KPI
	 */
	String getKpiCaption(String kpiName);
}
