package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Description of an axis dimension: its name, its hierarchies in display order, and its
 * measure groups, type and visibility.
 */
public final class AxisDimensionDescription implements IAxisDimensionDescription {

	private static final long serialVersionUID = 60100L;

	/** Separator of the measure groups in their single string form. */
	public static final String MEASURE_GROUPS_SEPARATOR = ",";

	private String name;

	private List<IHierarchyDescription> hierarchies;

	private boolean visible = true;

	/** Comma-separated measure groups of the dimension; null means all. */
	private String measureGroups;

	private IDimension.DimensionType dimensionType = IDimension.DimensionType.REGULAR;

	/**
	 * May be null; no default is set.
	 */
	private Properties properties;

	public AxisDimensionDescription() {
		this(null, new ArrayList<>());
	}

	public AxisDimensionDescription(final String name) {
		this(name, new ArrayList<>());
	}

	/**
	 * The list is kept as given, not copied. A null list is accepted here and rejected only by
	 * validate.
	 */
	public AxisDimensionDescription(final String name, final List<IHierarchyDescription> hierarchies) {
		this.name = name;
		this.hierarchies = hierarchies;
	}

	/**
	 * Splits the single string form of measure groups ({@code "GroupA,GroupB"}) into the group
	 * names.
	 *
	 * @param measureGroups the measure groups, may be null
	 * @return the group names, empty for null
	 */
	public static Set<String> splitDimensionMeasureGroups(final String measureGroups) {
		final Set<String> groups = new LinkedHashSet<>();
		if (measureGroups != null) {
			// Blank parts and surrounding spaces are dropped, and repeats are kept once in
			// first-seen order: " A, ,B,A" gives [A, B].
			for (final String group : measureGroups.split(MEASURE_GROUPS_SEPARATOR)) {
				final String trimmed = group.trim();
				if (!trimmed.isEmpty()) {
					groups.add(trimmed);
				}
			}
		}
		return groups;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(final String dimensionName) {
		this.name = dimensionName;
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	@Override
	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	@Override
	public List<IHierarchyDescription> getHierarchies() {
		return this.hierarchies;
	}

	@Override
	public void setHierarchies(final List<IHierarchyDescription> hierarchies) {
		this.hierarchies = hierarchies;
	}

	/**
	 * @return the index of the hierarchy marked as default, else 0 (the first hierarchy), or -1
	 *         when the dimension has no hierarchy
	 */
	@Override
	public int getDefaultHierarchyIndex() {
		if (this.hierarchies == null || this.hierarchies.isEmpty()) {
			return -1;
		}
		// The first hierarchy marked default wins, and validate rejects more than one. With [h0,
		// h1, h2] and only h1 marked, this returns 1; with none marked, it returns 0.
		for (int i = 0; i < this.hierarchies.size(); i++) {
			if (this.hierarchies.get(i).isDefaultHierarchy()) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public void setMeasureGroups(final String measureGroups) {
		this.measureGroups = measureGroups;
	}

	@Override
	public String getMeasureGroups() {
		return this.measureGroups;
	}

	@Override
	public IDimension.DimensionType getDimensionType() {
		return this.dimensionType;
	}

	@Override
	public void setDimensionType(final IDimension.DimensionType type) {
		this.dimensionType = type;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public AxisDimensionDescription setProperties(final Properties properties) {
		this.properties = properties;
		return this;
	}

	/**
	 * Checks the name, that the dimension has hierarchies with distinct names, at most one of
	 * them default, and validates each of them.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		if (this.name == null) {
			throw new DescriptionException("The name of a dimension must not be null.");
		}
		if (this.hierarchies == null || this.hierarchies.isEmpty()) {
			throw new DescriptionException("The dimension " + this.name + " must have at least one hierarchy.");
		}
		final Set<String> names = new HashSet<>();
		int defaults = 0;
		// Each hierarchy is validated before its name is checked, so its own error is reported
		// first, wrapped with the dimension name. Names must match exactly, case included.
		for (final IHierarchyDescription hierarchy : this.hierarchies) {
			try {
				hierarchy.validate(parameters);
			} catch (final DescriptionException e) {
				throw new DescriptionException("Invalid hierarchy in the dimension " + this.name, e);
			}
			if (!names.add(hierarchy.getName())) {
				throw new DescriptionException("The hierarchy " + hierarchy.getName()
						+ " is defined more than once in the dimension " + this.name);
			}
			if (hierarchy.isDefaultHierarchy()) {
				++defaults;
			}
		}
		// Having no default is allowed, since getDefaultHierarchyIndex then falls back to the
		// first hierarchy.
		if (defaults > 1) {
			throw new DescriptionException("The dimension " + this.name + " has more than one default hierarchy.");
		}
	}

	@Override
	public AxisDimensionDescription clone() {
		try {
			final AxisDimensionDescription clone = (AxisDimensionDescription) super.clone();
			// Each hierarchy is cloned, not just the list, so changing a hierarchy of the copy
			// leaves this dimension untouched. A null list stays null.
			if (this.hierarchies != null) {
				final List<IHierarchyDescription> copy = new ArrayList<>(this.hierarchies.size());
				for (final IHierarchyDescription hierarchy : this.hierarchies) {
					copy.add(hierarchy.clone());
				}
				clone.hierarchies = copy;
			}
			clone.properties = PropertiesUtil.clone(this.properties);
			return clone;
		} catch (final CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AxisDimensionDescription that)) {
			return false;
		}
		// Hierarchies compare as a list, so the same hierarchies in another order make a different
		// dimension.
		return this.visible == that.visible
				&& Objects.equals(this.name, that.name)
				&& Objects.equals(this.hierarchies, that.hierarchies)
				&& Objects.equals(this.measureGroups, that.measureGroups)
				&& this.dimensionType == that.dimensionType
				&& Objects.equals(this.properties, that.properties);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.name, this.hierarchies, this.visible, this.measureGroups, this.dimensionType, this.properties);
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this)
				.append("name", this.name)
				.append("hierarchies", this.hierarchies)
				.toString();
	}
}
