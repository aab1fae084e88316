package com.ixdaro.tech.chunks.internal.vectors.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.GenericVectorBinding;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.private_.contributions.VectorBindingUtils;

/**
 * A decoration that wraps a {@link IVector} and ensures that all values are negative or zero: the
 * positive values of the {@link IVector} are seen as zero. It is the counterpart of
 * {@link PositiveVector}.
 */
public class NegativeVector extends ADelegateReadOnlyVector {

    /** serialVersionUID */
    private static final long serialVersionUID = 60104L;

    /** The id of the binding for this {@link IVector} */
    protected static final int BINDING_ID = VectorBindings.addVectorClass(NegativeVector.class);

    static {
        // Registers NegativeVectorBinding for this class once, when the class loads.
        VectorBindingUtils.addUnidirectionalBindings(
                NegativeVector.class, NegativeVectorBinding.BINDING_INSTANCE);
    }

    /**
     * Constructor.
     *
     * @param underlying Non-null {@link IVector} to wrap with negative delegation. It <em>must</em>
     *     be a vector of numbers
     */
    public NegativeVector(final IVector underlying) {
        super(underlying);
        // These are the same four content codes that getObjectZero maps to a boxed zero, so every
        // accepted vector has a zero.
        switch (Types.getContentType(underlying.getComponentType())) {
            case 64: // fall through
            case 48: // fall through
            case 96: // fall through
            case 80:
                break;
            default:
                throw new IllegalArgumentException(
                        "Negative vectors can only wrap number vectors, was " + underlying);
        }
    }

    @Override
    public Object read(final int position) {
        final Number v = (Number) this.underlying.read(position);
        // Comparing through doubleValue lets all four number types share one test. A value that is
        // not negative is replaced by a zero of the component's boxed type.
        return v.doubleValue() < 0 ? v : getObjectZero();
    }

    @Override
    public double readDouble(final int position) {
        final double v = this.underlying.readDouble(position);
        // Zero, -0.0 and NaN all fail the test, so each reads as 0.
        return v < 0 ? v : 0;
    }

    @Override
    public float readFloat(final int position) {
        final float v = this.underlying.readFloat(position);
        return v < 0 ? v : 0;
    }

    @Override
    public long readLong(final int position) {
        final long v = this.underlying.readLong(position);
        return v < 0 ? v : 0;
    }

    @Override
    public int readInt(final int position) {
        final int v = this.underlying.readInt(position);
        return v < 0 ? v : 0;
    }

    @Override
    public void copyTo(final double[] dst) {
        // All underlying values are copied first and then clamped in place. The loop runs over the
        // whole of dst.
        this.underlying.copyTo(dst);

        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] > 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(final float[] dst) {
        this.underlying.copyTo(dst);

        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] > 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(final long[] dst) {
        this.underlying.copyTo(dst);

        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] > 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(final int[] dst) {
        this.underlying.copyTo(dst);

        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] > 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public ITransientVector sort() {
        // Clamping keeps order, so the sorted underlying vector, wrapped, is already the sorted
        // view, and no values are copied.
        return new NegativeTransientVector(this.underlying.sort());
    }

    @Override
    public IPrimitiveIterator topK(final int k) {
        // Clamping never reorders values, so the k largest underlying values, clamped, are the k
        // largest of the view.
        return new NegativePrimitiveIterator(this.underlying.topK(k));
    }

    @Override
    public int[] topKIndices(final int k) {
        // Underlying positions with positive values all read as zero here, so any of them is an
        // equally valid pick.
        return this.underlying.topKIndices(k);
    }

    @Override
    public IPrimitiveIterator bottomK(final int k) {
        return new NegativePrimitiveIterator(this.underlying.bottomK(k));
    }

    @Override
    public int[] bottomKIndices(final int k) {
        return this.underlying.bottomKIndices(k);
    }

    @Override
    public IRandomAccessVector toRandomAccessVector() {
        // Wraps the underlying random-access vector instead of materializing as the base class
        // does.
        return new NegativeRandomAccessVector(this.underlying.toRandomAccessVector());
    }

    @Override
    public double variance() {
        final double average = average();
        // Mean of squares minus squared mean, over the clamped values. Example: underlying {-2, 3}
        // reads as {-2, 0}, giving squared norm 4, size 2 and mean -1, so 4 / 2 - 1 = 1.
        return Vectors.squaredEuclideanNorm(this) / size() - average * average;
    }

    @Override
    public double quantileDouble(final double r) {
        // Clamping is monotone, so the quantile of the view is the clamped quantile of the
        // underlying vector.
        final double q = this.underlying.quantileDouble(r);
        return q < 0 ? q : 0;
    }

    @Override
    public float quantileFloat(final double r) {
        final float q = this.underlying.quantileFloat(r);
        return q < 0 ? q : 0;
    }

    @Override
    public long quantileLong(final double r) {
        final long q = this.underlying.quantileLong(r);
        return q < 0 ? q : 0;
    }

    @Override
    public int quantileInt(final double r) {
        final int q = this.underlying.quantileInt(r);
        return q < 0 ? q : 0;
    }

    @Override
    public int quantileIndex(final double r) {
        // By the same monotonicity, the underlying index points at a component holding the view's
        // quantile.
        return this.underlying.quantileIndex(r);
    }

    @Override
    public IVector subVector(final int start, final int length) {
        // Slices the underlying vector and wraps the slice again, so no values are copied.
        return new NegativeVector(this.underlying.subVector(start, length));
    }

