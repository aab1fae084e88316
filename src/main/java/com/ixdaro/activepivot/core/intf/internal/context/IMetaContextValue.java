package com.ixdaro.activepivot.core.intf.internal.context;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

import java.util.Map;

/**
 * Interface for all the context values that MUST be resolved before any query is made and that
 * might alter the other context values.
 *
 */
public interface IMetaContextValue extends IContextValue {

  /**
   * Changes the given map of context values, keyed by their interface, before any query runs.
   */
  void alter(Map<Class<? extends IContextValue>, IContextValue> items);
}
