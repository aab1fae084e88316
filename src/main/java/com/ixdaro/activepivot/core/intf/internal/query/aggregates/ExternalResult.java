package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for results of external retrievals: database retrieval results by name and
 * post-processed retrieval results.
 */
public record ExternalResult(
    Map<String, IDatabaseRetrievalResult> databaseRetrievalResults,
    List<IInternalAggregatesRetrievalResult> postProcessedRetrievalResults) {
  /**
   * An empty result holder with mutable collections, so callers can add retrieval results to it as
   * they arrive.
   */
  public ExternalResult() {
    this(new HashMap<>(), new ArrayList<>());
  }
}
