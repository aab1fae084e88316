/*
 * Element-wise arithmetic, copying and equality between two vectors of any class pair, done
 * entirely through the per-element read, write and add accessors of IVector. Each operation first
 * converts both arguments with toRandomAccessVector, then checks through checkIndex that the first
 * vector has at least as many slots as the second. It then chooses a typed loop from the content
 * type of the component type and runs it over the second vector's length. The class holds no
 * mutable state, so the one shared instance can serve any number of callers.
 */
package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.Objects;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * A binding handling any vector class combinations.
 */
public class GenericVectorBinding extends AVectorBinding {

    /**
     * Shared instance returned by getInstance.
     */
    protected static final GenericVectorBinding INSTANCE = new GenericVectorBinding();

    /**
     * Protected rather than private, so subclasses can still call it even though callers normally
     * go through getInstance.
     */
    protected GenericVectorBinding() {
    }

    /**
     * @return the singleton instance of {@link GenericVectorBinding}
     */
    public static GenericVectorBinding getInstance() {
        return INSTANCE;
    }

    /**
     * Adds each element of v2 into the same index of v1, so v1 is changed in place and v2 is only
     * read. With v1 = [1, 2, 3] and v2 = [10, 20], v1 becomes [11, 22, 3]. Slots past v2's length
     * stay as they were.
     */
    @Override
    public void plus(IVector v1, IVector v2) {
        final IVector source = v2.toRandomAccessVector();
        final IVector destination = v1.toRandomAccessVector();
        // The source length sets how many elements are touched, so a longer destination is allowed
        // and a shorter one is rejected just below.
        final int srcLen = v2.size();
        // Throws IndexOutOfBoundsException before any element is written, so a failed call leaves
        // v1 unchanged.
        checkIndex(v1, 0 , srcLen);
        // The content type picks which typed accessor pair the loop uses. The source is read with
        // the same accessor as the destination, so any conversion between element types is left to
        // the source vector's own read methods.
        switch (Types.getContentType(v1.getComponentType())) {
        case 48:
            for (int i = 0; i < srcLen; i++) {
                destination.addInt(i, source.readInt(i));
            }
            break;
        case 64:
            for (int i = 0; i < srcLen; i++) {
                destination.addLong(i, source.readLong(i));
            }
            break;
        case 80:
            for (int i = 0; i < srcLen; i++) {
                destination.addFloat(i, source.readFloat(i));
            }
            break;
        case 96:
            for (int i = 0; i < srcLen; i++) {
                destination.addDouble(i, source.readDouble(i));
            }
            break;
        // Any content type without a typed loop here ends in an IxdaRoRuntimeException naming the
        // type.
        default:
            throw unsupportedType(v1);
        }
    }

    /**
     * Adds only the positive part of each source element. Negative values clamp to zero and leave
     * the slot unchanged, so a source of [3, -2] adds 3 to slot 0 and 0 to slot 1.
     */
    @Override
    public void plusPositiveValues(IVector v1, IVector v2) {
        final IVector source = v2.toRandomAccessVector();
        final IVector destination = v1.toRandomAccessVector();
        final int srcLen = v2.size();
        checkIndex(v1, 0 , srcLen);
        switch (Types.getContentType(destination.getComponentType())) {
        case 48:
            for (int i = 0; i < srcLen; i++) {
                destination.addInt(i, Math.max(0, source.readInt(i)));
            }
            break;
        case 64:
            for (int i = 0; i < srcLen; i++) {
                destination.addLong(i, Math.max(0, source.readLong(i)));
            }
            break;
        case 80:
            for (int i = 0; i < srcLen; i++) {
                destination.addFloat(i, Math.max(0, source.readFloat(i)));
            }
            break;
        case 96:
            for (int i = 0; i < srcLen; i++) {
                destination.addDouble(i, Math.max(0, source.readDouble(i)));
            }
            break;
        default:
            throw unsupportedType(v1);
        }
    }

