/*
 * Maps primitive or object arrays, or vectors that already wrap them, to int positions in a shared
 * object dictionary, with one nested subclass per element type. An array passed to map is first
 * turned into a vector by the subclass's arrayToVector. For the primitive types, that method
 * allocates a vector through the allocator for the stored allocation settings and copies the
 * elements in. A reference is acquired on each key vector before the insert attempt and released
 * again through the existing-key action. Lookups through getPosition accept only vectors and use
 * the same hash steps as map, so a wrapped array is probed under the hash its key was stored with.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.ArrayVectorUtils;
import com.ixdaro.tech.chunks.api.vectors.IReleasableVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;

/**
 * Abstract class for christmas dictionaries with array keys.
 */
public abstract class AChristmasDictionaryArray extends ChristmasDictionary<Object> {

	/** Allocation settings of this dictionary. */
	protected final IAllocationSettings allocationSettings;

	/**
	 * Delegates with null allocation settings and the default initial capacity of 16.
	 */
	protected AChristmasDictionaryArray() {
		this(null);
	}

	protected AChristmasDictionaryArray(final IAllocationSettings allocationSettings) {
		this(16, allocationSettings);
	}

	/**
	 * Keeps the settings as given; the primitive subclasses read them in arrayToVector, and
	 * getBlockSize reads them on every call.
	 */
	protected AChristmasDictionaryArray(final int initialCapacity,
			final IAllocationSettings allocationSettings) {
		super(initialCapacity);
		this.allocationSettings = allocationSettings;
	}

	protected AChristmasDictionaryArray(final int initialCapacity,
			final boolean isTransient,
			final IAllocationSettings allocationSettings) {
		super(initialCapacity, isTransient);
		this.allocationSettings = allocationSettings;
	}

	/**
	 * Converts the provided array to a vector.
	 * 
	 * @param key the array to convert.
	 * 
	 * @return the resulting vector.
	 */
	protected abstract IVector arrayToVector(Object key);

	/**
	 * Returns the result of mapObject unchanged as a long. The caller's existing-key action is
	 * never passed on directly; it is only reached through the wrapper built below.
	 */
	@Override
	public long map(Object key,
			final IConcurrentDictionary.IDictionaryAction<Object> mappingAction,
			IConcurrentDictionary.IDictionaryAction<Object> existingKeyAction) {
		final IVector vector;
		// A key that is already an IVector is used as is. Any other key must be of the array type
		// that the subclass's arrayToVector casts to, or that cast throws ClassCastException.
		if (key instanceof IVector) {
			vector = (IVector) key;
		} else {
			vector = arrayToVector(key);
		}
		((IReleasableVector) vector).acquireReference();
		// The reference acquired just above is taken before mapObject runs. This wrapper gives it
		// back when mapObject runs the existing-key action, then forwards to the caller's action
		// when one was supplied. Because of the casts, every key vector must implement
		// IReleasableVector.
		final IConcurrentDictionary.IDictionaryAction<Object> finalExistingKeyAction = (key1, hash, position) -> {
			((IReleasableVector) vector).releaseReference();
			if (existingKeyAction != null) {
				existingKeyAction.execute(key1, hash, position);
			}
		};
		// The hash is computed from the vector, not the original array, and regularized exactly as
		// in getPosition, so both methods probe with the same hash for a given vector.
		final int h = regularizeHash(hash(vector));
		return this.dictionary.mapObject(vector, h, mappingAction, finalExistingKeyAction);
	}

	@Override
	public int map(final Object o) {
		// Passes no actions and narrows the long result to int, which keeps only its low 32 bits.
		return (int) map(o, null, null);
	}

	@Override
	public Object read(final int position) {
		// With assertions enabled, negative positions are rejected here; without them, the
		// position goes straight to readObject.
		assert position >= 0 : "Position must not be a negative integer";
		return this.dictionary.readObject(position);
	}

	@Override
	public int getPosition(Object key) {
		// A null key is reported as absent with -1 instead of being hashed.
		if (key == null) {
			return -1;
		}
		// Unlike map, this method does no array conversion, so the caller must wrap a raw array in
		// an IVector first.
		if (!(key instanceof IVector)) {
			throw new IllegalArgumentException(
					"Expected a vector, received: " + key.getClass().getSimpleName() + ". If you want to get the position "
							+ "of an array in the dictionary, you should wrap it in an IVector before calling this method."
			);
		}
		final int h = regularizeHash(hash(key));
		return this.dictionary.getObjectPosition(key, h);
	}

