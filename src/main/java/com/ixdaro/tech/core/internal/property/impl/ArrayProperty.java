package com.ixdaro.tech.core.internal.property.impl;

import lombok.EqualsAndHashCode;

/** Special {@link CompiledProperty} that reads and writes the element at an index of an array. */
@EqualsAndHashCode(callSuper = true)
public final class ArrayProperty<A> extends CompiledProperty<A> {

	private static final long serialVersionUID = 60_000L;

	/** The index of the element. */
	private final int index;

	public ArrayProperty(String name, int index, Class<A> clazz) {
		// The index, written as decimal text, is passed as the expression, e.g. index 2 gives "2".
		super(name, Integer.toString(index), clazz);
		this.index = index;
	}

	@Override
	public Object getValue(Object input) {
		// The input must be an Object[]. A primitive array throws ClassCastException, and an index
		// past its end throws ArrayIndexOutOfBoundsException.
		return ((Object[]) input)[this.index];
	}

	@Override
	public void setValue(Object target, Object value) {
		((Object[]) target)[this.index] = value;
	}
}