    /**
     * Adds only the negative part of each source element. With a source of [3, -2], slot 0 gains 0
     * and slot 1 gains -2.
     */
    @Override
    public void plusNegativeValues(IVector v1, IVector v2) {
        final IVector source = v2.toRandomAccessVector();
        final IVector destination = v1.toRandomAccessVector();
        final int srcLen = v2.size();
        checkIndex(v1, 0 , srcLen);
        switch (Types.getContentType(destination.getComponentType())) {
        case 48:
            for (int i = 0; i < srcLen; i++) {
                destination.addInt(i, Math.min(0, source.readInt(i)));
            }
            break;
        case 64:
            for (int i = 0; i < srcLen; i++) {
                destination.addLong(i, Math.min(0, source.readLong(i)));
            }
            break;
        case 80:
            for (int i = 0; i < srcLen; i++) {
                destination.addFloat(i, Math.min(0, source.readFloat(i)));
            }
            break;
        case 96:
            for (int i = 0; i < srcLen; i++) {
                destination.addDouble(i, Math.min(0, source.readDouble(i)));
            }
            break;
        default:
            throw unsupportedType(v1);
        }
    }

    /**
     * Subtracts v2 from v1 element-wise by adding each negated source value through the add
     * accessors.
     */
    @Override
    public void minus(IVector v1, IVector v2) {
        final IVector source = v2.toRandomAccessVector();
        final IVector destination = v1.toRandomAccessVector();
        final int srcLen = v2.size();
        checkIndex(v1, 0 , srcLen);
        switch (Types.getContentType(destination.getComponentType())) {
        case 48:
            for (int i = 0; i < srcLen; i++) {
                destination.addInt(i, -source.readInt(i));
            }
            break;
        case 64:
            for (int i = 0; i < srcLen; i++) {
                destination.addLong(i, -source.readLong(i));
            }
            break;
        case 80:
            for (int i = 0; i < srcLen; i++) {
                destination.addFloat(i, -source.readFloat(i));
            }
            break;
        case 96:
            for (int i = 0; i < srcLen; i++) {
                destination.addDouble(i, -source.readDouble(i));
            }
            break;
        default:
            throw unsupportedType(v1);
        }

    }

    /**
     * Subtracts only the positive part of each source element. A source value of 5 lowers the slot
     * by 5, and a source value of -4 leaves it unchanged.
     */
    @Override
    public void minusPositiveValues(IVector v1, IVector v2) {
        final IVector source = v2.toRandomAccessVector();
        final IVector destination = v1.toRandomAccessVector();
        final int srcLen = v2.size();
        checkIndex(v1, 0 , srcLen);
        switch (Types.getContentType(destination.getComponentType())) {
        case 48:
            for (int i = 0; i < srcLen; i++) {
                destination.addInt(i, -Math.max(0, source.readInt(i)));
            }
            break;
        case 64:
            for (int i = 0; i < srcLen; i++) {
                destination.addLong(i, -Math.max(0, source.readLong(i)));
            }
            break;
        case 80:
            for (int i = 0; i < srcLen; i++) {
                destination.addFloat(i, -Math.max(0, source.readFloat(i)));
            }
            break;
        case 96:
            for (int i = 0; i < srcLen; i++) {
                destination.addDouble(i, -Math.max(0, source.readDouble(i)));
            }
            break;
        default:
            throw unsupportedType(v1);
        }

    }

    /**
     * Negating the clamped negative part turns each negative source value into a positive amount.
     * A source value of -3 gives min = -3, so 3 is added to the slot, while 4 gives min = 0 and
     * adds nothing.
     */
    @Override
    public void minusNegativeValues(IVector v1, IVector v2) {
        final IVector source = v2.toRandomAccessVector();
        final IVector destination = v1.toRandomAccessVector();
        final int srcLen = v2.size();
        checkIndex(v1, 0 , srcLen);
        switch (Types.getContentType(destination.getComponentType())) {
        case 48:
            for (int i = 0; i < srcLen; i++) {
                destination.addInt(i, -Math.min(0, source.readInt(i)));
            }
            break;
        case 64:
            for (int i = 0; i < srcLen; i++) {
                destination.addLong(i, -Math.min(0, source.readLong(i)));
            }
            break;
        case 80:
            for (int i = 0; i < srcLen; i++) {
                destination.addFloat(i, -Math.min(0f, source.readFloat(i)));
            }
            break;
        case 96:
            for (int i = 0; i < srcLen; i++) {
                destination.addDouble(i, -Math.min(0d, source.readDouble(i)));
            }
            break;
        default:
            throw unsupportedType(v1);
        }
    }

