package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationExpansionProcedure;
import com.ixdaro.activepivot.core.intf.api.query.result.IPointProcedure;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.ITypedColumnarTable;
import com.ixdaro.tech.records.api.IWritableRecord;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Aggregates retrieved on the point locations of a scope location that can be walked point by
 * point. The result is a table: a row per point, a column per measure (the column index is the
 * measure id).
 */
public interface IIterableAggregatesRetrievalResult extends ITypedColumnarTable {

	/** @return the scope location of the retrieval */
	ILocation getLocation();

	/** @return the mapping of the points of the result */
	IHierarchicalMapping getHierarchicalMapping();

	/** @return the filter the aggregates were retrieved under */
	ICubeFilter getFilter();

	/** @return the names of the measures of the result */
	Set<String> getMeasures();

	/** @return whether the result holds no point */
	boolean isEmpty();

	/**
	 * @param measure a measure name
	 * @return whether the result holds values for that measure
	 */
	boolean hasValuesForMeasure(String measure);

	/**
	 * @param measure a measure name
	 * @return the id (column) of the measure, a negative value if the result does not hold it
	 */
	int getMeasureId(String measure);

	/**
	 * @param measures measure names
	 * @param noMeasureHandler called with each measure the result does not hold (its id is then
	 *     negative)
	 * @return the ids of the measures, in the same order
	 */
	int[] getMeasureIds(List<String> measures, Consumer<String> noMeasureHandler);

	/**
	 * @param measures measure names
	 * @return the ids of the measures, in the same order
	 * @throws IllegalArgumentException if the result does not hold one of them
	 */
	default int[] getMeasureIds(final List<String> measures) throws IllegalArgumentException {
		// The handler throws on the first measure the result lacks, so this default never returns
		// an array holding a negative id.
		return getMeasureIds(
				measures,
				measure -> {
					// The message carries this result's string form so the failing retrieval can
					// be told apart from others.
					throw new IllegalArgumentException(
							"The measure " + measure + " is not part of the result " + this);
				});
	}

	/** The column of a name is the id of the measure of that name. */
	@Override
	default int getColumnIndex(final String columnName) {
		// A column name is a measure name here, so an unknown column yields a negative index
		// instead of an exception, and table readers must check for it.
		return getMeasureId(columnName);
	}

	/**
	 * @param measureIds ids of measures
	 * @return the format of the records holding the values of those measures, in that order
	 */
	IRecordFormat createRecordFormat(int... measureIds);

	/**
	 * Writes the values of some measures on a row into a record.
	 *
	 * @param rowId the row
	 * @param measureIds ids of the measures, the ith going into the ith field of the record
	 * @param measureValues the record
	 */
	void transferValues(int rowId, int[] measureIds, IWritableRecord measureValues);

	/**
	 * Runs the procedure on each point of the result until it returns {@code false}.
	 *
	 * @param procedure the procedure
	 */
	void forEachPoint(IPointProcedure procedure);

	/**
	 * Runs the procedure on each point holding a value for one of the measures, until it returns
	 * {@code false}.
	 *
	 * @param underlyingMeasures ids of measures
	 * @param procedure the procedure
	 */
	void forEachPoint(int[] underlyingMeasures, IPointProcedure procedure);

	/**
	 * Runs the procedure on each point holding a value for one of the measures, with the values of
	 * those measures, until it returns {@code false}.
	 *
	 * @param underlyingMeasures ids of measures
	 * @param procedure the procedure
	 */
	void forEachPoint(int[] underlyingMeasures, IValuesProcedure procedure);

	/**
	 * Runs the procedure on each value of the result until it returns {@code false}.
	 *
	 * @param procedure the procedure
	 */
	void forEachValue(IValueProcedure procedure);

	/**
	 * @param measure the measure of the new result
	 * @param underlyingMeasures ids of the measures the procedure reads
	 * @param procedure computes the value of the new measure on each point
	 * @return a result of the same points holding the new measure
	 */
	IAggregatesRetrievalResult transform(
			IMeasureMember measure, int[] underlyingMeasures, ITransformProcedure procedure);

	/**
	 * Aggregates the values of this result on the points of a coarser location.
	 *
	 * @param reducedLocation the coarser location
	 * @param measure the measure of the new result
	 * @param underlyingMeasures ids of the measures the procedure reads
	 * @param aggregationFunction aggregates the transformed values of the points of each point of
	 *     the new result
	 * @param transformProcedure computes the value to aggregate on each point of this result
	 * @return the reduced result
	 */
	IAggregatesRetrievalResult reduce(
			ILocation reducedLocation,
			IMeasureMember measure,
			int[] underlyingMeasures,
			IAggregationFunction aggregationFunction,
			ITransformProcedure transformProcedure);

	/**
	 * @param hierarchies the hierarchies whose members expand the points
	 * @param expandScope the finer location to expand to
	 * @return the result whose points are the expansions of the points of this one
	 */
	IIterableAggregatesRetrievalResult expandResult(List<? extends IHierarchy> hierarchies, ILocation expandScope);

	/**
	 * @param hierarchies the hierarchies whose members expand the points
	 * @param expandScope the finer location to expand to
	 * @param filter the filter on the members of the expansions
	 * @return the result whose points are the expansions of the points of this one
	 */
	IIterableAggregatesRetrievalResult expandResult(
			List<? extends IHierarchy> hierarchies, ILocation expandScope, ICubeFilter filter);

	/**
	 * @param hierarchies the hierarchies whose members expand the points
	 * @param expandScope the finer location to expand to
	 * @param expansionProcedure computes the members of the levels it expands
	 * @return the result whose points are the expansions of the points of this one
	 */
	IIterableAggregatesRetrievalResult expandResult(
			List<? extends IHierarchy> hierarchies,
			ILocation expandScope,
			ILocationExpansionProcedure expansionProcedure);

	/**
	 * @param hierarchies the hierarchies whose members expand the points
	 * @param expandScope the finer location to expand to
	 * @param filter the filter on the members of the expansions
	 * @param expansionProcedure computes the members of the levels it expands
	 * @return the result whose points are the expansions of the points of this one
	 */
	IIterableAggregatesRetrievalResult expandResult(
			List<? extends IHierarchy> hierarchies,
			ILocation expandScope,
			ICubeFilter filter,
			ILocationExpansionProcedure expansionProcedure);

	/**
	 * Counts the values of a result: the number of its points times the number of measures (the
	 * result is walked).
	 *
	 * @param result a result
	 * @param measures names of the measures counted
	 * @return the size of the result
	 */
	static int computeSize(final IIterableAggregatesRetrievalResult result, final List<String> measures) {
		// A one-slot array holds the count because the lambda below may only capture effectively
		// final locals, and it has to mutate the counter.
		final int[] pointCount = new int[1];
		// Every point is walked, so the cost grows with the number of points rather than being
		// read from a stored size.
		result.forEachPoint(
				(point, rowId) -> {
					pointCount[0]++;
					// Returning true on every point keeps forEachPoint from stopping early, so no
					// point is missed in the count.
					return true;
				});
		// Each point counts once per listed measure, whether or not it holds a value for it, and
		// the names are not checked against the result. For example, 100 points and 3 measures
		// give 300. An empty result or an empty list gives 0.
		return pointCount[0] * measures.size();
	}

}
