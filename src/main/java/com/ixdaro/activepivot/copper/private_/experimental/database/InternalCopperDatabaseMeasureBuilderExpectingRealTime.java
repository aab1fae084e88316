/*
 * Final stage of the builder chain. It holds the context factory, the underlying measures, the
 * integer type code and the computation, and builds a database measure once the continuous query
 * handler settings are given. The fields use wildcards, but the generic constructor has already
 * required the factory and the computation to share the same context type C.
 */
package com.ixdaro.activepivot.copper.private_.experimental.database;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.experimental.database.DatabaseMeasureBuilder;
import com.ixdaro.activepivot.copper.private_.measure.DatabaseMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

final class InternalCopperDatabaseMeasureBuilderExpectingRealTime implements
    DatabaseMeasureBuilder.DatabaseMeasureBuilderExpectingRealTime {

  private final SerializableFunction<IDatabaseVersion, ?> databaseContextFactory;
  private final List<CopperMeasure> measures;
  private final int typeInt;
  private final DatabaseMeasureBuilder.DatabaseMeasureComputation<?> computation;

  <C> InternalCopperDatabaseMeasureBuilderExpectingRealTime(
      SerializableFunction<IDatabaseVersion, C> databaseContextFactory,
      List<CopperMeasure> measures,
      int typeInt,
      DatabaseMeasureBuilder.DatabaseMeasureComputation<C> computation
  ) {
    this.databaseContextFactory = databaseContextFactory;
    this.measures = measures;
    this.typeInt = typeInt;
    this.computation = computation;
  }

  @Override
  public CopperMeasure withContinuousQueryHandlers(
      boolean inheritFromUnderlying,
      String... additionalHandlers
  ) {
    // Each underlying measure is cast to the internal measure interface; one that does not
    // implement it fails here with ClassCastException.
    List<IInternalCopperMeasure> dependencies = measures.stream()
        .map(IInternalCopperMeasure.class::cast)
        .collect(Collectors.toList());
    // Every call creates a new, empty metadata object, so built measures never share one.
    MeasureMetadata metadata = new MeasureMetadata();
    return DatabaseMeasure.Factory.INSTANCE.create(
        dependencies,
        metadata,
        new ContinuousQueryHandlerParameters(
            inheritFromUnderlying,
            Set.of(additionalHandlers)
        ),
        this.typeInt,
        this.databaseContextFactory,
        this.computation
    );
  }
}
