package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

/**
 * Generic interface for a view that can be streamed to external systems.
 *
 * @see IQueryBasedStreamedView
 */
public interface IStreamedView {

  /**
   * Returns the name of the base table of this view.
   *
   * @return the name of the base table of this view
   */
  String getBaseTable();

  /**
   * Returns the query result format of this view.
   *
   * @return the query result format of this view
   */
  IQueryResultFormat getQueryResultFormat();

  /**
   * Returns the partitioning of this view.
   *
   * @return the partitioning of this view
   */
  IPartitioning getPartitioning();

  /**
   * Returns the numa node selector of this view.
   *
   * @return the numa node selector of this view
   */
  INumaNodeSelector getNumaNodeSelector();
}
