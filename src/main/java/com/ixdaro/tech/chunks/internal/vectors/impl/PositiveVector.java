/*
 * Presents a read-only view of a numeric vector in which every value that is not strictly positive
 * reads as zero. Reads, bulk copies, quantiles and top/bottom-k calls are forwarded to the wrapped
 * vector, and the result is clamped afterwards. Calls that return a derived vector or iterator
 * (sort, subVector, toRandomAccessVector, topK, bottomK) wrap that result again in a nested
 * clamping view, so the rule survives chaining. The static block registers PositiveVectorBinding
 * for this class, which lets vector arithmetic use the wrapped vector's positive part directly
 * instead of going value by value through this view.
 */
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
 * A decoration that wraps a {@link IVector} and ensure that all values are positive or zero. If the
 * {@link IVector} contains non-positive values, those value will be seen as zero.
 */
public class PositiveVector extends ADelegateReadOnlyVector {

    /** serialVersionUID */
    private static final long serialVersionUID = 60104L;

    /** The id of the binding for this {@link IVector} */
    protected static final int BINDING_ID = VectorBindings.addVectorClass(PositiveVector.class);

    static {
        // The bindings for values on this class.
        VectorBindingUtils.addUnidirectionalBindings(
                PositiveVector.class, PositiveVectorBinding.BINDING_INSTANCE);
    }

    /**
     * Constructor.
     *
     * @param underlying Non-null {@link IVector} to wrap with positive delegation. It <em>must</em>
     *     be a vector of numbers
     */
    public PositiveVector(final IVector underlying) {
        super(underlying);
        // Only the number content types are accepted
        switch (Types.getContentType(underlying.getComponentType())) {
            // Exactly the four codes for which getObjectZero has a boxed zero are accepted, so a
            // non-numeric vector fails here at construction rather than on the first read.
            case 64: // fall through
            case 48: // fall through
            case 96: // fall through
            case 80:
                break;
            default:
                throw new IllegalArgumentException(
                        "Positive vectors can only wrap number vectors, was " + underlying);
        }
    }

    @Override
    public Object read(final int position) {
        // The value is compared through doubleValue whatever its boxed type; -3, 0 or NaN all fail
        // the > 0 test and are replaced by a zero boxed in the vector's own type, so callers get
        // the same Number subclass the underlying vector uses.
        final Number v = (Number) this.underlying.read(position);
        return v.doubleValue() > 0 ? v : getObjectZero();
    }

    @Override
    public double readDouble(final int position) {
        // Strict comparison: -2.5 and 0.0 read as 0.0, while 2.5 is returned unchanged; the same
        // rule holds for the other primitive reads below.
        final double v = this.underlying.readDouble(position);
        return v > 0 ? v : 0;
    }

    @Override
    public float readFloat(final int position) {
        final float v = this.underlying.readFloat(position);
        return v > 0 ? v : 0;
    }

    @Override
    public long readLong(final int position) {
        final long v = this.underlying.readLong(position);
        return v > 0 ? v : 0;
    }

    @Override
    public int readInt(final int position) {
        final int v = this.underlying.readInt(position);
        return v > 0 ? v : 0;
    }

    @Override
    public void copyTo(final double[] dst) {
        // The underlying vector fills dst first, then one pass replaces each negative entry with
        // zero, e.g. {3, -1, 0} becomes {3, 0, 0}; the pass covers the whole of dst, not just
        // size() entries.
        this.underlying.copyTo(dst);

        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] < 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(final float[] dst) {
        this.underlying.copyTo(dst);

        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] < 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(final long[] dst) {
        this.underlying.copyTo(dst);

        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] < 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public void copyTo(final int[] dst) {
        this.underlying.copyTo(dst);

        for (int i = 0; i < dst.length; ++i) {
            if (dst[i] < 0) {
                dst[i] = 0;
            }
        }
    }

