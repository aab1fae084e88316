package com.ixdaro.tech.bitmap.internal;

/**
 * Call hasNext before next: this interface defines no exception or value for next on an exhausted
 * iterator.
 */
public interface IIntIterator {

    /**
     * @return whether or not another value is in the iterator
     */
    boolean hasNext();

    /**
     * @return the next value (effectively prepares for the next one if it exists)
     */
    int next();

    /**
     * @return the current value pointed at by the iterator.
     */
    int peek();

    /**
     * Move the iterator to the beginning of the bitmap.
     */
    void rewind();
}
