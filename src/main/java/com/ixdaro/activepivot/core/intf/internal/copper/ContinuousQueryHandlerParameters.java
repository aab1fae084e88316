package com.ixdaro.activepivot.core.intf.internal.copper;

import java.util.Collections;
import java.util.Set;

/**
 * Parameters concerning the addition of continuous query handlers.
 *
 * @param keepDefaultHandlers Whether to keep or not the default continuous query handlers.
 * @param additionalContinuousQueryHandlers Set of continuous query handler ids to add.
 */
public record ContinuousQueryHandlerParameters(
        boolean keepDefaultHandlers, Set<String> additionalContinuousQueryHandlers) {
  /**
   * The default instance is shared, so it keeps the default handlers and adds none; the empty set
   * is immutable and must never be modified through this record.
   */
  private static final ContinuousQueryHandlerParameters DEFAULT_PARAMETERS =
      new ContinuousQueryHandlerParameters(true, Collections.emptySet());

  public static ContinuousQueryHandlerParameters defaultSettings() {
    return DEFAULT_PARAMETERS;
  }
}
