/*
 * Third stage of the builder chain. It holds the context factory and the underlying measures from
 * the previous stage. Given a computation and a type name, it converts the name into an integer
 * type code and passes all four values to the real-time stage.
 */
package com.ixdaro.activepivot.copper.private_.experimental.database;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.experimental.database.DatabaseMeasureBuilder;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.util.List;

import lombok.NonNull;

final class InternalCopperDatabaseMeasureBuilderExpectingComputation<C> implements
    DatabaseMeasureBuilder.DatabaseMeasureBuilderExpectingComputation<C> {

  private final SerializableFunction<IDatabaseVersion, C> databaseContextFactory;
  private final List<CopperMeasure> measures;

  InternalCopperDatabaseMeasureBuilderExpectingComputation(
      SerializableFunction<IDatabaseVersion, C> databaseContextFactory,
      List<CopperMeasure> measures
  ) {
    this.databaseContextFactory = databaseContextFactory;
    this.measures = measures;
  }

  @Override
  public DatabaseMeasureBuilder.DatabaseMeasureBuilderExpectingRealTime map(
      @NonNull DatabaseMeasureBuilder.DatabaseMeasureComputation<C> computation,
      @NonNull String type
  ) {
    // The type name is resolved here, so a bad name fails when map is called, not later when the
    // measure is built. A null computation or type is rejected first, with NullPointerException,
    // by Lombok's generated check.
    return new InternalCopperDatabaseMeasureBuilderExpectingRealTime(
        this.databaseContextFactory,
        this.measures,
        computeType(type),
        computation
    );
  }

  /**
   * Converts a type string into its internal integer equivalent.
   *
   * @param type the string representing the type, among those of {@link LiteralType}
   * @return the internal type as understood by ActivePivot
   */
  private int computeType(final String type) {
    // Any runtime failure from the type lookup, whatever its class, is rethrown as a
    // UserErrorException with the original message and cause. Callers therefore see one error type
    // for a bad type string.
    try {
      return LiteralType.checkAndGetType(type).getType();
    } catch (final RuntimeException e) {
      throw new UserErrorException(e.getMessage(), e);
    }
  }
}
