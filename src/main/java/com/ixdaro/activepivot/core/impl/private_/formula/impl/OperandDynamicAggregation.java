package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.LeafLevelsPrefetcher;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This operand represents the formula
 * <code>x=dynamicAggregation(hierarchyDimension, measureName, aggregationFunctionName)</code>
 * function that takes the values of a measure for children of the given location, and aggregates
 * them according to a function to obtain a new aggregated value which is returned by the operand.
 * <p>
 * Descendants at the leaf level of the hierarchyDimension are considered for the aggregation, and
 * based on the given aggregationFunctionName, the operator aggregated value is returned.
 */
public class OperandDynamicAggregation extends AAxisDependentOperand {

	/** Class logger */
	protected final static Logger logger = MessagesCore.getLogger(OperandDynamicAggregation.class);

	/**
	 * @see AOperand#AOperand(IActivePivot, IMeasuresProvider, List)
	 */
	public final static String PLUGIN_TYPE = "dynamicAggregation";

	/**
	 * The name of the measure to use.
	 */
	protected final String measureName;

	/**
	 * The aggregation function.
	 */
	protected final IAggregationFunction aggregationFunction;

	/**
	 * The {@link IPrefetcher} used to prefetch this operator.
	 */
	protected final IPrefetcher<?> scopePrefetcher;

	/**
	 * Builds an {@link OperandDynamicAggregation}.
	 * 
	 * @param pivot
	 *            The pivot to which this operand belongs.
	 * @param measuresProvider
	 *            The provider of measures to which this operand must be notified.
	 * @param parameters
	 *            Description of the coordinate. This array is expected to have 3 values:
	 *            <ul>
	 *            <li>The 1st is the name of the hierarchy dimension to use.</li>
	 *            <li>The 2nd is the name of the measure to use.</li>
	 *            <li>The 3rd is the name of the {@link IAggregationFunction} to use.</li>
	 *            </ul>
	 * @throws IxdaRoException
	 *             If the hierarchy dimension used is unknown
	 */
	public OperandDynamicAggregation(final IActivePivot pivot,
			final IMeasuresProvider measuresProvider,
			final List<String> parameters) throws IxdaRoException {
		// Parameter order here is hierarchy, measure, function, unlike childAggregatedValues where
		// the measure comes first.
		this(pivot, measuresProvider, parameters.get(0), parameters.get(1), parameters.get(2));
	}

	/**
	 * Builds an {@link OperandDynamicAggregation} from its separate parameters.
	 */
	protected OperandDynamicAggregation(final IActivePivot pivot,
			final IMeasuresProvider measuresProvider,
			final String hierarchyDimensionNames,
			final String measureName,
			final String aggFun) throws IxdaRoException {
		super(pivot, measuresProvider, hierarchyDimensionNames, ParseLevelOption.IF_PRESENT);

		this.measureName = measureName;
		// The cast fails with ClassCastException if the named function is generic but not an
		// IAggregationFunction.
		this.aggregationFunction = (IAggregationFunction) IGenericAggregationFunction
				.getFunction(aggFun);

		// The prefetch is at the level parsed from the hierarchy parameter, so evaluate can read
		// the children at that level.
		this.scopePrefetcher = new LeafLevelsPrefetcher(
				pivot,
				measuresProvider,
				// The callee measures
				Collections.singleton(measureName),
				// The hierarchy to prefetch along
				Collections.singletonList(this.hierarchyInfo),
				// The level in the hierarchy for which we want the prefetch
				Collections.singletonList(this.levelInfo));

	}

	@Override
	public IPrefetcher<?> getScopePrefetcher() {
		return this.scopePrefetcher;
	}

