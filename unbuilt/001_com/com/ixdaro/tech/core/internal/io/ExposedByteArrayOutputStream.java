package com.ixdaro.tech.core.internal.io;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.util.List;

import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Same as {@link ByteArrayOutputStream} but allow to have access to the internal {@link #getRawBuffer()} byte array without an extra copy.
 *
 */
@NoArgsConstructor
public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {

  private static final Logger LOGGER = TechLoggerConstants.UTILITIES_LOGGER;
  private static final Logger OLD_LOGGER = LoggerFactory.getLogger(ExposedByteArrayOutputStream.class);

  /**
   * Size below which the buffer grows by doubling.
   */
  protected static final int MAX_BUFFER_SIZE_THRESHOLD = 1 << 29;

  /**
   * Returns the internal byte array.
   * Carefull ! under writing, the byte[] returned can have a greater capacity than the number of written bytes.
   *
   * @return internal byte array.
   */
  public byte[] getRawBuffer() {
    return this.buf;
  }

  /**
   * @return the current buffer capacity
   */
  public int getCapacity() {
    return this.buf.length;
  }

  @Override
  public synchronized void write(final int b) {
    int newcount = this.count + 1;
    if (newcount > this.buf.length) {

      int newSize;

      // Below 2^29 the capacity doubles, or grows to the exact need if that is larger; above it
      // jumps straight to the largest allowed size.
      if (newcount < MAX_BUFFER_SIZE_THRESHOLD) {
        // expand the buffer for faster growth
        newSize = Math.max(this.buf.length << 1, newcount);
      } else if (newcount < Integer.MAX_VALUE - 4) {
        // This ceiling (MAX_VALUE - 4) is not the same as the one in the array write (MAX_VALUE -
        // 8).
        newSize = Integer.MAX_VALUE - 4;
      } else {
        throw new BufferOverflowException();
      }

      LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atTrace()
          .log(() -> MessageUtil.formMessage("[ExposedBAOS] write(), newSize= {0}", newSize));

      // grow the existing buffer.
      final byte[] newbuf = new byte[newSize];
      // Only the first count bytes are copied; anything past count is stale data and is dropped.
      System.arraycopy(this.buf, 0, newbuf, 0, this.count);
      this.buf = newbuf;
    }
    this.buf[this.count] = (byte) b;
    this.count = newcount;
  }

  @Override
  public synchronized void write(final byte[] b, final int off, final int len) {
    // The (off + len) < 0 test catches int overflow of the sum, which the > b.length check alone
    // would miss.
    if ((off < 0) || (off > b.length) || (len < 0) ||
        ((off + len) > b.length) || ((off + len) < 0)) {
      throw new IndexOutOfBoundsException();
    } else if (len == 0) {
      return;
    }
    // A huge count + len can wrap to a negative value; it is then not greater than buf.length and
    // no growth happens, so the arraycopy below throws.
    final int newcount = this.count + len;
    if (newcount > this.buf.length) {

      int newSize;

      if (newcount < MAX_BUFFER_SIZE_THRESHOLD) {
        // expand the buffer for faster growth
        newSize = Math.max(this.buf.length << 1, newcount);
      } else if (newcount < Integer.MAX_VALUE - 8) {
        newSize = Integer.MAX_VALUE - 8;
      } else {
        throw new BufferOverflowException();
      }

      LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atTrace()
          .log(() -> MessageUtil.formMessage("[ExposedBAOS] write(), newSize= {0}", newSize));

      // grow the existing buffer.
      final byte[] newbuf = new byte[newSize];
      System.arraycopy(this.buf, 0, newbuf, 0, this.count);
      this.buf = newbuf;
    }
    System.arraycopy(b, off, this.buf, this.count, len);
    this.count = newcount;
  }

  @Override
  public synchronized void writeTo(final OutputStream out) throws IOException {
    // Writes only the valid prefix, not the whole raw buffer, which may be larger.
    out.write(this.buf, 0, this.count);
  }

  @Override
  public synchronized void reset() {
    // Keeps the buffer and its capacity; old bytes stay in it until they are overwritten.
    this.count = 0;
  }

  /**
   * Resets the stream and shrinks the internal byte[] to the specified size.
   * The current buffer is kept if it is not larger than the given size.
   * @param maxSize the amount of bytes the internal buffer can grow to before resizing itself.
   */
  public void reset(final int maxSize) {
    this.reset();
    // Only shrinks; a buffer smaller than maxSize is kept as is. This method is not synchronized,
    // unlike the others.
    if (this.buf == null || this.buf.length > maxSize) {
      this.buf = new byte[maxSize];
    }
  }

  @Override
  public synchronized byte[] toByteArray() {
    final byte[] newbuf = new byte[this.count];
    System.arraycopy(this.buf, 0, newbuf, 0, this.count);
    return newbuf;
  }

  @Override
  public synchronized int size() {
    return this.count;
  }

}
