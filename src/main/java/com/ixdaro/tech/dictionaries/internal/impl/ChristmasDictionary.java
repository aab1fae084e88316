package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AChristmasDictionary;
import com.ixdaro.tech.dictionaries.private_.impl.InnerChristmasDictionary;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * A {@link ChristmasDictionary} is the object version of the {@link AChristmasDictionary}.
 *
 */
public class ChristmasDictionary<K> extends AChristmasDictionary<K> {
	/** Constructor */
	public ChristmasDictionary() {
		// Default initial capacity of 16, with no null value.
		this(16);
	}

	/**
	 * Constructor
	 *
	 */
	public ChristmasDictionary(final boolean isTransient) {
		// Same default capacity of 16, with the transient choice passed on to the allocator.
		this(16, isTransient);
	}

	/**
	 * Constructor
	 *
	 * @param initialCapacity The initial capacity for the
	 *  dictionary.
	 *
	 */
	public ChristmasDictionary(final int initialCapacity) {
		// Object keys have no sentinel, so the null value is null.
		super(initialCapacity, null);
	}

	/**
	 * Constructor
	 *
	 * @param initialCapacity The initial capacity for the
	 *  dictionary.
	 *
	 */
	public ChristmasDictionary(final int initialCapacity, final boolean isTransient) {
		// The allocator is picked by isTransient; the other constructors use the default
		// allocator.
		super(initialCapacity, null, Chunks.allocator(isTransient));
	}

	/**
	 * Derivatives need to initialize the first chunk
	 */
	@Override
	protected void initializeKeyChunk(final IChunk<K> keyChunk, final K nullValue) {
		// Do nothing
	}

	/**
	 * Specific creation method for the inner dictionary.
	 * @param order The order of the inner dictionary.
	 * @return A new inner dictionary to use
	 */
	@Override
	protected InnerChristmasDictionary<K> createInnerDictionary(final int order, final K nullValue) {
		// Object-typed inner dictionary carrying the given null value.
		return new InnerChristmasDictionary<>(this, order, Types.TYPE_OBJECT, nullValue);
	}

	/**
	 * Object version
	 */
	@Override
	public void copyInto(final int position, final ICellWriter cell) {
		cell.write(read(position));
	}

	/**
	 * Object version
	 */
	@Override
	public int mapFromCell(final IReadableCell cell) {
		// Unchecked cast: the cell is assumed to hold a value of type K.
		final K value = (K) cell.read();
		return map(value);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		// Object keys are deserialized with a null value of null.
		readExternal(in, null);
	}

	/**
	 * Object response
	 */
	@Override
	protected void readAndMapSerializedKeys(final ObjectInput in,
			final InnerChristmasDictionary<K> innerDic,
			final int numKeys) throws IOException, ClassNotFoundException {
		// Keys are read back as objects and mapped into the given inner dictionary.
		innerDic.readAndMapSerializedObjectKeys(in, numKeys);
	}

	public static class ChristmasDictionaryString extends ChristmasDictionary<String> {
		/**
		 * Dedicated create method with the null key value for String dictionary
		 */
		@Override
		protected InnerChristmasDictionary<String> createInnerDictionary(final int order,
				final String nullValue) {
			// Same as the parent but typed as String, with the given null value.
			return new InnerChristmasDictionary<>(this, order, Types.TYPE_STRING, nullValue);
		}

		/**
		 * Mapping without dictionary actions, delegating to the parent
		 */
		@Override
		public int map(final String key) {
			return super.map(key);
		}

		/**
		 * Mapping with dictionary actions, delegating to the parent
		 */
		@Override
		public long map(
				final String key,
				final IConcurrentDictionary.IDictionaryAction<String> mappingAction,
				final IConcurrentDictionary.IDictionaryAction<String> existingKeyAction) {
			return super.map(key, mappingAction, existingKeyAction);
		}

	}

}
