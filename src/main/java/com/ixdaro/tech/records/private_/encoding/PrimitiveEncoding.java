package com.ixdaro.tech.records.private_.encoding;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/**
 * Reads and writes primitive values in the byte array holding the primitive fields of records, at a
 * byte offset, in little-endian order. A boolean takes one byte.
 *
 * <p>The hash code of a value is the one of its boxed form, so a field hashes the same whether it is
 * stored as a primitive or as an object.
 */
public final class PrimitiveEncoding {

	/**
	 * Each access takes a byte offset, not an element index, and throws IndexOutOfBoundsException
	 * when the value overruns the array. For example, a long at offset 12 of a 16-byte array needs
	 * bytes 12 to 19. Plain get and set accept unaligned offsets.
	 */
	private static final VarHandle INT = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
	private static final VarHandle LONG = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);
	private static final VarHandle FLOAT = MethodHandles.byteArrayViewVarHandle(float[].class, ByteOrder.LITTLE_ENDIAN);
	private static final VarHandle DOUBLE = MethodHandles.byteArrayViewVarHandle(double[].class, ByteOrder.LITTLE_ENDIAN);

	private PrimitiveEncoding() {}

	public static boolean getBoolean(final byte[] data, final int offset) {
		// Any nonzero byte reads as true, although putBoolean only writes 0 or 1.
		return data[offset] != 0;
	}

	public static void putBoolean(final byte[] data, final int offset, final boolean value) {
		data[offset] = value ? (byte) 1 : (byte) 0;
	}

	public static int getInt(final byte[] data, final int offset) {
		return (int) INT.get(data, offset);
	}

	public static void putInt(final byte[] data, final int offset, final int value) {
		INT.set(data, offset, value);
	}

	public static long getLong(final byte[] data, final int offset) {
		return (long) LONG.get(data, offset);
	}

	public static void putLong(final byte[] data, final int offset, final long value) {
		LONG.set(data, offset, value);
	}

	public static float getFloat(final byte[] data, final int offset) {
		return (float) FLOAT.get(data, offset);
	}

	public static void putFloat(final byte[] data, final int offset, final float value) {
		FLOAT.set(data, offset, value);
	}

	public static double getDouble(final byte[] data, final int offset) {
		return (double) DOUBLE.get(data, offset);
	}

	public static void putDouble(final byte[] data, final int offset, final double value) {
		DOUBLE.set(data, offset, value);
	}

	public static int hashCode(final boolean value) {
		return Boolean.hashCode(value);
	}

	public static int hashCode(final int value) {
		return Integer.hashCode(value);
	}

	/**
	 * The result is the low 32 bits XOR the high 32 bits, so 1L << 32 hashes to 1, the same as 1L.
	 */
	public static int hashCode(final long value) {
		return Long.hashCode(value);
	}

	/**
	 * As with Float.hashCode, 0.0f and -0.0f hash differently and all NaNs hash alike.
	 */
	public static int hashCode(final float value) {
		return Float.hashCode(value);
	}

	public static int hashCode(final double value) {
		return Double.hashCode(value);
	}

}
