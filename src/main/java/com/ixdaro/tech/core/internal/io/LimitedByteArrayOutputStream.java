package com.ixdaro.tech.core.internal.io;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.ByteArrayOutputStream;

/**
 * A limited size {@link ByteArrayOutputStream}.
 *
 * <p>The memory used by this class will grow as necessary, but it refuses to grow bigger than the
 * provided size limit.
 *
 * <p>This implementation still makes use of the protected {@link ByteArrayOutputStream#buf} array.
 */
public class LimitedByteArrayOutputStream extends ByteArrayOutputStream {

  /**
   * Arrays are kept eight elements below Integer.MAX_VALUE because some JVMs reserve header words
   * and refuse lengths close to the maximum.
   */
  public static final int SOFT_MAX_ARRAY_LENGTH = Integer.MAX_VALUE - 8;

  /**
   * This product is computed in int and then widened to long; it fits because the result is
   * 1048576.
   */
  public static final long MB = 1024 * 1024;

  private final int limit;

  /**
   * Creates a new ByteArrayOutputStream, with an initial buffer capacity lesser than the given size
   * limit.
   *
   * <p>The created buffer has the given initial size and does not grow beyond the limit.
   *
   * @throws IllegalArgumentException If the initial size is greater than or equal to the limit.
   * @param initialSize an int specifying the initial size of the subarray buffer.
   * @param limit an int specifying the limit capacity of the subarray buffer.
   */
  public LimitedByteArrayOutputStream(final int initialSize, final int limit) {
    // The superclass allocates the initial buffer before the limit is checked, so a negative size
    // fails there first.
    super(initialSize);
    // An initial size equal to the limit is rejected too, so at least one growth step is always
    // left below the limit.
    if (initialSize >= limit) {
      throw new IllegalArgumentException(
          String.format(
              "Cannot create a %s with an initial size (%s) bigger than the given size limit: %s.",
              getClass().getSimpleName(), initialSize, limit));
    }
    this.limit = limit;
  }

  /**
   * Creates a new ByteArrayOutputStream, with the default initial buffer capacity of {@link
   * ByteArrayOutputStream}, which must be lesser than the given size limit.
   *
   * @throws IllegalArgumentException If the default buffer capacity is greater than or equal to the
   *     limit.
   * @param limit an int specifying the limit capacity of the subarray buffer.
   */
  public LimitedByteArrayOutputStream(int limit) {
    // The superclass's default buffer has already been allocated at this point, so a limit no
    // greater than its length is rejected.
    if (buf.length >= limit) {
      throw new IllegalArgumentException(
          String.format(
              "Cannot create a %s bigger than the given size limit: %s. The created stream's underlying buffer has a default size of: %s",
              getClass().getSimpleName(), limit, buf.length));
    }
    this.limit = limit;
  }

  /**
   * Writes the specified byte to this ByteArrayOutputStream. The general contract for write is that
   * one byte is written to the output stream. The byte to be written is the eight low-order bits of
   * the argument b. The 24 high-order bits of b are ignored.
   *
   * @throws IxdaRoRuntimeException If the stream buffer is bigger than the provided capacity.
   * @param byteToWrite the byte
   */
  @Override
  public synchronized void write(int byteToWrite) {
    // The limit is checked before the superclass write, so a rejected write leaves both the count
    // and the buffer untouched.
    limitValidation(count + 1);
    try {
      super.write(byteToWrite);
    } catch (OutOfMemoryError outOfMemoryError) {
      // An allocation failure during growth is rethrown as a runtime exception carrying the size
      // that was requested; widening to long keeps that reported size from wrapping.
      throw new IxdaRoRuntimeException(getErrorMessage(count + 1L), outOfMemoryError);
    }
  }

  /**
   * Writes b.length bytes from the specified byte array to this output stream. The general contract
   * for write(b) is that it should have exactly the same effect as the call write(b, 0, b.length).
   *
   * @param b the data.
   * @throws IxdaRoRuntimeException If the stream buffer is bigger than the provided capacity.
   */
  @Override
  public synchronized void write(byte b[]) {
    // A null array fails here with a NullPointerException before any limit check runs.
    limitValidation(count + b.length);

    try {
      super.write(b, 0, b.length);
    } catch (OutOfMemoryError outOfMemoryError) {
      throw new IxdaRoRuntimeException(getErrorMessage((long) count + b.length), outOfMemoryError);
    }
  }

  /**
   * Writes len bytes from the specified byte array starting at offset off to this byte array output
   * stream.
   *
   * @throws IxdaRoRuntimeException If the stream buffer is bigger than the provided capacity.
   * @param b the data.
   * @param off the start offset in the data.
   * @param len the number of bytes to write.
   */
  @Override
  public synchronized void write(byte b[], int off, int len) {
    // The limit check runs before the superclass validates off and len, so an oversized len fails
    // the limit check instead of the bounds check.
    limitValidation(count + len);

    try {
      super.write(b, off, len);
    } catch (OutOfMemoryError outOfMemoryError) {
      throw new IxdaRoRuntimeException(getErrorMessage((long) count + len), outOfMemoryError);
    }
  }

  private String getErrorMessage(final long requestedSize) {
    return String.format(
        "Output stream cannot grow to the required size: %s elements, as it would require the underlying buffer to grow beyond its "
            + "maximum supported size, which is slightly lower than (Integer.MAX_VALUE).",
        requestedSize);
  }

  /**
   * A negative minCapacity means count plus the requested length wrapped past Integer.MAX_VALUE.
   */
  private void limitValidation(final int minCapacity) {
    if (minCapacity < 0) {
      throw new IxdaRoRuntimeException(
          "Cannot write elements in this stream, as it would result in a buffer overflow.");
    }
    if (minCapacity > this.limit) {
      throw new IxdaRoRuntimeException(
          String.format(
              "The message size: %s MB is bigger than the limit: %s MB.",
              (long) minCapacity / MB, (long) this.limit / MB));
    }
  }
}
