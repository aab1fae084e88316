package com.ixdaro.activepivot.core.intf.internal.query.missing;

import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ITransactionListener;

import java.util.Collection;

/**
 * Entity managing the {@link IMissingLocationsQuery iMissingLocationsQueries} that haven't been resolved yet,
 * trying to resolve their paths on each transaction.
 *
 */
public interface IMissingLocationsSolver
    extends ITransactionListener<IActivePivotTransactionInfo> {

  /**
   * Registers an {@link IMissingLocationsQuery} so that its paths are resolved on transactions.
   *
   * @param query Query to register
   * @return the associated query handler.
   * @see #unregister(IMissingLocationsQueryHandler)
   */
  IMissingLocationsQueryHandler register(final IMissingLocationsQuery query);

  /**
   * Unregisters an {@link IMissingLocationsQuery}.
   *
   * @param queryHandler missing location query handler to unregister
   * @see #register(IMissingLocationsQuery)
   */
  void unregister(IMissingLocationsQueryHandler queryHandler);

  /**
   * Returns the currently unresolved paths.
   *
   * @return currently unresolved paths (aggregated across all queries)
   * @see IMissingLocationsQuery#getUnresolvedPaths()
   */
  Collection<IUnresolvedPath> getUnresolvedPaths();

}
