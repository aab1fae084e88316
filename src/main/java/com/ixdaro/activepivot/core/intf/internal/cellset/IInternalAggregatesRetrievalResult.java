package com.ixdaro.activepivot.core.intf.internal.cellset;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ILinearPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.MeasureSignature;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ExternalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** The engine's view of an {@link IAggregatesRetrievalResult}: it can be merged, reduced, joined. */
public interface IInternalAggregatesRetrievalResult
		extends IAggregatesRetrievalResult, IInternalIterableAggregatesRetrievalResult {

	/** @return whether the result holds at least one measure */
	boolean hasMeasure();

	/**
	 * @param rowId a row
	 * @param hierarchyIndex hierarchy index
	 * @param levelIndex level index
	 * @return the coordinate of the point at that row
	 */
	Object getCoordinate(int rowId, int hierarchyIndex, int levelIndex);

	/**
	 * @param location a point location
	 * @return its row, the point being added if the result does not hold it
	 */
	int mapLocation(ILocation location);

	/**
	 * Redeclared because both parent interfaces declare this method. This return type is a subtype
	 * of the one declared in IInternalIterableAggregatesRetrievalResult. Engine code can then
	 * merge, join or reduce the restricted view without a cast.
	 */
	@Override
	IInternalAggregatesRetrievalResult restrictToMeasures(String... selectedMeasures);

	/**
	 * Same narrowing for the measure-member overload. Both overloads must stay redeclared here so
	 * that either one returns the internal type.
	 */
	@Override
	IInternalAggregatesRetrievalResult restrictToMeasures(Collection<? extends IMeasureMember> selectedMeasures);

	/**
	 * Narrowed so that a transformed result can be fed straight into join, merge or a further
	 * reduce. Without this, callers would need a downcast from the public type.
	 */
	@Override
	IInternalAggregatesRetrievalResult transform(
			IMeasureMember measure, int[] underlyingMeasures, ITransformProcedure procedure);

	/**
	 * Narrowed for the same reason as transform. The reduced result is on the coarser location,
	 * and can still be merged or copied into a cell set as an internal result.
	 */
	@Override
	IInternalAggregatesRetrievalResult reduce(
			ILocation reducedLocation,
			IMeasureMember measure,
			int[] underlyingMeasures,
			IAggregationFunction aggregationFunction,
			ITransformProcedure transformProcedure);

	/**
	 * @param newScope a wider scope containing the current one
	 * @return the same points seen under the wider scope
	 */
	IInternalAggregatesRetrievalResult expandScope(IScopeLocation newScope);

	/**
	 * Aggregates the values of a linear post-processed measure on the points of a coarser location.
	 *
	 * @param reducedLocation the coarser location
	 * @param measure the measure
	 * @param postProcessor its post-processor, whose aggregation function is used
	 * @return the reduced result
	 */
	IInternalAggregatesRetrievalResult reduceLinearPostProcessedMeasure(
			IScopeLocation reducedLocation, MeasureSignature measure, ILinearPostProcessor postProcessor);

	/** @return a copy of the primitive (aggregated) measures of this result */
	IInternalAggregatesRetrievalResult clonePrimitives();

	/**
	 * Aggregates into this result the primitive measures of another result of the same scope.
	 *
	 * @param other the other result
	 */
	void mergePrimitiveResultsByAggregating(IAggregatesRetrievalResult other);

	/**
	 * @param location a coarser location
	 * @param measures primitive measures
	 * @return those measures aggregated on the points of the coarser location
	 */
	IInternalAggregatesRetrievalResult reducePrimitiveMeasures(
			IScopeLocation location, Collection<? extends IMeasureMember> measures);

	/**
	 * Writes the points and values of this result into a cell set.
	 *
	 * @param cellSet the cell set
	 */
	void copyInCellSet(IScopedCellSet cellSet);

	/**
	 * @param measure a post-processed measure
	 * @return a writer of the values of that measure on the points of this result's scope
	 */
	ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter(IMeasureMember measure);

	/**
	 * Joins this result with the results of external retrievals through analysis aggregation
	 * procedures.
	 *
	 * @param extendedLocation the location of the joined result
	 * @param prefetchLocation the location this result was retrieved on
	 * @param filter the filter of the retrieval
	 * @param pivot the cube version
	 * @param procedures the procedures
	 * @param results the external results, one per procedure
	 * @param measures the measures of the joined result
	 * @param managerUnderlyingMeasures the aggregated measures of the cube, by name
	 * @return the joined result
	 */
	IInternalAggregatesRetrievalResult join(
			IScopeLocation extendedLocation,
			IScopeLocation prefetchLocation,
			ICubeFilter filter,
			IActivePivotVersion pivot,
			IAnalysisAggregationProcedure<?>[] procedures,
			ExternalResult[] results,
			Collection<? extends IJoinMeasure> measures,
			Map<String, IAggregatedMeasure> managerUnderlyingMeasures);

	/**
	 * @param otherResult a result of the same scope
	 * @return a result holding the points and measures of both
	 */
	IInternalAggregatesRetrievalResult mergeByCopying(IAggregatesRetrievalResult otherResult);

	/**
	 * @param otherResults results of the same scope
	 * @return a result holding the points and measures of this one and of the others
	 */
	IInternalAggregatesRetrievalResult combineWith(List<? extends IAggregatesRetrievalResult> otherResults);

	/**
	 * @param measure a measure name
	 * @return whether the result held that measure, now removed
	 */
	boolean removeMeasure(String measure);

}
