/*
 * Lets a query runner accept recompilable queries for get-by-key, list, distinct and aggregate
 * queries. Each inherited overload that takes a plain prepared query casts it to the matching
 * recompilable interface and hands it to the new overload. Callers must therefore pass prepared
 * queries that also implement that recompilable interface.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedListQuery;

/**
 * Interface of a {@link com.ixdaro.database.api.query.IQueryRunner} which makes it possible to
 * query recompilable queries. Meaning it is possible to query queries prepared in the past.
 */
public interface IRecompilerQueryRunner extends IInternalQueryRunner {

  IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(IRecompilableGetByKeyQuery query);

  /** {@inheritDoc} */
  @Override
  default IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(
      IPreparedGetByKeyQuery query) {
    // Throws ClassCastException if the query does not implement IRecompilableGetByKeyQuery; unlike
    // IInternalQueryRunner.cast, no descriptive message is built.
    return getByKeyQuery((IRecompilableGetByKeyQuery) query);
  }

  IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(
      IRecompilableListQuery query);

  /** {@inheritDoc} */
  @Override
  default IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(
      IPreparedListQuery query) {
    // The cast is what selects the recompilable overload at compile time; without it this call
    // would resolve to this same default method and recurse without end.
    return listQuery((IRecompilableListQuery) query);
  }

  IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
      IRecompilableDistinctQuery query);

  /** {@inheritDoc} */
  @Override
  default IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(
      IPreparedDistinctQuery query) {
    return distinctQuery((IRecompilableDistinctQuery) query);
  }

  IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
      IRecompilableAggregateQuery query);

  /** {@inheritDoc} */
  @Override
  default IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(
      IPreparedAggregateQuery query) {
    // Overrides the IInternalQueryRunner overload for prepared aggregate queries, so aggregate
    // queries also go through the recompilable path.
    return aggregateQuery((IRecompilableAggregateQuery) query);
  }
}
