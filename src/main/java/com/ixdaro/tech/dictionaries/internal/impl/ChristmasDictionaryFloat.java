package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AChristmasDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.InnerChristmasDictionary;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Primitive float version of the {@link ChristmasDictionary}.
 *
 */
public class ChristmasDictionaryFloat extends AChristmasDictionary<Float>
		implements IWritableDictionary.IFloatDictionary {

	/** The default value used for {@code null} */
	public static final float DEFAULT_NULL_VALUE = Float.MIN_VALUE;

	/** Primitive version of the NULL value */
	protected float nullValue;

	/** Constructor */
	public ChristmasDictionaryFloat() {
		this(16);
	}

	/**
	 * Constructor
	 *
	 * @param initialCapacity The initial capacity for the
	 *  dictionary.
	 *
	 */
	public ChristmasDictionaryFloat(final int initialCapacity) {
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
	public ChristmasDictionaryFloat(final int initialCapacity, final float nullValue) {
		// The sentinel goes to the parent and is also kept here as a primitive for fast
		// comparisons.
		super(initialCapacity, nullValue);
		this.nullValue = nullValue;
	}

	@Override
	public Float getNullValue() {
		return this.nullValue;
	}

	/**
	 * Derivatives need to initialize the first chunk
	 */
	@Override
	protected void initializeKeyChunk(final IChunk<Float> keyChunk, final Float nullValue) {
		// Initialization of the first chunk
		final IChunkFloat chunk = (IChunkFloat) keyChunk;
		// Unused slots must hold the sentinel so that they read back as null.
		chunk.fill(nullValue);
	}

	/**
	 * Version with actions
	 */
	@Override
	public long map(final Float key,
			final IConcurrentDictionary.IDictionaryAction<Float> mappingAction,
			final IConcurrentDictionary.IDictionaryAction<Float> existingKeyAction) {
		final float k = key.floatValue();
		// The sentinel marks empty slots, so mapping it is rejected and it can never be a real
		// key.
		if (k == this.nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + key);
		}
		final int h = regularizeHash(hash(key));
		return this.dictionary.mapFloat(k, h, mappingAction, existingKeyAction);
	}

	/**
	 * Primitive version of mapping
	 */
	@Override
	public int mapFloat(final float k) {
		if (k == this.nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + k);
		}
		final int h = regularizeHash(hash(k));
		// Without actions the result fits in an int position.
		return (int) this.dictionary.mapFloat(k, h, null, null);
	}

	/**
	 * Model version with NULL value substitution, defaults to a primitive version
	 */
	@Override
	public Float read(final int position) {
		assert position >= 0 : "Position must not be a negative integer";
		// Empty slots read back as the sentinel value, not as null.
		return Float.valueOf(this.dictionary.readFloat(position, this.nullValue));
	}

	/**
	 * Value version
	 */
	@Override
	public float readFloat(final int position) {
		assert position >= 0 : "Position must not be a negative integer";
		return this.dictionary.readFloat(position, this.nullValue);
	}

	/**
	 * Model version with getFloatPosition
	 */
	@Override
	public int getPosition(final Float key) {
		// A null key is never present; there is no sentinel check here, unlike getFloatPosition.
		if (key == null) {
			return -1;
		}
		final float k = key.floatValue();
		final int h = regularizeHash(hash(k));
		return this.dictionary.getFloatPosition(k, h);
	}

	/**
	 * Primitive version
	 */
	@Override
	public int getFloatPosition(final float k) {
		// The sentinel is never stored as a key, so it is reported as absent without a lookup.
		if (k == this.nullValue) {
			return -1;
		}
		final int h = regularizeHash(hash(k));
		return this.dictionary.getFloatPosition(k, h);
	}

	/**
	 * Specific creation method for the inner dictionary.
	 * @param order The order of the inner dictionary.
	 * @return A new inner dictionary to use
	 */
	@Override
	protected InnerChristmasDictionary<Float> createInnerDictionary(final int order,
			final Float nullValue) {
		return new InnerChristmasDictionary<>(this, order, Types.TYPE_FLOAT, nullValue);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Written before the parent data, because readExternal reads it first.
		out.writeFloat(this.nullValue);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Restored before the parent read so that the keys are rebuilt with the same sentinel.
		this.nullValue = in.readFloat();
		super.readExternal(in, this.nullValue);
	}

	/**
	 * Primitive float response
	 */
	@Override
	protected void readAndMapSerializedKeys(final ObjectInput in,
			final InnerChristmasDictionary<Float> innerDic, final int numKeys)
			throws IOException, ClassNotFoundException {
		innerDic.readAndMapSerializedFloatKeys(in, numKeys);
	}

}
