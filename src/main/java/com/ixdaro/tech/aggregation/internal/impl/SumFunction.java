/*
 * Implements the SUM aggregation. getAggregatedType maps a source type to a result type, and
 * createAggregation uses that result type to pick one of the nested aggregation classes; each of
 * those hands out a binding that ties a source reader to a destination writer. A binding works on
 * row positions: copy seeds a destination slot from a source row, aggregate adds a source row into
 * the slot, and disaggregate takes it back out. Int, long, float and double results each have a
 * plain variant and a nullable variant, and the nullable variants skip null rows. All array
 * results share one vector aggregation. Because aggregate only adds onto what a slot already
 * holds, a slot must be seeded by copy or otherwise initialised before it is aggregated into.
 */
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

/**
 * The sum aggregation function.
 * <p>
 * The supported content types are the numeric types, their array types and {@link ContentType#OBJECT}.
 * Dictionarized source types are not supported.
 * The result type is the input type (made nullable for array types), except for {@link ContentType#OBJECT}
 * which is returned as a {@link Types#TYPE_DOUBLE_NULLABLE}.
 *
 * @see Types
 */
public class SumFunction extends AAggregationFunction {
    /** Serial version UID. */
    private static final long serialVersionUID = 60113L;

    /** The key of the aggregation function. */
    public static final String PLUGIN_KEY = "SUM";

    /** Constructor. */
    public SumFunction() {
        // The same constant is passed to the parent and returned by key(), so both report
        // PLUGIN_KEY.
        super(PLUGIN_KEY);
    }

    @Override
    public String key() {
        return PLUGIN_KEY;
    }

    @Override
    public int getAggregatedType(int sourceType) {
        // This check runs before the content type is examined, so a dictionarized type is refused
        // whatever content type it carries.
        if (Types.isDictionarized(sourceType)) {
            throw unsupportedSourceType(sourceType);
        }

        final ContentType contentType = ContentType.fromType(sourceType);
        final int aggregatedType;
        // Scalar numeric types keep the exact source type, including its nullability. For example,
        // a non-nullable long stays a non-nullable long, and createAggregation later picks
        // SumAggregationLong for it.
        switch (contentType) {
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
                aggregatedType = sourceType;
                break;
            case INTEGER_ARRAY:
            case LONG_ARRAY:
            case FLOAT_ARRAY:
            case DOUBLE_ARRAY:
                // Array sums are made nullable whatever the nullability of the source array type.
                aggregatedType = Types.setNullable(sourceType);
                break;
            case OBJECT:
                // OBJECT sources are summed as nullable doubles. In createAggregation this result
                // falls into the DOUBLE branch and yields SumAggregationDoubleNullable, whose
                // bindings read each row with readDouble.
                aggregatedType = Types.TYPE_DOUBLE_NULLABLE;
                break;
            // Every content type not listed above is refused with the same error used for
            // dictionarized types.
            default:
                throw unsupportedSourceType(sourceType);
        }

        return aggregatedType;
    }

    @Override
    public IAggregation createAggregation(String sourceIdentifier, int sourceType) {
        // Validation is delegated to getAggregatedType, so an unsupported or dictionarized source
        // type throws here before any aggregation object is built.
        final int aggregatedType = getAggregatedType(sourceType);

        // The switch runs on the result type, not the source type, which is how OBJECT sources
        // reach the DOUBLE branch.
        final ContentType aggregatedContentType = ContentType.fromType(aggregatedType);
        final IAggregation aggregation;
        switch (aggregatedContentType) {
            case INTEGER:
                // The nullability of the result picks between the null-aware and plain variants.
                // For a nullable int source the result type equals the source type, so this branch
                // picks SumAggregationIntNullable.
                if (Types.isNullable(aggregatedType)) {
                    aggregation = new SumAggregationIntNullable(sourceIdentifier, this, sourceType);
                } else {
                    aggregation = new SumAggregationInt(sourceIdentifier, this, sourceType);
                }
                break;
            case LONG:
                if (Types.isNullable(aggregatedType)) {
                    aggregation = new SumAggregationLongNullable(sourceIdentifier, this, sourceType);
                } else {
                    aggregation = new SumAggregationLong(sourceIdentifier, this, sourceType);
                }
                break;
            case FLOAT:
                if (Types.isNullable(aggregatedType)) {
                    aggregation = new SumAggregationFloatNullable(sourceIdentifier, this, sourceType);
                } else {
                    aggregation = new SumAggregationFloat(sourceIdentifier, this, sourceType);
                }
                break;
            case DOUBLE:
                if (Types.isNullable(aggregatedType)) {
                    aggregation = new SumAggregationDoubleNullable(sourceIdentifier, this, sourceType);
                } else {
                    aggregation = new SumAggregationDouble(sourceIdentifier, this, sourceType);
                }
                break;
            case INTEGER_ARRAY:
            case LONG_ARRAY:
            case FLOAT_ARRAY:
            case DOUBLE_ARRAY:
                // The four array kinds share one aggregation. It receives the nullable result type
                // computed above instead of fixing its own type as the scalar classes do.
                aggregation = new SumAggregationVector(sourceIdentifier, this, sourceType, aggregatedType);
                break;
            // Throws for any result content type not handled above, so aggregation is always
            // assigned or the method fails.
            default:
                throw unsupportedSourceType(sourceType);
        }

        return aggregation;
    }

