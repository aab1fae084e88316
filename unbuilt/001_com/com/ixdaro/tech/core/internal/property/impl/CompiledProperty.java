package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.ICompiledProperty;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.AProperty;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Base structure of a compiled property. Most of property creation code is in {@link BeanPropertyCompiler}.
 *
 * @param <T> type of entities accessible by this property.
 */
@EqualsAndHashCode(callSuper = true)
public abstract class CompiledProperty<T> extends AProperty implements ICompiledProperty<T>, Serializable {

	/**
	 * Need to be changed if the binary form of the class is modified.
	 */
	private static final long serialVersionUID = 60200L;

	/**
	 * The class of entities accessible by this property.
	 */
    @Getter
	private final Class<T> targetClass;

	/**
	 * Constructor.
	 *
	 * @param name name of the property
	 * @param expression java bean like properties path of the property
	 * @param executionClass class on which the property can apply
	 */
	protected CompiledProperty( final String name,
								final String expression,
								final Class<T> executionClass ) {
		super(name, expression);
		this.targetClass = executionClass;
	}

	/**
	 * Returns itself: generated properties are shared instead of duplicated, so they must keep no
	 * per-use mutable state.
	 */
	@Override
	public CompiledProperty copy() {
		return this;
	}
	
	@Override
	public String toString() {
		return "Property " + this.name + " compiled for " + this.targetClass;
	}

	/**
	 * Counts as a single link even when its expression spans several bean steps.
	 */
	@Override
	public List<IProperty> getPropertyChain() {
		return Collections.singletonList(this);
	}
}
