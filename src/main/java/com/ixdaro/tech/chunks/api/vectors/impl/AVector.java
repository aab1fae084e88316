package com.ixdaro.tech.chunks.api.vectors.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.binding.IVectorBinding;
import com.ixdaro.tech.chunks.internal.vectors.binding.impl.VectorBindings;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;

import java.util.Objects;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Base of the vectors.
 *
 * <p>The operations between two vectors go through the {@link VectorBindings binding} registered
 * for the pair of their classes: the binding of (source, target) is applied to (this, source). The
 * other operations are written once here in terms of the positional reads and writes; the
 * subclasses replace them where they know better.
 */
public abstract class AVector implements IVector {

	/**
	 * Kept fixed so that vectors serialized earlier can still be read back; changing it makes
	 * deserialization of that data fail.
	 */
	private static final long serialVersionUID = 60100L;

	/**
	 * @param source the vector read by the operation
	 * @return the binding applying an operation of the source on this vector
	 */
	protected IVectorBinding bindingFrom(final IVector source) {
		// The source id comes first and this vector's id second. Swapping them would select the
		// binding registered for the reversed pair of classes.
		return VectorBindings.getBinding(source.getBindingId(), getBindingId());
	}

	/**
	 * Checks an index of this vector.
	 *
	 * @param index the index
	 * @return the index
	 * @throws IndexOutOfBoundsException when the index is not in the vector
	 */
	public int checkIndex(final int index) {
		// Throws for a negative index or one at or past size(). It returns the index so it can be
		// used inline, e.g. read(checkIndex(i)).
		return Objects.checkIndex(index, size());
	}

	/**
	 * Checks a range of this vector.
	 *
	 * @param index the first index of the range
	 * @param length the length of the range
	 * @return the first index
	 * @throws IndexOutOfBoundsException when the range is not in the vector
	 */
	public int checkIndex(final int index, final int length) {
		// Rejects a negative index or length, and any range ending past size(). The check cannot
		// overflow int. With size 10, (8, 2) passes and (8, 3) throws; (10, 0) passes as an empty
		// range at the end.
		return Objects.checkFromIndexSize(index, length, size());
	}

	/**
	 * Checks a range of a vector.
	 *
	 * @param vector the vector
	 * @param index the first index of the range
	 * @param length the length of the range
	 * @return the first index
	 * @throws IndexOutOfBoundsException when the range is not in the vector
	 */
	public static int checkIndex(final IVector vector, final int index, final int length) {
		// Same rule as the instance check, but against the size of the given vector.
		return Objects.checkFromIndexSize(index, length, vector.size());
	}

	/** @return the sum of the squares of the values */
	protected double squaredEuclideanNorm() {
		return Vectors.squaredEuclideanNorm(this);
	}

	/** @return whether the values are integers (int or long) rather than floating numbers */
	protected boolean hasIntegralValues() {
		final int contentType = Types.getContentType(getComponentType());
		// Only int and long contents count as integral. Every other content type goes through the
		// double branches of scale, divide and translate.
		return contentType == Types.CONTENT_INT || contentType == Types.CONTENT_LONG;
	}

	@Override
	public boolean isNull(final int position) {
		// Boxes the value just to test it; subclasses that store primitives replace this.
		return read(position) == null;
	}

	@Override
	public boolean readBoolean(final int position) {
		throw new UnsupportedOperationException("A vector holds numbers, not booleans.");
	}

	@Override
	public int readInt(final int position) {
		// A null value throws NullPointerException and a non-Number throws ClassCastException.
		// intValue narrows: a stored 2.9 reads as 2.
		return ((Number) read(position)).intValue();
	}

	@Override
	public long readLong(final int position) {
		return ((Number) read(position)).longValue();
	}

	@Override
	public float readFloat(final int position) {
		return ((Number) read(position)).floatValue();
	}

	@Override
	public double readDouble(final int position) {
		return ((Number) read(position)).doubleValue();
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		throw new UnsupportedOperationException("A vector holds numbers, not booleans.");
	}

