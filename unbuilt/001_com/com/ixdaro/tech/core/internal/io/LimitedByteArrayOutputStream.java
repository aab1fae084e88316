/*
 * Checks every write against a fixed byte limit before it happens and refuses it with a runtime
 * exception. It also turns an out-of-memory failure while the parent's buffer grows into a runtime
 * exception carrying the size that was requested.
 */
package com.ixdaro.tech.core.internal.io;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.ByteArrayOutputStream;

/**
 * {@link ByteArrayOutputStream} that refuses to grow beyond a given size limit.
 */
public class LimitedByteArrayOutputStream extends ByteArrayOutputStream {

  public static final int SOFT_MAX_ARRAY_LENGTH = Integer.MAX_VALUE - 8;
  public static final long MB = 1024 * 1024;
  
  private final int limit;

  /**
   * @param initialSize the initial size
   * @param limit the max size
   */
  public LimitedByteArrayOutputStream(int initialSize, int limit) {
    // The initial size must be strictly below the limit, so a size equal to the limit is rejected
    // too.
    if (initialSize >= limit) {
      throw new IllegalArgumentException(String.format("Cannot create a %s with an initial size (%s) bigger than the given size limit: %s.", LimitedByteArrayOutputStream.class.getSimpleName(), initialSize, limit));
    }
    super(initialSize);
    this.limit = limit;
  }

  /**
   * @param limit the max size
   */
  public LimitedByteArrayOutputStream(int limit) {
    super();
    // The no-argument parent constructor allocates its default 32-byte buffer, so the limit must
    // exceed 32.
    if (this.buf.length >= limit) {
      throw new IllegalArgumentException(String.format("Cannot create a %s bigger than the given size limit: %s. The created stream's underlying buffer has a default size of: %s", getClass().getSimpleName(), limit, this.buf.length));
    }
    this.limit = limit;
  }

  @Override
  public synchronized void write(int byteToWrite) {
    this.limitValidation(this.count + 1);
    try {
      super.write(byteToWrite);
    } catch (OutOfMemoryError outOfMemoryError) {
      // The requested size is widened to long so that building the message cannot itself overflow.
      throw new IxdaRoRuntimeException(this.getErrorMessage(this.count + 1L), outOfMemoryError);
    }
  }

  @Override
  public synchronized void write(byte[] b) {
    this.limitValidation(this.count + b.length);
    try {
      // A super call is not dispatched back to the overriding three-argument write, so the size is
      // checked only once.
      super.write(b, 0, b.length);
    } catch (OutOfMemoryError outOfMemoryError) {
      throw new IxdaRoRuntimeException(this.getErrorMessage((long) this.count + b.length), outOfMemoryError);
    }
  }

  @Override
  public synchronized void write(byte[] b, int off, int len) {
    this.limitValidation(this.count + len);
    try {
      super.write(b, off, len);
    } catch (OutOfMemoryError outOfMemoryError) {
      throw new IxdaRoRuntimeException(this.getErrorMessage((long) this.count + len), outOfMemoryError);
    }
  }
  
  private String getErrorMessage(long requestedSize) {
    return String.format(
        "Output stream cannot grow to the required size: %s elements, as it would require the underlying buffer to grow beyond its maximum supported size, which is slightly lower than (Integer.MAX_VALUE).",
        requestedSize);
  }

  private void limitValidation(int minCapacity) {
    // A sum of count and length that overflows int turns negative and is caught here before the
    // limit test.
    if (minCapacity < 0) {
      throw new IxdaRoRuntimeException("Cannot write elements in this stream, as it would result in a buffer overflow.");
    } else if (minCapacity > this.limit) {
      // Sizes are shown in whole megabytes rounded down, so a 5,000,000-byte limit prints as 4.
      throw new IxdaRoRuntimeException(String.format("The message size: %s MB is bigger than the limit: %s MB.",
              minCapacity / MB, this.limit / MB));
    }
  }

}
