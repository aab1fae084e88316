/*
 * Supplies the shared reading and copying logic for histories whose value is a float, leaving
 * readFloat, isNull and clear to subclasses. read, getContent and copyInto check isNull before
 * touching readFloat, and readDouble widens the float, so the value can be read as float or
 * double. Reads as boolean, int or long fail with an IllegalStateException.
 */
package com.ixdaro.tech.aggregation.api.history;

import com.ixdaro.tech.core.api.cell.ICellWriter;

/**
 * Base class for {@code float} primitive type histories, with some boiler plate code implemented.
 *
 */
public abstract class AFloatHistory implements IHistory {

    /** serialVersionUID */
    private static final long serialVersionUID = 60112L;

    /** {@inheritDoc} */
    @Override
    public abstract float readFloat();

    /** {@inheritDoc} */
    @Override
    public abstract boolean isNull();

    /** {@inheritDoc} */
    @Override
    public abstract void clear();

    /** {@inheritDoc} */
    @Override
    public final Object read() {
        // Autoboxes to Float, so callers get a Float and not a Double; an empty history gives
        // null.
        return isNull() ? null : readFloat();
    }

    /** {@inheritDoc} */
    @Override
    public final Object getContent() {
        return isNull() ? null : readFloat();
    }

    /** {@inheritDoc} */
    @Override
    public final void copyInto(final ICellWriter destination) {
        // Empty histories go through writeNull; others are written as float, without widening.
        if (isNull()) {
            destination.writeNull();
        } else {
            destination.writeFloat(readFloat());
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
    public final double readDouble() {
        // Float -> double is always safe
        return readFloat();
    }

    /**
     * Generic so it can stand in for any primitive return type; it always throws.
     */
    private static <T> T throwError(final String message) {
        throw new IllegalStateException(message);
    }

}
