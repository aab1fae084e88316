package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Objects;

/**
 * Description of a native measure of the cube (such as the contributors count or the update
 * timestamp), with an optional alias under which MDX queries may also name it.
 */
public final class NativeMeasureDescription extends MeasureMemberDescription implements INativeMeasureDescription {

	private static final long serialVersionUID = 60100L;

	/** Other name of the measure, added to the MDX context; may be null. */
	private String alias;

	public NativeMeasureDescription() {
		super();
	}

	public NativeMeasureDescription(final String name) {
		super(name);
	}

	public NativeMeasureDescription(final String name, final String alias) {
		super(name);
		this.alias = alias;
	}

	@Override
	public String getAlias() {
		return this.alias;
	}

	@Override
	public void setAlias(final String alias) {
		this.alias = alias;
	}

	@Override
	public NativeMeasureDescription clone() {
		// The base clone keeps the runtime class, and alias is an immutable String, so the shallow
		// copy carries it over.
		return (NativeMeasureDescription) super.clone();
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(this.alias);
	}

	@Override
	public boolean equals(final Object obj) {
		// The cast is reached only when the base equals returned true, and that requires the same
		// class.
		return super.equals(obj) && Objects.equals(this.alias, ((NativeMeasureDescription) obj).alias);
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this).append("name", this.name).append("alias", this.alias).toString();
	}
}
