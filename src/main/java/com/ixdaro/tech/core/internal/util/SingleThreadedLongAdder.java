package com.ixdaro.tech.core.internal.util;

/** Simple long adder suitable for use in a single-threaded application. */
public final class SingleThreadedLongAdder {

    /**
     * Plain field with no synchronization; updates from several threads can be lost.
     */
    private long count = 0;

    public void increment() {
        count++;
    }

    public long getCount() {
        return count;
    }
}
