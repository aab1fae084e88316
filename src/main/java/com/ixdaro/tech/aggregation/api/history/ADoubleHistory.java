/*
 * Supplies the shared reading and copying logic for histories whose value is a double, leaving
 * readDouble, isNull and clear to subclasses. read, getContent and copyInto consult isNull before
 * calling readDouble, so an empty history surfaces as null rather than as a number. Reads as
 * boolean, int, long or float fail with an IllegalStateException instead of converting the double.
 */
package com.ixdaro.tech.aggregation.api.history;

import com.ixdaro.tech.core.api.cell.ICellWriter;

/**
 * Base class for {@code double} primitive type histories, with some boiler plate code implemented.
 *
 */
public abstract class ADoubleHistory implements IHistory {

    /** serialVersionUID */
    private static final long serialVersionUID = 60112L;

    /** {@inheritDoc} */
    @Override
    public abstract double readDouble();

    /** {@inheritDoc} */
    @Override
    public abstract boolean isNull();

    /** {@inheritDoc} */
    @Override
    public abstract void clear();

    /** {@inheritDoc} */
    @Override
    public final Object read() {
        // Autoboxes to Double; an empty history gives null, not 0.0.
        return isNull() ? null : readDouble();
    }

    /** {@inheritDoc} */
    @Override
    public final Object getContent() {
        return isNull() ? null : readDouble();
    }

    /** {@inheritDoc} */
    @Override
    public final void copyInto(final ICellWriter destination) {
        // Empty histories go through writeNull, so the destination sees null instead of a default
        // double.
        if (isNull()) {
            destination.writeNull();
        } else {
            destination.writeDouble(readDouble());
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean readBoolean() {
        return throwError("Cannot read boolean value from a " + getClass().getSimpleName());
    }

    /** {@inheritDoc} */
    @Override
    public final int readInt() {
        return throwError("Cannot read int value from a " + getClass().getSimpleName());
    }

    /** {@inheritDoc} */
    @Override
    public final long readLong() {
        return throwError("Cannot read long value from a " + getClass().getSimpleName());
    }

    /** {@inheritDoc} */
    @Override
    public final float readFloat() {
        return throwError("Cannot read float value from a " + getClass().getSimpleName());
    }

    /**
     * The generic return type lets each typed reader return its call whatever the primitive type;
     * the method never returns normally.
     */
    private static <T> T throwError(final String message) {
        throw new IllegalStateException(message);
    }

}
