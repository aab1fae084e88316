package com.ixdaro.tech.chunks.api.vectors;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.core.api.function.FloatBinaryOperator;
import com.ixdaro.tech.observability.api.memory.IMemoryMonitored;

import java.io.Serializable;
import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Array like data structure that holds any values with an implementation optimised for its content.
 *
 * <p>The methods varying depending on the type of values in the array will throw exceptions if the
 * type of the value is wrong.
 */
public interface IVector extends IArrayReader, IArrayWriter, IMemoryMonitored, Serializable {

	/**
	 * Extracts a sub-set from the vector.
	 *
	 * @param fromIndex inclusive start index of the sub-set (`>= 0`)
	 * @param toIndex exclusive end index of the sub-set (`<= size()`)
	 */
	IVector subVector(int fromIndex, int toIndex);

	/**
	 * Sorts the vector in an ascending order.
	 *
	 * <p>This method does not modify the vector.
	 */
	ITransientVector sort();

	/**
	 * Fetches the greatest `k` elements of this vector.
	 *
	 * @param k the number of elements to fetch
	 * @return an iterator to pull values from
	 */
	IPrimitiveIterator topK(int k);

	/**
	 * {@link #topK(int)} returning the indices of elements instead of the values.
	 *
	 * @param k the number of indices to fetch
	 * @return the indices
	 */
	int[] topKIndices(int k);

	/**
	 * Fetches the smallest `k` elements of this vector.
	 *
	 * @param k the number of elements to fetch
	 * @return an iterator to pull values from
	 */
	IPrimitiveIterator bottomK(int k);

	/**
	 * {@link #bottomK(int)} returning the indices of elements instead of the values.
	 *
	 * @param k the number of indices to fetch
	 * @return the indices
	 */
	int[] bottomKIndices(int k);

	/**
	 * Type code of the stored elements; the typed read, write, copy and sum methods must match it
	 * or they throw, as the class comment states.
	 */
	int getComponentType();

	/** @return {@code bindingId} value for this vector type */
	int getBindingId();

	/**
	 * Copies the content of the vector into the given `dest`.
	 *
	 * <p>This method is a batch version of {@link #readDouble(int)}, {@link
	 * #readFloat(int)}, {@link #readLong(int)}, {@link #readInt(int)} or {@link #read(int)} (depending on vector
	 * type). The whole content of the vector is copied into the `dest` field starting at the first
	 * index.
	 *
	 * @param dest the destination array
	 */
	void copyTo(Object[] dest);

	/** @see #copyTo(Object[]) */
	void copyTo(double[] dest);

	/** @see #copyTo(Object[]) */
	void copyTo(float[] dest);

	/** @see #copyTo(Object[]) */
	void copyTo(long[] dest);

	/** @see #copyTo(Object[]) */
	void copyTo(int[] dest);

	/**
	 * Copies the content of `src` into this vector.
	 *
	 * <p>This method is a batch version of {@link #writeDouble(int, double)}, {@link
	 * #writeFloat(int, float)}, {@link #writeLong(int, long)}, {@link #writeInt(int, int)} or {@link
	 * #write(int, Object)} (depending on vector type).
	 *
	 * @param src the source vector
	 */
	void copyFrom(IVector src);

	/** @see #copyFrom(IVector) */
	void copyFrom(Object[] src);

	/** @see #copyFrom(IVector) */
	void copyFrom(double[] src);

	/** @see #copyFrom(IVector) */
	void copyFrom(float[] src);

	/** @see #copyFrom(IVector) */
	void copyFrom(long[] src);

	/** @see #copyFrom(IVector) */
	void copyFrom(int[] src);

	/** Combines this vector with `other` element by element using the given double function. */
	void applyAsDouble(IVector other, DoubleBinaryOperator fct);

	/** See {@link #applyAsDouble(IVector, DoubleBinaryOperator)} */
	void applyAsFloat(IVector other, FloatBinaryOperator fct);

