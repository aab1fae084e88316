package com.ixdaro.activepivot.core.impl.api.contextvalues;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IUserAuthentication;

import java.util.Objects;

/**
 * Context value naming the user on whose behalf the queries run.
 */
public final class UserAuthentication extends AContextValue implements IUserAuthentication {

	private static final long serialVersionUID = 60100L;

	/** Name of the user. */
	private final String name;

	public UserAuthentication(final String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IUserAuthentication.class;
	}

	@Override
	public UserAuthentication clone() {
		// A shallow copy is enough because the only field is a final String.
		return (UserAuthentication) super.clone();
	}

	@Override
	public boolean equals(final Object o) {
		// Two values with a null name are equal, and Objects.hashCode gives them both zero.
		return this == o || (o instanceof UserAuthentication that && Objects.equals(this.name, that.name));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.name);
	}

	@Override
	public String toString() {
		return "UserAuthentication [name=" + this.name + "]";
	}
}
