package com.ixdaro.tech.bitmap.internal;

/**
 * Interface showing what is the api for any class which implements the fast bitmap operations provided by this library.
 *
 */
public interface IClearableBitmap extends IBitmap {

    /**
     * Sets the bit on a given position. Grows the collection if needed.
     *
     * @param bit The position that should be set.
     */
    @Override
    void set(int bit);

    /**
     * Sets the a range of bits, from first to last included
     *
     * @param first first position of the range
     * @param last last position of the range (included)
     */
    void setRange(int first, int last);

    /**
     * Clears the bit on a given position. May shrink the collection.
     *
     * @param bit The position that should be cleared.
     */
    void clear(int bit);

    /**
     * Performs a logical OR of this bitmap with another, and stores the result in this bitmap.
     *
     * @param other bitmap to operate the OR with
     */
    void bulkSet(IClearableBitmap other);

    /**
     * @return a deep copy of this {@link IClearableBitmap}.
     */
    @Override
    IClearableBitmap deepCopy();

    /**
     * These overrides narrow the return type, so the results of and, or, xor and andNot on a
     * clearable bitmap can be changed with set, setRange or clear without a cast.
     */
    @Override
    IClearableBitmap and(IBitmap other);

    @Override
    IClearableBitmap or(IBitmap other);

    @Override
    IClearableBitmap xor(IBitmap other);

    @Override
    IClearableBitmap andNot(IBitmap other);
}