	@Override
	public IOperandData evaluate(final ILocation location,
			final IScopedAggregatesRetrievalResult prefetchResults) throws IxdaRoException {
		// check the location depth
		final int locationDepth = LocationUtil.getDepth(location, this.hierarchyInfo);
		final IHierarchy hierarchy = getHierarchy(this.hierarchyInfo.getOrdinal());

		// if the location is a leaf we consider the value as associated to the queried location
		if (locationDepth == hierarchy.getLevels().size()) {
			// A null result from the prefetch is tolerated here: the data then returns a single
			// null value.
			return new OperandAggregatedValueData(prefetchResults.getResult(location,
					CubeFilter.getFromContext(this.pivotReference.get().getContext())),
					this.measureName);
		} else {
			// we consider the children as being associated to the queried location
			final ILocation childrenRangeLoc =
					InternalLocationUtil.createRangeLocation(this.pivotReference.get().getHierarchies(),
							Collections.singletonList(this.hierarchyInfo),
							Collections.singletonList(this.levelInfo),
							location);

			// aggregation after the prefetching
			final String reducedMeasureName = "aggregatedValue";
			// Unlike the leaf branch, this result is used without a null check, so a missing
			// prefetch result throws here.
			final IAggregatesRetrievalResult childrenResults = prefetchResults.getResult(
					childrenRangeLoc,
					CubeFilter.getFromContext(this.pivotReference.get().getContext()));
			// All children rows are reduced onto the queried location into one synthetic measure;
			// its name only has to match the one read back below.
			final IAggregatesRetrievalResult reducedResult = childrenResults.reduce(
					location,
					new SimpleMeasureMember(reducedMeasureName),
					childrenResults.getMeasureIds(List.of(this.measureName)),
					this.aggregationFunction,
					new TransformationProcedure());
			return new OperandAggregatedValueData(reducedResult, reducedMeasureName);
		}
	}

	@Override
	public Set<Class<? extends IContextValue>> getContextDependencies() {
		final IMeasureMember measure = getMeasure(this.measureName);
		if (measure != null) {
			final Set<Class<? extends IContextValue>> dependencies = new HashSet<>();
			dependencies.addAll(measure.getContextDependencies());
			dependencies.add(ISubCubeProperties.class);
			return dependencies;
		} else {
			OperandDynamicAggregation.logger.log(Level.WARNING,
					"Formula operand could not find a measure with name " + this.measureName);
			return null;
		}
	}

	@Override
	public String getType() {
		return OperandDynamicAggregation.PLUGIN_TYPE;
	}

	/**
	 * @return The name of the measure to use.
	 */
	public String getMeasureName() {
		return this.measureName;
	}

	/**
	 * {@link IMeasureMember} implementation to reduce in the cellset
	 */
	protected static class SimpleMeasureMember implements IMeasureMember {
		/**
		 * This member only names the reduced column; every other accessor throws, so it must not
		 * be handed to code that reads its properties.
		 */
		private static final long serialVersionUID = 1L;

		protected final String name;

		public SimpleMeasureMember(final String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public boolean isVisible() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getDataType() {
			// Declared as object type because the aggregation result may be of any type.
			return Types.TYPE_OBJECT;
		}

		@Override
		public Properties getProperties() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setProperties(final Properties properties) {
			throw new UnsupportedOperationException();
		}

		@Override
		public List<String> getContinuousQueryHandlerKeys() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Set<Class<? extends IContextValue>> getContextDependencies() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getFolder() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getDefaultFormatter() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getGroup() {
			throw new UnsupportedOperationException();
		}

		@Override
		public IMeasureMember clone() {
			throw new UnsupportedOperationException();
		}

		@Override
		public IHierarchyInfo getHierarchyInfo() {
			throw new UnsupportedOperationException();
		}

		@Override
		public ILevelInfo getLevelInfo() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setLevelInfo(final ILevelInfo info) {
			throw new UnsupportedOperationException();
		}

	}

	protected class TransformationProcedure extends PointListRetrievalResult.AObjectTransformationProcedure<Object> {
		@Override
		protected Object doTransform(
				final IPointLocationReader pointReader,
				final int rowId,
				final IRecordReader values) {
			// The reduced record holds only the one aggregated measure, so column 0 is its value.
			return values.read(0);
		}
	}
}
