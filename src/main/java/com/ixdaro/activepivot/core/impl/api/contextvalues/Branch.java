package com.ixdaro.activepivot.core.impl.api.contextvalues;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IBranch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.Objects;

/**
 * Context value naming the branch of the data that the queries read.
 */
public final class Branch extends AContextValue implements IBranch {

	private static final long serialVersionUID = 60100L;

	/** Name of the branch. */
	private final String name;

	public Branch(final String name) {
		this.name = name;
	}

	/**
	 * @return the context value of the master branch
	 */
	public static Branch masterBranch() {
		// Each call returns a new instance, which equals any other Branch with the same name.
		return new Branch(IEpoch.MASTER_BRANCH_NAME);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IBranch.class;
	}

	@Override
	public Branch clone() {
		// A shallow copy is enough because the only field is a final String.
		return (Branch) super.clone();
	}

	@Override
	public boolean equals(final Object o) {
		// Names are compared with Objects.equals, so two branches with a null name are equal, and
		// Objects.hashCode gives them zero.
		return this == o || (o instanceof Branch that && Objects.equals(this.name, that.name));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.name);
	}

	@Override
	public String toString() {
		return "Branch [name=" + this.name + "]";
	}
}
