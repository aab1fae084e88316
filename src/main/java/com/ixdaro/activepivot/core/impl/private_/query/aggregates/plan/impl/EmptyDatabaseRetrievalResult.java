/*
 * Stands in for a retrieval with no aggregated rows. It reports itself empty and has no store, and
 * it lets queries be compiled and run without ever visiting a row. Every call that needs a row,
 * column or measure id throws UnsupportedOperationException, so callers should check isEmpty
 * before reading. DatastoreRetrievalResultHolder keeps one shared instance, built with a null
 * aggregator, and hands it out through createEmptyResult.
 */
package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.database.internal.query.IPointAggregateStore;

/** Empty database retrieval result, not supporting read operations. */
public class EmptyDatabaseRetrievalResult extends ADatabaseRetrievalResult {

  private static final String ERROR_MSG =
      "This database retrieval is empty and not supporting read operations";

  /**
   * Constructor.
   *
   * @param result the {@link DatabaseRetrieval.DatabaseAggregator}
   */
  public EmptyDatabaseRetrievalResult(final DatabaseRetrieval.DatabaseAggregator result) {
    // The holder's shared instance passes null here.
    super(result);
  }

  @Override
  public boolean isEmpty() {
    return true;
  }

  @Override
  public IPointAggregateStore getStore() {
    // There is no backing store, so callers that fetch the store must handle null.
    return null;
  }

  @Override
  public boolean removeMeasure(IMeasureMember measure, int partition) {
    // Reports success for any measure and partition, since there is nothing to clear.
    return true;
  }

  @Override
  public int getMeasureId(String measure) {
    throw new UnsupportedOperationException(ERROR_MSG);
  }

  @Override
  public IDatabaseRetrievalResult.ICompiledQuery compileQuery(
      final String[] parameterFields, final String[] returnedFields) {
    // Each call creates a new query bound to this instance. Its forEach methods never call the
    // procedure, so compiled queries yield no rows.
    return new CompiledQueryOnEmptyResult();
  }

  @Override
  public int getColumnCount() {
    throw new UnsupportedOperationException(ERROR_MSG);
  }

  @Override
  public boolean isNull(int row, int column) {
    throw new UnsupportedOperationException(ERROR_MSG);
  }

  @Override
  public Object read(int row, int column) {
    throw new UnsupportedOperationException(ERROR_MSG);
  }

  @Override
  public boolean readBoolean(int row, int column) {
    throw new UnsupportedOperationException(ERROR_MSG);
  }

  @Override
  public int readInt(int row, int column) {
    throw new UnsupportedOperationException(ERROR_MSG);
  }

  @Override
  public long readLong(int row, int column) {
    throw new UnsupportedOperationException(ERROR_MSG);
  }

  @Override
  public double readDouble(int row, int column) {
    throw new UnsupportedOperationException(ERROR_MSG);
  }

  @Override
  public float readFloat(int row, int column) {
    throw new UnsupportedOperationException(ERROR_MSG);
  }

  @Override
  public String toString() {
    // Matches the text that DatabaseRetrievalResult.toString gives when its store holds no points.
    return "EMPTY";
  }

  /** Implementation for an empty result. */
  protected class CompiledQueryOnEmptyResult implements IDatabaseRetrievalResult.ICompiledQuery {

    @Override
    public IDatabaseRetrievalResult getFullResult() {
      // Returns the enclosing empty result, so a caller asking for the full result still gets
      // isEmpty true.
      return EmptyDatabaseRetrievalResult.this;
    }

    @Override
    public void forEach(
        final Object[] parameters, final IDatabaseRetrievalResult.ICompiledQueryProcedure procedure) {
      // do nothing. This represents an empty aggregates' table.
    }

    @Override
    public void forEach(
        final int[] parameters, final IDatabaseRetrievalResult.ICompiledQueryProcedure procedure) {
      // do nothing. This represents an empty aggregates' table.
    }
  }
}
