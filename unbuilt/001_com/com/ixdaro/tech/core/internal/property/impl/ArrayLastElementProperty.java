package com.ixdaro.tech.core.internal.property.impl;

/**
 * {@link IProperty} get or set the last element of an array.
 *
 * @param <A> Type of the underlying array
 */
public final class ArrayLastElementProperty<A> extends CompiledProperty<A> {

    /**
     * Need to be changed if the binary form of the class is modified
     */
    private static final long serialVersionUID = 60200L;

    /**
     * Constructor
     */
    public ArrayLastElementProperty(final String name, final Class<A> accessedClass) {
        super(name, "last()", accessedClass);
    }

    @Override
    public Object getValue(final Object target) {
        // The target must be a non-empty array of a reference type. A primitive array throws
        // ClassCastException and an empty one throws ArrayIndexOutOfBoundsException.
        final Object[] array = (Object[]) target;
        return array[array.length - 1];
    }

    @Override
    public void setValue(final Object target, final Object x) {
        final Object[] array = (Object[]) target;
        array[array.length - 1] = x;
    }

}