	@Override
	public void writeInt(final int position, final int value) {
		// The value is boxed, so the subclass's write must accept an Integer, Long, Float or
		// Double and convert it itself.
		write(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		write(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		write(position, value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		write(position, value);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		// This is a separate read then write, not atomic. Overflow wraps: Integer.MAX_VALUE + 1
		// stores Integer.MIN_VALUE.
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		writeLong(position, readLong(position) + addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		writeFloat(position, readFloat(position) + addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		writeDouble(position, readDouble(position) + addedValue);
	}

	@Override
	public void copyTo(final Object[] dest) {
		// The loop runs over dest.length, not size(). A shorter array receives only a prefix, and
		// a longer one makes read go past the end. The copyTo and copyFrom array variants below
		// share this rule.
		for (int i = 0; i < dest.length; i++) {
			dest[i] = read(i);
		}
	}

	@Override
	public void copyTo(final double[] dest) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readDouble(i);
		}
	}

	@Override
	public void copyTo(final float[] dest) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readFloat(i);
		}
	}

	@Override
	public void copyTo(final long[] dest) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readLong(i);
		}
	}

	@Override
	public void copyTo(final int[] dest) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readInt(i);
		}
	}

	@Override
	public void copyFrom(final IVector src) {
		// The binding of (src, this) writes src into this vector.
		bindingFrom(src).copyFrom(this, src);
	}

	@Override
	public void copyFrom(final Object[] src) {
		for (int i = 0; i < src.length; i++) {
			write(i, src[i]);
		}
	}

	@Override
	public void copyFrom(final double[] src) {
		for (int i = 0; i < src.length; i++) {
			writeDouble(i, src[i]);
		}
	}

	@Override
	public void copyFrom(final float[] src) {
		for (int i = 0; i < src.length; i++) {
			writeFloat(i, src[i]);
		}
	}

	@Override
	public void copyFrom(final long[] src) {
		for (int i = 0; i < src.length; i++) {
			writeLong(i, src[i]);
		}
	}

	@Override
	public void copyFrom(final int[] src) {
		for (int i = 0; i < src.length; i++) {
			writeInt(i, src[i]);
		}
	}

	@Override
	public void applyAsDouble(final IVector other, final DoubleBinaryOperator fct) {
		bindingFrom(other).applyAsDouble(this, other, fct);
	}

	@Override
	public void applyAsFloat(final IVector other, final FloatBinaryOperator fct) {
		bindingFrom(other).applyAsFloat(this, other, fct);
	}

	@Override
	public void applyAsLong(final IVector other, final LongBinaryOperator fct) {
		bindingFrom(other).applyAsLong(this, other, fct);
	}

	@Override
	public void applyAsInt(final IVector other, final IntBinaryOperator fct) {
		bindingFrom(other).applyAsInt(this, other, fct);
	}

	@Override
	public Object[] toArray() {
		// Sized by size() so that copyTo, which loops over the array length, copies every
		// component.
		final Object[] result = new Object[size()];
		copyTo(result);
		return result;
	}

	@Override
	public double[] toDoubleArray() {
		final double[] result = new double[size()];
		copyTo(result);
		return result;
	}

	@Override
	public float[] toFloatArray() {
		final float[] result = new float[size()];
		copyTo(result);
		return result;
	}

	@Override
	public long[] toLongArray() {
		final long[] result = new long[size()];
		copyTo(result);
		return result;
	}

	@Override
	public int[] toIntArray() {
		final int[] result = new int[size()];
		copyTo(result);
		return result;
	}

	@Override
	public void plus(final IVector other) {
		bindingFrom(other).plus(this, other);
	}

	@Override
	public void plusPositiveValues(final IVector other) {
		bindingFrom(other).plusPositiveValues(this, other);
	}

	@Override
	public void plusNegativeValues(final IVector other) {
		bindingFrom(other).plusNegativeValues(this, other);
	}

	@Override
	public void minus(final IVector other) {
		bindingFrom(other).minus(this, other);
	}

	@Override
	public void minusPositiveValues(final IVector other) {
		bindingFrom(other).minusPositiveValues(this, other);
	}

	@Override
	public void minusNegativeValues(final IVector other) {
		bindingFrom(other).minusNegativeValues(this, other);
	}

	@Override
	public void fillDouble(final double value) {
		final int size = size();
		for (int i = 0; i < size; i++) {
			writeDouble(i, value);
		}
	}

	@Override
	public void fillFloat(final float value) {
		final int size = size();
		for (int i = 0; i < size; i++) {
			writeFloat(i, value);
		}
	}

	@Override
	public void fillLong(final long value) {
		final int size = size();
		for (int i = 0; i < size; i++) {
			writeLong(i, value);
		}
	}

	@Override
	public void fillInt(final int value) {
		final int size = size();
		for (int i = 0; i < size; i++) {
			writeInt(i, value);
		}
	}

	@Override
	public void scale(final double factor) {
		final int size = size();
		for (int i = 0; i < size; i++) {
			writeDouble(i, readDouble(i) * factor);
		}
	}

	@Override
	public void scale(final float factor) {
		final int size = size();
		for (int i = 0; i < size; i++) {
			writeFloat(i, readFloat(i) * factor);
		}
	}

	@Override
	public void scale(final long factor) {
		final int size = size();
		// Integral contents stay in long arithmetic, so values above 2^53 keep exact digits that a
		// double would round away. A long product that overflows wraps.
		if (hasIntegralValues()) {
			for (int i = 0; i < size; i++) {
				writeLong(i, readLong(i) * factor);
			}
		} else {
			for (int i = 0; i < size; i++) {
				// Floating contents are scaled in double even for a long factor, then written back
				// through writeDouble.
				writeDouble(i, readDouble(i) * factor);
			}
		}
	}

	@Override
	public void scale(final int factor) {
		scale((long) factor);
	}

	@Override
	public void divide(final long factor) {
		// The check runs before any write, so the vector is left unchanged. It also applies to
		// floating contents, where a double division by 0 would not throw.
		if (factor == 0) {
			throw new IllegalArgumentException("Can't divide vector by 0");
		}
		final int size = size();
		if (hasIntegralValues()) {
			for (int i = 0; i < size; i++) {
				// Long division truncates toward zero: -7 / 2 stores -3.
				writeLong(i, readLong(i) / factor);
			}
		} else {
			for (int i = 0; i < size; i++) {
				writeDouble(i, readDouble(i) / factor);
			}
		}
	}

	@Override
	public void divide(final int factor) {
		divide((long) factor);
	}

	@Override
	public void translate(final double offset) {
		final int size = size();
		for (int i = 0; i < size; i++) {
			writeDouble(i, readDouble(i) + offset);
		}
	}

	@Override
	public void translate(final float offset) {
		final int size = size();
		for (int i = 0; i < size; i++) {
			writeFloat(i, readFloat(i) + offset);
		}
	}

	@Override
	public void translate(final long offset) {
		final int size = size();
		if (hasIntegralValues()) {
			for (int i = 0; i < size; i++) {
				// Long addition wraps on overflow.
				writeLong(i, readLong(i) + offset);
			}
		} else {
			for (int i = 0; i < size; i++) {
				writeDouble(i, readDouble(i) + offset);
			}
		}
	}

	@Override
	public void translate(final int offset) {
		translate((long) offset);
	}

	@Override
	public double average() {
		// On an empty vector sumDouble is 0.0, so this returns 0.0 / 0 = NaN rather than throwing.
		return sumDouble() / size();
	}

	@Override
	public double sumDouble() {
		final int size = size();
		double sum = 0d;
		for (int i = 0; i < size; i++) {
			// Values are summed as doubles, so long values above 2^53 may lose precision.
			sum += readDouble(i);
		}
		return sum;
	}

	@Override
	public float sumFloat() {
		final int size = size();
		float sum = 0f;
		for (int i = 0; i < size; i++) {
			sum += readFloat(i);
		}
		return sum;
	}

	@Override
	public long sumLong() {
		final int size = size();
		long sum = 0L;
		for (int i = 0; i < size; i++) {
			// The long sum wraps on overflow.
			sum += readLong(i);
		}
		return sum;
	}

	@Override
	public int sumInt() {
		final int size = size();
		int sum = 0;
		for (int i = 0; i < size; i++) {
			// The int sum wraps on overflow: two values of Integer.MAX_VALUE sum to -2.
			sum += readInt(i);
		}
		return sum;
	}

	@Override
	public double variance() {
		final double average = average();
		// Population variance, mean of squares minus square of mean. For [1, 2, 3]: 14 / 3 - 2 * 2
		// = 0.667. An empty vector gives NaN.
		return squaredEuclideanNorm() / size() - average * average;
	}

	@Override
	public double quantileDouble(final double quantile) {
		// quantileIndex picks one existing component; there is no interpolation between
		// neighbours.
		return readDouble(quantileIndex(quantile));
	}

	@Override
	public float quantileFloat(final double quantile) {
		return readFloat(quantileIndex(quantile));
	}

	@Override
	public long quantileLong(final double quantile) {
		return readLong(quantileIndex(quantile));
	}

	@Override
	public int quantileInt(final double quantile) {
		return readInt(quantileIndex(quantile));
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		// A null or non-vector argument gives false. Otherwise the binding registered for (other,
		// this) decides, so vectors of different classes can compare equal.
		return o instanceof IVector other && bindingFrom(other).equals(this, other);
	}

	@Override
	public int hashCode() {
		final int size = size();
		int result = 1;
		for (int i = 0; i < size; i++) {
			// Same formula as java.util.List.hashCode over the boxed values, so an empty vector
			// hashes to 1.
			result = 31 * result + Objects.hashCode(read(i));
		}
		return result;
	}

	@Override
	public String toString() {
		return toString(size());
	}

	/**
	 * @param maxPrintNumber the number of components to print at most
	 * @return the first components of this vector, followed by "..." when some are not printed
	 */
	public String toString(final int maxPrintNumber) {
		final StringBuilder sb = new StringBuilder("[");
		final int size = size();
		// A negative limit is treated as 0. With 5 components and a limit of 3 this prints "[a, b,
		// c, ...]", with a limit of 0 "[...]", and an empty vector prints "[]".
		final int printed = Math.min(size, Math.max(maxPrintNumber, 0));
		for (int i = 0; i < printed; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(read(i));
		}
		if (printed < size) {
			sb.append(printed > 0 ? ", ..." : "...");
		}
		return sb.append(']').toString();
	}

}
