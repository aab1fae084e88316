package com.ixdaro.tech.core.internal.property.impl;

/**
 * Special {@link CompiledProperty} that reads and writes the last element of an input array.
 *
 */
public final class ArrayLastElementProperty<A> extends CompiledProperty<A> {

	/**
	 * Default SUID
	 */
	private static final long serialVersionUID = 7076479384613010368L;

	public ArrayLastElementProperty(String name, Class<A> clazz) {
		super(name, "last()", clazz);
	}

	@Override
	public Object getValue(Object input) {
		// The input must be an Object array; a primitive array fails the cast, and an empty array
		// throws ArrayIndexOutOfBoundsException.
		final Object[] array = (Object[]) input;
		return array[array.length - 1];
	}

	@Override
	public void setValue(Object target, Object value) {
		final Object[] array = (Object[]) target;
		// Overwrites the last slot in place; an empty array throws as in getValue.
		array[array.length - 1] = value;
	}

}
