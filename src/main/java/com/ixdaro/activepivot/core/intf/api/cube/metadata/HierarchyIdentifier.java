package com.ixdaro.activepivot.core.intf.api.cube.metadata;

import com.ixdaro.tech.core.internal.util.StringUtil;

import java.io.Serializable;

import lombok.NonNull;
import lombok.Value;

/**
 * Identifier for a hierarchy.
 *
 */
@Value
public class HierarchyIdentifier implements Serializable {

	/** The class version id. */
	private static final long serialVersionUID = 60100L;

	/** The symbol that separates each component in a description. */
	public static final char DESCRIPTION_SEPARATOR = '@';

	/**
	 * Escaping character for the {@link #DESCRIPTION_SEPARATOR}.
	 *
	 * To use the separator literally, put the escaping char before it, e.g.: {@code /@}.
	 */
	public static final char DESCRIPTION_ESCAPING_CHAR = '/';

	/** Identifier of the owning dimension. */
	DimensionIdentifier dimension;

	/** Name of the hierarchy. */
	String hierarchyName;

	/**
	 * Constructor.
	 *
	 * @param dimensionName Name of the owning dimension
	 * @param hierarchyName Name of the hierarchy
	 */
	public HierarchyIdentifier(@NonNull final String dimensionName, @NonNull final String hierarchyName) {
		// The dimension name is wrapped here so the fields always hold an identifier rather than a
		// raw name.
		this(new DimensionIdentifier(dimensionName), hierarchyName);
	}

	/**
	 * Constructor.
	 *
	 * @param dimension     Identifier of the owning dimension
	 * @param hierarchyName Name of the hierarchy
	 */
	HierarchyIdentifier(@NonNull DimensionIdentifier dimension, @NonNull final String hierarchyName) {
		this.dimension = dimension;
		this.hierarchyName = hierarchyName;
	}

	/**
	 * Gets the identifier of a level that belongs to this hierarchy.
	 *
	 * @param levelName Name of the level
	 *
	 * @return Level identifier
	 */
	public LevelIdentifier level(final String levelName) {
		return new LevelIdentifier(this, levelName);
	}

	/**
	 * Creates a hierarchy identifier whose dimension has the same name as the hierarchy.
	 * <pre>
	 * HierarchyIdentifier.simple("Time").toDescription() = "Time@Time" // Hierarchy name = Dimension name
	 * </pre>
	 *
	 * @param hierarchy Hierarchy
	 *
	 * @return Corresponding HierarchyIdentifier
	 */
	public static HierarchyIdentifier simple(String hierarchy) {
		// The same string is used for both names, so equality holds with any identifier built with
		// that name twice.
		return new HierarchyIdentifier(hierarchy, hierarchy);
	}

	/**
	 * Gets the name of the dimension to which the hierarchy belongs.
	 *
	 * @return Name of the dimension
	 */
	public String getDimensionName() {
		return this.dimension.getName();
	}

	/**
	 * Returns a description, which corresponds to the components of this identifier separated by '@'.
	 *
	 * @return The description
	 */
	public String toDescription() {
		return toDescription(this.dimension.getName(), this.hierarchyName);
	}

	/**
	 * Returns a description, which corresponds to the components of this identifier separated by '@'.
	 *
	 * @param dimension The dimension name
	 * @param hierarchy The hierarchy name
	 *
	 * @return The description
	 */
	public static String toDescription(String dimension, String hierarchy) {
		// Components are joined innermost first, so the hierarchy precedes the dimension:
		// dimension "Geo" with hierarchy "City" gives "City@Geo". An '@' inside a name is escaped
		// with '/' so the text splits back into the same two parts.
		return StringUtil.joinAndEscape(DESCRIPTION_SEPARATOR, DESCRIPTION_ESCAPING_CHAR, hierarchy, dimension);
	}

	/**
	 * Extracts a hierarchy identifier from its description.
	 *
	 * @param description Must be either "hierarchy" or "hierarchy@dimension"
	 *
	 * @return Corresponding hierarchy identifier
	 */
	public static HierarchyIdentifier fromDescription(@NonNull final String description) {
		final String[] path = StringUtil.splitAndUnescape(description, DESCRIPTION_SEPARATOR, DESCRIPTION_ESCAPING_CHAR);
		switch (path.length) {
			// A description with no unescaped separator names both hierarchy and dimension, as
			// "Time" gives "Time@Time".
			case 1:
				return simple(path[0]);
			case 2:
				// The description is hierarchy-first, so path[1] is the dimension and path[0] the
				// hierarchy, the reverse of the constructor's argument order.
				return new HierarchyIdentifier(path[1], path[0]);
			// Zero parts or more than two parts cannot name a hierarchy, and the whole description
			// is reported in the exception.
			default:
				throw new IllegalArgumentException(description);
		}
	}

	@Override
	public String toString() {
		return "Hierarchy[" + this.dimension.getName() + ", " + this.hierarchyName + "]";
	}
}
