package com.ixdaro.activepivot.copper.api;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.measure.CalculatedMeasure;
import com.ixdaro.activepivot.copper.private_.measure.ConstantValueMeasure;
import com.ixdaro.activepivot.copper.private_.measure.HierarchyValueMeasure;
import com.ixdaro.activepivot.copper.private_.measure.LevelValueMeasure;
import com.ixdaro.activepivot.copper.private_.measure.NamedMeasure;
import com.ixdaro.activepivot.copper.private_.operation.operator.ICopperOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToBooleanRecordMapOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToDoubleRecordMapOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToFloatRecordMapOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToIntRecordMapOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToLongRecordMapOperator;
import com.ixdaro.activepivot.copper.private_.operation.operator.ToObjectRecordMapOperator;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.copper.CopperLevel;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;
import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.function.SerializablePredicate;
import com.ixdaro.tech.core.api.function.SerializableToDoubleFunction;
import com.ixdaro.tech.core.api.function.SerializableToFloatFunction;
import com.ixdaro.tech.core.api.function.SerializableToIntFunction;
import com.ixdaro.tech.core.api.function.SerializableToLongFunction;
import java.util.Arrays;
import java.util.List;

/**
 * Entry point of the calculations on a cube: creates the measures the other calculations start
 * from. A calculation is published in the cube's description from
 * {@code withCalculations(context -> ...)}, with {@link CopperMeasure#publish}.
 */
public final class Copper {

  /**
   * Only the static factories are used; no instance exists.
   */
  private Copper() {}

  /**
   * @param name the name of a measure of the cube, or of a measure published before
   * @return that measure
   */
  public static CopperMeasure measure(final String name) {
    return new NamedMeasure(name);
  }

  /**
   * @param value a value (not null), typed after its class ({@link Integer} gives an int measure, ...)
   * @return the measure whose value is {@code value} at every location
   */
  public static CopperMeasure constant(final Object value) {
    // The literal type is looked up from the value's class, so a null value throws
    // NullPointerException here, before any measure is built.
    final ILiteralType literalType =
        LiteralType.getType(LiteralType.getLiteralPluginKey(value.getClass()));
    // A class with no literal type gives null; such a value becomes an object-typed measure
    // instead of failing.
    final int type = literalType == null ? Types.TYPE_OBJECT : literalType.getType();
    return ConstantValueMeasure.Factory.INSTANCE.create(null, value, type);
  }

  /**
   * @param level a level of the cube
   * @return the measure whose value is the member of that level in the queried location
   */
  public static CopperMeasure member(final CopperLevel level) {
    // A level not implementing the internal level interface throws ClassCastException; only its
    // identifier is kept.
    return LevelValueMeasure.Factory.INSTANCE.create(
        null, ((IInternalCopperLevel) level).getIdentifier());
  }

  /**
   * @param hierarchy a hierarchy of the cube
   * @return the measure whose value is the member of that hierarchy in the queried location
   */
  public static CopperMeasure member(final CopperHierarchy hierarchy) {
    // A hierarchy not implementing the internal hierarchy interface throws ClassCastException.
    return HierarchyValueMeasure.Factory.INSTANCE.create(null, (IInternalCopperHierarchy) hierarchy);
  }

  /**
   * Combines several measures into one with a function reading all their values.
   *
   * @param measures the measures, read by the function in this order
   * @return the step choosing the function
   */
  public static CopperCombination combine(final CopperMeasure... measures) {
    // Each measure is cast to the internal interface, so a CopperMeasure without that
    // implementation throws ClassCastException. The stream keeps the argument order, which gives
    // each measure its index in the function.
    return new CopperCombination(Arrays.stream(measures).map(IInternalCopperMeasure.class::cast).toList());
  }

  /**
   * Measures waiting for the function that combines them. The function reads the value of the
   * {@code i}-th measure at index {@code i}.
   */
  public static final class CopperCombination {

    private final List<IInternalCopperMeasure> measures;

    private CopperCombination(final List<IInternalCopperMeasure> measures) {
      // The list is kept as given, and every measure built from this combination reads it.
      // Stream.toList makes it unmodifiable.
      this.measures = measures;
    }

    /**
     * @param mapper writes the result from the values of the measures
     * @param type the literal type of the result (e.g. {@code "double"})
     * @return the combined measure
     */
    public CopperTypableMeasure map(
        final SerializableBiConsumer<IArrayReader, IWritableCell> mapper, final String type) {
      final int intType;
      try {
        // Only this variant takes its type as a string; the other map variants fix the type
        // through their operator.
        intType = LiteralType.checkAndGetType(type).getType();
      } catch (final RuntimeException e) {
        // A bad literal type is rethrown as a user error, keeping the message and cause.
        throw new UserErrorException(e.getMessage(), e);
      }
      return create(new ToObjectRecordMapOperator(mapper, intType));
    }

    /**
     * @param mapper computes the result from the values of the measures
     * @return the combined measure, of type int
     */
    public CopperTypableMeasure mapToInt(final SerializableToIntFunction<IArrayReader> mapper) {
      return create(new ToIntRecordMapOperator(mapper));
    }

    /**
     * @param mapper computes the result from the values of the measures
     * @return the combined measure, of type long
     */
    public CopperTypableMeasure mapToLong(final SerializableToLongFunction<IArrayReader> mapper) {
      return create(new ToLongRecordMapOperator(mapper));
    }

    /**
     * @param mapper computes the result from the values of the measures
     * @return the combined measure, of type float
     */
    public CopperTypableMeasure mapToFloat(final SerializableToFloatFunction<IArrayReader> mapper) {
      return create(new ToFloatRecordMapOperator(mapper));
    }

    /**
     * @param mapper computes the result from the values of the measures
     * @return the combined measure, of type double
     */
    public CopperTypableMeasure mapToDouble(final SerializableToDoubleFunction<IArrayReader> mapper) {
      return create(new ToDoubleRecordMapOperator(mapper));
    }

    /**
     * @param predicate computes the result from the values of the measures
     * @return the combined measure, of type boolean
     */
    public CopperTypableMeasure mapToBoolean(final SerializablePredicate<IArrayReader> predicate) {
      return create(new ToBooleanRecordMapOperator(predicate));
    }

    private CopperTypableMeasure create(final ICopperOperator operator) {
      // Every map variant ends here, so all combined measures share the default continuous query
      // handler settings.
      return CalculatedMeasure.Factory.INSTANCE.create(
          null, ContinuousQueryHandlerParameters.defaultSettings(), operator, this.measures, null);
    }
  }
}
