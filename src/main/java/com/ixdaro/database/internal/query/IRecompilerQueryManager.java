/*
 * Narrows the internal query manager so that every prepare overload returns a recompilable query
 * of the matching kind. It also adds a recompile overload for each of the four prepared query
 * kinds, each returning a prepared query of that same kind.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.internal.schema.IDatabaseWithSchemaVersion;

/**
 * Interface of a {@link com.ixdaro.database.api.query.IQueryManager} which makes it possible to
 * make queries recompilable.
 */
public interface IRecompilerQueryManager extends IInternalQueryManager, IDatabaseWithSchemaVersion {

  @Override
  IRecompilableGetByKeyQuery prepare(GetByKeyQuery query);

  /** {@inheritDoc} */
  @Override
  default IRecompilableListQuery prepare(ListQuery query) {
    // A public list query is first converted to an internal list query, so the call reaches the
    // overload that returns a recompilable list query.
    return prepare(InternalListQuery.fromPublicListQuery(query));
  }

  @Override
  IRecompilableListQuery prepare(InternalListQuery query);

  @Override
  IRecompilableDistinctQuery prepare(DistinctQuery query);

  @Override
  IRecompilableAggregateQuery prepare(AggregateQuery query);

  IInternalPreparedGetByKeyQuery recompile(IInternalPreparedGetByKeyQuery query);

  IInternalPreparedListQuery recompile(IInternalPreparedListQuery query);

  IInternalPreparedDistinctQuery recompile(IInternalPreparedDistinctQuery query);

  IPreparedAggregateQuery recompile(IPreparedAggregateQuery query);
}
