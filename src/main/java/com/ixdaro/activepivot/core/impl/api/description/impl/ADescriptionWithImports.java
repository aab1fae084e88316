package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.IDescriptionWithImports;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Base of the descriptions that hold a list of values and can import more of them.
 *
 * @param <T> the type of the values
 */
public abstract class ADescriptionWithImports<T> implements IDescriptionWithImports<T> {

	/**
	 * Subclasses may replace or null out the values list, so addValues must not assume a mutable
	 * list is present.
	 */
	private static final long serialVersionUID = 60100L;

	/** The values of the description. */
	protected List<T> values;

	protected ADescriptionWithImports() {
		this.values = new ArrayList<>();
	}

	@Override
	public List<T> getValues() {
		return this.values;
	}

	@Override
	public void addValues(final Collection<? extends T> values) {
		if (this.values == null) {
			this.values = new ArrayList<>();
		} else {
			// The list handed to a constructor may be immutable.
			this.values = new ArrayList<>(this.values);
		}
		// A null collection throws NullPointerException here, after the list has already been
		// copied.
		this.values.addAll(values);
	}

	@Override
	public boolean equals(final Object o) {
		// Only the same concrete class compares equal, so two subclasses holding the same values
		// are never equal.
		return this == o
				|| (o != null && getClass() == o.getClass()
						&& Objects.equals(this.values, ((ADescriptionWithImports<?>) o).values));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.values);
	}
}
