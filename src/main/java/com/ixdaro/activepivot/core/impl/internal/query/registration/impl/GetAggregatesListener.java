package com.ixdaro.activepivot.core.impl.internal.query.registration.impl;

import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQueryListener;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IVersionedContinuousQueryUpdate;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.cellset.IFullRefreshCellSet;
import com.ixdaro.activepivot.core.intf.internal.query.registration.RegistrationState;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Listener that manages reception of AG updates during registration phase.
 *
 * <p>Cf. {@link AFastForwardingRegistrationAwareListener} to get details on the replay
 * mechanism.
 */
public class GetAggregatesListener
    extends AFastForwardingRegistrationAwareListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>
    implements IGetAggregatesContinuousQueryListener {

  /** The publisher of registration updates. */
  protected final IGaqRegistrationPublisher updateHandler;

  /**
   * The constructor.
   *
   * @param registrationState The shared registration state for the given registration.
   * @param updateHandler The publisher of updates.
   */
  public GetAggregatesListener(
      final AtomicReference<RegistrationState> registrationState,
      final IGaqRegistrationPublisher updateHandler) {
    super(registrationState);
    this.updateHandler = updateHandler;
  }

  @Override
  public void onDiscardedUpdate(long eventId, IVersionedContinuousQueryUpdate<ICellSet> update) {
    // Nothing to do.
  }

  @Override
  public void beforeUpdateReplay(
      final long eventId, final IVersionedContinuousQueryUpdate<ICellSet> update) {
    // Nothing to do.
  }

  @Override
  protected void onViewUpdated(final IVersionedContinuousQueryUpdate<ICellSet> update) {
    // The refreshed cell set is cast to IFullRefreshCellSet, so updates must carry that type.
    this.updateHandler.handleCellSetsOnUpdate(
        update.getVersion().getEpoch(),
        update.getAdded(),
        update.getRemoved(),
        (IFullRefreshCellSet) update.getRefreshed());
  }
}
