/*
 * Wraps a DatabasePrefetchRequest as a key whose Lombok-generated equals and hashCode depend only
 * on that request, so retrievals with equal requests give equal keys. fromRetrieval builds one
 * from a retrieval's request.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrieval;

import lombok.Data;

/**
 * Key representing a {@link DatabasePrefetchRequest}.
 *
 */
@Data
public class DatabaseRetrievalKey {
  public static DatabaseRetrievalKey fromRetrieval(IDatabaseRetrieval retrieval) {
    return new DatabaseRetrievalKey(retrieval.getRequest());
  }

  /** The {@link DatabasePrefetchRequest} used. */
  private final DatabasePrefetchRequest request;

  @Override
  public String toString() {
    return "Key for {" + this.request + "}";
  }
}
