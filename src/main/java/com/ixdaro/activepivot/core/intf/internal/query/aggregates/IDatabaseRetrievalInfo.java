package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.database.api.schema.FieldPath;

import java.util.Set;

/**
 * Details of IxdaRo database prefetch request described as multiple {@link
 * IAggregatesRetrievalDescription}.
 */
public interface IDatabaseRetrievalInfo extends IRetrievalInfo {

  /**
   * Returns the collection of {@link FieldPath fields} for which the prefetch is made.
   *
   * <p>The {@link FieldPath field paths} are the ones from the parent store of the request store.
   *
   * @return an unmodifiable collection of {@link FieldPath fields}.
   */
  Set<FieldPath> getFields();

  /**
   * Returns the collection of measure names involved in this prefetch.
   *
   * @return an unmodifiable collection of measure names.
   */
  Set<String> getJoinedMeasure();

  /**
   * Returns the condition, if this prefetch contains a debug condition.
   *
   * @return the name of the debug condition.
   */
  String getCondition();

  /**
   * Returns the name of the datastore schema store concerned by the request.
   *
   * @return The name of the store.
   * @see com.ixdaro.database.api.schema.IStoreSchema#getName()
   */
  String getStore();
}
