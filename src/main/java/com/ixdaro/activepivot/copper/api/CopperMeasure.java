package com.ixdaro.activepivot.copper.api;

import com.ixdaro.activepivot.core.intf.api.copper.CopperElement;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevelCondition;
import com.ixdaro.activepivot.core.intf.api.copper.Publishable;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializablePredicate;
import com.ixdaro.tech.core.api.function.SerializableToDoubleFunction;
import com.ixdaro.tech.core.api.function.SerializableToFloatFunction;
import com.ixdaro.tech.core.api.function.SerializableToIntFunction;
import com.ixdaro.tech.core.api.function.SerializableToLongFunction;

/**
 * A calculated measure of a cube. Every method returns a new measure and leaves this one
 * unchanged; a measure reaches the cube once {@link #publish published}.
 */
public interface CopperMeasure extends CopperElement, Publishable<CopperMeasure> {

  /**
   * Evaluates this measure at the given levels, to be aggregated above them.
   *
   * @param levels the leaf levels
   * @return the builder choosing the aggregation
   */
  CopperMeasureToAggregateAbove per(CopperLevel... levels);

  /**
   * Evaluates this measure at the given levels, to be aggregated above them.
   *
   * @param levels the leaf levels
   * @return the builder choosing the aggregation
   */
  CopperMeasureToAggregateAbove per(LevelIdentifier... levels);

  /**
   * @param other the right operand
   * @return this measure plus the other
   */
  CopperTypableMeasure plus(CopperMeasure other);

  /**
   * @param other the right operand
   * @return this measure minus the other
   */
  CopperTypableMeasure minus(CopperMeasure other);

  /**
   * @param other the right operand
   * @return this measure divided by the other
   */
  CopperTypableMeasure divide(CopperMeasure other);

  /**
   * @param other the right operand
   * @return this measure multiplied by the other
   */
  CopperTypableMeasure multiply(CopperMeasure other);

  /**
   * Maps the value of this measure with a function writing into the result cell.
   *
   * @param mapper the function, reading this measure's value at index 0
   * @param type the literal type of the result (e.g. {@code "double"})
   * @return the mapped measure
   */
  CopperMeasure map(SerializableBiConsumer<IArrayReader, IWritableCell> mapper, String type);

  /**
   * @param mapper the function, reading this measure's value at index 0
   * @return the mapped measure, of type int
   */
  CopperMeasure mapToInt(SerializableToIntFunction<IArrayReader> mapper);

  /**
   * @param mapper the function, reading this measure's value at index 0
   * @return the mapped measure, of type long
   */
  CopperMeasure mapToLong(SerializableToLongFunction<IArrayReader> mapper);

  /**
   * @param mapper the function, reading this measure's value at index 0
   * @return the mapped measure, of type float
   */
  CopperMeasure mapToFloat(SerializableToFloatFunction<IArrayReader> mapper);

  /**
   * @param mapper the function, reading this measure's value at index 0
   * @return the mapped measure, of type double
   */
  CopperMeasure mapToDouble(SerializableToDoubleFunction<IArrayReader> mapper);

  /**
   * @param predicate the predicate, reading this measure's value at index 0
   * @return the mapped measure, of type boolean
   */
  CopperMeasure mapToBoolean(SerializablePredicate<IArrayReader> predicate);

  /**
   * Reads this measure at other locations: each shift replaces some levels of the queried location.
   *
   * @param shiftOperation the first shift
   * @param shiftOperations the other shifts
   * @return the shifted measure
   */
  CopperMeasure shift(CopperLevelsAt shiftOperation, CopperLevelsAt... shiftOperations);

  /**
   * Restricts this measure to the locations matching the condition.
   *
   * @param condition the condition on the levels
   * @return the filtered measure
   */
  CopperMeasure filter(CopperLevelCondition condition);

  /**
   * Reads this measure at the top of the given hierarchies.
   *
   * @param hierarchies the hierarchies
   * @return the total measure
   */
  CopperMeasure totalOn(CopperHierarchy... hierarchies);

  /**
   * Reads this measure at the grand total, except on the given hierarchies.
   *
   * @param hierarchies the hierarchies kept as queried
   * @return the marginal total measure
   */
  CopperMeasure grandTotalExcluding(CopperHierarchy... hierarchies);

  /**
   * Reads this measure {@code degree} levels above the queried one on the given hierarchy.
   *
   * @param hierarchy the hierarchy
   * @param degree the number of levels to go up
   * @return the parent value measure
   */
  CopperParentValueMeasure parentValueOn(CopperHierarchy hierarchy, int degree);

  /**
   * @param name the name of the measure in the cube
   * @return the named measure
   */
  CopperMeasure as(String name);

  /**
   * @param folder the folder of the measure
   * @return the measure in that folder
   */
  CopperMeasure withinFolder(String folder);

  /**
   * @param visible whether the measure is visible
   * @return the measure with that visibility
   */
  CopperMeasure isVisible(boolean visible);

  /**
   * @param formatter the formatter plugin key
   * @return the measure with that formatter
   */
  CopperMeasure withFormatter(String formatter);

  /**
   * @param measureGroup the measure group
   * @return the measure in that group
   */
  CopperMeasure withMeasureGroup(String measureGroup);

  /**
   * @param description the description of the measure
   * @return the measure with that description
   */
  CopperMeasure withDescription(String description);

  /**
   * @param aggregator the XMLA aggregator code
   * @return the measure with that aggregator
   */
  CopperMeasure withXmlaAggregator(int aggregator);
}
