package com.ixdaro.tech.chunks.private_.vectors.array;

import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.ITransientVector;
import com.ixdaro.tech.chunks.api.vectors.impl.AVector;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;

import java.util.Objects;

/**
 * Base of the vectors wrapping a java array.
 *
 * <p>Such a vector is its own {@link IBlock}: its sub-vectors are fixed block vectors over it. The
 * array lives on the heap, so acquiring and releasing it does nothing and it never holds garbage.
 */
public abstract class AArrayVector extends AVector implements ITransientVector, IBlock {

	private static final long serialVersionUID = 60100L;

	/** The id of this vector seen as a block. */
	private final int id = ID_GENERATOR.getAndIncrement();

	/** @return the size on the heap of the wrapped array, in bytes */
	protected abstract long getArrayFootPrint();

	/**
	 * Returns the rank of a quantile using the nearest rank method.
	 *
	 * @param length the number of values
	 * @param r the order of the quantile
	 * @return {@code r * length} rounded up
	 */
	protected int nearestRank(final int length, final double r) {
		// The product is taken in double; e.g. length 10 and r 0.25 give ceil(2.5) = 3, and r 1
		// gives length.
		return (int) Math.ceil(length * r);
	}

	/**
	 * Taken once at construction from the shared generator.
	 */
	@Override
	public int getId() {
		return this.id;
	}

	/**
	 * A wrapped array cannot grow, so the capacity is always the size.
	 */
	@Override
	public int capacity() {
		return size();
	}

	@Override
	public double getPercentGarbage() {
		return 0d;
	}

	@Override
	public AllocationType getAllocation() {
		return AllocationType.ON_HEAP;
	}

	@Override
	public void acquire() {
		// The array is on the heap: the garbage collector frees it.
	}

	@Override
	public void release(final int size) {
		// The array is on the heap: the garbage collector frees it.
	}

	@Override
	public void acquireReference() {
		// The array is on the heap: the garbage collector frees it.
	}

	@Override
	public void releaseReference() {
		// The array is on the heap: the garbage collector frees it.
	}

	@Override
	public IRandomAccessVector toRandomAccessVector() {
		return this;
	}

