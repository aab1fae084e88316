package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregation;
import com.ixdaro.tech.aggregation.api.impl.AAggregationBinding;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.NegativeVector;

/**
 * A function computing the sum of the negative values of a column or of the elements of a vector
 * over a group of rows. Positive values contribute nothing to the aggregate.
 */
public class ShortFunction extends AAggregationFunction {

  private static final long serialVersionUID = 60_113L;

  /** The plugin key of the aggregation function. */
  public static final String PLUGIN_KEY = "SHORT";

  /** Constructor. */
  public ShortFunction() {
    super(PLUGIN_KEY);
  }

  @Override
  public String key() {
    // This is the same key that was passed to the super constructor.
    return PLUGIN_KEY;
  }

  @Override
  public int getAggregatedType(final int typeOfValue) {
    // Dictionarized sources are rejected before the switch, whatever their content type.
    if (Types.isDictionarized(typeOfValue)) {
      throw unsupportedSourceType(typeOfValue);
    }

    final int aggType;
    // Scalar numeric sources keep their own type, including whether they are nullable. OBJECT
    // sources are summed as nullable doubles. Vector types are always made nullable, so a group
    // without vectors can stay null. Any other content type is rejected.
    switch (ContentType.fromType(typeOfValue)) {
      case INTEGER -> {
        aggType = typeOfValue;
      }
      case LONG -> {
        aggType = typeOfValue;
      }
      case FLOAT -> {
        aggType = typeOfValue;
      }
      case DOUBLE -> {
        aggType = typeOfValue;
      }
      case OBJECT -> {
        // OBJECT values are summed as doubles. The nullable form allows a group without any values
        // to report null.
        aggType = Types.TYPE_DOUBLE_NULLABLE;
      }
      case INTEGER_ARRAY -> {
        // Only the nullability flag is changed. The vector's element type is kept as it is.
        aggType = Types.setNullable(typeOfValue);
      }
      case LONG_ARRAY -> {
        aggType = Types.setNullable(typeOfValue);
      }
      case FLOAT_ARRAY -> {
        aggType = Types.setNullable(typeOfValue);
      }
      case DOUBLE_ARRAY -> {
        aggType = Types.setNullable(typeOfValue);
      }
      default -> throw unsupportedSourceType(typeOfValue);
    }
    return aggType;
  }

  @Override
  public IAggregation createAggregation(final String fieldName, final int type) {
    // The aggregation is chosen from the aggregated type, not the source type. An OBJECT source
    // therefore gets ShortAggregationDoubleNullable.
    final int aggregatedType = getAggregatedType(type);

    switch (ContentType.fromType(aggregatedType)) {
      case INTEGER -> {
        // Nullability of the aggregated type selects the binding that skips null rows.
        return Types.isNullable(aggregatedType)
            ? new ShortAggregationIntNullable(fieldName, this, type)
            : new ShortAggregationInt(fieldName, this, type);
      }
      case LONG -> {
        return Types.isNullable(aggregatedType)
            ? new ShortAggregationLongNullable(fieldName, this, type)
            : new ShortAggregationLong(fieldName, this, type);
      }
      case FLOAT -> {
        return Types.isNullable(aggregatedType)
            ? new ShortAggregationFloatNullable(fieldName, this, type)
            : new ShortAggregationFloat(fieldName, this, type);
      }
      case DOUBLE -> {
        return Types.isNullable(aggregatedType)
            ? new ShortAggregationDoubleNullable(fieldName, this, type)
            : new ShortAggregationDouble(fieldName, this, type);
      }
      // All vector kinds share one aggregation. Their element type comes from the aggregated type
      // passed on.
      case INTEGER_ARRAY, LONG_ARRAY, FLOAT_ARRAY, DOUBLE_ARRAY -> {
        return new ShortAggregationVector(fieldName, this, type, aggregatedType);
      }
      default -> throw unsupportedSourceType(type);
    }
  }

  /**
   * {@link com.ixdaro.tech.aggregation.api.IAggregation Aggregation} on long values that returns
   * the sum of the negative long values in a group.
   */
  protected static class ShortAggregationLong extends AAggregation<ShortFunction> {

    /**
     * Constructor.
     *
     * @param fieldName the name of the field
     * @param aggFun the function that created this aggregation
     * @param type the type of the column
     * @see AAggregation
     */
    public ShortAggregationLong(final String fieldName, final ShortFunction aggFun, final int type) {
      // The aggregated values are non-nullable longs, matching the non-nullable source.
      super(fieldName, aggFun, type, Types.TYPE_LONG);
    }