    @Override
    public ITransientVector sort() {
        // Clamping never reorders values (a <= b implies max(a,0) <= max(b,0)), so sorting the raw
        // values and wrapping the result gives the same order as sorting clamped values.
        return new PositiveTransientVector(this.underlying.sort());
    }

    @Override
    public IPrimitiveIterator topK(final int k) {
        // topK and bottomK run on raw values for the same reason; only the returned values are
        // clamped, through the iterator wrapper.
        return new PositivePrimitiveIterator(this.underlying.topK(k));
    }

    @Override
    public int[] topKIndices(final int k) {
        // Indices need no clamping: the positions of the k largest raw values also hold k largest
        // clamped values.
        return this.underlying.topKIndices(k);
    }

    @Override
    public IPrimitiveIterator bottomK(final int k) {
        return new PositivePrimitiveIterator(this.underlying.bottomK(k));
    }

    @Override
    public int[] bottomKIndices(final int k) {
        return this.underlying.bottomKIndices(k);
    }

    @Override
    public IRandomAccessVector toRandomAccessVector() {
        return new PositiveRandomAccessVector(this.underlying.toRandomAccessVector());
    }

    /**
     * Computes E[x²] − (E[x])²; the norm is taken on this view, so negatives count as zero. E.g.
     * raw {-2, 4} reads as {0, 4}: norm 16 over size 2 gives 8, and with an average of 2 the
     * variance is 8 − 4 = 4.
     */
    @Override
    public double variance() {
        final double average = average();
        return Vectors.squaredEuclideanNorm(this) / size() - average * average;
    }

    @Override
    public double quantileDouble(final double r) {
        // Quantiles commute with clamping because it preserves order, so the raw quantile is
        // computed and then clamped, e.g. a raw median of -1 reads as 0.
        final double q = this.underlying.quantileDouble(r);
        return q > 0 ? q : 0;
    }

    @Override
    public float quantileFloat(final double r) {
        final float q = this.underlying.quantileFloat(r);
        return q > 0 ? q : 0;
    }

    @Override
    public long quantileLong(final double r) {
        final long q = this.underlying.quantileLong(r);
        return q > 0 ? q : 0;
    }

    @Override
    public int quantileInt(final double r) {
        final int q = this.underlying.quantileInt(r);
        return q > 0 ? q : 0;
    }

    @Override
    public int quantileIndex(final double r) {
        // The index of a raw quantile is also a valid position for the clamped quantile, so it is
        // returned unchanged.
        return this.underlying.quantileIndex(r);
    }

