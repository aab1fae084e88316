/*
 * A cellset with no locations and no measures, shared through one static instance that the private
 * constructor keeps from being duplicated. Every iteration method returns without calling its
 * procedure. Lookups answer as for absent data: null values and locations, zero counts, an empty
 * set and -1 for a row id. Creating a writer throws UnsupportedOperationException, and the
 * per-position coordinate accessors throw NullPointerException naming the requested position.
 */
package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.location.IIndexProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSetProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.IBufferedCellSetWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IDirectCellSetWriter;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedCellSet;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import lombok.Getter;

/** A cellset with no location and no measure. */
public class EmptyCellSet implements IScopedCellSet {

  private static final long serialVersionUID = 63921200690198192L;

  @Getter
  private static final EmptyCellSet instance = new EmptyCellSet();

  private EmptyCellSet() {}

  @Override
  public String[] availableMeasures() {
    // A new zero-length array is built on each call, so a caller that changes it affects no shared
    // state.
    return new String[0];
  }

  @Override
  public void forEachCell(final ICellProcedure procedure) {
    // Empty
  }

  @Override
  public void forEachCell(ICellProcedure procedure, String... selectedMeasures) {
    // Empty
  }

  @Override
  public void forEachLocation(final IIndexProcedure procedure) {
    // Empty
  }

  @Override
  public void forEachLocation(final ILocationProcedure procedure) {
    // Empty
  }

  /**
   * The procedure is never invoked, whatever measures are selected, because there is no location
   * to visit.
   */
  @Override
  public void forEachLocation(ICellSetProcedure procedure, String... selectedMeasures) {
    // Empty
  }

  @Override
  public void forEachLocation(ILocationProcedure procedure, ILocation scope) {
    // Empty
  }

  @Override
  public Object getCellValue(final ILocation location, final String measure) {
    return null;
  }

  @Override
  public Object getCellValue(final int rowId, final String measure) {
    return null;
  }

  @Override
  public ILocation getLocation(final int rowId) {
    return null;
  }

  @Override
  public Set<ILocation> getLocations() {
    return Collections.emptySet();
  }

  @Override
  public int getLocationCount() {
    return 0;
  }

  @Override
  public int getLocationCount(final ILocation scope) {
    return 0;
  }

  @Override
  public int getRowId(final ILocation location) {
    // -1 marks the location as absent; AbstractCellSet.readAggregate treats a negative position as
    // a point that does not exist and returns null.
    return -1;
  }

  @Override
  public int getRowIdUpperBound() {
    // With an upper bound of 0, a loop over row ids from 0 runs no iterations.
    return 0;
  }

  @Override
  public boolean isEmpty() {
    return true;
  }

  @Override
  public IAggregateStore getAggregates() {
    return null;
  }

  @Override
  public ICellSet getPartialCellSet(Collection<ILocation> scopes, Collection<String> measures) {
    // The result is null rather than another empty cellset, so callers must check for null before
    // using it.
    return null;
  }

  @Override
  public IDirectCellSetWriter createDirectCellSetWriter(
      ILocation scope, IAggregateStore aggregateStore) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IBufferedCellSetWriter createBufferedCellSetWriter(
      ILocation scope, String measure, int dataType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getHierarchyCount(int position) {
    // No position is valid because no location is stored, so this and the next two accessors throw
    // for any argument, including 0.
    throw new NullPointerException("No location stored at position " + position);
  }

  @Override
  public int getLevelDepth(int position, int hierarchyIdx) {
    throw new NullPointerException("No location stored at position " + position);
  }

  @Override
  public Object getCoordinate(int position, int hierarchyIdx, int levelIndex) {
    throw new NullPointerException("No location stored at position " + position);
  }
}
