package com.ixdaro.activepivot.copper.api.experimental.database;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import java.io.Serializable;

/**
 * Builder of a measure computed from underlying measures and from a context built on the version
 * of the database the query reads.
 */
public interface DatabaseMeasureBuilder {

  /**
   * @param databaseContextFactory builds the context of a computation from a database version;
   *     it is built once per query
   * @param <C> the type of the context
   * @return the step expecting the underlying measures
   */
  <C> DatabaseMeasureBuilderExpectingMeasures<C> withDatabaseContextFactory(
      SerializableFunction<IDatabaseVersion, C> databaseContextFactory);

  /**
   * The computation of the measure at one location.
   *
   * @param <C> the type of the context
   */
  @FunctionalInterface
  interface DatabaseMeasureComputation<C> extends Serializable {

    /**
     * @param underlyingValues the values of the underlying measures, in their order
     * @param result the cell receiving the value of the measure
     * @param context the context built for the database version of the query
     * @param queryCache the cache of the query
     */
    void apply(IArrayReader underlyingValues, IWritableCell result, C context, IQueryCache queryCache);
  }

  /**
   * Step expecting the underlying measures.
   *
   * @param <C> the type of the context
   */
  interface DatabaseMeasureBuilderExpectingMeasures<C> {

    /**
     * @param measures the measures read by the computation (at least one)
     * @return the step expecting the computation
     */
    DatabaseMeasureBuilderExpectingComputation<C> withUnderlyingMeasures(CopperMeasure... measures);
  }

  /**
   * Step expecting the computation.
   *
   * @param <C> the type of the context
   */
  interface DatabaseMeasureBuilderExpectingComputation<C> {

    /**
     * @param computation the computation
     * @param type the literal output type (e.g. {@code "double"})
     * @return the step expecting the continuous query handlers
     */
    DatabaseMeasureBuilderExpectingRealTime map(DatabaseMeasureComputation<C> computation, String type);
  }

  /** Step expecting the continuous query handlers. */
  interface DatabaseMeasureBuilderExpectingRealTime {

    /**
     * @param inheritFromUnderlying whether the handlers of the underlying measures are kept
     * @param additionalHandlers other handler keys
     * @return the measure
     */
    CopperMeasure withContinuousQueryHandlers(boolean inheritFromUnderlying, String... additionalHandlers);
  }
}