    /**
     * Sum aggregation for {@link Types#TYPE_LONG} type.
     *
     * @see SumFunction
     */
    protected static class SumAggregationLong extends AAggregation<SumFunction> {
        public SumAggregationLong(String id, SumFunction aggFun, int sourceType) {
            // The result type is fixed at TYPE_LONG, while sourceType is passed through unchanged
            // to the parent.
            super(id, aggFun, sourceType, Types.TYPE_LONG);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new SumBindingLong(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
            // This returns the same binding as bindSource. Adding partial sums together gives the
            // same total as adding the raw values, so merging aggregates needs no separate logic.
            return new SumBindingLong(source, destination);
        }
    }

    /**
     * Sum aggregation for {@link Types#TYPE_INT} type.
     *
     * @see SumFunction
     */
    protected static class SumAggregationInt extends AAggregation<SumFunction> {
        public SumAggregationInt(String id, SumFunction aggFun, int sourceType) {
            // The result type is fixed at TYPE_INT, so the matching binding keeps the sum in int
            // reads and adds.
            super(id, aggFun, sourceType, Types.TYPE_INT);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new SumBindingInt(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
            // Partial int sums are merged with the same add-based binding used for raw rows.
            return new SumBindingInt(source, destination);
        }
    }

    /**
     * Sum aggregation for {@link Types#TYPE_LONG_NULLABLE} type.
     *
     * @see SumFunction
     */
    protected static class SumAggregationLongNullable extends AAggregation<SumFunction> {
        public SumAggregationLongNullable(String id, SumFunction aggFun, int sourceType) {
            // This class is reached only for a nullable long source, because for LONG content the
            // result type equals the source type.
            super(id, aggFun, sourceType, Types.TYPE_LONG_NULLABLE);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new SumBindingLongNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
            // Partial results may themselves be null, so merging them uses the same null-skipping
            // binding.
            return new SumBindingLongNullable(source, destination);
        }
    }

    /**
     * Sum aggregation for {@link Types#TYPE_INT_NULLABLE} type.
     *
     * @see SumFunction
     */
    protected static class SumAggregationIntNullable extends AAggregation<SumFunction> {
        public SumAggregationIntNullable(String id, SumFunction aggFun, int sourceType) {
            // This class is reached for nullable int sources; its bindings leave the destination
            // untouched for null rows.
            super(id, aggFun, sourceType, Types.TYPE_INT_NULLABLE);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new SumBindingIntNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
            return new SumBindingIntNullable(source, destination);
        }
    }

    /**
     * Sum aggregation for {@link Types#TYPE_DOUBLE} type.
     *
     * @see SumFunction
     */
    protected static class SumAggregationDouble extends AAggregation<SumFunction> {
        public SumAggregationDouble(String id, SumFunction aggFun, int sourceType) {
            // Only a non-nullable double source leads here; OBJECT sources go to the nullable
            // double class instead.
            super(id, aggFun, sourceType, Types.TYPE_DOUBLE);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new SumBindingDouble(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
            // Merging partial double sums is the same addition as summing raw rows.
            return new SumBindingDouble(source, destination);
        }
    }

    /**
     * Sum aggregation for {@link Types#TYPE_FLOAT} type.
     *
     * @see SumFunction
     */
    protected static class SumAggregationFloat extends AAggregation<SumFunction> {
        public SumAggregationFloat(String id, SumFunction aggFun, int sourceType) {
            // Float sums stay in float precision rather than being widened, because the result
            // type equals the source type.
            super(id, aggFun, sourceType, Types.TYPE_FLOAT);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new SumBindingFloat(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
            return new SumBindingFloat(source, destination);
        }
    }

