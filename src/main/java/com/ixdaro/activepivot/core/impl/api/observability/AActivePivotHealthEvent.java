package com.ixdaro.activepivot.core.impl.api.observability;

import com.ixdaro.tech.observability.internal.health.AAuthenticatedHealthEvent;

import lombok.Getter;

/** Skeleton of {@link com.ixdaro.tech.observability.api.health.IHealthEvent health events} specific to ActivePivot. */
@Getter
public abstract sealed class AActivePivotHealthEvent extends AAuthenticatedHealthEvent
    implements IActivePivotHealthEventHandler.IActivePivotHealthEvent
    permits ActivePivotContinuousQueryRegistered,
        ActivePivotContinuousQueryUpdated,
        ActivePivotContinuousQueryUnregistered,
        ActivePivotQueryCancelled,
        ActivePivotQueryDone,
        ActivePivotQueryFailed,
        SlowActivePivotQuery {

  /** The id of the pivot the event relates to. */
  private final String pivotId;

  /** Constructor. */
  protected AActivePivotHealthEvent(String pivotId) {
    // The pivot id is stored as given, with no null check, so subclasses that need a non-null id
    // must check it themselves.
    this.pivotId = pivotId;
  }
}
