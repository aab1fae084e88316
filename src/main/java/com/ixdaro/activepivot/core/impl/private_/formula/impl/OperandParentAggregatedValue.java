/*
 * Builds, for each evaluated location, the value of a named measure at that location's parent
 * along one hierarchy. The constructor takes the measure name from the first parameter and hands
 * the second to the superclass, then builds a ParentPrefetcher for that measure and hierarchy.
 * evaluate computes the parent location, reads the cube filter from the pivot's current context,
 * and wraps both in an OperandParentAggregatedValueData. The read happens later, in getValues,
 * against the scoped aggregates that the prefetcher is expected to have gathered.
 * getContextDependencies adds ISubCubeProperties to the measure's own dependencies.
 */
package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.ParentPrefetcher;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Operand for parent aggregated value.
 * 
 */
public class OperandParentAggregatedValue extends AAxisDependentOperand {

	/** Class logger. */
	protected final static Logger logger = MessagesCore.getLogger(OperandParentAggregatedValue.class);

	/** Type of plugin. */
	public final static String PLUGIN_TYPE = "parentAggregatedValue";

	/** Name of the measure. */
	protected final String measureName;

	/** The scope prefetcher. */
	protected final IPrefetcher<?> scopePrefetcher;

	/**
	 * Constructor.
	 * 
	 * @param pivotReference 	pivot reference
	 * @param measuresProvider  measures provider
	 * @param parameters 		parameters
	 * @throws IxdaRoException in case of parameters error
	 */
	public OperandParentAggregatedValue(final IActivePivot pivotReference, final IMeasuresProvider measuresProvider, final List<String> parameters) throws IxdaRoException {
		// The second parameter is parsed by the superclass with ParseLevelOption.UNNEEDED, and
		// hierarchyInfo is then available for the prefetcher and for evaluate.
		super(pivotReference, measuresProvider, parameters.get(1), ParseLevelOption.UNNEEDED);

		this.measureName = parameters.get(0);
		// The prefetcher asks only for this one measure on the parent along hierarchyInfo, so
		// getValues can look up the parent row in the scope it receives.
		this.scopePrefetcher = new ParentPrefetcher(measuresProvider, Collections.singleton(this.measureName), this.hierarchyInfo);
	}

	@Override
	public IPrefetcher<?> getScopePrefetcher() {
		return this.scopePrefetcher;
	}

	@Override
	public IOperandData evaluate(final ILocation location, final IScopedAggregatesRetrievalResult scope) throws IxdaRoException {
		// The hierarchy ordinal is lowered by one before LocationUtil.parentLocation uses it; a
		// hierarchy with ordinal 3 gives index 2.
		final int hierarchyOrdinal = this.hierarchyInfo.getOrdinal() - 1;
		// The filter is read from the context on every call, so each data object keeps the filter
		// in force when it was built, and no value is read until getValues.
		return new OperandParentAggregatedValueData(LocationUtil.parentLocation(location, hierarchyOrdinal), scope, this.measureName, CubeFilter.getFromContext(this.pivotReference.get().getContext()));
	}

	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		// When the measure is found, its dependencies are copied into a new HashSet before
		// ISubCubeProperties is added, so the measure's own set is not changed; when it is not
		// found, a warning is logged and null is returned instead of a set.
		final IMeasureMember measure = getMeasure(this.measureName);
		if (measure != null) {
			final Set<Class<? extends IContextValue>> dependencies = new HashSet<>();
			dependencies.addAll(measure.getContextDependencies());
			dependencies.add(ISubCubeProperties.class);
			return dependencies;
		} else {
			OperandParentAggregatedValue.logger.log(Level.WARNING, "Formula operand could not find a measure with name " + this.measureName);
			return null;
		}
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	/** @return the measure name */
	public String getMeasureName() {
		return this.measureName;
	}

	/**
	 *  Operand data implementation for parent aggregated values.
	 *
	 */
	protected static class OperandParentAggregatedValueData implements IOperandData {
		/** The aggregation result. */
		protected final IScopedAggregatesRetrievalResult scope;
		/** Name of the measure. */
		protected final String measureName;
		/** Pattern to reach the parent location. */
		protected final ILocationPattern locationPattern;
		
		/** The provided filter. */
		protected final ICubeFilter filter;

		/**
		 * Constructor
		 * 
		 * @param parentRangeLoc 	the parent location
		 * @param scope             the filtered aggregation result
		 * @param measureName       name of the measure
		 * @param filter 			the provided filter
		 */
		public OperandParentAggregatedValueData(final ILocation parentRangeLoc, final IScopedAggregatesRetrievalResult scope, final String measureName, final ICubeFilter filter) {
			this.filter = filter;
			// A null parent location leaves the pattern null; getValues then yields a single null
			// value.
			this.locationPattern = parentRangeLoc != null ? parentRangeLoc.createRangeCoordPattern() : null;
			this.scope    = scope;
			this.measureName = measureName;
		}

		@Override
		public List<Object> getValues(final ILocation location) {

			// Each of these cases gives a one-element list holding null: no scope, an empty scope,
			// or a pattern left null because the parent location was null.
			if ((this.scope == null) || this.scope.isEmpty() || (this.locationPattern == null)) {
				return Collections.singletonList(null);
			} else {

				// Intersecting the stored pattern with the queried location gives the concrete
				// parent location of this cell, which is the row key below.
				final ILocation parentLocation = this.locationPattern.intersect(location);

				// Access the parent's value
				final IAggregatesRetrievalResult scopedResults = this.scope.getResult(this.locationPattern.getReference(), this.filter);
				if ((scopedResults == null) || scopedResults.isEmpty()) {
					return Collections.singletonList(null);
				} else {
					// The row comes from the parent location and the column from the measure name,
					// and the single cell at that row and column is the operand's value.
					final int rowId = scopedResults.getRow(parentLocation);
					final int columnId = scopedResults.getMeasureId(this.measureName);

					return Collections.singletonList(scopedResults.read(rowId, columnId));
				}
			}
		}
	}
}
