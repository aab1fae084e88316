package com.ixdaro.tech.bitmap.internal;

import java.util.function.Supplier;

/**
 * A minimal interface representing an index structure.
 */
public interface IIndex {

    /**
     * Fetch values linked to the provided key in the index.
     *
     * @param key The index's key into which the fetch the value.
     * @return an {@link IBitmap} containing all the values linked the provided key in the index.
     */
    IBitmap getValues(int key);

    /**
     * Fetch values linked to the provided key in the index.
     *
     * @param key The index's key into which the fetch the value.
     * @param result a supplier to an IClearableBitmap in which the values found at the provided key will be "bulk-ed" into
     */
    void fetchValues(int key, Supplier<IClearableBitmap> result);

    /**
     * Batch variant of the method {@link IIndex#fetchValues(int, Supplier)}: this method takes as input a group of keys to fetch.
     * Keys equal to -1 are skipped.
     *
     * @param keys a group of keys to fetch in the index
     * @param result a supplier to an IClearableBitmap in which each of the values found at each of the provided keys will be "bulk-ed" into
     */
    default void fetchValues(final int[] keys, final Supplier<IClearableBitmap> result) {

        // -1 is the only skipped value; every other key, including other negatives, is passed on.
        // The same supplier goes to every call, and an empty array makes no call at all.
        for (int key : keys) {
            if (key != -1) {
                this.fetchValues(key, result);
            }
        }
    }
}
