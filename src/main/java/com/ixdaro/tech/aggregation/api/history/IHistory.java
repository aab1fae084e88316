package com.ixdaro.tech.aggregation.api.history;

import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

import java.io.Serializable;

/**
 * Interface for histories. An history is a specialized aggregate that keeps an accumulation of all
 * rows.
 *
 */
public interface IHistory extends Serializable, IReadableCell {

    /**
     * Contributes a new {@link Object} value to this history.
     *
     * @param disaggregate {@code true} if the value must be disaggregated
     * @param values the values contributed
     */
    void contribute(boolean disaggregate, Object... values);

    /**
     * Merges the given {@link IHistory} to this accumulator.
     *
     * @param disaggregate {@code true} if the value must be disaggregated
     * @param history the history to merge in this history.
     */
    void merge(boolean disaggregate, IHistory history);

    /**
     * @return An object uniquely identifying this history content.
     */
    Object getContent();

    /**
     * @return A deeply copied instance of this history.
     */
    IHistory deepCopy();

    /**
     * This method can be overriden to clear the history (may be useful during a cleaning phase).
     */
    default void clear() {
        /* Do nothing by default */
    }

    /**
     * Default is just using the result of {@link #getContent()}.
     */
    @Override
    default boolean isNull() {
        // Implementations whose getContent uses isNull must override one of the two, or the calls
        // recurse.
        return getContent() == null;
    }

    /**
     * Default is just using the result of {@link #getContent()}.
     */
    @Override
    default Object read() {
        // Returns the content as is, so a primitive content arrives boxed.
        return getContent();
    }

    /**
     * Default is an untyped {@link ICellWriter#write(Object)} of the result
     * of {@link #getContent()}, to be overriden if the output type is not {@link Object}.
     * <p>This default implementation may cause autoboxing when primitives are used.</p>
     */
    @Override
    default void copyInto(final ICellWriter destination) {
        // The null case is handled only by whatever write does with a null argument.
        destination.write(getContent());
    }

    /**
     * Default is casting result of {@link #getContent()} to {@link Boolean}.
     * @throws ClassCastException if {@link #getContent()} is not a {@link Boolean}
     */
    @Override
    default boolean readBoolean() {
        // A null content throws NullPointerException on unboxing, not ClassCastException.
        return (Boolean) getContent();
    }

    /**
     * Default is casting result of {@link #getContent()} to {@link Number} and invoking
     * {@link Number#intValue()}.
     * @throws ClassCastException if {@link #getContent()} is not a {@link Number}
     */
    @Override
    default int readInt() {
        // A null content throws NullPointerException; a wider Number is narrowed, for example 3.9
        // gives 3.
        return ((Number) getContent()).intValue();
    }

    /**
     * Default is casting result of {@link #getContent()} to {@link Number} and invoking
     * {@link Number#longValue()}.
     * @throws ClassCastException if {@link #getContent()} is not a {@link Number}
     */
    @Override
    default long readLong() {
        // A null content throws NullPointerException; a fractional Number is truncated toward
        // zero.
        return ((Number) getContent()).longValue();
    }

    /**
     * Default is casting result of {@link #getContent()} to {@link Number} and invoking
     * {@link Number#floatValue()}.
     * @throws ClassCastException if {@link #getContent()} is not a {@link Number}
     */
    @Override
    default float readFloat() {
        // A null content throws NullPointerException; large longs may lose precision.
        return ((Number) getContent()).floatValue();
    }

    /**
     * Default is casting result of {@link #getContent()} to {@link Number} and invoking
     * {@link Number#doubleValue()}.
     * @throws ClassCastException if {@link #getContent()} is not a {@link Number}
     */
    @Override
    default double readDouble() {
        // A null content throws NullPointerException; longs beyond 2^53 are rounded.
        return ((Number) getContent()).doubleValue();
    }
}
