package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.IPreparedQuery;

/** Representation of a query which may be recompiled if the schema has changed. */
public interface IRecompilableQuery extends IPreparedQuery {

  /**
   * Retrieve schema version for which this prepared query has been generated.
   *
   * @return the version of the schema for which this query has been prepared
   */
  int getSchemaVersionOfCompilation();

  /**
   * Retrieve query, compiled for the schema identified by getSchemaVersionOfCompilation.
   *
   * @return the compiled query
   */
  IPreparedQuery getSchemaSpecificCompiledQuery();

  /**
   * Recompile this query for the provided query manager.
   *
   * @param queryManager the query manager for which the query should be adapted
   */
  void recompile(IRecompilerQueryManager queryManager);
}
