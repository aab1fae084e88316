package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.query.IPreparedQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.query.InternalListQuery;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

/**
 * Common interface for streamed views defined by a query.
 */
public interface IQueryBasedStreamedView extends IStreamedView {

  /**
   * Returns the underlying query of the view.
   * It is the query whose result is streamed with the streamed view.
   *
   * @return the underlying query of the view
   */
  IPreparedQuery getUnderlyingQuery();

  /**
   * The format always comes from the underlying query, so a view and its query cannot disagree.
   */
  @Override
  default IQueryResultFormat getQueryResultFormat() {
    return getUnderlyingQuery().getQueryResultFormat();
  }

  /**
   * Interface for streamed views defined by a list query.
   */
  interface IListQueryBasedStreamedView extends IQueryBasedStreamedView {

    @Override
    IInternalPreparedListQuery getUnderlyingQuery();

    /**
     * Returns the underlying list query of the view.
     *
     * @return the underlying list query of the view
     */
    default InternalListQuery getListQuery() {
      // Unwraps the prepared query to reach the raw list query definition.
      return getUnderlyingQuery().getUnderlyingQuery();
    }

    @Override
    default String getBaseTable() {
      return getListQuery().getBaseTable();
    }

    /**
     * Partitioning and NUMA selection come from the prepared query here but from the raw query in
     * the aggregate variant.
     */
    @Override
    default IPartitioning getPartitioning() {
      return getUnderlyingQuery().getPartitioning();
    }

    @Override
    default INumaNodeSelector getNumaNodeSelector() {
      return getUnderlyingQuery().getNumaNodeSelector();
    }
  }

  /**
   * Interface for streamed views defined by an aggregate query.
   */
  interface IAggregateQueryBasedStreamedView extends IQueryBasedStreamedView {

    /**
     * Narrows the return type so aggregate views expose aggregate-specific accessors.
     */
    @Override
    IPreparedAggregateQuery getUnderlyingQuery();

    /**
     * Returns the underlying aggregate query of the streamed view.
     *
     * @return the underlying aggregate query
     */
    default AggregateQuery getAggregateQuery() {
      return getUnderlyingQuery().getUnderlyingQuery();
    }

    @Override
    default String getBaseTable() {
      return getAggregateQuery().getBaseTable();
    }

    @Override
    default IPartitioning getPartitioning() {
      return getAggregateQuery().getPartitioning();
    }

    @Override
    default INumaNodeSelector getNumaNodeSelector() {
      return getAggregateQuery().getNumaNodeSelector();
    }
  }
}
