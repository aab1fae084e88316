package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AChristmasDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.InnerChristmasDictionary;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Primitive int version of the {@link ChristmasDictionary}.
 *
 */
public class ChristmasDictionaryInteger extends AChristmasDictionary<Integer>
		implements IWritableDictionary.IIntegerDictionary {

	/** The default value used for {@code null} */
	public static final int DEFAULT_NULL_VALUE = Integer.MIN_VALUE;

	/** Primitive version of the NULL value */
	protected int nullValue;

	/** Constructor */
	public ChristmasDictionaryInteger() {
		this(16);
	}

	/**
	 * Constructor
	 *
	 * @param initialCapacity The initial capacity for the
	 *  dictionary.
	 *
	 */
	public ChristmasDictionaryInteger(final int initialCapacity) {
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
	public ChristmasDictionaryInteger(final int initialCapacity, final int nullValue) {
		// The sentinel goes to the parent and is also kept here as a primitive for fast
		// comparisons.
		super(initialCapacity, nullValue);
		this.nullValue = nullValue;
	}

	@Override
	public Integer getNullValue() {
		return this.nullValue;
	}

	/**
	 * Derivatives need to initialize the first chunk
	 */
	@Override
	protected void initializeKeyChunk(final IChunk<Integer> keyChunk, final Integer nullValue) {
		// Initialization of the first chunk
		final IChunkInteger chunk = (IChunkInteger) keyChunk;
		// Unused slots must hold the sentinel so that they read back as null.
		chunk.fill(nullValue);
	}

	@Override
	protected int getHash(final long slotVal) {
		// The stored hash field of a slot value is re-regularized, matching the regularizeHash(k)
		// used when mapping.
		final int key = InnerChristmasDictionary.getHash(slotVal);
		return regularizeHash(key);
	}

	/**
	 * Version with actions
	 */
	@Override
	public long map(final Integer key,
			final IConcurrentDictionary.IDictionaryAction<Integer> mappingAction,
			final IConcurrentDictionary.IDictionaryAction<Integer> existingKeyAction) {
		final int k = key.intValue();
		// The sentinel marks empty slots, so mapping it is rejected.
		if (k == this.nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + key);
		}
		// The int value itself is used as the hash before regularizing, with no hash() call.
		final int h = regularizeHash(k);
		return this.dictionary.mapInt(k, h, mappingAction, existingKeyAction);
	}

	/**
	 * Boxed version of mapping
	 */
	@Override
	public int map(final Integer object) {
		final int k = object.intValue();
		// A null object throws a NullPointerException when unboxed, before the sentinel check.
		if (k == this.nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + object);
		}
		final int h = regularizeHash(k);
		return (int) this.dictionary.mapInt(k, h, null, null);
	}

	@Override
	public int mapInt(final int k) {
		if (k == this.nullValue) {
			throw new IllegalArgumentException("Cannot map the null value: " + k);
		}
		final int h = regularizeHash(k);
		// Without actions the result fits in an int position.
		return (int) this.dictionary.mapInt(k, h, null, null);
	}

	/**
	 * Model version with NULL value substitution, defaults to a primitive version
	 */
	@Override
	public Integer read(final int position) {
		assert position >= 0 : "Position must not be a negative integer";
		// Empty slots read back as the sentinel value, not as null.
		return Integer.valueOf(this.dictionary.readInt(position, this.nullValue));
	}

	@Override
	public int readInt(final int position) {
		assert position >= 0 : "Position must not be a negative integer";
		return this.dictionary.readInt(position, this.nullValue);
	}

	/**
	 * Model version with getIntPosition
	 */
	@Override
	public int getPosition(final Integer key) {
		// A null key is never present; there is no sentinel check here, unlike getIntPosition.
		if (key == null) {
			return -1;
		}
		final int k = key.intValue();
		final int h = regularizeHash(k);
		return this.dictionary.getIntPosition(k, h);
	}

	/**
	 * Primitive version
	 */
	@Override
	public int getIntPosition(final int k) {
		// The sentinel is never stored as a key, so it is reported as absent without a lookup.
		if (k == this.nullValue) {
			return -1;
		}
		final int h = regularizeHash(k);
		return this.dictionary.getIntPosition(k, h);
	}

	/**
	 * Specific creation method for the inner dictionary.
	 * @param order The order of the inner dictionary.
	 * @return A new inner dictionary to use
	 */
	@Override
	protected InnerChristmasDictionary<Integer> createInnerDictionary(final int order,
			final Integer nullValue) {
		return new InnerChristmasDictionary<>(this, order, Types.TYPE_INT, nullValue);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Written before the parent data, because readExternal reads it first.
		out.writeInt(this.nullValue);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Restored before the parent read so that the keys are rebuilt with the same sentinel.
		this.nullValue = in.readInt();
		super.readExternal(in, this.nullValue);
	}

	/**
	 * Primitive int response
	 */
	@Override
	protected void readAndMapSerializedKeys(final ObjectInput in,
			final InnerChristmasDictionary<Integer> innerDic, final int numKeys)
			throws IOException, ClassNotFoundException {
		innerDic.readAndMapSerializedIntKeys(in, numKeys);
	}

}
