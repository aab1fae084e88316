package com.ixdaro.activepivot.core.intf.api.query;

import java.util.Collection;
import java.util.Map;

/**
 * Base interface for basic queries using a map to identify coordinates. Measures would be different
 * according to the query that'll implement this interface.
 *
 * <pre>
 *   Take the example of the following pivot:
 *
 *              |            | Measure Aa | Measure Bb |
 *              |---------------------------------|
 *              | level value|              |       |
 *   coordinate | level value|    10        |  20   |
 *              | level value|              |       |
 *
 *  The "coordinates" attribute would itself be like the following:
 *  {composedLevel=composedLevelValue, simpleLevel=value}
 *
 *  Each part of the coordinate MUST be expressed as {hierarchy=member} if the hierarchy is single level
 *  or as {level=member} if the hierarchy is composed of more than one level.
 *  Each hierarchy must appear only once among the coordinates
 *  Only one measure will be expressed. If "measureName" is empty, the first measure of the
 *  pivot in the measure dimension will be used.
 *
 *  Test returns:
 *   "rows" : [[10],[20]]
 *   These 2 values are obtained with the loop:
 *   for date in date-hierarchy
 *     for currency in ccy-hierarchy
 *       getValue(measure,date,currency)
 *   end for
 *  </pre>
 *
 * @param <T> return type of the query
 */
public interface IMapQuery<T> extends IContextualQuery<T> {

	/**
	 * @return cube coordinates encoded as a list of maps (hierarchy -> member).
	 */
	Collection<Map<String, String>> getCoordinates();

	/**
	 * @return identifier of the pivot it should be executed on.
	 */
	String getPivotId();

}
