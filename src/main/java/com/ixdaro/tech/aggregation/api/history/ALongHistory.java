package com.ixdaro.tech.aggregation.api.history;

import com.ixdaro.tech.core.api.cell.ICellWriter;

/**
 * Base class for {@code long} primitive type histories, with some boiler plate code implemented.
 *
 */
public abstract class ALongHistory implements IHistory {

    /** serialVersionUID */
    private static final long serialVersionUID = 60112L;

    /** {@inheritDoc} */
    @Override
    public abstract long readLong();

    /** {@inheritDoc} */
    @Override
    public abstract boolean isNull();

    /** {@inheritDoc} */
    @Override
    public abstract void clear();

    /** {@inheritDoc} */
    @Override
    public final Object read() {
        // Null is checked first so readLong is never called on an empty history; the boxed Long is
        // returned otherwise.
        return isNull() ? null : readLong();
    }

    /** {@inheritDoc} */
    @Override
    public final Object getContent() {
        // getContent is final and defined from isNull, so subclasses supply isNull and readLong
        // only.
        return isNull() ? null : readLong();
    }

    /** {@inheritDoc} */
    @Override
    public final void copyInto(final ICellWriter destination) {
        // An empty history writes a null cell instead of 0L, keeping empty distinct from zero.
        if (isNull()) {
            destination.writeNull();
        } else {
            destination.writeLong(readLong());
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean readBoolean() {
        // Narrowing to int is refused rather than truncating the long.
        return throwError("Cannot read boolean value from a " + getClass().getSimpleName());
    }

    /** {@inheritDoc} */
    @Override
    public final int readInt() {
        return throwError("Cannot read int value from a " + getClass().getSimpleName());
    }

    /**
     * {@inheritDoc}
     * <p>
     * Long can be read as float values, but this may cause loss of precision.
     */
    @Override
    public float readFloat() {
        // Unlike the other reads this is not final, so a subclass may change how precision is
        // lost.
        return readLong();
    }

    /** {@inheritDoc} */
    @Override
    public final double readDouble() {
        // A double holds integers exactly only up to 2^53, so larger longs are rounded.
        return readLong();
    }

    /**
     * Generic return type lets one throwing helper serve any return type.
     */
    private static <T> T throwError(final String message) {
        throw new IllegalStateException(message);
    }

}
