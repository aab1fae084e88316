package com.ixdaro.tech.core.internal.format.impl;

/**
 * A simple {@link CharSequence} wrapper that allows moving through an actual {@link CharSequence} by just moving pointers, in order to avoid useless copies.
 *
 */
public class SubSequence implements CharSequence {
    /**
     * The actual CharSequence
     */
    protected final CharSequence sequence;
    /**
     * Start index (inclusive) in the {@link #sequence}.
     */
    protected int from = 0;
    /**
     * End index (exclusive) in the {@link #sequence}.
     */
    protected int to = 0;

    /**
     * Basic constructor
     *
     * @param sequence the backing sequence.
     */
    public SubSequence(final CharSequence sequence) {
        this.sequence = sequence;
    }

    @Override
    public int length() {
        // from and to start at 0, so a new instance is empty until the bounds are moved; callers
        // must keep from no greater than to.
        return to - from;
    }

    @Override
    public char charAt(final int index) {
        return sequence.charAt(from + index);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        // Indices are relative to from and are not checked against to, so reads may go past the
        // logical end into the backing sequence.
        return sequence.subSequence(from + start, from + end);
    }

    @Override
    public String toString() {
        return sequence.subSequence(from, to).toString();
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality holds only with a String of the same text, so two SubSequences are never equal
        // to each other, and the relation is not symmetric.
        return toString().equals(obj);
    }
}
