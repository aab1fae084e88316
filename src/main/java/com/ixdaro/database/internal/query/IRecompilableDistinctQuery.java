package com.ixdaro.database.internal.query;

/** Recompilable equivalent of {@link IInternalPreparedDistinctQuery}. */
public interface IRecompilableDistinctQuery
    extends IInternalPreparedDistinctQuery, IRecompilableQuery {

  /** {@inheritDoc} */
  @Override
  IInternalPreparedDistinctQuery getSchemaSpecificCompiledQuery();
}
