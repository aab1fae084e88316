package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersionAware;
import com.ixdaro.activepivot.core.intf.api.realtime.IResettingEvent;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;

import java.util.Map;

/**
 * Utility class containing methods to interpret events.
 */
public class StreamEventUtil {

  private StreamEventUtil() {
    // utility class
  }

  /**
   * Returns <code>true</code> if the <code>event</code> is a reset event.
   *
   * @param event the event
   * @return <code>false</code> if it not a reset event;<code>true</code> otherwise.
   */
  public static boolean isResetEvent(final Object event) {
    // Only events implementing IResettingEvent can reset; any other object, including null, is not
    // a reset.
    if (event instanceof final IResettingEvent resettingEvent) {
      return resettingEvent.shouldReset();
    }
    return false;
  }

  /**
   * Get the branch associated to an event.
   * <p>
   * If the event does not know in which branch it was sent,
   * the epoch is parsed to get the branch from it.
   * If the epoch does not know in which branch it was sent,
   * the event is said to be sent in the master branch.
   *
   * @param event the event
   * @param epoch the observer epoch
   * @return The branch name associated to the event
   */
  public static String getEventBranch(final Object event, final IEpoch epoch) {
    if (event instanceof final IActivePivotVersionAware pivotVersionAwareEvent) {
      // The event's own pivot version wins over the epoch's branch.
      return pivotVersionAwareEvent.getActivePivotVersion().getEpoch().getBranch();
    } else if (epoch != null) {
      return epoch.getBranch();
    }
    // Without a version-aware event or an epoch, the master branch is assumed.
    return IEpoch.MASTER_BRANCH_NAME;
  }

  /**
   * Get the heads associated to an event.
   * <p>
   * If the event does not know the pivot versions it modifies,
   * this method returns <code>null</code>.
   *
   * @param event the event
   * @return The modified heads associated to an event
   */
  public static Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getEventHeads(
      final Object event) {
    if (event instanceof final IActivePivotVersionAware pivotVersionAwareEvent) {
      // Only version-aware events carry heads; for anything else callers get null and must handle
      // it.
      return pivotVersionAwareEvent.getHeads();
    }
    return null;
  }

  /**
   * Get the pivot version associated to an event in a given branch.
   * <p>
   * If the event does not know which pivot version is tracked,
   * the epoch is parsed to get the pivot version from it.
   * If there is no epoch,
   * the pivot version tracked in the master branch is returned.
   *
   * @param event the event
   * @param epoch the observer epoch
   * @param heads the modified heads
   * @return the pivot version
   */
  public static IActivePivotVersion getEventPivotVersion(final Object event,
                                                         final IEpoch epoch,
                                                         final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads) {
    // Null heads give a null version unless the event carries its own pivot version.
    if (heads == null && !(event instanceof IActivePivotVersionAware)) {
      return null;
    }
    if (event instanceof final IActivePivotVersionAware pivotVersionAwareEvent) {
      return pivotVersionAwareEvent.getActivePivotVersion();
    } else if (epoch != null) {
      // A branch missing from the heads gives null rather than falling back to master.
      final IHeadInfo<? extends IActivePivotVersion> info = heads.get(epoch.getBranch());
      if (null == info) {
        return null;
      }
      return info.getVersion();
    }
    // Reached only when there is no epoch and the event is not version-aware.
    final IHeadInfo<? extends IActivePivotVersion> masterInfo = heads.get(IEpoch.MASTER_BRANCH_NAME);
    if (null == masterInfo) {
      return null;
    }
    return masterInfo.getVersion();
  }
}