    /**
     * Overwrites the first srcLen slots of v1 with v2's values using write accessors, not add
     * accessors, so the old destination values do not matter.
     */
    @Override
    public void copyFrom(IVector v1, IVector v2) {
        final IVector source = v2.toRandomAccessVector();
        final IVector destination = v1.toRandomAccessVector();
        final int srcLen = v2.size();
        checkIndex(v1, 0 , srcLen);
        switch (Types.getContentType(destination.getComponentType())) {
        case 48:
            for (int i = 0; i < srcLen; i++) {
                destination.writeInt(i, source.readInt(i));
            }
            break;
        case 64:
            for (int i = 0; i < srcLen; i++) {
                destination.writeLong(i,source.readLong(i));
            }
            break;
        case 80:
            for (int i = 0; i < srcLen; i++) {
                destination.writeFloat(i, source.readFloat(i));
            }
            break;
        case 96:
            for (int i = 0; i < srcLen; i++) {
                destination.writeDouble(i, source.readDouble(i));
            }
            break;
        // These two content types have no primitive accessor loop and are copied element by
        // element through the untyped read and write methods. They are handled only here and in
        // equals.
        case 128:
        case 144:
            for (int i = 0; i < srcLen; i++) {
                destination.write(i, source.read(i));
            }
            break;
        default:
            throw unsupportedType(v1);
        }
    }

    /**
     * Vectors are equal only when they have the same size, the same component type and equal
     * elements at every index. Unlike the other operations, there is no length precondition here,
     * and a size mismatch simply returns false.
     */
    @Override
    public boolean equals(IVector v1, IVector v2) {
        final IVector v2ra = v2.toRandomAccessVector();
        final IVector v1ra = v1.toRandomAccessVector();

        final int lgth = v2ra.size();
        // Comparing the component types first means that an int vector and a long vector holding
        // the same numbers are unequal, even before any element is read.
        if (lgth != v1ra.size() || v2ra.getComponentType() != v1ra.getComponentType()) {
            return false;
        } else {
            final boolean res;
            switch (Types.getContentType(v2ra.getComponentType())) {
            case 48:
                res = equalIntVector(lgth, v2ra, v1ra);
                break;
            case 64:
                res = equalLongVector(lgth, v2ra, v1ra);
                break;
            case 80:
                res = equalFloatVector(lgth, v2ra, v1ra);
                break;
            case 96:
                res = equalDoubleVector(lgth, v2ra, v1ra);
                break;
            case 128:
            case 144:
                res = equalObjectVector(lgth, v2ra, v1ra);
                break;
            default:
                throw unsupportedType(v2ra);
            }
            return res;
        }
    }

    private boolean equalDoubleVector(final int lgth, final IVector v1, final IVector v2) {
        for (int in = 0; in < lgth; in++) {
            // Comparing bit patterns makes NaN equal to NaN but makes 0.0 and -0.0 different,
            // unlike the == operator.
            if (Double.doubleToLongBits(v1.readDouble(in)) != Double.doubleToLongBits(v2.readDouble(in))) {
                return false;
            }
        }
        return true;
    }

    private boolean equalFloatVector(final int lgth, final IVector v1, final IVector v2) {
        for (int in = 0; in < lgth; in++) {
            // Float counterpart of the double comparison, with the same NaN and signed-zero
            // behaviour as floatToIntBits gives.
            if (Float.floatToIntBits(v1.readFloat(in)) != Float.floatToIntBits(v2.readFloat(in))) {
                return false;
            }
        }
        return true;
    }

    private boolean equalLongVector(final int lgth, final IVector v1, final IVector v2) {
        for (int in = 0; in < lgth; in++) {
            if (v1.readLong(in) != v2.readLong(in)) {
                return false;
            }
        }
        return true;
    }

    private boolean equalIntVector(final int lgth, final IVector v1, final IVector v2) {
        for (int in = 0; in < lgth; in++) {
            if (v1.readInt(in) != v2.readInt(in)) {
                return false;
            }
        }
        return true;
    }

