package com.ixdaro.tech.chunks.internal.buffer.allocator.impl;

import com.ixdaro.tech.chunks.internal.buffer.allocator.IBufferAllocator;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.memory.PlatformOperations;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

/**
 * Utility class for {@link Buffer}.
 * <p>
 * It can be used to create buffer allocators, read/write bit or read/write external format.
 * </p>
 *
 */
public final class Buffers {

	private Buffers() {
	}

	/** Type tag written for heap buffers in the external format. */
	static final byte HEAP = 0;

	/** Type tag written for direct buffers in the external format. */
	static final int DIRECT = 1;

	/**
	 * Creates an {@link IBufferAllocator}
	 *
	 * @param className
	 *            Allocator class name
	 */
	public static IBufferAllocator createAllocator(final String className) {
		// Any failure, including the interface check below and a missing public no-argument
		// constructor, surfaces as an IllegalArgumentException with the class name in its message.
		try {
			final Class<?> allocatorClass = Class.forName(className);
			if (!IBufferAllocator.class.isAssignableFrom(allocatorClass)) {
				throw new IllegalArgumentException(className + " does not implement " + IBufferAllocator.class);
			}
			// The allocator class needs a no-argument constructor; a new instance is created on
			// each call, so the singletons of the built-in allocators are not reused here.
			return (IBufferAllocator) allocatorClass.getDeclaredConstructor().newInstance();
		} catch (final Exception e) {
			throw new IllegalArgumentException(className + " is not a valid buffer allocator class.", e);
		}
	}

	/**
	 * Reads a bit at <tt>bitIndex</tt> position.
	 *
	 * @return 0 or 1
	 */
	public static int readBit(final LongBuffer db, final int bitIndex) {
		// Bits are packed 64 per long: bit 70 lives in long 1 (70 >>> 6) at shift 6 (70 & 63). A
		// negative index fails at the buffer bounds check.
		final int pos = bitIndex >>> 6;
		final int shift = bitIndex & 0x3f;

		final long bucket = db.get(pos);
		// Shifting right and masking with 1 yields exactly 0 or 1, whatever the sign of the
		// bucket.
		final long code = (bucket >>> shift) & 1;

		return (int) code;
	}

	/**
	 * Writes a bit at <tt>bitIndex</tt> position.
	 *
	 * @param value
	 *            0 or 1
	 */
	public static void writeBit(final LongBuffer db, final int bitIndex, final int value) {
		// Only the lowest bit of the value is kept, so 2 writes 0 and 3 writes 1.
		final long code = value & 1;

		final int pos = bitIndex >>> 6;// Divide by 64 => longIndex
		final int shift = bitIndex & 0x3f;// Index relatively to 64 => Modulo

		final long mask = ~(1L << shift);// Create a mask, negate it
		final long bit = code << shift;

		// The mask clears the target bit before OR-ing in the new one; this is a read-then-write,
		// so concurrent writers to the same long can lose updates.
		db.put(pos, db.get(pos) & mask | bit);
	}

	/**
	 * Tries to free the allocated memory for the provided {@link Buffer}.
	 *
	 * @param buffer the {@link Buffer} to free
	 */
	public static void destroyBuffer(final Buffer buffer) {
		PlatformOperations.destroyBuffer(buffer);
	}

	/**
	 * Writes {@code 0} in the provided {@link Buffer}.
	 *
	 * @param buffer
	 *            the {@link Buffer} to process
	 */
	public static void zeroize(final LongBuffer buffer) {
		// Direct buffers are filled in one native call over limit * 8 bytes; heap buffers have no
		// native address and are written element by element.
		if (buffer.isDirect()) {
			// The limit is widened to long before the shift so that limits above 2^28 longs do not
			// overflow int.
			setMemory(buffer, (((long) buffer.limit()) << 3), (byte) 0);
		} else {
			// Only positions below the limit are touched; any elements between limit and capacity
			// keep their values.
			for (int i = 0; i < buffer.limit(); i++) {
				buffer.put(i, 0);
			}
		}
	}

	/**
	 * Writes {@code 0} in the provided {@link Buffer}.
	 *
	 * @param buffer
	 *            the {@link Buffer} to process
	 * @param bytes
	 *            The bytes to zeroize
	 */
	protected static void zeroize(final Buffer buffer, final long bytes) {
		setMemory(buffer, bytes, (byte) 0);
	}

