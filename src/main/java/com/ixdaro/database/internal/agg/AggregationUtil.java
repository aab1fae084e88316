package com.ixdaro.database.internal.agg;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.aggregation.api.IMultiSourceAggregationFunction;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.IMultiFieldAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.impl.MultiFieldAggregatedElement;
import com.ixdaro.tech.aggregation.internal.element.impl.SingleFieldAggregatedElement;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.types.FieldTypeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Static factories and checks for aggregations that are sent to a database.
 */
public class AggregationUtil {
  private AggregationUtil() {}

  /**
   * Create an aggregation with a single source.
   */
  public static SingleFieldAggregatedElement createAggregation(
      String name, FieldPath field, int outputType, String pluginKey) {
    // The field path is turned into an expression, and the function is looked up by pluginKey in
    // the registry.
    return SingleFieldAggregatedElement.fromRegistry(
        name, DeprecatedDatabaseApi.getExpression(field), outputType, pluginKey);
  }

  /**
   * Create an aggregation with a multiple sources.
   */
  public static IMultiFieldAggregatedElement createAggregation(
      String name,
      List<FieldPath> fieldPaths,
      List<IFieldType> fieldTypes,
      int outputType,
      String pluginKey) {
    // The cast runs before the null check, so a key that resolves to a function that is not
    // multi-source fails with ClassCastException; only a missing key gives the message below.
    final IMultiSourceAggregationFunction function =
        Objects.requireNonNull(
            (IMultiSourceAggregationFunction) IGenericAggregationFunction.getFunction(pluginKey),
            () -> "No user defined aggregation function with key " + pluginKey);
    // Expressions and data types are passed in list order, so fieldPaths.get(i) must match
    // fieldTypes.get(i).
    return new MultiFieldAggregatedElement(
        name,
        fieldPaths.stream().map(DeprecatedDatabaseApi::getExpression).toList(),
        outputType,
        fieldTypes.stream().mapToInt(IFieldType::getUndictionarizedDataType).toArray(),
        function);
  }

  /**
   * Create a {@code COUNT} aggregation given its expected {@code name}.
   */
  public static SingleFieldAggregatedElement count(String name) {
    // Counts over the "contributors" field and outputs a long.
    return createAggregation(name, FieldPath.of("contributors"), Types.TYPE_LONG, "COUNT");
  }

  /**
   * Create a {@code COUNT} aggregation named {@code contributors.COUNT} as used in DirectQuery.
   */
  public static SingleFieldAggregatedElement count() {
    // This name must stay equal to the literal checked in enrichWithContributorsCount, or
    // duplicate counts would be added.
    return count("contributors.COUNT");
  }

  /**
   * Resolve the output field type of a DirectQuery aggregation.
   */
  public static IFieldType resolveOutputType(IAggregatedElement agg) {
    // Output types are always made nullable, since an aggregate can produce no value.
    final int outputType = agg.getDataType();
    return FieldTypeUtil.from(outputType).nullable(true).build();
  }

  /**
   * Validate that a collection has the expected number of elements.
   */
  public static void ensureInputColumnCount(List<?> fields, int expected) {
    // Caller input with the wrong count is an argument error, unlike ensureResultingColumnCount,
    // which throws IllegalStateException for bad results.
    if (fields.size() != expected) {
      throw new IllegalArgumentException(
          "Aggregation must have exactly "
              + expected
              + " columns but "
              + fields.size()
              + " were provided");
    }
  }

  /**
   * Validate that a collection of columns has the expected number of columns.
   */
  public static void ensureResultingColumnCount(List<IPositionalReader> fields, int expected) {
    // Fewer or more columns in the result than were requested means an internal inconsistency,
    // hence IllegalStateException.
    if (fields.size() != expected) {
      throw new IllegalStateException(
          "Aggregation must have received "
              + expected
              + " columns but instead received "
              + fields.size());
    }
  }

  /**
   * Add the {@link #count()} aggregation to the list of aggregations.
   */
  public static List<? extends IAggregatedElement> enrichWithContributorsCount(
      List<? extends IAggregatedElement> aggregations) {
    // Matches by name only, so any aggregation named "contributors.COUNT" counts as present,
    // whatever its function.
    final boolean hasCount =
        aggregations.stream().anyMatch(agg -> agg.getName().equals("contributors.COUNT"));

    if (hasCount) {
      // Returns the input list itself when a count is present, and a new list otherwise, so
      // callers must not count on getting a copy.
      return aggregations;
    } else {
      final List<IAggregatedElement> enrichedAggregations = new ArrayList<>(aggregations);
      // The count is appended last, so the positions of the existing aggregations are kept; for
      // example, [sum, max] becomes [sum, max, contributors.COUNT].
      enrichedAggregations.add(count());

      return enrichedAggregations;
    }
  }
}
