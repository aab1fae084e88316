/*
 * Wraps a cell set together with a list of aggregate query plans. Every cell set method forwards
 * unchanged to the wrapped result, so callers read cells, locations and coordinates exactly as
 * from that set. Code aware of IWithQueryPlans can also fetch the plans. Neither object is copied
 * or checked; both are kept as passed in.
 */
package com.ixdaro.activepivot.core.impl.internal.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.location.IIndexProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSetProcedure;
import com.ixdaro.activepivot.core.intf.internal.cellset.IWithQueryPlans;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IQueryPlan;

import java.util.List;
import java.util.Set;

/**
 * Implementation for {@link IWithQueryPlans}.
 *
 * @see IWithQueryPlans
 */
public class CellSetWithPlans implements ICellSet, IWithQueryPlans {

	/**
	 * The real result.
	 */
	protected final ICellSet result;

	/**
	 * The aggregate query plans.
	 */
	protected final List<IQueryPlan> queryPlans;

	/**
	 * Constructor.
	 *
	 * @param result     The result query.
	 * @param queryPlans The aggregate query plans.
	 */
	public CellSetWithPlans(ICellSet result, List<IQueryPlan> queryPlans) {
		// A null result is accepted here, but then every delegated call below throws
		// NullPointerException.
		this.result = result;
		// The caller's list reference is kept, so later changes the caller makes to it show
		// through getQueryPlans.
		this.queryPlans = queryPlans;
	}

	@Override
	public List<IQueryPlan> getQueryPlans() {
		// Returns the stored list itself, not a copy.
		return this.queryPlans;
	}

	@Override
	public void forEachCell(ICellProcedure procedure) {
		this.result.forEachCell(procedure);
	}

	@Override
	public void forEachCell(ICellProcedure procedure, String... selectedMeasures) {
		this.result.forEachCell(procedure, selectedMeasures);
	}

	@Override
	public void forEachLocation(ICellSetProcedure procedure, String... selectedMeasures) {
		this.result.forEachLocation(procedure, selectedMeasures);
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		this.result.forEachLocation(procedure);
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		this.result.forEachLocation(procedure);
	}

	/**
	 * Emptiness reflects only the wrapped cells: a set that has plans but no cells still reports
	 * empty.
	 */
	@Override
	public boolean isEmpty() {
		return this.result.isEmpty();
	}

	@Override
	public Set<ILocation> getLocations() {
		return this.result.getLocations();
	}

	@Override
	public Object getCellValue(ILocation location, String measureUid) {
		return this.result.getCellValue(location, measureUid);
	}

	@Override
	public Object getCellValue(int locationIndex, String measureUid) {
		return this.result.getCellValue(locationIndex, measureUid);
	}

	@Override
	public ILocation getLocation(int locationIndex) {
		return this.result.getLocation(locationIndex);
	}

	/**
	 * Row ids and their upper bound are the wrapped set's own, so they index the same rows as the
	 * other index-based methods here.
	 */
	@Override
	public int getRowId(ILocation location) {
		return this.result.getRowId(location);
	}

	@Override
	public int getRowIdUpperBound() {
		return this.result.getRowIdUpperBound();
	}

	@Override
	public String[] availableMeasures() {
		return this.result.availableMeasures();
	}

	@Override
	public int getLocationCount() {
		return this.result.getLocationCount();
	}

	@Override
	public int getHierarchyCount(int locationIndex) {
		return this.result.getHierarchyCount(locationIndex);
	}

	@Override
	public int getLevelDepth(int locationIndex, int hierarchyOrdinal) {
		return this.result.getLevelDepth(locationIndex, hierarchyOrdinal);
	}

	@Override
	public Object getCoordinate(int locationIndex, int hierarchyOrdinal, int levelOrdinal) {
		return this.result.getCoordinate(locationIndex, hierarchyOrdinal, levelOrdinal);
	}

	@Override
	public String toString() {
		// Printing shows only the wrapped result; the query plans do not appear in the text.
		return this.result.toString();
	}
}
