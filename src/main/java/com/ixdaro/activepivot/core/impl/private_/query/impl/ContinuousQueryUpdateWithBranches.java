package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.query.IContinuousQueryUpdateWithBranches;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.mvcc.api.IHeadInfo;

import java.util.Map;

/**
 * An implementation of {@link IContinuousQueryUpdateWithBranches} that adds the heads
 * dependencies to a {@link VersionedContinuousQueryUpdate}.
 *
 * @param <R> the type of query return values
 */
public class ContinuousQueryUpdateWithBranches<R> extends VersionedContinuousQueryUpdate<R>
    implements IContinuousQueryUpdateWithBranches<R> {

  /** The dependencies towards the branch heads. */
  protected final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;

  /**
   * @param pivot the version of the continuously monitored pivot
   * @param database The database this version belongs to.
   * @param heads The dependencies towards the branch heads.
   * @param query the continuous query
   * @param event the event
   * @param eventId the epoch id or a sequential id for the event, depending on the type of query
   * @param added the added results
   * @param removed the removed results
   * @param refreshed the refreshed results
   */
  public ContinuousQueryUpdateWithBranches(
      final IActivePivotVersion pivot,
      IDatabaseVersion database,
      Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
      IContinuousQuery<R, ?> query,
      Object event,
      long eventId,
      R added,
      R removed,
      R refreshed) {
    // The heads map is kept by reference and returned as it is, so later changes by the caller
    // show through getHeads.
    super(pivot, database, query, event, eventId, added, removed, refreshed);
    this.heads = heads;
  }

  @Override
  public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
    return heads;
  }
}
