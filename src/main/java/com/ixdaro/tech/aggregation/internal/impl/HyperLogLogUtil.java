package com.ixdaro.tech.aggregation.internal.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.datasketches.hll.Union;

/**
 * Helpers of the HyperLogLog distinct count: the values of a tuple become the bytes of one
 * element of the sketch.
 */
public final class HyperLogLogUtil {

	/** Tag of the null value. */
	private static final byte NULL_TAG = 0;
	/** Tag of a {@link String}. */
	private static final byte STRING_TAG = 1;
	/** Tag of an {@link Integer}. */
	private static final byte INT_TAG = 2;
	/** Tag of a {@link Long}. */
	private static final byte LONG_TAG = 3;
	/** Tag of a {@link Double}. */
	private static final byte DOUBLE_TAG = 4;
	/** Tag of a {@link Float}. */
	private static final byte FLOAT_TAG = 5;
	/** Tag of another object, in its Java serialized form. */
	private static final byte OBJECT_TAG = 6;

	private HyperLogLogUtil() {
		// Static helpers only.
	}

	/**
	 * The bytes of a value: a tag of its type, then its content, so that equal values give equal
	 * bytes and values of different types differ.
	 *
	 * @param value the value, may be null
	 * @return its bytes
	 */
	public static byte[] serializeObject(final Object value) {
		if (value == null) {
			return new byte[] {NULL_TAG};
		} else if (value instanceof String s) {
			final byte[] content = s.getBytes(StandardCharsets.UTF_8);
			// The tag comes first, so the string "1" and the integer 1 give different bytes.
			return ByteBuffer.allocate(1 + content.length).put(STRING_TAG).put(content).array();
		} else if (value instanceof Integer i) {
			// ByteBuffer writes big-endian by default, so the bytes do not depend on the
			// platform's byte order.
			return ByteBuffer.allocate(1 + Integer.BYTES).put(INT_TAG).putInt(i).array();
		} else if (value instanceof Long l) {
			return ByteBuffer.allocate(1 + Long.BYTES).put(LONG_TAG).putLong(l).array();
		} else if (value instanceof Double d) {
			return ByteBuffer.allocate(1 + Double.BYTES).put(DOUBLE_TAG).putDouble(d).array();
		} else if (value instanceof Float f) {
			return ByteBuffer.allocate(1 + Float.BYTES).put(FLOAT_TAG).putFloat(f).array();
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The tag precedes the serialization stream header, so these bytes never start like those
		// of the tagged scalar types.
		bytes.write(OBJECT_TAG);
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot serialize the value " + value, e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Joins byte arrays, each one preceded by its length, so that different splits of the same
	 * bytes give different results.
	 *
	 * @param arrays the arrays
	 * @return the joined bytes
	 */
	public static byte[] mergeByteArrays(final byte[]... arrays) {
		int length = 0;
		for (final byte[] array : arrays) {
			// Each array takes a four-byte length prefix. For example, arrays of 2 and 3 bytes
			// give 4 + 2 + 4 + 3 = 13 bytes.
			length += Integer.BYTES + array.length;
		}
		final ByteBuffer merged = ByteBuffer.allocate(length);
		for (final byte[] array : arrays) {
			merged.putInt(array.length).put(array);
		}
		return merged.array();
	}

	/**
	 * @param hll the sketch
	 * @return the estimated number of distinct elements, rounded, or null if the sketch is empty
	 */
	public static Long getEstimateAsLong(final Union hll) {
		// An empty sketch gives null rather than 0, so a group without any element reads as a null
		// aggregate.
		if (hll.isEmpty()) {
			return null;
		}
		// The estimate is a double, rounded to the nearest long, for example 41.6 gives 42.
		return Math.round(hll.getEstimate());
	}

}