    private boolean equalObjectVector(final int lgth, final IVector v1, final IVector v2) {
        for (int in = 0; in < lgth; in++) {
            // Objects.equals treats two null elements as equal and otherwise delegates to the
            // element's equals method.
            if (!Objects.equals(v1.read(in), v2.read(in))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks that the range from start through start + nbSlots - 1 fits inside vector. It returns
     * start unchanged, so the check can be used inline as an index.
     */
    public final int checkIndex(IVector vector, int start, int nbSlots) throws IndexOutOfBoundsException {
        // Writing the bound as nbSlots > size - start avoids the overflow that start + nbSlots
        // could cause. For size 5 and start 0, nbSlots 6 throws while nbSlots 5 passes.
        if (start < 0 || nbSlots > vector.size() - start) {
            throw new IndexOutOfBoundsException("Cannot access between index " + start + " and " + (start + nbSlots) + " in a vector of size " + vector.size());
        }
        return start;
    }

    /**
     * Combines the two vectors element-wise with op, writing op(destination[i], source[i]) back
     * into v1. With op (a, b) -> a * b, v1 = [2, 3] and v2 = [4, 5], v1 becomes [8, 15].
     */
    @Override
    public void applyAsInt(IVector v1, IVector v2, IntBinaryOperator op) {
        // Only an exact TYPE_INT destination is accepted. The check runs before any conversion or
        // bounds check, so other types fail with UnsupportedOperationException.
        if (v1.getComponentType() != Types.TYPE_INT) {
            throw notImplementedForType(v1);
        }
        final IVector source = v2.toRandomAccessVector();
        final IVector destination = v1.toRandomAccessVector();
        final int srcLen = v2.size();
        checkIndex(v1, 0, srcLen);
        for (int i = 0; i < srcLen; i++) {
            destination.writeInt(i, op.applyAsInt(destination.readInt(i), source.readInt(i)));
        }
    }

    /**
     * Long version of applyAsInt: it requires a TYPE_LONG destination, and the destination value
     * is the left operand of op.
     */
    @Override
    public void applyAsLong(IVector v1, IVector v2, LongBinaryOperator op) {
        if (v1.getComponentType() != Types.TYPE_LONG) {
            throw notImplementedForType(v1);
        }
        final IVector source = v2.toRandomAccessVector();
        final IVector destination = v1.toRandomAccessVector();
        final int srcLen = v2.size();
        checkIndex(v1, 0, srcLen);
        for (int i = 0; i < srcLen; i++) {
            destination.writeLong(i, op.applyAsLong(destination.readLong(i), source.readLong(i)));
        }
    }

    /**
     * Double version of applyAsInt: it requires a TYPE_DOUBLE destination and writes
     * op(destination[i], source[i]) into each slot.
     */
    @Override
    public void applyAsDouble(IVector v1, IVector v2, DoubleBinaryOperator op) {
        if (v1.getComponentType() != Types.TYPE_DOUBLE) {
            throw notImplementedForType(v1);
        }
        final IVector source = v2.toRandomAccessVector();
        final IVector destination = v1.toRandomAccessVector();
        final int srcLen = v2.size();
        checkIndex(v1, 0, srcLen);
        for (int i = 0; i < srcLen; i++) {
            destination.writeDouble(i, op.applyAsDouble(destination.readDouble(i), source.readDouble(i)));
        }
    }

    /**
     * Float version of applyAsInt, using the FloatBinaryOperator from this library's function
     * package.
     */
    @Override
    public void applyAsFloat(IVector v1, IVector v2, FloatBinaryOperator op) {
        if (v1.getComponentType() != Types.TYPE_FLOAT) {
            throw notImplementedForType(v1);
        }
        final IVector source = v2.toRandomAccessVector();
        final IVector destination = v1.toRandomAccessVector();
        final int srcLen = v2.size();
        checkIndex(v1, 0, srcLen);
        for (int i = 0; i < srcLen; i++) {
            destination.writeFloat(i, op.applyAsFloat(destination.readFloat(i), source.readFloat(i)));
        }
    }

    /**
     * Built rather than thrown here so that each switch can use it with a throw statement, which
     * lets the compiler see that the default branch never falls through.
     */
    private IxdaRoRuntimeException unsupportedType(IVector v) {
        return new IxdaRoRuntimeException("Unsupported type: " + Types.getTypeString(v.getComponentType()));
    }

    /**
     * Used only by the applyAs methods, which each accept exactly one component type.
     */
    private UnsupportedOperationException notImplementedForType(IVector v) {
        return new UnsupportedOperationException("This method is not implemented for the type " + Types.getTypeString(v.getComponentType()));
    }
}