    @Override
    public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingLong(source, destination);
    }

    @Override
    public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingLong(source, destination);
    }
  }

  /**
   * {@link com.ixdaro.tech.aggregation.api.IAggregation Aggregation} on integer values that
   * returns the sum of the negative integer values in a group.
   */
  protected static class ShortAggregationInt extends AAggregation<ShortFunction> {

    /**
     * Constructor.
     *
     * @param fieldName the name of the field
     * @param aggFun the function that created the aggregation
     * @param type the type of the field
     * @see AAggregation
     */
    public ShortAggregationInt(final String fieldName, final ShortFunction aggFun, final int type) {
      super(fieldName, aggFun, type, Types.TYPE_INT);
    }

    @Override
    public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingInt(source, destination);
    }

    @Override
    public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingInt(source, destination);
    }
  }

  /**
   * {@link com.ixdaro.tech.aggregation.api.IAggregation Aggregation} on nullable long values
   * that returns the sum of the negative values in a group, ignoring {@code null} values.
   */
  protected static class ShortAggregationLongNullable extends AAggregation<ShortFunction> {

    /**
     * Constructor.
     *
     * @param fieldName the name of the field
     * @param aggFun the function that created the aggregation
     * @param type the type of the field
     * @see AAggregation
     */
    public ShortAggregationLongNullable(
        final String fieldName, final ShortFunction aggFun, final int type) {
      super(fieldName, aggFun, type, Types.TYPE_LONG_NULLABLE);
    }

    @Override
    public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingLongNullable(source, destination);
    }

    @Override
    public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingLongNullable(source, destination);
    }
  }

  /**
   * {@link com.ixdaro.tech.aggregation.api.IAggregation Aggregation} on nullable integer values
   * that returns the sum of the negative values in a group, ignoring {@code null} values.
   */
  protected static class ShortAggregationIntNullable extends AAggregation<ShortFunction> {

    /**
     * Constructor.
     *
     * @param fieldName the name of the field
     * @param aggFun the function that created the aggregation
     * @param type the type of the field
     * @see AAggregation
     */
    public ShortAggregationIntNullable(
        final String fieldName, final ShortFunction aggFun, final int type) {
      super(fieldName, aggFun, type, Types.TYPE_INT_NULLABLE);
    }

    @Override
    public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingIntNullable(source, destination);
    }

    @Override
    public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingIntNullable(source, destination);
    }
  }

  /**
   * {@link com.ixdaro.tech.aggregation.api.IAggregation Aggregation} on double values that
   * returns the sum of the negative values in a group.
   */
  protected static class ShortAggregationDouble extends AAggregation<ShortFunction> {

    /**
     * Constructor.
     *
     * @param fieldName the name of the field
     * @param aggFun the function that created the aggregation
     * @param type the type of the column
     * @see AAggregation
     */
    public ShortAggregationDouble(
        final String fieldName, final ShortFunction aggFun, final int type) {
      super(fieldName, aggFun, type, Types.TYPE_DOUBLE);
    }

    @Override
    public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingDouble(source, destination);
    }

    @Override
    public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingDouble(source, destination);
    }
  }

  /**
   * {@link com.ixdaro.tech.aggregation.api.IAggregation Aggregation} on float values that
   * returns the sum of the negative values in a group.
   */
  protected static class ShortAggregationFloat extends AAggregation<ShortFunction> {

    /**
     * Constructor.
     *
     * @param fieldName the name of the field
     * @param aggFun the function that created the aggregation
     * @param type the type of the column
     * @see AAggregation
     */
    public ShortAggregationFloat(
        final String fieldName, final ShortFunction aggFun, final int type) {
      super(fieldName, aggFun, type, Types.TYPE_FLOAT);
    }

    @Override
    public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingFloat(source, destination);
    }

    @Override
    public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingFloat(source, destination);
    }
  }

  /**
   * {@link com.ixdaro.tech.aggregation.api.IAggregation Aggregation} operation on double values
   * that returns the sum of the negative values in a group, ignoring {@code null} values.
   */
  protected static class ShortAggregationDoubleNullable extends AAggregation<ShortFunction> {

    /**
     * Constructor.
     *
     * @param fieldName the name of the field
     * @param aggFun the function that created the aggregation
     * @param type the type of the field
     * @see AAggregation
     */
    public ShortAggregationDoubleNullable(
        final String fieldName, final ShortFunction aggFun, final int type) {
      super(fieldName, aggFun, type, Types.TYPE_DOUBLE_NULLABLE);
    }

    @Override
    public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingDoubleNullable(source, destination);
    }

    @Override
    public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingDoubleNullable(source, destination);
    }
  }

  /**
   * {@link com.ixdaro.tech.aggregation.api.IAggregation Aggregation} operation on float values
   * that returns the sum of the negative values in a group, ignoring {@code null} values.
   */
  protected static class ShortAggregationFloatNullable extends AAggregation<ShortFunction> {

    /**
     * Constructor.
     *
     * @param fieldName the name of the field
     * @param aggFun the function that created the aggregation
     * @param type the type of the field
     * @see AAggregation
     */
    public ShortAggregationFloatNullable(
        final String fieldName, final ShortFunction aggFun, final int type) {
      super(fieldName, aggFun, type, Types.TYPE_FLOAT_NULLABLE);
    }

    @Override
    public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingFloatNullable(source, destination);
    }

    @Override
    public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
      return new ShortBindingFloatNullable(source, destination);
    }
  }

  /** {@link AAggregation Aggregation} over multiple values stored in vectors. */
  protected static class ShortAggregationVector extends AAggregation<ShortFunction> {
    /**
     * Constructor.
     *
     * @param fieldName the name of the field
     * @param aggFun the function that created the aggregation
     * @param type the type of values
     * @param avType the type of the aggregated values
     */
    public ShortAggregationVector(
        final String fieldName, final ShortFunction aggFun, final int type, final int avType) {
      // avType is the nullable vector type computed by getAggregatedType.
      super(fieldName, aggFun, type, avType);
    }

    @Override
    public IAggregationBinding bindSource(
        final IPositionalReader source, final IArrayWriter aggregates) {
      // Source rows still carry positive elements, so they go through the binding that keeps only
      // the negative parts.
      return new ShortBindingVector(source, aggregates);
    }

    @Override
    public IAggregationBinding bindAggregates(
        final IPositionalReader source, final IArrayWriter aggregates) {
      // Aggregates that are merged together already hold only negative parts. Merging them is a
      // plain vector sum, so a second negative filter is not applied.
      return new SumVectorAggregationBinding(source, aggregates);
    }
  }

  /** {@link IAggregationBinding Binding} for {@link ShortFunction}. */
  protected static class ShortBindingLong extends AAggregationBinding {
    /** Location of input values. */
    protected final IPositionalReader input;

    /** Location of output values. */
    protected final IArrayWriter output;

    /**
     * Constructor.
     *
     * @param input location of input values
     * @param output location of output values
     */
    protected ShortBindingLong(final IPositionalReader input, final IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(final int from, final int to) {
      // Copy starts a group's aggregate from a single row, so the value is clamped here just as in
      // aggregate. A row read as 7 writes 0 and a row read as -4 writes -4.
      output.writeLong(to, Math.min((long) 0, input.readLong(from)));
    }

    @Override
    public void aggregate(final int from, final int to) {
      output.addLong(to, Math.min((long) 0, input.readLong(from)));
    }

    @Override
    public void disaggregate(final int from, final int to) {
      // This undoes an earlier aggregate of the same row. It adds back the negation of the clamped
      // value, so a row read as -5 adds 5 and a positive row adds 0. The reverse step must clamp
      // exactly as aggregate does, or removing a positive row would wrongly lower the total.
      output.addLong(to, -Math.min((long) 0, input.readLong(from)));
    }
  }

  /** {@link IAggregationBinding Binding} for {@link ShortFunction}. */
  protected static class ShortBindingInt extends AAggregationBinding {
    /** Location of input values. */
    protected final IPositionalReader input;

    /** Location of output values. */
    protected final IArrayWriter output;

    /**
     * Constructor.
     *
     * @param input location of input values
     * @param output location of output values
     */
    protected ShortBindingInt(final IPositionalReader input, final IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(final int from, final int to) {
      // A positive value seeds the aggregate as 0, so later adds only ever accumulate the negative
      // part.
      output.writeInt(to, Math.min(0, input.readInt(from)));
    }

    @Override
    public void aggregate(final int from, final int to) {
      output.addInt(to, Math.min(0, input.readInt(from)));
    }

    @Override
    public void disaggregate(final int from, final int to) {
      // This is the reverse of aggregate. A row read as -3 adds 3 back to the total, and a row
      // read as 8 adds 0.
      output.addInt(to, -Math.min(0, input.readInt(from)));
    }
  }

  /** {@link IAggregationBinding Binding} for {@link ShortFunction}. */
  protected static class ShortBindingLongNullable extends AAggregationBinding {
    /** Location of input values. */
    protected final IPositionalReader input;

    /** Location of output values. */
    protected final IArrayWriter output;

    /**
     * Constructor.
     *
     * @param input location of input values
     * @param output location of output values
     */
    protected ShortBindingLongNullable(final IPositionalReader input, final IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(final int from, final int to) {
      if (input.isNull(from)) {
        // A null row seeds the aggregate as null rather than 0. Together with aggregate skipping
        // nulls, a group whose rows are all null stays null.
        output.write(to, null);
      } else {
        // Only non-null rows reach this point. The stored value is at most 0.
        output.writeLong(to, Math.min(0L, input.readLong(from)));
      }
    }

    @Override
    public void aggregate(final int from, final int to) {
      // Null rows are skipped. They contribute nothing and leave a null aggregate as it is.
      if (!input.isNull(from)) {
        output.addLong(to, Math.min(0L, input.readLong(from)));
      }
    }

    @Override
    public void disaggregate(final int from, final int to) {
      // The null check must match aggregate, or removing a null row would change the total.
      if (!input.isNull(from)) {
        output.addLong(to, -Math.min(0L, input.readLong(from)));
      }
    }
  }

  /** {@link IAggregationBinding Binding} for {@link ShortFunction}. */
  protected static class ShortBindingIntNullable extends AAggregationBinding {
    /** Location of input values. */
    protected final IPositionalReader input;

    /** Location of output values. */
    protected final IArrayWriter output;

    /**
     * Constructor.
     *
     * @param input location of input values
     * @param output location of output values
     */
    protected ShortBindingIntNullable(final IPositionalReader input, final IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(final int from, final int to) {
      if (input.isNull(from)) {
        // A null row seeds the aggregate as null.
        output.write(to, null);
      } else {
        output.writeInt(to, Math.min(0, input.readInt(from)));
      }
    }

    @Override
    public void aggregate(final int from, final int to) {
      if (!input.isNull(from)) {
        // Null rows are skipped.
        output.addInt(to, Math.min(0, input.readInt(from)));
      }
    }

    @Override
    public void disaggregate(final int from, final int to) {
      if (!input.isNull(from)) {
        // The null check mirrors aggregate.
        output.addInt(to, -Math.min(0, input.readInt(from)));
      }
    }
  }

  /** {@link IAggregationBinding Binding} for {@link ShortFunction}. */
  protected static class ShortBindingDouble extends AAggregationBinding {
    /** Location of input values. */
    protected final IPositionalReader input;

    /** Location of output values. */
    protected final IArrayWriter output;

    /**
     * Constructor.
     *
     * @param input location of input values
     * @param output location of output values
     */
    protected ShortBindingDouble(final IPositionalReader input, final IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(final int from, final int to) {
      // Math.min returns NaN when the input is NaN, so a NaN row makes the aggregate NaN.
      // Math.min(0d, -0d) is -0.0.
      output.writeDouble(to, Math.min(0d, input.readDouble(from)));
    }

    @Override
    public void aggregate(final int from, final int to) {
      output.addDouble(to, Math.min(0d, input.readDouble(from)));
    }

    @Override
    public void disaggregate(final int from, final int to) {
      // A row read as -2.5 adds 2.5 back. A positive row adds 0.0, so the total is unchanged.
      output.addDouble(to, -Math.min(0d, input.readDouble(from)));
    }
  }

  /** {@link IAggregationBinding Binding} for {@link ShortFunction}. */
  protected static class ShortBindingFloat extends AAggregationBinding {
    /** Location of input values. */
    protected final IPositionalReader input;

    /** Location of output values. */
    protected final IArrayWriter output;

    /**
     * Constructor.
     *
     * @param input location of input values
     * @param output location of output values
     */
    protected ShortBindingFloat(final IPositionalReader input, final IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(final int from, final int to) {
      // As with doubles, a NaN row makes the aggregate NaN, and a positive row seeds it with 0.
      output.writeFloat(to, Math.min(0f, input.readFloat(from)));
    }

    @Override
    public void aggregate(final int from, final int to) {
      output.addFloat(to, Math.min(0f, input.readFloat(from)));
    }

    @Override
    public void disaggregate(final int from, final int to) {
      output.addFloat(to, -Math.min(0f, input.readFloat(from)));
    }
  }

  /** {@link IAggregationBinding Binding} for {@link ShortFunction}. */
  protected static class ShortBindingDoubleNullable extends AAggregationBinding {
    /** Location of input values. */
    protected final IPositionalReader input;

    /** Location of output values. */
    protected final IArrayWriter output;

    /**
     * Constructor.
     *
     * @param input location of input values
     * @param output location of output values
     */
    protected ShortBindingDoubleNullable(final IPositionalReader input, final IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(final int from, final int to) {
      if (input.isNull(from)) {
        // A null row seeds a null aggregate, so a group made only of null rows reports null and
        // not 0.
        output.write(to, null);
      } else {
        output.writeDouble(to, Math.min(0d, input.readDouble(from)));
      }
    }

    @Override
    public void aggregate(final int from, final int to) {
      if (!input.isNull(from)) {
        // Null rows are skipped, so they neither add to nor reset the aggregate.
        output.addDouble(to, Math.min(0d, input.readDouble(from)));
      }
    }

    @Override
    public void disaggregate(final int from, final int to) {
      if (!input.isNull(from)) {
        // The null check mirrors aggregate, so every row that was added can be removed again.
        output.addDouble(to, -Math.min(0d, input.readDouble(from)));
      }
    }
  }

  /** {@link IAggregationBinding Binding} for {@link ShortFunction}. */
  protected static class ShortBindingFloatNullable extends AAggregationBinding {
    /** Location of input values. */
    protected final IPositionalReader input;

    /** Location of output values. */
    protected final IArrayWriter output;

    /**
     * Constructor.
     *
     * @param input location of input values
     * @param output location of output values
     */
    protected ShortBindingFloatNullable(final IPositionalReader input, final IArrayWriter output) {
      this.input = input;
      this.output = output;
    }

    @Override
    public void copy(final int from, final int to) {
      if (input.isNull(from)) {
        // A null row seeds the aggregate as null.
        output.write(to, null);
      } else {
        output.writeFloat(to, Math.min(0f, input.readFloat(from)));
      }
    }

    @Override
    public void aggregate(final int from, final int to) {
      if (!input.isNull(from)) {
        // Null rows contribute nothing.
        output.addFloat(to, Math.min(0f, input.readFloat(from)));
      }
    }

    @Override
    public void disaggregate(final int from, final int to) {
      if (!input.isNull(from)) {
        // The null check mirrors aggregate.
        output.addFloat(to, -Math.min(0f, input.readFloat(from)));
      }
    }
  }

  /** Binding for {@link ShortFunction} over {@link IVector vectors}. */
  public static class ShortBindingVector extends SumVectorAggregationBinding {

    /**
     * Constructor.
     *
     * @param input location of input values
     * @param output location of output values
     */
    public ShortBindingVector(final IPositionalReader input, final IArrayWriter output) {
      // Null handling, copying and merging come from the sum binding. This subclass only changes
      // how a source vector is filtered and combined.
      super(input, output);
    }

    @Override
    protected IVector sourceToAggregate(final IVector from) {
      // A missing vector stays missing, so no wrapper is built around null.
      if (from == null) {
        return null;
      } else {
        // The wrapper is a view over the source. Its elements read as min(0, element), so a source
        // [3, -2] is seen as [0, -2].
        return new NegativeVector(from);
      }
    }

    @Override
    protected boolean selfDisaggregate(final IVector from, final IVector to) {
      // A destination that is a NegativeVector wrapping this exact source object holds only that
      // source's own contribution. The check compares identity (==), not contents, so an equal but
      // distinct vector does not count as self-disaggregation.
      return (to instanceof final NegativeVector negativeVector)
          && (from == negativeVector.getUnderlying());
    }

    @Override
    protected void plus(final IVector from, final IVector to) {
      // Only the negative elements of the source are added. For from = [3, -2], the destination
      // gains [0, -2].
      to.plusNegativeValues(from);
    }

    @Override
    protected void minus(final IVector from, final IVector to) {
      // This is the inverse of plus. It removes only the negative elements that plus added.
      to.minusNegativeValues(from);
    }
  }
}
