package com.ixdaro.tech.core.internal.io;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.util.logging.Logger;

import lombok.NoArgsConstructor;

/**
 * A variant of the {@link ByteArrayOutputStream} which exposes the internal buffer.
 *
 * @see ByteArrayOutputStream
 */
@SuppressWarnings("javadoc")
@NoArgsConstructor
public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

  private static final Logger LOGGER = TechLoggerConstants.UTILITIES_LOGGER;

  private static final Logger OLD_LOGGER =
      Logger.getLogger(ExposedByteArrayOutputStream.class.getName());

  protected static final int MAX_BUFFER_SIZE_THRESHOLD = 512 * 1024 * 1024; // 512MB

  /** Gets the internal buffer of this stream. */
  public byte[] getRawBuffer() {
    // The returned array is the live buffer, not a copy; only the first size() bytes are written,
    // and a later write that grows the stream replaces it, so callers must not hold it across
    // writes.
    return buf;
  }

  /** Gets the current buffer capacity. */
  public int getCapacity() {
    // This is the allocated length, which is at least size() and usually larger.
    return buf.length;
  }

  /**
   * {@inheritDoc}
   *
   * @see ByteArrayOutputStream#write(int)
   */
  @Override
  public synchronized void write(int b) {
    // Adding one to a count near Integer.MAX_VALUE wraps negative; the branch below then sees no
    // growth needed and the store fails on the array index.
    int newcount = count + 1;
    if (newcount > buf.length) {
      // below the threshold the buffer doubles, above it jumps straight to the maximum size
      final int newSize;
      if (newcount < MAX_BUFFER_SIZE_THRESHOLD) {
        // Doubling is safe from overflow here because the buffer is still under the threshold; for
        // example, a 32-byte buffer receiving its 33rd byte grows to 64.
        newSize = Math.max(buf.length << 1, newcount);
      } else if (newcount < Integer.MAX_VALUE - 4) {
        // This single-byte path caps the buffer at four below Integer.MAX_VALUE, while the array
        // path caps it at eight below.
        newSize = Integer.MAX_VALUE - 4;
      } else {
        throw new BufferOverflowException();
      }
      LoggerSwitcher.finer(
          OLD_LOGGER,
          LOGGER,
          () -> MessageUtil.formMessage("[ExposedBAOS] write(), newSize= {0}", newSize));
      byte[] newbuf = new byte[newSize];
      // Only the count bytes already written are copied; the rest of the new buffer stays zero.
      System.arraycopy(buf, 0, newbuf, 0, count);
      buf = newbuf;
    }
    buf[count] = (byte) b;
    count = newcount;
  }

  /**
   * {@inheritDoc}
   *
   * @see ByteArrayOutputStream#write(byte[], int, int)
   */
  @Override
  public synchronized void write(byte[] b, int off, int len) {
    // The (off + len) < 0 test catches int overflow when off and len are both large.
    if ((off < 0)
        || (off > b.length)
        || (len < 0)
        || ((off + len) > b.length)
        || ((off + len) < 0)) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return;
    }
    // Unlike the bounds check above, this sum is not tested for wrapping, so a count and len whose
    // total passes Integer.MAX_VALUE goes negative and skips growth.
    int newcount = count + len;
    if (newcount > buf.length) {
      // below the threshold the buffer doubles, above it jumps straight to the maximum size
      final int newSize;
      if (newcount < MAX_BUFFER_SIZE_THRESHOLD) {
        // Taking the max with newcount lets one large write grow past a doubling; for example, a
        // 32-byte buffer receiving 100 bytes grows to 100.
        newSize = Math.max(buf.length << 1, newcount);
      } else if (newcount < Integer.MAX_VALUE - 8) {
        newSize = Integer.MAX_VALUE - 8;
      } else {
        throw new BufferOverflowException();
      }
      LoggerSwitcher.finer(
          OLD_LOGGER,
          LOGGER,
          () -> MessageUtil.formMessage("[ExposedBAOS] write(), newSize= {0}", newSize));
      byte[] newbuf = new byte[newSize];
      System.arraycopy(buf, 0, newbuf, 0, count);
      buf = newbuf;
    }
    System.arraycopy(b, off, buf, count, len);
    count = newcount;
  }

  /**
   * {@inheritDoc}
   *
   * @see ByteArrayOutputStream#writeTo(OutputStream)
   */
  @Override
  public synchronized void writeTo(OutputStream out) throws IOException {
    // Only the written prefix is sent; the buffer itself is left unchanged.
    out.write(buf, 0, count);
  }

  /**
   * {@inheritDoc}
   *
   * @see ByteArrayOutputStream#reset()
   */
  @Override
  public synchronized void reset() {
    // The buffer keeps its capacity and old contents; only the logical length goes back to zero.
    count = 0;
  }

  /**
   * Resets the written buffer and, if it is missing or larger than {@code maxSize}, reallocates it
   * with a size of {@code maxSize}.
   *
   * @param maxSize the future message max size allocation
   * @see ByteArrayOutputStream#reset()
   */
  public void reset(final int maxSize) {
    // This synchronized reset clears count first, but the buffer check and reallocation below run
    // without holding the lock.
    reset();
    if (buf == null || buf.length > maxSize) {
      // The buffer is only ever shrunk here, never grown, so a smaller buffer keeps its current
      // capacity.
      buf = new byte[maxSize];
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see ByteArrayOutputStream#toByteArray()
   */
  @Override
  public synchronized byte[] toByteArray() {
    // A zero count yields an empty array.
    byte[] newbuf = new byte[count];
    System.arraycopy(buf, 0, newbuf, 0, count);
    return newbuf;
  }

  /**
   * {@inheritDoc}
   *
   * @see ByteArrayOutputStream#size()
   */
  @Override
  public synchronized int size() {
    return count;
  }
}
