package com.ixdaro.tech.aggregation.api.history;

import com.ixdaro.tech.core.api.cell.ICellWriter;

/**
 * Base class for {@code int} primitive type histories, with some boiler plate code implemented.
 *
 */
public abstract class AIntegerHistory implements IHistory {

    /** serialVersionUID */
    private static final long serialVersionUID = 60112L;

    /** {@inheritDoc} */
    @Override
    public abstract int readInt();

    /** {@inheritDoc} */
    @Override
    public abstract boolean isNull();

    /** {@inheritDoc} */
    @Override
    public abstract void clear();

    /** {@inheritDoc} */
    @Override
    public final Object read() {
        // Null is checked first so readInt is never called on an empty history; the boxed Integer
        // is returned otherwise.
        return isNull() ? null : readInt();
    }

    /** {@inheritDoc} */
    @Override
    public final Object getContent() {
        // getContent is final and defined from isNull, so subclasses supply isNull and readInt
        // only.
        return isNull() ? null : readInt();
    }

    /** {@inheritDoc} */
    @Override
    public final void copyInto(final ICellWriter destination) {
        // An empty history writes a null cell instead of 0, keeping empty distinct from zero.
        if (isNull()) {
            destination.writeNull();
        } else {
            destination.writeInt(readInt());
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean readBoolean() {
        // Only boolean is refused; widening reads below delegate to readInt.
        return throwError("Cannot read boolean value from a " + getClass().getSimpleName());
    }

    /** {@inheritDoc} */
    @Override
    public final long readLong() {
        // Int -> long is always safe
        return readInt();
    }

    /** {@inheritDoc} */
    @Override
    public final float readFloat() {
        // Int -> float may lose precision for large values
        return readInt();
    }

    /** {@inheritDoc} */
    @Override
    public final double readDouble() {
        // Int -> double is always safe
        return readInt();
    }

    /**
     * Generic return type lets one throwing helper serve any return type.
     */
    private static <T> T throwError(final String message) {
        throw new IllegalStateException(message);
    }

}