    /**
     * Sum aggregation for {@link Types#TYPE_DOUBLE_NULLABLE} type.
     *
     * @see SumFunction
     */
    protected static class SumAggregationDoubleNullable extends AAggregation<SumFunction> {
        public SumAggregationDoubleNullable(String id, SumFunction aggFun, int sourceType) {
            // Reached both by nullable double sources and by OBJECT sources, whose result type
            // getAggregatedType sets to TYPE_DOUBLE_NULLABLE.
            super(id, aggFun, sourceType, Types.TYPE_DOUBLE_NULLABLE);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new SumBindingDoubleNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
            // Partial results are combined with the same null-skipping double binding.
            return new SumBindingDoubleNullable(source, destination);
        }
    }

    /**
     * Sum aggregation for {@link Types#TYPE_FLOAT_NULLABLE} type.
     *
     * @see SumFunction
     */
    protected static class SumAggregationFloatNullable extends AAggregation<SumFunction> {
        public SumAggregationFloatNullable(String id, SumFunction aggFun, int sourceType) {
            // This class is reached for nullable float sources and keeps the sum in float.
            super(id, aggFun, sourceType, Types.TYPE_FLOAT_NULLABLE);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new SumBindingFloatNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
            return new SumBindingFloatNullable(source, destination);
        }
    }

