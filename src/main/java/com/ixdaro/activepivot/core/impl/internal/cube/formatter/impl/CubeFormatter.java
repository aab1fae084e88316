/*
 * Answers caption, description and formatter lookups for one cube from maps built by the factory.
 * Identifier-keyed captions are checked first, then the per-type dictionary, then the GENERAL
 * dictionary, and finally the name itself is returned unchanged. Formatters are looked up by MDX
 * unique names.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.formatter.impl;

import com.ixdaro.activepivot.core.impl.internal.util.impl.MdxNamingUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatter;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.core.api.format.IFormatter;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;

/**
 * Default implementation for {@link ICubeFormatter}.
 *
 */
public final class CubeFormatter implements ICubeFormatter {

	@Getter
	private final Locale locale;
	private final String cubeName;
	/**
	 * Keyed by Type keys; a type with no dictionary falls back to the GENERAL dictionary.
	 */
	private final Map<String, Map<String, String>> dictionaries;
	/**
	 * Checked before any name-based lookup for dimensions, hierarchies and levels.
	 */
	private final Map<DimensionIdentifier, String> dimensionCaptions;
	private final Map<HierarchyIdentifier, String> hierarchyCaptions;
	private final Map<LevelIdentifier, String> levelCaptions;
	/**
	 * Keyed by MDX unique names as built by MdxNamingUtil.
	 */
	private final Map<String, IFormatter> formatters;

	/**
	 * Constructor.
	 *
	 * @param locale                {@link Locale numeric and date formatting locale}
	 * @param cubeName              Name of the cube
	 * @param dictionaries          Dictionaries
	 * @param formatters            Formatter for dimensions, levels and measures
	 * @param dimensionCaptions     Captions for dimensions
	 * @param hierarchyCaptions     Captions for hierarchies
	 * @param levelCaptions        Captions for levels
	 */
	public CubeFormatter(
			final Locale locale,
			final String cubeName,
			final Map<String, Map<String, String>> dictionaries,
			final Map<String, IFormatter> formatters,
			final Map<DimensionIdentifier, String> dimensionCaptions,
			final Map<HierarchyIdentifier, String> hierarchyCaptions,
			final Map<LevelIdentifier, String> levelCaptions) {
		// Maps are stored as given and not copied, so callers sharing them see the same contents.
		this.locale = locale;
		this.cubeName = cubeName;
		this.dictionaries = dictionaries;
		this.formatters = formatters;
		this.dimensionCaptions = dimensionCaptions;
		this.hierarchyCaptions = hierarchyCaptions;
		this.levelCaptions = levelCaptions;
	}

	@Override
	public Map<String, IFormatter> getFormatters() {
		return this.formatters;
	}

	@Override
	public IFormatter getLevelFormatter(final LevelIdentifier level) {
		// Returns null when no formatter is registered under the level's unique name.
		return this.formatters.get(MdxNamingUtil.levelUniqueName(level));
	}

	@Override
	public IFormatter getMeasureFormatter(final String measureName) {
		return this.formatters.get(MdxNamingUtil.measureUniqueName(measureName));
	}

	@Override
	public String getDimensionCaption(DimensionIdentifier dimensionIdentifier) {
		final String value = this.dimensionCaptions.get(dimensionIdentifier);
		// For a missing identifier, the plain dimension name goes through the DIMENSIONS, then
		// GENERAL, then identity fallback.
		return value == null ? getCaption(Type.DIMENSIONS, dimensionIdentifier.getName()) : value;
	}

	@Override
	public String getHierarchyCaption(HierarchyIdentifier hierarchy) {
		final String value = this.hierarchyCaptions.get(hierarchy);
		return value == null ? getCaption(Type.HIERARCHIES, hierarchy.getHierarchyName()) : value;
	}

	@Override
	public String getLevelCaption(LevelIdentifier levelIdentifier) {
		final String value = this.levelCaptions.get(levelIdentifier);
		return value == null ? getCaption(Type.LEVELS, levelIdentifier.getLevelName()) : value;
	}

	@Override
	public String getMeasureCaption(final String measure) {
		return getCaption(Type.MEASURES, measure);
	}

	@Override
	public String getMeasureGroupCaption(final String group) {
		return getCaption(Type.GROUPS, group);
	}

	@Override
	public String getCubeCaption() {
		return getCaption(Type.CUBES, this.cubeName);
	}

	@Override
	public String getDrillthroughCaption(final String field) {
		return getCaption(Type.DRILLTHROUGH, field);
	}

	@Override
	public String getFolderCaption(final String folder) {
		return getCaption(Type.FOLDER, folder);
	}

	@Override
	public String getKpiCaption(final String kpi) {
		return getCaption(Type.KPI, kpi);
	}

	@Override
	public String getCalculatedMemberCaption(final LevelIdentifier level, final String name) {
		// The level argument is ignored; only the name is looked up.
		return getCaption(Type.CALCULATED_MEMBER, name);
	}

	@Override
	public String getDescription(final String key) {
		return getCaption(Type.DESCRIPTION, key);
	}

	@Override
	public String getSetCaption(final String setName) {
		return getCaption(Type.SET, setName);
	}
	
	/**
	 * Gets the caption for a given caption type and name, or the same name if no caption
	 * exists.
	 */
	private String getCaption(Type type, String name) {
		// Example: with no "pnl" in MEASURES but "pnl"->"PnL" in GENERAL, this returns "PnL"; with
		// neither, it returns "pnl". The recursion stops because a GENERAL lookup returns the name
		// on a miss.
		final String caption = getMap(type.getKey()).get(name);
		return null == caption ?
				(type == Type.GENERAL ? name : getCaption(Type.GENERAL, name)) :
				caption;
	}
	
	/**
	 * Gets the caption map for a given type.
	 */
	private Map<String, String> getMap(final String type) {
		// A missing type dictionary is replaced by the GENERAL dictionary, and a missing GENERAL
		// dictionary by an empty map, so a lookup never sees null.
		return getMap(type, getMap(Type.GENERAL.getKey(), Collections.emptyMap()));
	}
	
	private Map<String, String> getMap(final String type, final Map<String, String> defaultValue) {
		Map<String, String> m = this.dictionaries.get(type);
		return m != null ? m : defaultValue;
	}

	/** Known types for captions. */
	public enum Type {
		GENERAL("_GENERAL_"),
		MEASURES("_MEASURES_"),
		DIMENSIONS("_DIMENSIONS_"),
		HIERARCHIES("_HIERARCHIES_"),
		LEVELS("_LEVELS_"),
		GROUPS("_GROUPS_"),
		FOLDER("_FOLDERS_"),
		CUBES("_CUBES_"),
		DRILLTHROUGH("_DRILLTHROUGH_"),
		KPI("_KPIS_"),
		/**
		 * Holds formatter descriptions rather than captions; the factory reads it to build
		 * formatters.
		 */
		FORMATTERS("_FORMATTERS_"),
		CALCULATED_MEMBER("_MEMBERS_"),
		SET("_SETS_"),
		DESCRIPTION("_DESCRIPTIONS_");

		@Getter
		private final String key;

		Type(final String key) {
			this.key = key;
		}
	}
}
