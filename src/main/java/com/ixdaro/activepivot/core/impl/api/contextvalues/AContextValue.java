package com.ixdaro.activepivot.core.impl.api.contextvalues;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Base of the context values: a value is identified in a context by its
 * {@link #getContextInterface() context interface}, and is copied with {@link #clone()}.
 */
public abstract class AContextValue implements IContextValue {

	private static final long serialVersionUID = 60100L;

	protected AContextValue() {
	}

	/**
	 * A shallow copy of this value; a value holding mutable state copies it in its own clone.
	 */
	@Override
	public IContextValue clone() {
		// Object.clone throws CloneNotSupportedException only when the class does not implement
		// Cloneable. That case is rethrown unchecked, so callers of clone need no try block.
		try {
			return (IContextValue) super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new IxdaRoRuntimeException("Cannot clone " + this, e);
		}
	}
}
