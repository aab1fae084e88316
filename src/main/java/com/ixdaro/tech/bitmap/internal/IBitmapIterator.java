package com.ixdaro.tech.bitmap.internal;

/**
 * Iterator on an {@link IBitmap}.
 */
public interface IBitmapIterator extends IIntIterator {

    /**
     * Moves the iteration cursor to the provided value, so that calling next() will return that value (or the next one).
     * @param value The value to which the iterator should move.
     */
    void jumpTo(int value);
}