	/**
	 * @return the allocation settings of this dictionary.
	 */
	public IAllocationSettings getAllocationSettings() {
		return this.allocationSettings;
	}

	/**
	 * Reads the vector block size from the stored settings on each call and formats it as a
	 * decimal string.
	 */
	@JmxAttribute(desc = "The vector block size.")
	public String getBlockSize() {
		return Integer.toString(allocationSettings.getVectorBlockSize());
	}

	/**
	 * Christmas dictionary for int arrays.
	 */
	public static class ChristmasDictionaryIntegerArray extends AChristmasDictionaryArray {
		public ChristmasDictionaryIntegerArray() {
			this(16);
		}

		/**
		 * Defaults to a non-transient dictionary and to Vectors.getDefaultAllocationSettings(48);
		 * each primitive subclass passes its own number to that call.
		 */
		public ChristmasDictionaryIntegerArray(int initialCapacity) {
			this(initialCapacity, false, Vectors.getDefaultAllocationSettings(48));
		}

		public ChristmasDictionaryIntegerArray(final IAllocationSettings allocationSettings) {
			this(16, allocationSettings);
		}

		public ChristmasDictionaryIntegerArray(final boolean isTransient) {
			this(16, isTransient, Vectors.getDefaultAllocationSettings(48));
		}

		public ChristmasDictionaryIntegerArray(final int initialCapacity, final IAllocationSettings allocationSettings) {
			super(initialCapacity, allocationSettings);
		}

		public ChristmasDictionaryIntegerArray(final int initialCapacity, final boolean isTransient,
				final IAllocationSettings allocationSettings) {
			super(initialCapacity, isTransient, allocationSettings);
		}

		/**
		 * Casts the key to int[], allocates a vector of the same length from the vector allocator
		 * for this dictionary's settings, then copies the elements into it.
		 */
		@Override
		protected IVector arrayToVector(Object key) {
			final int[] intArray = (int[]) key;
			IVector res = allocator.getVectorAllocator(this.allocationSettings).allocateNewVector(intArray.length);
			res.copyFrom(intArray);
			return res;
		}

		/**
		 * A fixed label, exposed as a JMX attribute, that names the key element type.
		 */
		@Override
		@JmxAttribute(desc = "The class of the dictionary.")
		public String getType() {
			return "Christmas dictionary for int[]";
		}
	}

	/**
	 * Christmas dictionary for long arrays.
	 */
	public static class ChristmasDictionaryLongArray extends AChristmasDictionaryArray {
		public ChristmasDictionaryLongArray() {
			this(16);
		}

		public ChristmasDictionaryLongArray(int initialCapacity) {
			this(initialCapacity, false, Vectors.getDefaultAllocationSettings(64));
		}

		public ChristmasDictionaryLongArray(final IAllocationSettings allocationSettings) {
			this(16, allocationSettings);
		}

		public ChristmasDictionaryLongArray(final boolean isTransient) {
			this(16, isTransient, Vectors.getDefaultAllocationSettings(64));
		}

		public ChristmasDictionaryLongArray(final int initialCapacity, final IAllocationSettings allocationSettings) {
			super(initialCapacity, allocationSettings);
		}

		public ChristmasDictionaryLongArray(final int initialCapacity, final boolean isTransient,
				final IAllocationSettings allocationSettings) {
			super(initialCapacity, isTransient, allocationSettings);
		}

		/**
		 * Same conversion as the int[] variant, for long[] keys.
		 */
		@Override
		protected IVector arrayToVector(Object key) {
			final long[] longArray = (long[]) key;
			IVector res = allocator.getVectorAllocator(this.allocationSettings).allocateNewVector(longArray.length);
			res.copyFrom(longArray);
			return res;
		}

		@Override
		@JmxAttribute(desc = "The class of the dictionary.")
		public String getType() {
			return "Christmas dictionary for long[]";
		}
	}

	/**
	 * Christmas dictionary for double arrays.
	 */
	public static class ChristmasDictionaryDoubleArray extends AChristmasDictionaryArray {
		public ChristmasDictionaryDoubleArray() {
			this(16);
		}

		public ChristmasDictionaryDoubleArray(int initialCapacity) {
			this(initialCapacity, false, Vectors.getDefaultAllocationSettings(96));
		}

