/*
 * Builds aggregations that sum only the non-negative part of numeric values: every value read from
 * a source is clamped with Math.max(0, v) before it is written, added or subtracted, so -3
 * contributes 0 and 5 contributes 5. getAggregatedType decides the result type, and
 * createAggregation uses that type's content and nullability to pick one of the nested aggregation
 * classes. Each aggregation hands out bindings over a reader and writer pair, whose copy,
 * aggregate and disaggregate calls move one source position into one destination position. Array
 * sources instead go through a vector binding that wraps each source vector in PositiveVector.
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
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.PositiveVector;

public class LongFunction extends AAggregationFunction {

    private static final long serialVersionUID = 60_113L;

    /**
     * Key passed to the parent constructor and also returned by key(), so both report the same
     * identifier.
     */
    public static final String PLUGIN_KEY = "LONG";

    public LongFunction() {
        super(PLUGIN_KEY);
    }

    @Override
    public String key() {
        return PLUGIN_KEY;
    }

    @Override
    public int getAggregatedType(int sourceType) {
        // Dictionarized sources are rejected before their content type is even looked at, whatever
        // that content type is.
        if (Types.isDictionarized(sourceType)) {
            throw unsupportedSourceType(sourceType);
        }

        final int aggregatedType;
        // Scalar numeric sources keep their exact source type, nullability included; array sources
        // keep their element kind but are always made nullable; object sources get
        // TYPE_DOUBLE_NULLABLE; every other content type throws.
        switch (ContentType.fromType(sourceType)) {
            case ContentType.INTEGER, ContentType.LONG:
                aggregatedType = sourceType;
                break;
            case ContentType.FLOAT:
                aggregatedType = sourceType;
                break;
            case ContentType.DOUBLE:
                aggregatedType = sourceType;
                break;
            case ContentType.INTEGER_ARRAY, ContentType.LONG_ARRAY:
                aggregatedType = Types.setNullable(sourceType);
                break;
            case ContentType.FLOAT_ARRAY:
                aggregatedType = Types.setNullable(sourceType);
                break;
            case ContentType.DOUBLE_ARRAY:
                aggregatedType = Types.setNullable(sourceType);
                break;
            // An object source has no numeric result type of its own, so it is given a fixed
            // nullable double type, and createAggregation then dispatches on that type rather than
            // on the object source type.
            case ContentType.OBJECT:
                aggregatedType = Types.TYPE_DOUBLE_NULLABLE;
                break;
            default:
                throw unsupportedSourceType(sourceType);
        }
        return aggregatedType;
    }

    @Override
    public IAggregation createAggregation(String sourceIdentifier, int sourceType) {
        // Calling getAggregatedType first means unsupported or dictionarized sources fail there,
        // with the same exception, before the switch below runs.
        final int aggregatedType = getAggregatedType(sourceType);
        final IAggregation aggregation;
        // Dispatch is on the aggregated type: a nullable long source gives content LONG with the
        // nullable flag, which selects LongAggregationLongNullable, whose bindings test isNull on
        // every read.
        switch (ContentType.fromType(aggregatedType)) {
            case ContentType.INTEGER:

                if (Types.isNullable(aggregatedType)) {
                    aggregation =
                            new LongAggregationIntNullable(sourceIdentifier, this, sourceType);
                } else {
                    aggregation = new LongAggregationInt(sourceIdentifier, this, sourceType);
                }

                break;
            case ContentType.LONG:
                if (Types.isNullable(aggregatedType)) {
                    aggregation =
                            new LongAggregationLongNullable(sourceIdentifier, this, sourceType);
                } else {
                    aggregation = new LongAggregationLong(sourceIdentifier, this, sourceType);
                }

                break;
            case ContentType.FLOAT:
                if (Types.isNullable(aggregatedType)) {
                    aggregation =
                            new LongAggregationFloatNullable(sourceIdentifier, this, sourceType);
                } else {
                    aggregation = new LongAggregationFloat(sourceIdentifier, this, sourceType);
                }
                break;
            case ContentType.DOUBLE:
                if (Types.isNullable(aggregatedType)) {
                    aggregation =
                            new LongAggregationDoubleNullable(sourceIdentifier, this, sourceType);
                } else {
                    aggregation = new LongAggregationDouble(sourceIdentifier, this, sourceType);
                }
                break;
            // All four array kinds share one vector aggregation, which keeps the aggregated type
            // computed above instead of a fixed type constant.
            case ContentType.INTEGER_ARRAY, ContentType.LONG_ARRAY, ContentType.FLOAT_ARRAY,
                    ContentType.DOUBLE_ARRAY:
                aggregation =
                        new LongAggregationVector(
                                sourceIdentifier, this, sourceType, aggregatedType);
                break;
            // Reached only if getAggregatedType returns a type whose content kind is not listed in
            // this switch.
            default:
                throw unsupportedSourceType(sourceType);
        }
        return aggregation;
    }

    /**
     * Non-nullable long variant with fixed result type TYPE_LONG; raw source rows and already
     * computed aggregates use the same clamping binding, and clamping an aggregate built from
     * clamped values leaves it as it is.
     */
    protected static class LongAggregationLong extends AAggregation<LongFunction> {

        public LongAggregationLong(String id, LongFunction aggFun, int sourceType) {
            super(id, aggFun, sourceType, Types.TYPE_LONG);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new LongBindingLong(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(
                IPositionalReader source, IArrayWriter destination) {
            return new LongBindingLong(source, destination);
        }
    }

    /**
     * Same shape as the long variant, but its bindings read and write ints and the result type is
     * TYPE_INT.
     */
    protected static class LongAggregationInt extends AAggregation<LongFunction> {

        public LongAggregationInt(String id, LongFunction aggFun, int sourceType) {
            super(id, aggFun, sourceType, Types.TYPE_INT);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new LongBindingInt(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(
                IPositionalReader source, IArrayWriter destination) {
            return new LongBindingInt(source, destination);
        }
    }

    /**
     * Nullable long variant: its bindings turn null source rows into null on copy and skip them
     * when summing.
     */
    protected static class LongAggregationLongNullable extends AAggregation<LongFunction> {

        public LongAggregationLongNullable(String id, LongFunction aggFun, int sourceType) {
            super(id, aggFun, sourceType, Types.TYPE_LONG_NULLABLE);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new LongBindingLongNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(
                IPositionalReader source, IArrayWriter destination) {
            return new LongBindingLongNullable(source, destination);
        }
    }

    /**
     * Nullable int variant, pairing TYPE_INT_NULLABLE with the null-aware int binding.
     */
    protected static class LongAggregationIntNullable extends AAggregation<LongFunction> {

        public LongAggregationIntNullable(String id, LongFunction aggFun, int sourceType) {
            super(id, aggFun, sourceType, Types.TYPE_INT_NULLABLE);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new LongBindingIntNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(
                IPositionalReader source, IArrayWriter destination) {
            return new LongBindingIntNullable(source, destination);
        }
    }

    /**
     * Double variant with result type TYPE_DOUBLE, clamping through the double overload of
     * Math.max.
     */
    protected static class LongAggregationDouble extends AAggregation<LongFunction> {

        public LongAggregationDouble(String id, LongFunction aggFun, int sourceType) {
            super(id, aggFun, sourceType, Types.TYPE_DOUBLE);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new LongBindingDouble(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(
                IPositionalReader source, IArrayWriter destination) {
            return new LongBindingDouble(source, destination);
        }
    }

    /**
     * Float variant with result type TYPE_FLOAT, clamping through the float overload of Math.max.
     */
    protected static class LongAggregationFloat extends AAggregation<LongFunction> {

        public LongAggregationFloat(String id, LongFunction aggFun, int sourceType) {
            super(id, aggFun, sourceType, Types.TYPE_FLOAT);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new LongBindingFloat(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(
                IPositionalReader source, IArrayWriter destination) {
            return new LongBindingFloat(source, destination);
        }
    }

    /**
     * Nullable double variant, pairing TYPE_DOUBLE_NULLABLE with the null-aware double binding.
     */
    protected static class LongAggregationDoubleNullable extends AAggregation<LongFunction> {

        public LongAggregationDoubleNullable(String id, LongFunction aggFun, int sourceType) {
            super(id, aggFun, sourceType, Types.TYPE_DOUBLE_NULLABLE);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new LongBindingDoubleNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(
                IPositionalReader source, IArrayWriter destination) {
            return new LongBindingDoubleNullable(source, destination);
        }
    }

    /**
     * Nullable float variant, pairing TYPE_FLOAT_NULLABLE with the null-aware float binding.
     */
    protected static class LongAggregationFloatNullable extends AAggregation<LongFunction> {

        public LongAggregationFloatNullable(String id, LongFunction aggFun, int sourceType) {
            super(id, aggFun, sourceType, Types.TYPE_FLOAT_NULLABLE);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new LongBindingFloatNullable(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(
                IPositionalReader source, IArrayWriter destination) {
            return new LongBindingFloatNullable(source, destination);
        }
    }

    /**
     * Vector variant: source rows go through LongBindingVector, which wraps each source vector,
     * while merging aggregates uses a plain SumVectorAggregationBinding, since aggregates already
     * come from wrapped vectors and are summed as they are.
     */
    protected static class LongAggregationVector extends AAggregation<LongFunction> {

        public LongAggregationVector(
                String id, LongFunction aggFun, int sourceType, int aggregatedType) {
            super(id, aggFun, sourceType, aggregatedType);
        }

        @Override
        public IAggregationBinding bindSource(IPositionalReader source, IArrayWriter destination) {
            return new LongBindingVector(source, destination);
        }

        @Override
        public IAggregationBinding bindAggregates(
                IPositionalReader source, IArrayWriter aggregates) {
            return new SumVectorAggregationBinding(source, aggregates);
        }
    }

    /**
     * Binding for non-nullable longs: input is read at position from, and output is updated at
     * position to.
     */
    protected static class LongBindingLong extends AAggregationBinding {

        protected final IPositionalReader input;

        protected final IArrayWriter output;

        protected LongBindingLong(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // copy overwrites the target with the clamped value, so a source of -4 stores 0, not
            // -4.
            output.writeLong(to, Math.max(0, input.readLong(from)));
        }

        @Override
        public void aggregate(int from, int to) {
            // Adds the clamped value, so a negative row adds nothing to the running sum.
            output.addLong(to, Math.max(0, input.readLong(from)));
        }

        @Override
        public void disaggregate(int from, int to) {
            // Subtracts exactly what aggregate added for the same row: aggregating then
            // disaggregating 7 leaves the target unchanged, and for -2 both steps add 0.
            output.addLong(to, -Math.max(0, input.readLong(from)));
        }
    }

    /**
     * Int counterpart of LongBindingLong: reads with readInt and updates with writeInt and addInt,
     * applying the same clamp.
     */
    protected static class LongBindingInt extends AAggregationBinding {

        protected final IPositionalReader input;

        protected final IArrayWriter output;

        protected LongBindingInt(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            output.writeInt(to, Math.max(0, input.readInt(from)));
        }

        @Override
        public void aggregate(int from, int to) {
            output.addInt(to, Math.max(0, input.readInt(from)));
        }

        @Override
        public void disaggregate(int from, int to) {
            output.addInt(to, -Math.max(0, input.readInt(from)));
        }
    }

    /**
     * Null-aware long binding; the null check comes before any readLong, so a null row is never
     * read as a number.
     */
    protected static class LongBindingLongNullable extends AAggregationBinding {

        protected final IPositionalReader input;

        protected final IArrayWriter output;

        protected LongBindingLongNullable(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // A null source makes the target null on copy, while aggregate and disaggregate below
            // skip null rows entirely.
            if (input.isNull(from)) {
                output.write(to, null);
            } else {
                output.writeLong(to, Math.max(0, input.readLong(from)));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            // Skipping null rows leaves the running sum unchanged, so a null row counts neither as
            // zero nor as a value.
            if (!input.isNull(from)) {
                output.addLong(to, Math.max(0, input.readLong(from)));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            // Skips null rows just as aggregate does, so removing a row always undoes exactly what
            // adding it did.
            if (!input.isNull(from)) {
                output.addLong(to, -Math.max(0, input.readLong(from)));
            }
        }
    }

    /**
     * Int form of the null-aware binding, with the same null handling: null on copy, skipped when
     * adding or removing.
     */
    protected static class LongBindingIntNullable extends AAggregationBinding {

        protected final IPositionalReader input;

        protected final IArrayWriter output;

        protected LongBindingIntNullable(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            if (input.isNull(from)) {
                output.write(to, null);
            } else {
                output.writeInt(to, Math.max(0, input.readInt(from)));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addInt(to, Math.max(0, input.readInt(from)));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addInt(to, -Math.max(0, input.readInt(from)));
            }
        }
    }

    /**
     * Binding for non-nullable doubles, clamping with the double overload of Math.max.
     */
    protected static class LongBindingDouble extends AAggregationBinding {

        protected final IPositionalReader input;
        protected final IArrayWriter output;

        protected LongBindingDouble(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // Math.max treats -0.0 as smaller than 0.0, so -0.0 is stored as 0.0, and a NaN source
            // stays NaN and is written as NaN.
            output.writeDouble(to, Math.max(0, input.readDouble(from)));
        }

        @Override
        public void aggregate(int from, int to) {
            // A NaN row passes the clamp unchanged, so adding it makes the target sum NaN.
            output.addDouble(to, Math.max(0, input.readDouble(from)));
        }

        @Override
        public void disaggregate(int from, int to) {
            output.addDouble(to, -Math.max(0, input.readDouble(from)));
        }
    }

    /**
     * Binding for non-nullable floats.
     */
    protected static class LongBindingFloat extends AAggregationBinding {

        protected final IPositionalReader input;
        protected final IArrayWriter output;

        protected LongBindingFloat(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            // The int 0 is widened to float, so the float overload of Math.max is used and the
            // clamped value stays a float.
            output.writeFloat(to, Math.max(0, input.readFloat(from)));
        }

        @Override
        public void aggregate(int from, int to) {
            output.addFloat(to, Math.max(0, input.readFloat(from)));
        }

        @Override
        public void disaggregate(int from, int to) {
            output.addFloat(to, -Math.max(0, input.readFloat(from)));
        }
    }

    /**
     * Null-aware double binding: null source rows become null on copy and are skipped when adding
     * or removing.
     */
    protected static class LongBindingDoubleNullable extends AAggregationBinding {

        protected final IPositionalReader input;

        protected final IArrayWriter output;

        protected LongBindingDoubleNullable(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            if (input.isNull(from)) {
                output.write(to, null);
            } else {
                // Non-null rows get the same clamp as in LongBindingDouble, so -1.5 is written as
                // 0.0.
                output.writeDouble(to, Math.max(0, input.readDouble(from)));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addDouble(to, Math.max(0, input.readDouble(from)));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addDouble(to, -Math.max(0, input.readDouble(from)));
            }
        }
    }

    /**
     * Null-aware float binding, with the same null handling as the double one.
     */
    protected static class LongBindingFloatNullable extends AAggregationBinding {

        protected final IPositionalReader input;
        protected final IArrayWriter output;

        protected LongBindingFloatNullable(IPositionalReader input, IArrayWriter output) {
            super();
            this.input = input;
            this.output = output;
        }

        @Override
        public void copy(int from, int to) {
            if (input.isNull(from)) {
                output.write(to, null);
            } else {
                // Non-null rows are clamped through the float overload of Math.max, so -2.5f is
                // written as 0.0f.
                output.writeFloat(to, Math.max(0, input.readFloat(from)));
            }
        }

        @Override
        public void aggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addFloat(to, Math.max(0, input.readFloat(from)));
            }
        }

        @Override
        public void disaggregate(int from, int to) {
            if (!input.isNull(from)) {
                output.addFloat(to, -Math.max(0, input.readFloat(from)));
            }
        }
    }

    /**
     * Source binding for array types: rather than clamping numbers, it wraps each source vector in
     * a PositiveVector and leaves adding and removing to the target vector's plusPositiveValues
     * and minusPositiveValues.
     */
    public static class LongBindingVector extends SumVectorAggregationBinding {

        public LongBindingVector(IPositionalReader input, IArrayWriter output) {
            super(input, output);
        }

        @Override
        protected IVector sourceToAggregate(IVector from) {
            // A null source vector stays null instead of being wrapped.
            if (from == null) {
                return null;
            } else {
                return new PositiveVector(from);
            }
        }

        @Override
        protected boolean selfDisaggregate(IVector from, IVector to) {
            // True only when the target is a PositiveVector wrapping this very source instance,
            // compared by identity, so a wrapper around an equal but distinct vector does not
            // match.
            return to instanceof final PositiveVector v && from == v.getUnderlying();
        }

        @Override
        protected void plus(IVector from, IVector to) {
            // Delegates the addition to the target vector's plusPositiveValues, passing the source
            // vector.
            to.plusPositiveValues(from);
        }

        @Override
        protected void minus(IVector from, IVector to) {
            // Delegates the removal to the target vector's minusPositiveValues, the counterpart of
            // plus above.
            to.minusPositiveValues(from);
        }
    }
}