	/**
	 * Counts only the wrapped array, as sized by the subclass.
	 */
	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector collector) {
		return new DefaultMemoryStatistic.Builder().withMemoryFootPrint(0L, getArrayFootPrint())
				.withCreatorClasses(getClass())
				.build();
	}

	/**
	 * The whole-vector forms use the range forms with position 0 and length size().
	 */
	@Override
	public int[] topKIndices(final int k) {
		return topKIndices(0, size(), k);
	}

	@Override
	public int[] bottomKIndices(final int k) {
		return bottomKIndices(0, size(), k);
	}

	@Override
	public int quantileIndex(final double r) {
		return quantileIndex(0, size(), r);
	}

	/**
	 * quantileIndex is relative to position, hence the addition.
	 */
	@Override
	public double quantileDouble(final int position, final int length, final double r) {
		return readDouble(position + quantileIndex(position, length, r));
	}

	@Override
	public float quantileFloat(final int position, final int length, final double r) {
		return readFloat(position + quantileIndex(position, length, r));
	}

	@Override
	public long quantileLong(final int position, final int length, final double r) {
		return readLong(position + quantileIndex(position, length, r));
	}

	@Override
	public int quantileInt(final int position, final int length, final double r) {
		return readInt(position + quantileIndex(position, length, r));
	}

	@Override
	public int quantileInt(final double r) {
		return quantileInt(0, size(), r);
	}

	/**
	 * Reads dst.length components from position on, so the range must fit in the vector. Reading
	 * through readDouble applies the subclass conversion.
	 */
	@Override
	public void transfer(int position, final double[] dst) {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readDouble(position++);
		}
	}

	@Override
	public void transfer(int position, final float[] dst) {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readFloat(position++);
		}
	}

	@Override
	public void transfer(int position, final long[] dst) {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readLong(position++);
		}
	}

	@Override
	public void transfer(int position, final int[] dst) {
		for (int i = 0; i < dst.length; i++) {
			dst[i] = readInt(position++);
		}
	}

	/**
	 * Writes src.length components from position on, each through the typed writer of the
	 * subclass.
	 */
	@Override
	public void write(int position, final double[] src) {
		for (final double item : src) {
			writeDouble(position++, item);
		}
	}

	@Override
	public void write(int position, final float[] src) {
		for (final float item : src) {
			writeFloat(position++, item);
		}
	}

	@Override
	public void write(int position, final long[] src) {
		for (final long item : src) {
			writeLong(position++, item);
		}
	}

	@Override
	public void write(int position, final int[] src) {
		for (final int item : src) {
			writeInt(position++, item);
		}
	}

	/**
	 * The end position + length is excluded; a length of 0 writes nothing.
	 */
	@Override
	public void fillDouble(final int position, final int length, final double value) {
		for (int i = position; i < position + length; i++) {
			writeDouble(i, value);
		}
	}

	@Override
	public void fillFloat(final int position, final int length, final float value) {
		for (int i = position; i < position + length; i++) {
			writeFloat(i, value);
		}
	}

	@Override
	public void fillLong(final int position, final int length, final long value) {
		for (int i = position; i < position + length; i++) {
			writeLong(i, value);
		}
	}

	@Override
	public void fillInt(final int position, final int length, final int value) {
		for (int i = position; i < position + length; i++) {
			writeInt(i, value);
		}
	}

	/**
	 * Read and written back one component at a time, in the storage type of the subclass.
	 */
	@Override
	public void scale(final int position, final int length, final double value) {
		for (int i = position; i < position + length; i++) {
			writeDouble(i, readDouble(i) * value);
		}
	}

	@Override
	public void scale(final int position, final int length, final float value) {
		for (int i = position; i < position + length; i++) {
			writeFloat(i, readFloat(i) * value);
		}
	}

	@Override
	public void scale(final int position, final int length, final long value) {
		for (int i = position; i < position + length; i++) {
			writeLong(i, readLong(i) * value);
		}
	}

	/**
	 * Int products wrap on overflow; e.g. 2^30 scaled by 4 gives 0.
	 */
	@Override
	public void scale(final int position, final int length, final int value) {
		for (int i = position; i < position + length; i++) {
			writeInt(i, readInt(i) * value);
		}
	}

	/**
	 * Integer division truncates toward zero, e.g. -7 / 2 gives -3; a value of 0 throws
	 * ArithmeticException.
	 */
	@Override
	public void divide(final int position, final int length, final long value) {
		for (int i = position; i < position + length; i++) {
			writeLong(i, readLong(i) / value);
		}
	}

	@Override
	public void divide(final int position, final int length, final int value) {
		for (int i = position; i < position + length; i++) {
			writeInt(i, readInt(i) / value);
		}
	}

	@Override
	public void translate(final int position, final int length, final double value) {
		for (int i = position; i < position + length; i++) {
			writeDouble(i, readDouble(i) + value);
		}
	}

	@Override
	public void translate(final int position, final int length, final float value) {
		for (int i = position; i < position + length; i++) {
			writeFloat(i, readFloat(i) + value);
		}
	}

	@Override
	public void translate(final int position, final int length, final long value) {
		for (int i = position; i < position + length; i++) {
			writeLong(i, readLong(i) + value);
		}
	}

	@Override
	public void translate(final int position, final int length, final int value) {
		for (int i = position; i < position + length; i++) {
			writeInt(i, readInt(i) + value);
		}
	}

	/**
	 * Subclasses with an ordering override both range forms; for the others this base throws.
	 */
	@Override
	public IPrimitiveIterator topK(final int position, final int length, final int k) {
		throw new UnsupportedOperationException("The values of a " + getClass().getSimpleName() + " are not ordered.");
	}

	@Override
	public IPrimitiveIterator bottomK(final int position, final int length, final int k) {
		throw new UnsupportedOperationException("The values of a " + getClass().getSimpleName() + " are not ordered.");
	}

	/**
	 * Same formula as List.hashCode over the boxed components; a null component counts as 0.
	 */
	@Override
	public int hashCode(final int position, final int length) {
		int result = 1;
		for (int i = position; i < position + length; i++) {
			result = 31 * result + Objects.hashCode(read(i));
		}
		return result;
	}

}
