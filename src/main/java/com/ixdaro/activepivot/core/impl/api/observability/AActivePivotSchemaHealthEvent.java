package com.ixdaro.activepivot.core.impl.api.observability;

import com.ixdaro.tech.observability.internal.health.AAuthenticatedHealthEvent;

import java.util.Collection;

import lombok.Getter;

/** Skeleton of {@link com.ixdaro.tech.observability.api.health.IHealthEvent health events} specific to ActivePivot schemas. */
@Getter
public abstract sealed class AActivePivotSchemaHealthEvent extends AAuthenticatedHealthEvent
    implements IActivePivotHealthEventHandler.IActivePivotHealthEvent
    permits ActivePivotTransactionCommittedEvent,
        ActivePivotTransactionRolledBackEvent,
        ActivePivotTransactionStartedEvent {

  /** The id of the schema the event relates to. */
  private final String schemaId;

  /** The ids of the pivots linked to the schema with id {@link #schemaId}. */
  private final Collection<String> impactedPivotIds;

  /** Constructor. */
  protected AActivePivotSchemaHealthEvent(String schemaId, Collection<String> impactedPivotIds) {
    // Both values are stored as given without a null check or a copy, so later changes to the
    // caller's collection show through the getter.
    this.schemaId = schemaId;
    this.impactedPivotIds = impactedPivotIds;
  }
}
