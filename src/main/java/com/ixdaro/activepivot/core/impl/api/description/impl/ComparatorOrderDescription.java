package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorOrderDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One named order of a custom comparator, such as {@code firstObjects} or {@code lastObjects},
 * with the members it lists.
 */
public final class ComparatorOrderDescription implements IComparatorOrderDescription {

	private static final long serialVersionUID = 60100L;

	/** Name of the order. */
	private String name;

	/** Members of the order, in order. */
	private List<?> value;

	public ComparatorOrderDescription() {
	}

	public ComparatorOrderDescription(final String name, final List<?> value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public List<?> getValue() {
		return this.value;
	}

	@Override
	public void setName(final String orderName) {
		this.name = orderName;
	}

	@Override
	public void setValue(final List<?> orderValue) {
		this.value = orderValue;
	}

	@Override
	public ComparatorOrderDescription deepCopy() {
		// The copy gets its own list, so adding or removing members on it leaves this order
		// unchanged, while the members themselves stay shared. A null list stays null.
		return new ComparatorOrderDescription(this.name, this.value == null ? null : new ArrayList<>(this.value));
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// Both the name and the member list are required. An empty list passes.
		if (this.name == null) {
			throw new DescriptionException("The name of a comparator order must not be null.");
		}
		if (this.value == null) {
			throw new DescriptionException("The order " + this.name + " must list its members.");
		}
	}

	@Override
	public boolean equals(final Object o) {
		// Lists compare element by element in sequence, so the same members in a different order
		// make two orders unequal.
		return this == o
				|| (o instanceof ComparatorOrderDescription that
						&& Objects.equals(this.name, that.name)
						&& Objects.equals(this.value, that.value));
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.name, this.value);
	}

	@Override
	public String toString() {
		return "ComparatorOrderDescription [name=" + this.name + ", value=" + this.value + "]";
	}
}
