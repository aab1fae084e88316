package com.ixdaro.activepivot.core.intf.api.query;

import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;

import java.util.Collection;

/**
 * Query for selecting a value from a pivot.
 *
 * <pre>
 *
 * Take the example of the following pivot:
 *
 *            |            | Measure A | Measure B |
 *            |---------------------------------|
 *            | level value|              |       |
 * coordinate | level value|    10        |  20   |
 *            | level value|              |       |
 *
 * The "coordinates" attribute will look like the following map: {composedLevel=composedLevelValue, simpleLevel=value}.
 * Each part of the coordinate MUST be expressed as {hierarchy=value} if the hierarchy is single level
 * or as {level=value} if the hierarchy is composed of more than one level.
 * Each hierarchy must appear only once among the coordinates.
 *
 * If the measures attribute is left blank, all measures will be shown.
 *
 * Test returns:
 *  "rows" : [[10],[20]]
 *  These 2 values are obtained with the loop:
 *  for coordinate in coordinates
 *    for label in measures
 *       add value
 *    end for
 *  end for
 *
 * </pre>
 */
public interface IMapGetAggregatesQuery extends IMapQuery<ICellSet> {

	/**
	 * Plugin key of the default query plugin used for the execution
	 * of {@link IMapGetAggregatesQuery}.
	 */
	String PLUGIN_KEY = "MAP_GET_AGGREGATES";

	/**
	 * @return names of measures to retrieve for every location.
	 */
	Collection<String> getMeasureSelections();

}
