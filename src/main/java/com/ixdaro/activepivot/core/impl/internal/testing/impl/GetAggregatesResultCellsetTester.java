/*
 * Checks assertions on a get-aggregates query result by walking its underlying cells through
 * forEachCell callbacks, where returning true keeps the walk going and false stops it. Counters
 * and holders are atomic wrappers so the lambdas can write to them. Single-cell checks wrap the
 * matching cell in a CellByCoordinatesTester that receives the current delta, and coordinate-based
 * lookups go to a SimpleCellByCoordinatesTesterBuilder. A failed check throws AssertionError
 * naming the result's origin or the values seen.
 */
package com.ixdaro.activepivot.core.impl.internal.testing.impl;

import com.ixdaro.activepivot.core.impl.internal.testing.ICellSetTester;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Implementation of {@link ICellSetTester} for {@link GetAggregatesResultCellset}.
 *
 */
public class GetAggregatesResultCellsetTester implements ICellSetTester {

  /** The tested cell set. */
  public final GetAggregatesResultCellset target;

  /** The error message. */
  public static final String UNEXPECTED_SUCCESS_ERROR_MESSAGE = "Query should have failed but did not.";

  /** The delta used for approximate comparisons. */
  protected double delta = 0.001;

  /**
   * Constructor.
   *
   * @param aggregatesResultCellset The tested cell set.
   */
  public GetAggregatesResultCellsetTester(GetAggregatesResultCellset aggregatesResultCellset) {
    this.target = aggregatesResultCellset;
  }

  @Override
  public int getCellsCount() {
    // Each (location, measure, value) callback is one cell, so a location that carries two
    // measures counts twice.
    final AtomicInteger count = new AtomicInteger(0);
    this.target.underlying.forEachCell((location, measure, value) -> {
      count.incrementAndGet();
      return true;
    });
    return count.get();
  }

  @Override
  public ICellTester hasOnlyOneCell() {
    this.hasCellCountOf(1);
    final AtomicReference<ICellTester> testerRef = new AtomicReference<>();
    // Returning false stops the walk at the first cell, so only that cell is wrapped; the count
    // check just above is what makes it the only one.
    this.target.underlying.forEachCell((location, measure, value) -> {
      testerRef.set(new CellByCoordinatesTester(this.target, location, measure, value));
      return false;
    });

    final ICellTester tester = testerRef.get();
    // The delta is copied into the cell tester at this point, so a later withDelta on this object
    // does not reach it.
    tester.withDelta(this.delta);
    return tester;
  }

  @Override
  public ICellTester hasOnlyOneCellHavingInItsCoordinates(Object expectedCoordinate) {
    final AtomicReference<ILocation> foundLocation = new AtomicReference<>(null);
    final AtomicReference<String> foundMeasure = new AtomicReference<>(null);
    final AtomicReference<Object> foundValue = new AtomicReference<>(null);
    this.target.underlying.forEachCell((location, measure, value) -> {
      // Every level of every hierarchy is scanned and each equal coordinate counts as a match. So
      // the coordinate appearing at two levels of one location, or one location carrying two
      // measures, also fails as multiple cells.
      for (int hierarchyIndex = 0; hierarchyIndex < location.getHierarchyCount(); hierarchyIndex++) {
        final int maxLevelDepth = location.getLevelDepth(hierarchyIndex);
        for (int levelIndex = 0; levelIndex < maxLevelDepth; levelIndex++) {
          final Object coordinate = location.getCoordinate(hierarchyIndex, levelIndex);
          if (Objects.equals(coordinate, expectedCoordinate)) {
            if (foundLocation.get() != null) {
              throw new AssertionError(
                  this.target.getOrigin()
                      + " has multiple cells containing the coordinate "
                      + expectedCoordinate
                      + ", it should have only one. The CellSet is "
                      + this.target
                      + ".");
            }
            foundLocation.set(location);
            foundMeasure.set(measure);
            foundValue.set(value);
          }
        }
      }
      return true;
    });
    // Reached only when the whole walk found no match.
    if (foundLocation.get() == null) {
      throw new AssertionError(
          this.target.getOrigin()
              + " has no cell containing the coordinate "
              + expectedCoordinate
              + ", it should have one. The CellSet is "
              + this.target
              + ".");
    }
    final CellByCoordinatesTester tester = new CellByCoordinatesTester(this.target, foundLocation.get(), foundMeasure.get(), foundValue.get());
    tester.withDelta(this.delta);
    return tester;
  }

