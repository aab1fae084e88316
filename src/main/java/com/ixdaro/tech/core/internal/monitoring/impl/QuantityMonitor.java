package com.ixdaro.tech.core.internal.monitoring.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Monitor that reports on quantities.
 *
 * <p>In detail, the following keys are supported:
 * <ul>
 *     <li>{@link #COUNT}: number of recorded measurements</li>
 *     <li>{@link #TOTAL}: total quantity</li>
 *     <li>{@link #AVG}: average quantity</li>
 *     <li>{@link #LATEST}: last recorded quantity</li>
 *     <li>{@link #MIN}: minimum recorded quantity</li>
 *     <li>{@link #MAX}: maximum recorded quantity</li>
 *     <li>{@link #STD} (NYI): standard deviation of the recorded quantities</li>
 * </ul>
 *
 * <p>This class is thread-safe: the internal {@link Holder} is immutable and its reference is managed atomically.
 */
public class QuantityMonitor extends AbstractMonitor {

    /**
     * Supported key indicating the number of measurements taken.
     */
    public static final String COUNT = "COUNT";

    /**
     * Supported key indicating the sum of the recorded quantities.
     */
    public static final String TOTAL = "TOTAL";

    /**
     * Supported key indicating the average.
     */
    public static final String AVG = "AVG";

    /**
     * Supported key indicating the most recently recorded quantity.
     */
    public static final String LATEST = "LATEST";

    /**
     * Supported key indicating the minimum recorded quantity.
     */
    public static final String MIN = "MIN";

    /**
     * Supported key indicating the maximum recorded quantity.
     */
    public static final String MAX = "MAX";

    /**
     * Supported key indicating the standard deviation of the recorded quantities (NYI).
     */
    public static final String STD = "STD";

    /**
     * Shared by every instance and filled only in the static block, so callers of getSupportedKeys
     * see the same mutable set.
     */
    static final Set<String> KEYS = new HashSet<>();

    static {
        KEYS.add(COUNT);
        KEYS.add(TOTAL);
        KEYS.add(AVG);
        KEYS.add(LATEST);
        KEYS.add(MIN);
        KEYS.add(MAX);
        KEYS.add(STD);
    }

    /**
     * Creates a new instance with a specified name.
     *
     * @param name name of the monitor
     */
    public QuantityMonitor(final String name) {
        super(name);
    }

    /**
     * Reference to the holder of the recorded quantities and auxiliary data.
     *
     * <p>To ensure thread-safety and avoid a mutex, the reference is kept atomic and the
     * holder is immutable.</p>
     */
    protected final AtomicReference<Holder> holder = new AtomicReference<>(new Holder());

    /**
     * Records a measured quantity.
     *
     * @param quantity quantity to record
     */
    public void recordQuantity(final long quantity) {
        // Optimistic update: build a new immutable holder from the snapshot and retry if another
        // thread swapped it in first, so no recording is lost.
        Holder oldData;
        Holder newData;
        do {
            oldData = this.holder.get();
            // Total and count are plain long sums and wrap silently on overflow; the average then
            // reflects the wrapped total.
            newData = new Holder(
                    oldData.total + quantity,
                    oldData.count + 1,
                    quantity,
                    Math.min(oldData.min, quantity),
                    Math.max(oldData.max, quantity));
        } while (!this.holder.compareAndSet(oldData, newData));
    }

    @Override
    public void reset() {
        // A plain set would do the same job; the loop only guarantees the fresh holder replaces
        // whatever snapshot was current.
        Holder oldData;
        Holder newData;
        do {
            oldData = this.holder.get();
            newData = new Holder();
        } while (!this.holder.compareAndSet(oldData, newData));
    }

    @Override
    public Set<String> getSupportedKeys() {
        return KEYS;
    }

    /**
     * STD is listed in KEYS but has no branch here, so its indicator class is null like an unknown
     * key.
     */
    @Override
    public Class<?> getIndicatorClass(final String key) {
        if (COUNT.equals(key)) {
            return Long.class;
        }
        if (TOTAL.equals(key)) {
            return Long.class;
        }
        if (AVG.equals(key)) {
            return Double.class;
        }
        if (LATEST.equals(key)) {
            return Long.class;
        }
        if (MIN.equals(key)) {
            return Long.class;
        }
        if (MAX.equals(key)) {
            return Long.class;
        }
        //return null if not a supported key
        return null;
    }

    @Override
    public Object getIndicator(final String key) {
        // One snapshot per call, so every field read below comes from the same recording state.
        final Holder holderValue = this.holder.get();
        if (COUNT.equals(key)) {
            return holderValue.count;
        }
        if (TOTAL.equals(key)) {
            // With no recording the empty holder holds the sentinels (min Long.MAX_VALUE, max
            // Long.MIN_VALUE), so null is reported instead.
            return holderValue.count > 0 ? holderValue.total : null;
        }
        if (AVG.equals(key)) {
            // Average reads the holder again, so it may reflect a recording made after the
            // snapshot above.
            return getAverage();
        }
        if (LATEST.equals(key)) {
            return holderValue.count > 0 ? holderValue.latest : null;
        }
        if (MIN.equals(key)) {
            return holderValue.count > 0 ? holderValue.min : null;
        }
        if (MAX.equals(key)) {
            return holderValue.count > 0 ? holderValue.max : null;
        }
        //return null if not a supported key
        return null;
    }

    /**
     * Computes the average quantity based on the recorded measurements.
     *
     * @return the average
     */
    public Double getAverage() {
        final Holder holderValue = this.holder.get();
        // Guards the division; count zero would give NaN from 0.0 / 0.0.
        if (holderValue.count == 0) {
            return null;
        }
        // Example: total 10 over count 4 gives 2.5, not the integer 2.
        return ((double) holderValue.total) / ((double) holderValue.count);
    }

    /**
     * Immutable snapshot of all statistics; each recording or reset replaces the whole object.
     */
    private static class Holder {

        final long total;

        final long count;

        final long latest;

        final long min;

        final long max;

        Holder() {
            // Min starts at Long.MAX_VALUE and max at Long.MIN_VALUE so the first quantity becomes
            // both, e.g. recording 7 gives min 7 and max 7.
            this(0, 0, 0, Long.MAX_VALUE, Long.MIN_VALUE);
        }

        Holder(
                final long total,
                final long count,
                final long latest,
                final long min,
                final long max) {
            this.total = total;
            this.count = count;
            this.latest = latest;
            this.min = min;
            this.max = max;
        }
    }
}
