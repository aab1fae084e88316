package com.ixdaro.tech.core.internal.util;

/** Simple int adder suitable for use in a single-threaded application. */
public final class SingleThreadedIntAdder {

    /**
     * Plain field with no synchronization; updates from several threads can be lost.
     */
    private int count = 0;

    public void increment() {
        count++;
    }

    public int getCount() {
        return count;
    }
}
