package com.ixdaro.activepivot.core.impl.internal.query.registration.impl;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.cellset.IFullRefreshCellSet;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.Collection;

/**
 * Publisher of updates for GAQ registration.
 */
public interface IGaqRegistrationPublisher {

  /**
   * Publishes the initial result of the registered query.
   *
   * @param epoch The update's epoch.
   * @param cellSet The initial cell set.
   */
  void onInitialResult(IEpoch epoch, ICellSet cellSet);

  /**
   * Republish the events to add / remove / refresh the data.
   *
   * @param epoch The update's epoch.
   * @param addedCellSet The cell set with all the data that has been added.
   * @param removedCellSet The cell set with all the data that has been removed.
   * @param refreshedCellSet The full cell set after the update.
   */
  void handleCellSetsOnUpdate(
      IEpoch epoch,
      ICellSet addedCellSet,
      ICellSet removedCellSet,
      IFullRefreshCellSet refreshedCellSet);

  /**
   * Publishes the list of unresolved locations.
   *
   * @param unresolvedLocations The list of unresolved locations
   */
  void onUnresolvedLocations(Collection<ILocation> unresolvedLocations);

  /**
   * Republish the error.
   *
   * @param exception The error.
   */
  void onError(Exception exception);

}
