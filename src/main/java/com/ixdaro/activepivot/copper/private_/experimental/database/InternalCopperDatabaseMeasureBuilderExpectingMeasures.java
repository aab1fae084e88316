/*
 * Second stage of the builder chain: it keeps the context factory and demands at least one
 * underlying measure before moving on to the computation stage.
 */
package com.ixdaro.activepivot.copper.private_.experimental.database;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.experimental.database.DatabaseMeasureBuilder;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.util.List;

final class InternalCopperDatabaseMeasureBuilderExpectingMeasures<C> implements
    DatabaseMeasureBuilder.DatabaseMeasureBuilderExpectingMeasures<C> {

  private final SerializableFunction<IDatabaseVersion, C> databaseContextFactory;

  InternalCopperDatabaseMeasureBuilderExpectingMeasures(
      SerializableFunction<IDatabaseVersion, C> databaseContextFactory) {
    this.databaseContextFactory = databaseContextFactory;
  }

  @Override
  public DatabaseMeasureBuilder.DatabaseMeasureBuilderExpectingComputation<C> withUnderlyingMeasures(
      CopperMeasure... measures
  ) {
    // A null array and an empty varargs call are both rejected here, so every later stage can rely
    // on a non-empty measure list.
    if (measures == null || measures.length == 0) {
      throw new UserErrorException("Need at least one measure");
    }

    // List.of copies the array into an unmodifiable list, so later changes to the caller's array
    // have no effect; a null element throws NullPointerException here.
    return new InternalCopperDatabaseMeasureBuilderExpectingComputation<>(
        this.databaseContextFactory,
        List.of(measures)
    );
  }
}
