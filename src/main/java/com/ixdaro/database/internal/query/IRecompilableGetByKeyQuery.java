package com.ixdaro.database.internal.query;

/** Recompilable equivalent of {@link IInternalPreparedGetByKeyQuery}. */
public interface IRecompilableGetByKeyQuery
    extends IInternalPreparedGetByKeyQuery, IRecompilableQuery {

  /** {@inheritDoc} */
  @Override
  IInternalPreparedGetByKeyQuery getSchemaSpecificCompiledQuery();
}