	/** See {@link #applyAsDouble(IVector, DoubleBinaryOperator)} */
	void applyAsLong(IVector other, LongBinaryOperator fct);

	/** See {@link #applyAsDouble(IVector, DoubleBinaryOperator)} */
	void applyAsInt(IVector other, IntBinaryOperator fct);

	/**
	 * Returns the vector as an array.
	 *
	 * <p>Converts the vector in an `Object` array regardless of the type of the vector.
	 */
	Object[] toArray();

	/**
	 * Converts the vector into a primitive double array containing the same values.
	 *
	 *  @return the double array
	 */
	double[] toDoubleArray();

	/**
	 * Converts the vector into a primitive float array containing the same values.
	 *
	 *  @return the float array
	 */
	float[] toFloatArray();

	/**
	 * Converts the vector into a primitive long array containing the same values.
	 *
	 *  @return the long array
	 */
	long[] toLongArray();

	/**
	 * Converts the vector into a primitive int array containing the same values.
	 *
	 *  @return the int array
	 */
	int[] toIntArray();

	/**
	 * Clones this vector storing it on the heap.
	 *
	 * @return an on-heap clone of this vector
	 */
	IVector cloneOnHeap();

	/**
	 * Where this vector's storage lives; transient vectors default to ON_HEAP.
	 */
	AllocationType getAllocation();

	/**
	 * Adds other to this vector element by element, modifying this vector; read-only vectors throw
	 * instead.
	 */
	void plus(IVector other);

	/**
	 * Like plus, but only the positive elements of other are added.
	 */
	void plusPositiveValues(IVector other);

	/**
	 * Like plus, but only the negative elements of other are added.
	 */
	void plusNegativeValues(IVector other);

	/**
	 * Subtracts other from this vector element by element, modifying this vector.
	 */
	void minus(IVector other);

	/**
	 * Like minus, but only the positive elements of other are subtracted.
	 */
	void minusPositiveValues(IVector other);

	/**
	 * Like minus, but only the negative elements of other are subtracted.
	 */
	void minusNegativeValues(IVector other);

	/**
	 * Sets every element to value; the typed variants below follow the same rule.
	 */
	void fillDouble(double value);

	void fillFloat(float value);

	void fillLong(long value);

	void fillInt(int value);

	/**
	 * Multiplies every element in place; the overloads let integer vectors scale without going
	 * through double.
	 */
	void scale(double factor);

	void scale(float factor);

	void scale(long factor);

	void scale(int factor);

	/**
	 * Divides every element in place by an integer factor.
	 */
	void divide(long factor);

	void divide(int factor);

	/**
	 * Adds offset to every element in place.
	 */
	void translate(double offset);

	void translate(float offset);

	void translate(long offset);

	void translate(int offset);

	/**
	 * Vectors are compared by content, so equals and hashCode must be kept consistent across
	 * implementations.
	 */
	@Override
	boolean equals(Object o);

	@Override
	int hashCode();

	/**
	 * Converts the vector into a {@link IRandomAccessVector}.
	 *
	 * @return a {@link IRandomAccessVector}
	 */
	IRandomAccessVector toRandomAccessVector();

	/**
	 * Average the values of a vector.
	 *
	 * @return The average value.
	 */
	double average();

	/**
	 * The sum of all the element of the vector.
	 *
	 */
	double sumDouble();

	/**
	 * The sum of all the element of the vector.
	 *
	 */
	float sumFloat();

	/**
	 * The sum of all the element of the vector.
	 *
	 */
	long sumLong();

	/**
	 * The sum of all the element of the vector.
	 */
	int sumInt();

	/**
	 * The variance of all the element of the vector.
	 *
	 */
	double variance();

	/**
	 * Returns the element at the given quantile, read with the typed accessor matching the
	 * vector's component type.
	 */
	double quantileDouble(double quantile);
	float quantileFloat(double quantile);
	long quantileLong(double quantile);
	int quantileInt(double quantile);

	/**
	 * Position of the quantile element rather than its value.
	 */
	int quantileIndex(double quantile);
}
