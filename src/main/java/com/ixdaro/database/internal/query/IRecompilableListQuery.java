package com.ixdaro.database.internal.query;

/** Recompilable equivalent of {@link IInternalPreparedListQuery}. */
public interface IRecompilableListQuery extends IInternalPreparedListQuery, IRecompilableQuery {

  /** {@inheritDoc} */
  @Override
  IInternalPreparedListQuery getSchemaSpecificCompiledQuery();
}
