package com.ixdaro.activepivot.core.impl.private_.cube.provider.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.AggregateRemoveWhereHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IFactContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IGlobalContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Util class used to proxy calls to a collector using a simple consumer interface.
 */
public final class CollectorUtils {

    private CollectorUtils() {
        // To prevent instantiation
    }

    /**
     * Contributes facts to the collector.
     *
     * @param collector the collector
     * @param contributions the contributions to accumulate
     */
    public static void contributeFacts(
            final IAggregateCollector collector,
            final IGlobalContributionHolder contributions) {
        // An empty holder is skipped, so the collector is never called and no conversion is done.
        if (contributions.size() > 0) {
            final IFactContributionHolder holder = contributions.convertContributions();
            try {
                collector.contribute(holder);
            } catch (final ContributionException ex) {
                throw new IxdaRoRuntimeException(
                        "Failed to contribute " + holder + " into collector " + collector,
                        ex
                );
            }
        }
    }

    /**
     * Contributes aggregates to the collector.
     *
     * @param collector the collector
     * @param contributions the contributions to accumulate
     */
    public static void contributeAggregates(
            final IAggregateCollector collector,
            final IAggregatedContributionHolder contributions) {
        // Empty holders are skipped as in contributeFacts. Unlike there, no conversion is needed
        // and no exception is wrapped.
        if (contributions.size() > 0) {
            collector.contribute(contributions);
        }
    }

    /**
     * @param collector the collector
     * @param holder the filters
     */
    public static void removeWhere(final IAggregateCollector collector,
                                   final AggregateRemoveWhereHolder holder) {
        collector.removeWhere(holder);
    }

    /**
     * @param collector the collector
     * @param v ignored, may be null. To keep the consumer signature
     */
    public static void truncate(final IAggregateCollector collector, final Object v) {
        // The unused second parameter gives this method a two-argument consumer shape, so it can
        // serve as a method reference alongside the other operations.
        collector.truncate();
    }

    /**
     * @param collector the collector
     * @param v ignored, may be null. To keep the consumer signature
     */
    public static void dataChanged(final IAggregateCollector collector, final Object v) {
        // Like truncate, this ignores its second argument, which only matches the consumer shape.
        collector.dataChanged();
    }

}
