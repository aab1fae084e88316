package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.avinternal.contributions.IContribution;

/**
 * Represents any Contribution pair (interface, implementation).
 */
public abstract class Contribution implements IContribution {
	private static final long serialVersionUID = 60200L;

	/** The contract */
	protected Class<?> intf;
	/** The implementation */
	protected Class<?> impl;
	/** The description */
	protected String description;

	/** Default Constructor */
	protected Contribution() {
		// Nothing to do
	}

	/**
	 * Constructor
	 * 
	 * @param intf The contract
	 * @param impl The implementation
	 * @param description The description
	 */
	protected Contribution(final Class<?> intf, final Class<?> impl, final String description) {
		this.intf = intf;
		this.impl = impl;
		this.description = description;
	}

	/**
	 * Shallow copy: the copy shares the same Class and description references.
	 */
	@Override
	public Contribution clone() {
		try {
			return (Contribution) super.clone();
		} catch (final CloneNotSupportedException e) {
			// Unreachable unless IContribution does not extend Cloneable.
			throw new IxdaRoRuntimeException(e);
		}
	}

	@Override
	public Class<?> getImplementationClass() {
		return impl;
	}

	@Override
	public Class<?> getInterface() {
		return intf;
	}

	/**
	 * Setters mutate in place; a contribution already stored in a provider map keeps its old key
	 * even if its interface is changed.
	 */
	@Override
	public void setImplementationClass(final Class<?> cls) {
		impl = cls;
	}

	@Override
	public void setInterface(final Class<?> intf) {
		this.intf = intf;
	}

	/** @return The description */
	@Override
	public String getDescription() {
		return description;
	}

}
