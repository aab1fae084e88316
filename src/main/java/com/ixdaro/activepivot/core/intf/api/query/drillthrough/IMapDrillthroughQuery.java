package com.ixdaro.activepivot.core.intf.api.query.drillthrough;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.query.IMapQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.tech.core.api.query.IListQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Drillthrough query retrieving the drillthrough info for a list of coordinate and one measure.
 *
 *<pre>
 *
 * Take the example of the following pivot:
 *
 *            |            | Measure A | Measure B |
 *            |---------------------------------|
 *            | value      |       A0  |    B0     |
 *            | value      |      ...  |           |
 *  coordinate| value      |    db_i   |    dbm_j  |
 *            | value      |      ...  |           |
 *            | value      |       Ac  |    Bc     |
 *
 * Drillthrough query will return for query "coordinate":"composed1[coordinateHierarchyComposed]=value", "measure":"Measure A" the rows:
 * [db_0], [db_1], ... ,[db_i]
 *
 * </pre>
 */
public interface IMapDrillthroughQuery extends IListQuery<IDrillthroughRow>, IMapQuery<List<IDrillthroughRow>> {

	/** The plugin key to identify map drillthrough queries. */
	String PLUGIN_KEY = "MAP_DRILLTHROUGH";

	/**
	 * @return measure requested.
	 */
	String getMeasure();

	/**
	 * @return <code>true</code> if the measure values should be formatted.
	 */
	boolean getIsFormatted();

	/**
	 * @return new builder
	 */
	static MapDrillthroughQueryBuilder builder() {
		// Each call returns a fresh builder, so builders are never shared between callers.
		return new MapDrillthroughQueryBuilder();
	}

	/**
	 * Builder for the {@link IMapDrillthroughQuery}.
	 */
	final class MapDrillthroughQueryBuilder {
		/**
		 * Fields left unset stay null when build() is called; no value is checked here.
		 */
		private String pivotId;
		private Collection<Map<String, String>> coordinates;
		private List<? extends IContextValue> contextValues;
		private String measure;
		/**
		 * Values are formatted unless the caller turns it off, matching the two-argument
		 * MapDrillthroughQuery constructor.
		 */
		private boolean isFormatted = true;
		/**
		 * Defaults of 0 and -1 are the same ones the short MapDrillthroughQuery constructor passes
		 * to AListQuery, so a builder with only pivotId and coordinates set yields an equivalent
		 * query.
		 */
		private int firstResult = 0;
		private int maxResults = -1;

		/**
		 * @return an {@link IMapDrillthroughQuery} given the current configuration.
		 */
		public IMapDrillthroughQuery build() {
			// The collections are passed by reference; changing them after build() is visible
			// through the built query.
			return new MapDrillthroughQuery(
					pivotId,
					coordinates,
					contextValues,
					measure,
					isFormatted,
					firstResult,
					maxResults);
		}

		/**
		 * Setters overwrite any earlier value and return this, so calls can be chained in any
		 * order and the last one wins.
		 */
		public MapDrillthroughQueryBuilder pivotId(final String pivotId) {
			this.pivotId = pivotId;
			return this;
		}

		public MapDrillthroughQueryBuilder coordinates(final Collection<Map<String, String>> coordinates) {
			this.coordinates = coordinates;
			return this;
		}

		public MapDrillthroughQueryBuilder contextValues(final List<? extends IContextValue> contextValues) {
			this.contextValues = contextValues;
			return this;
		}

		public MapDrillthroughQueryBuilder measure(final String measure) {
			this.measure = measure;
			return this;
		}

		public MapDrillthroughQueryBuilder isFormatted(final boolean isFormatted) {
			this.isFormatted = isFormatted;
			return this;
		}

		public MapDrillthroughQueryBuilder firstResult(final int firstResult) {
			this.firstResult = firstResult;
			return this;
		}

		public MapDrillthroughQueryBuilder maxResults(final int maxResults) {
			this.maxResults = maxResults;
			return this;
		}
	}
}