	/**
	 * Writes {@code -1} in the provided {@link Buffer}.
	 *
	 * @param buffer
	 *            the {@link Buffer} to process
	 */
	public static void oneize(final LongBuffer buffer) {
		if (buffer.isDirect()) {
			// Filling every byte with 0xFF makes every long equal to -1, matching the heap branch.
			setMemory(buffer, ((long) buffer.limit()) << 3, (byte) -1);
		} else {
			for (int i = 0; i < buffer.limit(); i++) {
				buffer.put(i, -1);
			}
		}
	}

	/**
	 * Writes the provided {@code value} in the provided {@link Buffer}.
	 *
	 * @param buffer
	 *            the {@link Buffer} to process
	 * @param bytes
	 *            The bytes to process
	 * @param value
	 *            Value to write
	 */
	protected static void setMemory(final Buffer buffer, final long bytes, final byte value) {
		// The byte count is not checked against the buffer capacity; callers must pass at most
		// capacity times the element size.
		if (buffer.isDirect()) {
			try {
				final long bufferAddress = PlatformOperations.getOffHeapMemoryAddress(buffer);
				UnsafeUtil.setMemory(bufferAddress, bytes, value);
			} catch (Exception e) {
				throw new IxdaRoRuntimeException("Could not destroy direct buffer " + buffer, e);
			}
		} else {
			// Heap buffers are rejected here, so callers must branch on isDirect first, as zeroize
			// and oneize do.
			throw new UnsupportedOperationException("This operation is not supported on non direct buffers.");
		}
	}

	/**
	 * The tag only records heap or direct; byte order and element type are not written, so the
	 * reader must call the matching readExternal variant.
	 */
	static void writeType(final Buffer buffer, final ObjectOutput out) throws IOException {
		if (buffer.isDirect()) {
			out.writeByte(DIRECT);
		} else {
			out.writeByte(HEAP);
		}
	}

	/** Writes the content of the provided {@link ByteBuffer} into the {@link ObjectOutput}. */
	public static void writeExternal(final ByteBuffer buffer, final ObjectOutput out) throws IOException {
		Buffers.writeType(buffer, out);
		// The whole capacity is written, ignoring position and limit, so the reader restores a
		// buffer of equal capacity with every slot filled.
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		for (int i = 0; i < capacity; i++) {
			out.writeByte(buffer.get(i));
		}
	}

	/** Writes the content of the provided {@link ShortBuffer} into the {@link ObjectOutput}. */
	public static void writeExternal(final ShortBuffer buffer, final ObjectOutput out) throws IOException {
		Buffers.writeType(buffer, out);
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		for (int i = 0; i < capacity; i++) {
			out.writeShort(buffer.get(i));
		}
	}

	/** Writes the content of the provided {@link IntBuffer} into the {@link ObjectOutput}. */
	public static void writeExternal(final IntBuffer buffer, final ObjectOutput out) throws IOException {
		Buffers.writeType(buffer, out);
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		for (int i = 0; i < capacity; i++) {
			out.writeInt(buffer.get(i));
		}
	}

	/** Writes the content of the provided {@link LongBuffer} into the {@link ObjectOutput}. */
	public static void writeExternal(final LongBuffer buffer, final ObjectOutput out) throws IOException {
		Buffers.writeType(buffer, out);
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		for (int i = 0; i < capacity; i++) {
			out.writeLong(buffer.get(i));
		}
	}

	/** Writes the content of the provided {@link DoubleBuffer} into the {@link ObjectOutput}. */
	public static void writeExternal(final DoubleBuffer buffer, final ObjectOutput out) throws IOException {
		Buffers.writeType(buffer, out);
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		for (int i = 0; i < capacity; i++) {
			out.writeDouble(buffer.get(i));
		}
	}

	/** Writes the content of the provided {@link FloatBuffer} into the {@link ObjectOutput}. */
	public static void writeExternal(final FloatBuffer buffer, final ObjectOutput out) throws IOException {
		Buffers.writeType(buffer, out);
		final int capacity = buffer.capacity();
		out.writeInt(capacity);
		for (int i = 0; i < capacity; i++) {
			out.writeFloat(buffer.get(i));
		}
	}