    @Override
    public IVector subVector(final int start, final int length) {
        // The slice is taken from the raw vector and re-wrapped, so it clamps too and passes the
        // same constructor type check.
        return new PositiveVector(this.underlying.subVector(start, length));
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
        // Picks the boxed zero from this view's component type so read() returns the same wrapper
        // class as unclamped values; the codes match those accepted by the constructor.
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
                        "Positive vectors can only wrap number vectors, was" + this.underlying);
        }
        return number;
    }

    /** A {@link IPrimitiveIterator} that can only get non-negative values. */
    protected static class PositivePrimitiveIterator implements IPrimitiveIterator {

        /** The underlying {@link IPrimitiveIterator} to read data from. */
        protected final IPrimitiveIterator underlying;

        /**
         * Constructor.
         *
         * @param underlying Non-null {@link IPrimitiveIterator} to wrap with positive delegation.
         */
        public PositivePrimitiveIterator(final IPrimitiveIterator underlying) {
            this.underlying = underlying;
        }

        @Override
        public boolean hasNext() {
            return this.underlying.hasNext();
        }

        @Override
        public int nextInt() {
            // hasNext is forwarded as is, so this iterator yields exactly as many values as the
            // wrapped one, each clamped to 0 if not positive.
            final int value = this.underlying.nextInt();
            return value > 0 ? value : 0;
        }

        @Override
        public long nextLong() {
            final long value = this.underlying.nextLong();
            return value > 0 ? value : 0;
        }

        @Override
        public float nextFloat() {
            final float value = this.underlying.nextFloat();
            return value > 0 ? value : 0;
        }

        @Override
        public double nextDouble() {
            final double value = this.underlying.nextDouble();
            return value > 0 ? value : 0;
        }

        @Override
        public ITransientVector getUnderlyingArray() {
            // The backing array is wrapped as a transient view so values read from it directly are
            // clamped like those from the next methods.
            return new PositiveTransientVector(this.underlying.getUnderlyingArray());
        }
    }

    /** A {@link IRandomAccessVector} that wraps another {@link IRandomAccessVector}. */
    protected static class PositiveRandomAccessVector extends PositiveVector
            implements IRandomAccessVector {

        /** serialVersionUID */
        private static final long serialVersionUID = 60104L;

        /** @see PositiveVector#PositiveVector(IVector) */
        public PositiveRandomAccessVector(final IRandomAccessVector underlying) {
            // The subVector cast below relies on underlying holding the IRandomAccessVector passed
            // here.
            super(underlying);
        }

        @Override
        public IRandomAccessVector subVector(final int start, final int length) {
            // Narrower return type: slices of a random-access view stay random-access and clamped.
            return new PositiveRandomAccessVector(
                    ((IRandomAccessVector) this.underlying).subVector(start, length));
        }
    }

    /** A {@link ITransientVector} that wraps another {@link ITransientVector}. */
    protected static class PositiveTransientVector extends PositiveVector
            implements ITransientVector {

        /** serialVersionUID */
        private static final long serialVersionUID = 60104L;

        /** @see PositiveVector#PositiveVector(IVector) */
        public PositiveTransientVector(final ITransientVector underlying) {
            super(underlying);
        }

        /**
         * Sorting the raw values in place keeps this view sorted, since clamping preserves order.
         */
        @Override
        public void sortInPlace() {
            ((ITransientVector) this.underlying).sortInPlace();
        }

        /**
         * Reversal acts on the raw order; clamped reads follow it.
         */
        @Override
        public void reverse() {
            ((ITransientVector) this.underlying).reverse();
        }

        @Override
        public IRandomAccessVector subVector(final int start, final int length) {
            return new PositiveRandomAccessVector(
                    ((IRandomAccessVector) this.underlying).subVector(start, length));
        }
    }

    /**
     * A set of bindings for the {@link PositiveVector} class. The operations that can be
     * done on a {@link PositiveVector} depend on the type of the wrapped {@link IVector}.
     */
    public static class PositiveVectorBinding extends GenericVectorBinding {

        /** The only instance of this binding class. */
        protected static final PositiveVectorBinding BINDING_INSTANCE = new PositiveVectorBinding();

        /** Constructor. */
        protected PositiveVectorBinding() {}

        /**
         * Adding max(v, 0) per position equals adding only the positive values of the raw vector,
         * so right is unwrapped and left.plusPositiveValues does the work, e.g. raw {3, -2} adds
         * {3, 0}.
         */
        @Override
        public void plus(final IVector left, final IVector right) {
            left.plusPositiveValues(((PositiveVector) right).underlying);
        }

        /**
         * The positive part of a clamped vector is the whole clamped vector, so this matches plus.
         */
        @Override
        public void plusPositiveValues(final IVector left, final IVector right) {
            left.plusPositiveValues(((PositiveVector) right).underlying);
        }

        @Override
        public void plusNegativeValues(final IVector left, final IVector right) {
            // A positive vector has no negative values: nothing to add
        }

        /**
         * Subtracting the clamped values equals subtracting the raw positive values, e.g. raw {3,
         * -2} subtracts {3, 0}.
         */
        @Override
        public void minus(final IVector left, final IVector right) {
            left.minusPositiveValues(((PositiveVector) right).underlying);
        }

        @Override
        public void minusPositiveValues(final IVector left, final IVector right) {
            left.minusPositiveValues(((PositiveVector) right).underlying);
        }

        @Override
        public void minusNegativeValues(final IVector left, final IVector right) {
            // A positive vector has no negative values: nothing to subtract
        }
    }
}
