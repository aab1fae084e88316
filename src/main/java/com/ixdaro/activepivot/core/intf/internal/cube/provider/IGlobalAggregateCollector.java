package com.ixdaro.activepivot.core.intf.internal.cube.provider;

import com.ixdaro.activepivot.core.intf.internal.contribution.AggregateRemoveWhereHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IGlobalContributionHolder;

import java.util.concurrent.CountedCompleter;

/**
 * Asynchronous counterpart of IAggregateCollector: each operation attaches its work to a parent
 * CountedCompleter instead of finishing before it returns.
 */
public interface IGlobalAggregateCollector {

  /**
   * Notifies the collector that data change without information about changes occurred. This will
   * trigger a re-evaluation of aggregates at recorded locations. This method is asynchronous.
   */
  default void dataChange(CountedCompleter<?> contributeTask) {
    // By default this is unsupported; only collectors that can re-evaluate without streamed
    // records override it.
    throw new UnsupportedOperationException(
        "This collector does not supports data change without data streaming : " + this);
  }

  /**
   * Contribute the specified records to all underlying {@link IAggregateProviderVersion}.
   *
   * @param globalDispatchedContributions the records to contribute. This holder is mutated (for
   *                                      performance reasons) to fit to the way the provider holder has processed (string to int
   *                                      conversion, ...)
   * @param parentTask                    the parent task of the contribution
   * @throws ContributionException {@link MultidimensionalException} or {@link ConsistencyException} or
   *                               {@link ArrayIndexOutOfBoundsException}
   */
  void contribute(final IGlobalContributionHolder globalDispatchedContributions,
                  final CountedCompleter<?> parentTask) throws ContributionException;

  /**
   * Contribute the specified aggregates to all underlying {@link IAggregateProviderVersion}.
   *
   * @param dispatchedContributions the records to contribute. This holder is mutated (for
   *                                performance reasons) to fit to the way the provider holder has processed (string to int
   *                                conversion, ...)
   * @param parentTask              the parent task of the contribution
   */
  void contribute(final IAggregatedContributionHolder dispatchedContributions,
                  final CountedCompleter<?> parentTask);

  /**
   * Delete all the records matching the specified {@link ICondition}.
   *
   * @param globalRemoveWhere an {@link AggregateRemoveWhereHolder}. This holder is mutated (for performance reasons)
   *                          to fit to the way the provider holder has processed (string to int conversion, ...)
   * @param parentTask        the parent task of the removal
   */
  void removeWhere(final AggregateRemoveWhereHolder globalRemoveWhere,
                   final CountedCompleter<?> parentTask);

  /**
   * Empty the {@link IAggregateProviderVersion stored aggregates}.
   *
   * @param parentTask the parent task of the truncation
   */
  void truncate(CountedCompleter<?> parentTask);

  /**
   * @return <code>true</code> if no records have been added to this {@link IGlobalAggregateCollector}
   */
  boolean isEmpty();

}