	/** Reads the content of the {@link ObjectInput} into a new {@link ByteBuffer}. */
	public static ByteBuffer readExternalByte(final ObjectInput in) throws IOException {
		// Format: one type tag byte, an int capacity, then capacity elements. A tag other than
		// HEAP or DIRECT fails before any element is read.
		final byte type = in.readByte();
		final int capacity = in.readInt();
		final ByteBuffer buffer;
		switch (type) {
		case HEAP:
			buffer = ByteBuffer.allocate(capacity);
			break;
		case DIRECT:
			buffer = ByteBuffer.allocateDirect(capacity);
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:" + type);
		}

		for (int i = 0; i < capacity; i++) {
			buffer.put(i, in.readByte());
		}
		return buffer;
	}

	/** Reads the content of the {@link ObjectInput} into a new {@link ShortBuffer}. */
	public static ShortBuffer readExternalShort(final ObjectInput in) throws IOException {
		final byte type = in.readByte();
		final int capacity = in.readInt();
		final ShortBuffer buffer;
		switch (type) {
		case HEAP:
			buffer = ShortBuffer.allocate(capacity);
			break;
		case DIRECT:
			// The element count is multiplied by the element size in int arithmetic, so large
			// capacities can overflow.
			final ByteBuffer bb = ByteBuffer.allocateDirect(capacity * Short.BYTES);
			// The view uses the byte buffer's order, which is big-endian by default for a new
			// direct buffer.
			buffer = bb.asShortBuffer();
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:" + type);
		}

		for (int i = 0; i < capacity; i++) {
			buffer.put(i, in.readShort());
		}
		return buffer;
	}

	/** Reads the content of the {@link ObjectInput} into a new {@link IntBuffer}. */
	public static IntBuffer readExternalInt(final ObjectInput in) throws IOException {
		final byte type = in.readByte();
		final int capacity = in.readInt();
		final IntBuffer buffer;

		switch (type) {
		case HEAP:
			buffer = IntBuffer.allocate(capacity);
			break;
		case DIRECT:
			final ByteBuffer bb = ByteBuffer.allocateDirect(capacity * Integer.BYTES);
			buffer = bb.asIntBuffer();
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:" + type);
		}

		for (int i = 0; i < capacity; i++) {
			buffer.put(i, in.readInt());
		}
		return buffer;
	}

	/** Reads the content of the {@link ObjectInput} into a new {@link LongBuffer}. */
	public static LongBuffer readExternalLong(final ObjectInput in) throws IOException {
		final byte type = in.readByte();
		final int capacity = in.readInt();
		final LongBuffer buffer;
		switch (type) {
		case HEAP:
			buffer = LongBuffer.allocate(capacity);
			break;
		case DIRECT:
			final ByteBuffer bb = ByteBuffer.allocateDirect(capacity * Long.BYTES);
			buffer = bb.asLongBuffer();
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:" + type);
		}

		for (int i = 0; i < capacity; i++) {
			buffer.put(i, in.readLong());
		}
		return buffer;
	}

	/** Reads the content of the {@link ObjectInput} into a new {@link DoubleBuffer}. */
	public static DoubleBuffer readExternalDouble(final ObjectInput in) throws IOException {
		final byte type = in.readByte();
		final int capacity = in.readInt();
		final DoubleBuffer buffer;
		switch (type) {
		case HEAP:
			buffer = DoubleBuffer.allocate(capacity);
			break;
		case DIRECT:
			final ByteBuffer bb = ByteBuffer.allocateDirect(capacity * Double.BYTES);
			buffer = bb.asDoubleBuffer();
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:" + type);
		}

		for (int i = 0; i < capacity; i++) {
			buffer.put(i, in.readDouble());
		}
		return buffer;
	}

	/** Reads the content of the {@link ObjectInput} into a new {@link FloatBuffer}. */
	public static FloatBuffer readExternalFloat(final ObjectInput in) throws IOException {
		final byte type = in.readByte();
		final int capacity = in.readInt();
		final FloatBuffer buffer;
		switch (type) {
		case HEAP:
			buffer = FloatBuffer.allocate(capacity);
			break;
		case DIRECT:
			final ByteBuffer bb = ByteBuffer.allocateDirect(capacity * Float.BYTES);
			buffer = bb.asFloatBuffer();
			break;
		default:
			throw new IllegalStateException("Unsupported buffer type:" + type);
		}

		for (int i = 0; i < capacity; i++) {
			buffer.put(i, in.readFloat());
		}
		return buffer;
	}
}
