/*
 * Starts the staged builder for database-backed measures: its single step takes a function that
 * turns a database version into a context of type C and passes it to the measures stage, which
 * carries it forward.
 */
package com.ixdaro.activepivot.copper.private_.experimental.database;

import com.ixdaro.activepivot.copper.api.experimental.database.DatabaseMeasureBuilder;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.function.SerializableFunction;

/**
 * Internal (default) implementation of {@link DatabaseMeasureBuilder}.
 */
public final class InternalCopperDatabaseMeasureBuilder implements DatabaseMeasureBuilder {

  @Override
  public <C> DatabaseMeasureBuilderExpectingMeasures<C> withDatabaseContextFactory(
      SerializableFunction<IDatabaseVersion, C> databaseContextFactory
  ) {
    return new InternalCopperDatabaseMeasureBuilderExpectingMeasures<>(databaseContextFactory);
  }

}
