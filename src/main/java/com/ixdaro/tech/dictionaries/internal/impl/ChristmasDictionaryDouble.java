package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AChristmasDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.InnerChristmasDictionary;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Primitive double version of the {@link ChristmasDictionary}.
 *
 */
public class ChristmasDictionaryDouble extends AChristmasDictionary<Double>
		implements IWritableDictionary.IDoubleDictionary {

	/** The default value used for {@code null} */
	public static final double DEFAULT_NULL_VALUE = Double.MIN_VALUE;

	/** Primitive version of the NULL value */
	protected double nullValue;

	/** Constructor */
	public ChristmasDictionaryDouble() {
		this(16);
	}

	/**
	 * Constructor
	 *
	 * @param initialCapacity The initial capacity for the
	 *  dictionary.
	 *
	 */
	public ChristmasDictionaryDouble(final int initialCapacity) {
		this(initialCapacity, DEFAULT_NULL_VALUE);
	}

	/**
	 * Full Constructor
	 *
	 * @param initialCapacity The initial capacity for the
	 *  dictionary.
	 * @param nullValue The value used for {@code null}.
	 *
	 */
	public ChristmasDictionaryDouble(final int initialCapacity, final double nullValue) {
		// The sentinel goes to the parent and is also kept here as a primitive for fast
		// comparisons.
		super(initialCapacity, nullValue);
		this.nullValue = nullValue;
	}

	@Override
	public Double getNullValue() {
		return this.nullValue;
	}

	/**
	 * Derivatives need to initialize the first chunk
	 */
	@Override
	protected void initializeKeyChunk(final IChunk<Double> keyChunk, final Double nullValue) {
		// Initialization of the first chunk
		final IChunkDouble chunk = (IChunkDouble) keyChunk;
		// Unused slots must hold the sentinel so that they read back as null.
		chunk.fill(nullValue);
	}

	/**
	 * Version with actions
	 */
	@Override
	public long map(final Double key,
			final IConcurrentDictionary.IDictionaryAction<Double> mappingAction,
			final IConcurrentDictionary.IDictionaryAction<Double> existingKeyAction) {
		final double k = key.doubleValue();
		// The sentinel marks empty slots, so mapping it is rejected and it can never be a real
		// key.
		if (k == this.nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + key);
		}
		// The hash is taken from the boxed key here but from the primitive in the other methods.
		final int h = regularizeHash(hash(key));
		return this.dictionary.mapDouble(k, h, mappingAction, existingKeyAction);
	}

	/**
	 * Primitive version of mapping
	 */
	@Override
	public int mapDouble(final double k) {
		if (k == this.nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + k);
		}
		final int h = regularizeHash(hash(k));
		// Without actions the result fits in an int position.
		return (int) this.dictionary.mapDouble(k, h, null, null);
	}

	/**
	 * Primitive version
	 */
	@Override
	public int mapFromCell(final IReadableCell cell) {
		return mapDouble(cell.readDouble());
	}

	/**
	 * Model version with NULL value substitution, defaults to a primitive version
	 */
	@Override
	public Double read(final int position) {
		assert position >= 0 : "Position must not be a negative integer";
		// Empty slots read back as the sentinel value, not as null.
		return Double.valueOf(this.dictionary.readDouble(position, this.nullValue));
	}

	/**
	 * Value version
	 */
	@Override
	public double readDouble(final int position) {
		assert position >= 0 : "Position must not be a negative integer";
		return this.dictionary.readDouble(position, this.nullValue);
	}

	/**
	 * Primitive version
	 */
	@Override
	public void copyInto(final int position, final ICellWriter cell) {
		cell.writeDouble(readDouble(position));
	}

	/**
	 * Model version with getDoublePosition
	 */
	@Override
	public int getPosition(final Double key) {
		// A null key is never present; there is no sentinel check here, unlike getDoublePosition.
		if (key == null) {
			return -1;
		}
		final double k = key.doubleValue();
		final int h = regularizeHash(hash(k));
		return this.dictionary.getDoublePosition(k, h);
	}

	/**
	 * Primitive version
	 */
	@Override
	public int getDoublePosition(final double k) {
		// The sentinel is never stored as a key, so it is reported as absent without a lookup.
		if (k == this.nullValue) {
			return -1;
		}
		final int h = regularizeHash(hash(k));
		return this.dictionary.getDoublePosition(k, h);
	}

	/**
	 * Specific creation method for the inner dictionary.
	 * @param order The order of the inner dictionary.
	 * @return A new inner dictionary to use
	 */
	@Override
	protected InnerChristmasDictionary<Double> createInnerDictionary(final int order,
			final Double nullValue) {
		return new InnerChristmasDictionary<>(this, order, Types.TYPE_DOUBLE, nullValue);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The sentinel must be written before the parent data, because readExternal reads it first
		// to restore the keys.
		out.writeDouble(this.nullValue);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Restored before the parent read so that the rebuilt inner dictionary uses the same
		// sentinel.
		this.nullValue = in.readDouble();
		super.readExternal(in, this.nullValue);
	}

	/**
	 * Primitive double response
	 */
	@Override
	protected void readAndMapSerializedKeys(final ObjectInput in,
			final InnerChristmasDictionary<Double> innerDic, final int numKeys)
			throws IOException, ClassNotFoundException {
		innerDic.readAndMapSerializedDoubleKeys(in, numKeys);
	}

}