    @Override
    public int getBindingId() {
        return BINDING_ID;
    }

    /**
     * Retrieve the zero value in the {@link Object} type.
     *
     * @return The zero value in the {@link Object} type.
     */
    protected Object getObjectZero() {
        final Number number;
        switch (Types.getContentType(this.getComponentType())) {
            case 48:
                number = Integer.valueOf(0);
                break;
            case 64:
                number = Long.valueOf(0);
                break;
            case 80:
                number = Float.valueOf(0.0f);
                break;
            case 96:
                number = Double.valueOf(0.0d);
                break;
            default:
                throw new IllegalArgumentException(
                        "Negative vectors can only wrap number vectors, was" + this.underlying);
        }
        return number;
    }

    /** A {@link IPrimitiveIterator} that can only get non-positive values. */
    protected static class NegativePrimitiveIterator implements IPrimitiveIterator {

        /** The underlying {@link IPrimitiveIterator} to read data from. */
        protected final IPrimitiveIterator underlying;

        /**
         * Constructor.
         *
         * @param underlying Non-null {@link IPrimitiveIterator} to wrap with negative delegation.
         */
        public NegativePrimitiveIterator(final IPrimitiveIterator underlying) {
            this.underlying = underlying;
        }

        @Override
        public boolean hasNext() {
            return this.underlying.hasNext();
        }

        @Override
        public int nextInt() {
            final int value = this.underlying.nextInt();
            return value < 0 ? value : 0;
        }

        @Override
        public long nextLong() {
            final long value = this.underlying.nextLong();
            return value < 0 ? value : 0;
        }

        @Override
        public float nextFloat() {
            final float value = this.underlying.nextFloat();
            return value < 0 ? value : 0;
        }

        @Override
        public double nextDouble() {
            final double value = this.underlying.nextDouble();
            return value < 0 ? value : 0;
        }

        @Override
        public ITransientVector getUnderlyingArray() {
            return new NegativeTransientVector(this.underlying.getUnderlyingArray());
        }
    }

    /** A {@link IRandomAccessVector} that wraps another {@link IRandomAccessVector}. */
    protected static class NegativeRandomAccessVector extends NegativeVector
            implements IRandomAccessVector {

        /** serialVersionUID */
        private static final long serialVersionUID = 60104L;

        /** @see NegativeVector#NegativeVector(IVector) */
        public NegativeRandomAccessVector(final IRandomAccessVector underlying) {
            super(underlying);
        }

        @Override
        public IRandomAccessVector subVector(final int start, final int length) {
            // The cast holds because the constructor accepts only an IRandomAccessVector.
            return new NegativeRandomAccessVector(
                    ((IRandomAccessVector) this.underlying).subVector(start, length));
        }
    }

    /** A {@link ITransientVector} that wraps another {@link ITransientVector}. */
    protected static class NegativeTransientVector extends NegativeVector
            implements ITransientVector {

        /** serialVersionUID */
        private static final long serialVersionUID = 60104L;

        /** @see NegativeVector#NegativeVector(IVector) */
        public NegativeTransientVector(final ITransientVector underlying) {
            super(underlying);
        }

        /**
         * Sorting the underlying in place keeps the clamped view sorted, since clamping preserves
         * order.
         */
        @Override
        public void sortInPlace() {
            ((ITransientVector) this.underlying).sortInPlace();
        }

        /**
         * Reversal only moves positions, so it commutes with clamping.
         */
        @Override
        public void reverse() {
            ((ITransientVector) this.underlying).reverse();
        }

        @Override
        public IRandomAccessVector subVector(final int start, final int length) {
            // A slice of a transient view comes back as a random-access view, not a transient one.
            return new NegativeRandomAccessVector(
                    ((IRandomAccessVector) this.underlying).subVector(start, length));
        }
    }

    /**
     * A set of bindings for the {@link NegativeVector} class. The operations that can be
     * done on a {@link NegativeVector} depend on the type of the wrapped {@link IVector}.
     */
    public static class NegativeVectorBinding extends GenericVectorBinding {

        /** The instance registered for {@link NegativeVector}. */
        protected static final NegativeVectorBinding BINDING_INSTANCE = new NegativeVectorBinding();

        /** Use {@link #BINDING_INSTANCE}. */
        protected NegativeVectorBinding() {}

        @Override
        public void plus(final IVector left, final IVector right) {
            // Adding the clamped view equals adding only the underlying vector's negative values,
            // so the call is passed on without materializing.
            left.plusNegativeValues(((NegativeVector) right).underlying);
        }

        @Override
        public void plusPositiveValues(final IVector left, final IVector right) {
            // A negative vector has no positive value.
        }

        @Override
        public void plusNegativeValues(final IVector left, final IVector right) {
            // The negative part of a negative view is the whole view.
            left.plusNegativeValues(((NegativeVector) right).underlying);
        }

        @Override
        public void minus(final IVector left, final IVector right) {
            // Subtracting the clamped view equals subtracting only the underlying vector's
            // negative values.
            left.minusNegativeValues(((NegativeVector) right).underlying);
        }

        @Override
        public void minusPositiveValues(final IVector left, final IVector right) {
            // A negative vector has no positive value.
        }

        @Override
        public void minusNegativeValues(final IVector left, final IVector right) {
            left.minusNegativeValues(((NegativeVector) right).underlying);
        }
    }
}