  @Override
  public ICellByCoordinatesTesterBuilder hasOnlyOneCellWith() {
    // The builder gets the delta as it stands now; later withDelta calls on this tester do not
    // change it.
    return new SimpleCellByCoordinatesTesterBuilder(this.target, this.delta);
  }

  @Override
  public ICellSetTester hasValues(final Object... values) {
    this.hasCellCountOf(values.length);

    // a map containing the values of the cellSet and keeping the number of these values
    // in order to ensure that a value is not found several times in the cellset
    final TreeMap<Object, Integer> cellSetMap = new TreeMap<>();
    // Builds a multiset of cell values: the key is the value and the count is how many cells hold
    // it. TreeMap orders keys naturally, which lets ceilingKey and floorKey find the nearest
    // neighbours of an expected number.
    this.target.underlying.forEachCell((location, measure, value) -> {
      if (cellSetMap.containsKey(value)) {
        cellSetMap.computeIfPresent(value, (cellValue, previousCount) -> previousCount + 1);
      } else {
        cellSetMap.put(value, 1);
      }
      return true;
    });

    for (final Object value : values) {
      // A string must be present exactly as a key; numbers go on to the nearest-key search.
      if (value instanceof String && cellSetMap.get(value) == null) {
        throw new AssertionError(
            "Invalid value. Couldn't find the value " + value + " in CellSet : " + cellSetMap.keySet() + ".");
      }

      // ceilingKey is the smallest key at or above the value and floorKey the largest at or below
      // it; both are null once every key has been consumed.
      final Object closestHigherKey = cellSetMap.ceilingKey(value);
      final Object closestLowerKey = cellSetMap.floorKey(value);

      final Object closestKey;
      // Picks the nearer neighbour, and on equal distance the higher key wins because the
      // comparison is strict. Example with cells {10.0, 20.0} and expected 9.9995: floorKey is
      // null, so 10.0 is chosen, and it passes the check below with a difference of 0.0005 under
      // the default delta of 0.001.
      if (closestHigherKey instanceof String) {
        closestKey = closestHigherKey;
      } else if (closestLowerKey == null) {
        closestKey = closestHigherKey;
      } else if (closestHigherKey == null) {
        closestKey = closestLowerKey;
      } else if (closestHigherKey instanceof Number) {
        final var numberClosestHigherKey = (Number)closestHigherKey;
        assert value instanceof Number;
        closestKey = Math.abs(((Number) closestLowerKey).doubleValue() - ((Number) value).doubleValue())
            < Math.abs(numberClosestHigherKey.doubleValue() - ((Number) value).doubleValue())
            ? closestLowerKey
            : closestHigherKey;
      } else {
        closestKey = Math.abs(((Double) closestLowerKey).doubleValue() - ((Double) value).doubleValue())
            < Math.abs(((Double) closestHigherKey).doubleValue() - ((Double) value).doubleValue())
            ? closestLowerKey
            : closestHigherKey;
      }

      // Both neighbours are null only when earlier expected values have already consumed every
      // cell value.
      if (closestKey == null) {
        throw new AssertionError(
            "Invalid value. Couldn't find the value " + value + " in CellSet : " + cellSetMap.keySet() + ".");
      }

      // we test depending of the value that we looking for
      final BiPredicate<Object, Object> numberValidityPredicate = (v, k) -> {
        if (k instanceof Number && v instanceof Number) {
          final var numberKey = (Number) k;
          final var numberValue = (Number) v;
          return Math.abs(numberValue.doubleValue() - numberKey.doubleValue()) <= this.delta;
        }
        return false;
      };
      // Strings match if equal; otherwise both are parsed as doubles and compared within delta. A
      // string that does not parse raises IxdaRoRuntimeException rather than an assertion failure.
      final BiPredicate<Object, Object> stringValidityPredicate = (v, k) -> {
        if (k instanceof String && v instanceof String) {
          final var stringKey = (String) k;
          final var stringValue = (String) v;
          if (v.equals(k)) {
            return true;
          }
          // parseDouble(String) may throw NumberFormatException
          final double doubleValue;
          try {
            doubleValue = Double.parseDouble(stringValue);
          } catch (NumberFormatException e) {
            throw new IxdaRoRuntimeException("The provided value isn't parsable to a double value : " + v, e);
          }
          final double doubleKey;
          try {
            doubleKey = Double.parseDouble(stringKey);
          } catch (NumberFormatException e) {
            throw new IxdaRoRuntimeException("The provided key isn't parsable to a double value : " + k, e);
          }
          return Math.abs(doubleValue - doubleKey) <= this.delta;
        } else {
          return false;
        }
      };

      // A value passes when either predicate accepts it; a string paired with a number fails both.
      if (!stringValidityPredicate.test(value, closestKey) && !numberValidityPredicate.test(value, closestKey)) {
        if (value instanceof Number) {
          final var v = (Number) value;
          throw new AssertionError(
              "Invalid value. Couldn't find the value "
                  + value
                  + " in CellSet : "
                  + cellSetMap.keySet()
                  + ". No value between ["
                  + value
                  + ","
                  + (v.doubleValue() + this.delta)
                  + "].");
        } else if (value instanceof String) {
          final var v = (String) value;
          throw new AssertionError(
              "Invalid value. Couldn't find the value "
                  + value
                  + " in CellSet : "
                  + cellSetMap.keySet()
                  + ". No value between ["
                  + value
                  + ","
                  + (Double.parseDouble(v) + this.delta)
                  + "].");
        } else {
          throw new AssertionError(
              "Invalid value. Couldn't find the value "
                  + value
                  + " in CellSet : "
                  + cellSetMap.keySet()
                  + ". ");
        }
      }

      // once we found the value, we have to reduce the number of this value
      final int count = cellSetMap.get(closestKey);
      // Consumes one occurrence of the matched key, so a value expected twice needs two cells near
      // it. The key is removed when its count reaches zero, so later searches skip it.
      if (count > 1) {
        cellSetMap.replace(closestKey, count - 1);
      } else {
        cellSetMap.remove(closestKey);
      }
    }

    return this;
  }

  @Override
  public ICellSetTester withDelta(final double delta) {
    // Only testers and builders created after this call see the new delta.
    this.delta = delta;
    return this;
  }

  @Override
  public ICellTester hasFailed(Predicate<Exception> exceptionPredicate) {
    // This tester wraps a result that was obtained, so any expectation of failure is unmet and the
    // call always throws.
    throw new AssertionError(UNEXPECTED_SUCCESS_ERROR_MESSAGE);
  }

  @Override
  public String getHumanRepresentationOfCellSet() {
    final StringBuilder sb = new StringBuilder();
    // Writes one line per location that lists the value of every available measure, in the form
    // "location: , {m1=v1}, {m2=v2}".
    this.target.underlying.forEachLocation((location, rowId) -> {
      sb.append(location).append(": ");
      for (final String measure : this.target.underlying.availableMeasures()) {
        final Object value = this.target.underlying.getCellValue(location, measure);
        sb.append(", ").append("{").append(measure).append("=").append(value).append("}");
      }
      sb.append(System.lineSeparator());
      return true;
    });
    return sb.toString();
  }

  @Override
  public String getCellSetOrigin() {
    return this.target.getOrigin();
  }
}