		public ChristmasDictionaryDoubleArray(final IAllocationSettings allocationSettings) {
			this(16, allocationSettings);
		}

		public ChristmasDictionaryDoubleArray(final boolean isTransient) {
			this(16, isTransient, Vectors.getDefaultAllocationSettings(96));
		}

		public ChristmasDictionaryDoubleArray(final int initialCapacity, final IAllocationSettings allocationSettings) {
			super(initialCapacity, allocationSettings);
		}

		public ChristmasDictionaryDoubleArray(final int initialCapacity, final boolean isTransient,
				final IAllocationSettings allocationSettings) {
			super(initialCapacity, isTransient, allocationSettings);
		}

		/**
		 * Same conversion as the int[] variant, for double[] keys.
		 */
		@Override
		protected IVector arrayToVector(Object key) {
			final double[] doubleArray = (double[]) key;
			IVector res = allocator.getVectorAllocator(this.allocationSettings).allocateNewVector(doubleArray.length);
			res.copyFrom(doubleArray);
			return res;
		}

		@Override
		@JmxAttribute(desc = "The class of the dictionary.")
		public String getType() {
			return "Christmas dictionary for double[]";
		}
	}

	/**
	 * Christmas dictionary for float arrays.
	 */
	public static class ChristmasDictionaryFloatArray extends AChristmasDictionaryArray {
		public ChristmasDictionaryFloatArray() {
			this(16);
		}

		public ChristmasDictionaryFloatArray(int initialCapacity) {
			this(initialCapacity, false, Vectors.getDefaultAllocationSettings(80));
		}

		public ChristmasDictionaryFloatArray(final IAllocationSettings allocationSettings) {
			this(16, allocationSettings);
		}

		public ChristmasDictionaryFloatArray(final boolean isTransient) {
			this(16, isTransient, Vectors.getDefaultAllocationSettings(80));
		}

		public ChristmasDictionaryFloatArray(final int initialCapacity, final IAllocationSettings allocationSettings) {
			super(initialCapacity, allocationSettings);
		}

		public ChristmasDictionaryFloatArray(final int initialCapacity, final boolean isTransient,
				final IAllocationSettings allocationSettings) {
			super(initialCapacity, isTransient, allocationSettings);
		}

		/**
		 * Same conversion as the int[] variant, for float[] keys.
		 */
		@Override
		protected IVector arrayToVector(Object key) {
			final float[] floatArray = (float[]) key;
			IVector res = allocator.getVectorAllocator(this.allocationSettings).allocateNewVector(floatArray.length);
			res.copyFrom(floatArray);
			return res;
		}

		@Override
		@JmxAttribute(desc = "The class of the dictionary.")
		public String getType() {
			return "Christmas dictionary for float[]";
		}
	}

	/**
	 * Christmas dictionary for Object arrays.
	 */
	public static class ChristmasDictionaryObjectArray extends AChristmasDictionaryArray {
		public ChristmasDictionaryObjectArray() {
			this(16);
		}

		/**
		 * Passes null settings because arrayToVector in this subclass wraps the array through
		 * ArrayVectorUtils and never uses a vector allocator.
		 */
		public ChristmasDictionaryObjectArray(int initialCapacity) {
			this(initialCapacity, false, /* no vector block size for object vectors */ null);
		}

		public ChristmasDictionaryObjectArray(final IAllocationSettings allocationSettings) {
			this(16, allocationSettings);
		}

		public ChristmasDictionaryObjectArray(final boolean isTransient) {
			this(16, isTransient, /* no vector block size for object vectors */ null);
		}

		public ChristmasDictionaryObjectArray(final int initialCapacity, final IAllocationSettings allocationSettings) {
			super(initialCapacity, allocationSettings);
		}

		public ChristmasDictionaryObjectArray(final int initialCapacity, final boolean isTransient,
				final IAllocationSettings allocationSettings) {
			super(initialCapacity, isTransient, allocationSettings);
		}

		/**
		 * Unlike the primitive subclasses, this path uses neither allocationSettings nor the
		 * allocator; a key that is not an Object[] fails the cast.
		 */
		@Override
		protected IVector arrayToVector(Object key) {
			final Object[] objArray = (Object[]) key;
			return ArrayVectorUtils.objectVector(objArray);
		}

		@Override
		@JmxAttribute(desc = "The class of the dictionary.")
		public String getType() {
			return "Christmas dictionary for Object[]";
		}
	}

}
