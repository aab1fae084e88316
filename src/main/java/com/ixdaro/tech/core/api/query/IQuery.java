package com.ixdaro.tech.core.api.query;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import java.io.Serializable;
import java.util.function.BiConsumer;

/**
 * Query.
 * <p>
 * Queries are both {@link IExtendedPluginValue} and {@link Serializable}.
 * </p>
 *
 * @param <ResultT> Query result type
 */
public interface IQuery<ResultT extends Object> extends IExtendedPluginValue, Serializable {

  /**
   * Hook to customize the span associated with the execution of this query.
   *
   * @param attributeCollector The collector of the specific attributes this query implementation
   *        wants associated with its span.
   */
  default void collectAdditionalSpanAttributes(final BiConsumer<String, String> attributeCollector) {
    // Default implementation does nothing
  }
}
