package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionsDescription;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The list of the axis dimensions of a cube.
 */
public final class AxisDimensionsDescription extends ADescriptionWithImports<IAxisDimensionDescription>
		implements IAxisDimensionsDescription {

	private static final long serialVersionUID = 60100L;

	public AxisDimensionsDescription() {
		super();
	}

	/**
	 * The list is stored as given, not copied.
	 */
	public AxisDimensionsDescription(final List<IAxisDimensionDescription> dimensions) {
		super();
		this.values = dimensions;
	}

	/**
	 * Validates each dimension, and that no two dimensions share a name.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// A description without dimensions is valid.
		if (this.values == null) {
			return;
		}
		final Set<String> names = new HashSet<>();
		// Each dimension is validated before its name is checked for duplicates, so its own errors
		// are reported first.
		for (final IAxisDimensionDescription dimension : this.values) {
			dimension.validate(parameters);
			if (!names.add(dimension.getName())) {
				throw new DescriptionException("The dimension " + dimension.getName() + " is defined more than once.");
			}
		}
	}

	@Override
	public String toString() {
		return "AxisDimensionsDescription " + this.values;
	}
}
