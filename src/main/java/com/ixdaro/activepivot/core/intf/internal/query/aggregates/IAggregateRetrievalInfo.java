package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import java.io.Serializable;
import java.util.List;

/** Information on a retrieval of aggregates, for the query plans. */
public interface IAggregateRetrievalInfo extends IRetrievalInfo {

  /** @return the partitioning of the retrieval */
  String getPartitioning();

  /** @return the location retrieved, hierarchy by hierarchy */
  List<RetrievalLocation> getLocation();

  /** @return the names of the measures retrieved */
  List<String> getMeasures();

  /** @return the id of the filter of the retrieval */
  int getFilterId();

  /** @return the name of the partial provider answering the retrieval, if any */
  String getPartialProviderName();

  /** @return the description of the measures provider */
  String getMeasureProvider();

  /** @return the descriptions of the data nodes the retrieval reads */
  List<String> getUnderlyingDataNodes();

  /**
   * The part of a retrieved location on one hierarchy.
   *
   * @param dimension the name of the dimension
   * @param hierarchy the name of the hierarchy
   * @param level the names of the levels expressed
   * @param path the coordinate on each of those levels, {@code "*"} for a wildcard
   */
  record RetrievalLocation(String dimension, String hierarchy, List<String> level, List<Object> path)
      implements Serializable {}

}