    /**
     * Sum aggregation for the array content types.
     *
     * @see SumFunction
     */
    protected static class SumAggregationVector extends AAggregation<SumFunction> {
        public SumAggregationVector(String id, SumFunction aggFun, int sourceType, int aggregatedType) {
            // Unlike the scalar classes, this one takes its result type from the caller, so a
            // single class serves int, long, float and double arrays.
            super(id, aggFun, sourceType, aggregatedType);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new SumVectorAggregationBinding(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(IPositionalReader source, IArrayWriter destination) {
            // The same vector binding handles both raw rows and partial results.
            return new SumVectorAggregationBinding(source, destination);
        }
    }

    /** Binding for {@link Types#TYPE_LONG} type. */
    public static class SumBindingLong extends AAggregationBinding {
        /** The source vector. */
        protected final IPositionalReader input;
        /** The destination vector. */
        protected final IArrayWriter output;

        /**
         * Constructor.
         *
         * @param input  The source vector.
         * @param output The destination vector.
         */
        public SumBindingLong(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // This overwrites the destination slot, so a slot's sum starts from its first row
            // instead of from whatever the slot held before.
            output.writeLong(to, input.readLong(from));
        }

        @Override
        public void aggregate(int from, int to) {
            // Adds onto the current slot value. For example, a slot holding 10 and a row holding 4
            // give 14.
            output.addLong(to, input.readLong(from));
        }

        @Override
        public void disaggregate(int from, int to) {
            // Removes a row by adding its negation, which undoes aggregate. A slot holding 14 and
            // a row holding 4 go back to 10.
            output.addLong(to, -input.readLong(from));
        }
    }

    /** Binding for {@link Types#TYPE_INT} type. */
    public static class SumBindingInt extends AAggregationBinding {
        /** The source vector. */
        protected final IPositionalReader input;
        /** The destination vector. */
        protected final IArrayWriter output;

        /**
         * Constructor.
         *
         * @param input  The source vector.
         * @param output The destination vector.
         */
        public SumBindingInt(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // There is no null check here: every source row is read as an int, as the non-nullable
            // result type implies.
            output.writeInt(to, input.readInt(from));
        }

        @Override
        public void aggregate(int from, int to) {
            // The addition uses the int write path, matching the int result type.
            output.addInt(to, input.readInt(from));
        }

        @Override
        public void disaggregate(int from, int to) {
            // The row value is negated as an int before the add, mirroring aggregate.
            output.addInt(to, -input.readInt(from));
        }
    }

    /** Binding for {@link Types#TYPE_LONG_NULLABLE} type. */
    public static class SumBindingLongNullable extends AAggregationBinding {
        /** The source vector. */
        protected final IPositionalReader input;
        /** The destination vector. */
        protected final IArrayWriter output;

        /**
         * Constructor.
         *
         * @param input  The source vector.
         * @param output The destination vector.
         */
        public SumBindingLongNullable(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // A null row makes the slot null, so a group whose seeding row is null starts out
            // null.
            if (input.isNull(from)) {
                output.write(to, null);
            } else {
                output.writeLong(to, input.readLong(from));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            // Null rows add nothing. For example, with rows 4, null and 6: copy of 4 gives 4, the
            // null row leaves 4, and 6 gives 10.
            if (!input.isNull(from)) {
                output.addLong(to, input.readLong(from));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            // Null rows are skipped just as in aggregate, so removing a null row leaves the sum
            // unchanged and the two operations stay symmetric.
            if (!input.isNull(from)) {
                output.addLong(to, -input.readLong(from));
            }
        }
    }

    /** Binding for {@link Types#TYPE_INT_NULLABLE} type. */
    public static class SumBindingIntNullable extends AAggregationBinding {
        /** The source vector. */
        protected final IPositionalReader input;
        /** The destination vector. */
        protected final IArrayWriter output;

        /**
         * Constructor.
         *
         * @param input  The source vector.
         * @param output The destination vector.
         */
        public SumBindingIntNullable(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // Null is written as-is; otherwise the int value seeds the slot.
            if (input.isNull(from)) {
                output.write(to, null);
            } else {
                output.writeInt(to, input.readInt(from));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            // Only non-null rows contribute to the int sum.
            if (!input.isNull(from)) {
                output.addInt(to, input.readInt(from));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            // Skips null rows so that it stays the exact inverse of aggregate.
            if (!input.isNull(from)) {
                output.addInt(to, -input.readInt(from));
            }
        }
    }

    /** Binding for {@link Types#TYPE_DOUBLE} type. */
    public static class SumBindingDouble extends AAggregationBinding {
        /** The source vector. */
        protected final IPositionalReader input;
        /** The destination vector. */
        protected final IArrayWriter output;

        /**
         * Constructor.
         *
         * @param input  The source vector.
         * @param output The destination vector.
         */
        public SumBindingDouble(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // This binding has no null check, so every row is read as a double.
            output.writeDouble(to, input.readDouble(from));
        }

        @Override
        public void aggregate(int from, int to) {
            // Adds the row's double value into the slot.
            output.addDouble(to, input.readDouble(from));
        }

        @Override
        public void disaggregate(int from, int to) {
            // With doubles, adding and then subtracting the same value can leave a rounding
            // residue. For example, 0.1 + 0.2 - 0.2 gives 0.10000000000000003, not 0.1.
            output.addDouble(to, -input.readDouble(from));
        }
    }

    /** Binding for {@link Types#TYPE_FLOAT} type. */
    public static class SumBindingFloat extends AAggregationBinding {
        /** The source vector. */
        protected final IPositionalReader input;
        /** The destination vector. */
        protected final IArrayWriter output;

        /**
         * Constructor.
         *
         * @param input  The source vector.
         * @param output The destination vector.
         */
        public SumBindingFloat(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // The slot is seeded with the row's float value without widening it.
            output.writeFloat(to, input.readFloat(from));
        }

        @Override
        public void aggregate(int from, int to) {
            // The sum is accumulated in float, so large sums lose precision sooner than they would
            // in double.
            output.addFloat(to, input.readFloat(from));
        }

        @Override
        public void disaggregate(int from, int to) {
            // The add-then-negate pair is subject to float rounding, so disaggregate may not
            // restore the exact earlier value.
            output.addFloat(to, -input.readFloat(from));
        }
    }

    /** Binding for {@link Types#TYPE_DOUBLE_NULLABLE} type. */
    public static class SumBindingDoubleNullable extends AAggregationBinding {
        /** The source vector. */
        protected final IPositionalReader input;
        /** The destination vector. */
        protected final IArrayWriter output;

        /**
         * Constructor.
         *
         * @param input  The source vector.
         * @param output The destination vector.
         */
        public SumBindingDoubleNullable(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // For OBJECT sources this is also where each row is read with readDouble, after the
            // null check.
            if (input.isNull(from)) {
                output.write(to, null);
            } else {
                output.writeDouble(to, input.readDouble(from));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            // Only non-null rows are added, so a group of all-null rows after a null seed receives
            // no adds.
            if (!input.isNull(from)) {
                output.addDouble(to, input.readDouble(from));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            // Skips null rows like aggregate, keeping removal symmetric with addition.
            if (!input.isNull(from)) {
                output.addDouble(to, -input.readDouble(from));
            }
        }
    }

    /** Binding for {@link Types#TYPE_FLOAT_NULLABLE} type. */
    public static class SumBindingFloatNullable extends AAggregationBinding {
        /** The source vector. */
        protected final IPositionalReader input;
        /** The destination vector. */
        protected final IArrayWriter output;

        /**
         * Constructor.
         *
         * @param input  The source vector.
         * @param output The destination vector.
         */
        public SumBindingFloatNullable(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            if (input.isNull(from)) {
                // Null rows seed a null slot; other rows seed the float value.
                output.write(to, null);
            } else {
                output.writeFloat(to, input.readFloat(from));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            if (!input.isNull(from)) {
                // Null rows are ignored, and non-null rows add in float precision.
                output.addFloat(to, input.readFloat(from));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            if (!input.isNull(from)) {
                // Mirrors aggregate, so only rows that were added are ever subtracted.
                output.addFloat(to, -input.readFloat(from));
            }
        }
    }
}
