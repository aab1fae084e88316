/*
 * Reads configuration properties into static constants once, when the class is initialized, and
 * offers static helpers that switch on an integer content type code. The static blocks run in
 * source order. Any exception thrown in one of them stops class initialization, so no helper can
 * be used after a bad property value. The helpers compute the squared norm of numeric vectors, map
 * a content type to its component type, and build default allocation settings from
 * DEFAULT_BLOCK_SIZE.
 */
package com.ixdaro.tech.chunks.internal.vectors.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IRandomAccessVector;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.VectorsAllocationSettings;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.util.Objects;

/**
 * Vector constants and helper methods.
 *
 */
public class Vectors {

	/** Default block size */
	static public int DEFAULT_BLOCK_SIZE;
	static {
		try {
			// A null or empty property falls back to a size derived from JVM memory. Any other
			// value is parsed as a decimal int, so a value such as "4k" throws
			// NumberFormatException, which is printed and then rethrown.
			final String defaultBlockSizeString = PropertyRegistry.getString(IxdaRoProperty.DEFAULT_BLOCK_SIZE_PROPERTY);
			if (Objects.isNull(defaultBlockSizeString) || defaultBlockSizeString.isEmpty()) {
				DEFAULT_BLOCK_SIZE = Chunks.computeDefaultSizeBasedOnJvmMemorySize();
			} else {
				DEFAULT_BLOCK_SIZE = Integer.parseInt(defaultBlockSizeString);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/** Garbage collection factor */
	public static final double GARBAGE_COLLECTION_FACTOR;
	static {
		// The default is 0.5 when the property is absent. The range check runs on the raw value
		// before rounding, so 0 and 1.5 are rejected while 1.0 is accepted.
		final double gcFactor = PropertyRegistry.getDouble(IxdaRoProperty.GARBAGE_COLLECTION_FACTOR_PROPERTY, 0.5);
		if (gcFactor > 0 && gcFactor <= 1.0) {
			GARBAGE_COLLECTION_FACTOR = Chunks.roundGarbageCollectionFactor(gcFactor);
		} else {
			throw new IllegalArgumentException("The garbage collection factor should be between 0 (exclusive) and 1 (inclusive).");
		}
	}

	 /** Vector allocator pool size */
	public static final int VECTOR_ALLOCATOR_POOL_SIZE;
	static {
		try {
			// The default is 5 when the property is absent.
			VECTOR_ALLOCATOR_POOL_SIZE = PropertyRegistry.getInteger(IxdaRoProperty.VECTOR_ALLOCATOR_POOL_SIZE_PROPERTY, 5);
		} catch (final Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/** Swap directory max num files */
	public static final int SWAP_DIRECTORY_MAX_NUM_FILES;
	static {
		try {
			// The default is 10_000 when the property is absent.
			SWAP_DIRECTORY_MAX_NUM_FILES = PropertyRegistry.getInteger(IxdaRoProperty.SWAP_DIRECTORY_MAX_NUM_FILES_PROPERTY, 10_000);
		} catch (final Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/** Constructor. */
	private Vectors() {
		super();
	}

	/**
	 * Computes the squared Euclidean norm of a vector.
	 *
	 * Throws {@link IllegalArgumentException} if the vector is not numerical.
	 *
	 * @param vector the vector
	 *
	 * @return the squared Euclidean norm of the vector
	 */
	static public double squaredEuclideanNorm(final IVector vector) {
		// Components are read by index from the random-access view. Each branch widens the value
		// to double before squaring, so large values such as int 50_000 cannot overflow, and an
		// int vector [3, 4] yields 9 + 16 = 25.0. An empty vector yields 0.0.
		final IRandomAccessVector rawVector = vector.toRandomAccessVector();
		final int size = rawVector.size();
		double norm = 0.0D;
		switch (Types.getContentType(rawVector.getComponentType())) {
			// The four numeric cases here match the codes that getComponentTypeFromContentType
			// maps to int, long, float and double.
			case 48:
				for (int i = 0; i < size; ++i) {
					final double xi = rawVector.readInt(i);
					norm += (xi * xi);
				}
				break;
			case 64:
				for (int i = 0; i < size; ++i) {
					final double xi = rawVector.readLong(i);
					norm += (xi * xi);
				}
				break;
			case 80:
				for (int i = 0; i < size; ++i) {
					final double xi = rawVector.readFloat(i);
					norm += (xi * xi);
				}
				break;
			case 96:
				for (int i = 0; i < size; ++i) {
					final double xi = rawVector.readDouble(i);
					norm += (xi * xi);
				}
				break;
			// Every other content type, including the string, object and boolean codes, is
			// rejected, and the message includes the vector's own string form.
			default:
				throw new IllegalArgumentException("One can only calculate the norm of number vectors." + vector);
		}
		return norm;
	}

	/**
	 * Accepts three more codes than squaredEuclideanNorm, the non-numeric ones. Any unknown code
	 * throws with both its Types.toString text and its raw number.
	 */
	public static int getComponentTypeFromContentType(final int contentType) {
		final int componentType;
		switch (contentType) {
			case 48:
				componentType = Types.TYPE_INT;
				break;
			case 64:
				componentType = Types.TYPE_LONG;
				break;
			case 80:
				componentType = Types.TYPE_FLOAT;
				break;
			case 96:
				componentType = Types.TYPE_DOUBLE;
				break;
			case 144:
				componentType = Types.TYPE_STRING;
				break;
			case 128:
				componentType = Types.TYPE_OBJECT;
				break;
			case 0:
				componentType = Types.TYPE_BOOLEAN;
				break;
			default:
				throw new IllegalArgumentException(
						"Illegal content type " + Types.toString(contentType) + " (" + contentType + ")");
		}
		return componentType;
	}

	/**
	 * Returns the default settings to use for allocating a vector of the given
	 * content type.
	 *
	 * @param contentType
	 *            the vector content type
	 *
	 * @return the default settings to use for allocating a vector of the
	 *         given content type
	 */
	public static IAllocationSettings getDefaultAllocationSettings(final int contentType) {
		final ContentType vectorType;
		switch (contentType) {
			case 48:
				vectorType = ContentType.INTEGER_ARRAY;
				break;
			case 64:
				vectorType = ContentType.LONG_ARRAY;
				break;
			case 80:
				vectorType = ContentType.FLOAT_ARRAY;
				break;
			case 96:
				vectorType = ContentType.DOUBLE_ARRAY;
				break;
			case 144:
				vectorType = ContentType.STRING_ARRAY;
				break;
			case 128:
				vectorType = ContentType.OBJECT_ARRAY;
				break;
			case 0:
				vectorType = ContentType.BOOLEAN_ARRAY;
				break;
			default:
				throw new IllegalArgumentException(
						"Illegal content type " + Types.toString(contentType) + " (" + contentType + ")."
				);
		}
		// DEFAULT_BLOCK_SIZE is read at call time, so it reflects the current value of that
		// non-final field.
		return VectorsAllocationSettings.create(DEFAULT_BLOCK_SIZE, vectorType);
	}
}
