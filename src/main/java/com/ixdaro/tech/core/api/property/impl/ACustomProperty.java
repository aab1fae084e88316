package com.ixdaro.tech.core.api.property.impl;

import com.ixdaro.tech.core.api.property.ICustomProperty;

/**
 * A base class for properties whose value cannot be set unless {@link #setValue(Object, Object)} is overridden.
 *
 */
public abstract class ACustomProperty
		extends AProperty
		implements ICustomProperty {
	
	/**
	 * Generated unique id.
	 */
	private static final long serialVersionUID = 969110225204152198L;
	
	/**
	 * The constructor.
	 * 
	 * @param name       the name of the property
	 */
	protected ACustomProperty(String name) {
		// The single-argument form passes only the name; any expression handling is left to the
		// superclass.
		super(name);
	}
	
	/**
	 * The constructor.
	 * 
	 * @param name       the name of the property
	 * @param expression the expression parsed to obtain the value of the property
	 */
	protected ACustomProperty(String name, String expression) {
		super(name, expression);
	}
	
	/*
	 * WRITE
	 */
	@Override
	public void setValue(Object target, Object value) throws UnsupportedOperationException {
		// Every write through a subclass that does not override this method fails here, so only
		// subclasses providing their own write logic support writing.
		throw new UnsupportedOperationException("This property's value is read only. Maybe you should override this method.");
	}
	
}
