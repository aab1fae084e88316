package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IFilterDescription;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.filtering.ICondition;

import java.util.Objects;

/**
 * Description of the condition on the selection's records that decides which facts a cube
 * receives.
 */
public final class FilterDescription implements IFilterDescription {

	private static final long serialVersionUID = 60100L;

	/** The condition a record must match to be fed to the cube. */
	private ICondition condition;

	public FilterDescription() {
	}

	public FilterDescription(final ICondition condition) {
		this.condition = condition;
	}

	@Override
	public ICondition getCondition() {
		return this.condition;
	}

	@Override
	public void setCondition(final ICondition condition) {
		this.condition = condition;
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		// Only the presence of the condition is checked, not its content.
		if (this.condition == null) {
			throw new DescriptionException("The condition of a filter description must not be null.");
		}
	}

	@Override
	public FilterDescription clone() {
		try {
			// The clone shares the same ICondition instance.
			return (FilterDescription) super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}

	@Override
	public boolean equals(final Object o) {
		// Equality and hash depend only on the condition, so two filters that both have a null
		// condition are equal.
		return this == o || (o instanceof FilterDescription that && Objects.equals(this.condition, that.condition));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.condition);
	}

	@Override
	public String toString() {
		return "FilterDescription [condition=" + this.condition + "]";
	}
}
