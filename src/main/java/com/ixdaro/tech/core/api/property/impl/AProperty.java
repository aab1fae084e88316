package com.ixdaro.tech.core.api.property.impl;

import com.ixdaro.tech.core.api.property.IProperty;

import java.io.Serializable;

import lombok.EqualsAndHashCode;

/**
 * Base of the {@link IProperty properties}: a name and the expression that designates the value
 * read and written.
 */
@EqualsAndHashCode
public abstract class AProperty implements IProperty, Serializable {

	/**
	 * The generated equals and hashCode of this class compare name and expression.
	 */
	private static final long serialVersionUID = 60_000L;

	/** The name of the property. */
	protected String name;

	/** The expression that designates the value of the property. */
	protected String expression;

	/** Constructor of a property whose name and expression are set afterwards. */
	protected AProperty() {
	}

	/**
	 * Constructor of a property whose expression is its name.
	 *
	 * @param name the name of the property, and its expression
	 */
	protected AProperty(String name) {
		// Example: a property named "price" also has "price" as its expression.
		this(name, name);
	}

	/**
	 * Constructor.
	 *
	 * @param name the name of the property
	 * @param expression the expression that designates its value
	 */
	protected AProperty(String name, String expression) {
		// Either value may be null; the no-argument constructor leaves both null until a subclass
		// sets them.
		this.name = name;
		this.expression = expression;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getExpression() {
		return this.expression;
	}
}
