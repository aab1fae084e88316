package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import com.ixdaro.tech.core.internal.util.StringUtil;

import java.io.Serializable;

import lombok.NonNull;
import lombok.Value;

/**
 * Identifier for a level.
 *
 */
@Value
public class LevelIdentifier implements Serializable {

	/** The class version id. */
	private static final long serialVersionUID = 60100L;

	/** Identifier of the owning hierarchy. */
	HierarchyIdentifier hierarchy;

	/** Name of the level. */
	String levelName;

	/**
	 * Constructor.
	 *
	 * @param dimensionName Name of the owning dimension
	 * @param hierarchyName Name of the owning hierarchy
	 * @param levelName     Name of the level
	 */
	public LevelIdentifier(
			@NonNull final String dimensionName,
			@NonNull final String hierarchyName,
			@NonNull final String levelName) {
		this(new HierarchyIdentifier(dimensionName, hierarchyName), levelName);
	}

	/**
	 * Constructor.
	 *
	 * @param hierarchy Identifier of the owning hierarchy
	 * @param levelName Name of the level
	 */
	LevelIdentifier(@NonNull HierarchyIdentifier hierarchy, @NonNull final String levelName) {
		this.hierarchy = hierarchy;
		this.levelName = levelName;
	}

	/**
	 * Creates a level identifier whose dimension, hierarchy and level all share the given name.
	 *
	 * @param level The level
	 *
	 * @return The level identifier
	 */
	public static LevelIdentifier simple(@NonNull final String level) {
		return new LevelIdentifier(level, level, level);
	}

	/**
	 * Gets the name of the parent hierarchy.
	 *
	 * @return Name of the hierarchy
	 */
	public String getHierarchyName() {
		return hierarchy.getHierarchyName();
	}

	/**
	 * Gets the name of the dimension to which the level belongs.
	 *
	 * @return Name of the dimension
	 */
	public String getDimensionName() {
		return this.hierarchy.getDimensionName();
	}

	/**
	 * Gets the dimension to which the level belongs.
	 *
	 * @return dimension
	 */
	public DimensionIdentifier getDimension() {
		// A new identifier is built from the name on each call, holding the same name as the
		// hierarchy's own dimension.
		return new DimensionIdentifier(this.hierarchy.getDimensionName());
	}

	/**
	 * Returns a description, which corresponds to the components of this identifier separated by {@link HierarchyIdentifier#DESCRIPTION_SEPARATOR '@'}.
	 * This description can be converted back to this identifier through the method {@link #fromDescription(String)}.
	 *
	 * @see #fromDescription(String)
	 * @return The description
	 */
	public String toDescription() {
		return toDescription(this.hierarchy.getDimensionName(), this.hierarchy.getHierarchyName(), this.levelName);
	}

	/**
	 * Returns a description, which corresponds to the components of this identifier separated by {@link HierarchyIdentifier#DESCRIPTION_SEPARATOR '@'}.
	 * This description can be converted back to this identifier through the method {@link #fromDescription(String)}.
	 *
	 * @return The description
	 */
	public static String toDescription(String dimension, String hierarchy, String level) {
		// Components run level, hierarchy, dimension, so dimension "Geo", hierarchy "Area", level
		// "City" give "City@Area@Geo". A '/' escapes a literal '@' in any name so the parts split
		// back unchanged.
		return StringUtil.joinAndEscape(HierarchyIdentifier.DESCRIPTION_SEPARATOR, HierarchyIdentifier.DESCRIPTION_ESCAPING_CHAR, level, hierarchy, dimension);
	}

	/**
	 * Extracts a level identifier from its description.
	 *
	 * @param description Must be either "level", "level@hierarchy" or "level@hierarchy@dimension"
	 *
	 * @return Corresponding level identifier
	 */
	public static LevelIdentifier fromDescription(@NonNull String description) {
		final String[] path = StringUtil.splitAndUnescape(description, HierarchyIdentifier.DESCRIPTION_SEPARATOR, HierarchyIdentifier.DESCRIPTION_ESCAPING_CHAR);
		switch (path.length) {
			case 1:
				// A single name stands for dimension, hierarchy and level at once.
				return simple(path[0]);
			case 2:
				// With two parts the dimension is taken to share the hierarchy's name, so
				// "City@Geo" gives dimension "Geo", hierarchy "Geo", level "City".
				return new LevelIdentifier(path[1], path[1], path[0]);
			case 3:
				// Parts come back in reverse of the constructor order: path[2] is the dimension
				// and path[0] the level.
				return new LevelIdentifier(path[2], path[1], path[0]);
			// Zero parts or more than three parts cannot name a level, and the whole description
			// goes in the exception.
			default:
				throw new IllegalArgumentException(description);
		}
	}

	@Override
	public String toString() {
		return "Level[" + this.hierarchy.getDimensionName() + ", " + this.hierarchy.getHierarchyName() + ", " + this.levelName + "]";
	}
}
