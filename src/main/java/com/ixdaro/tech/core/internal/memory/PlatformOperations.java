package com.ixdaro.tech.core.internal.memory;

import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.sun.management.HotSpotDiagnosticMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import sun.misc.Unsafe;

/**
 * Operations on the direct memory of the JVM: its limit, the reservation of the memory that the
 * allocators take outside of the direct buffers, and the direct buffers themselves.
 */
public final class PlatformOperations {

  /** The maximum number of bytes of direct memory. */
  private static final long MAX_DIRECT_MEMORY = readMaxDirectMemory();

  /** Whether the JVM aligns its direct buffers on pages. */
  private static final boolean PAGE_ALIGNED_DIRECT_MEMORY =
      Boolean.getBoolean("sun.nio.PageAlignDirectMemory");

  /** Offset of the field holding the address of a direct buffer. */
  private static final long BUFFER_ADDRESS_OFFSET =
      UnsafeUtil.getFieldOffset(Buffer.class, "address");

  private PlatformOperations() {}

  private static long readMaxDirectMemory() {
    // -XX:MaxDirectMemorySize; 0, its default, means the maximum heap size, as for the JVM.
    final String value =
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
            .getVMOption("MaxDirectMemorySize")
            .getValue();
    final long max = Long.parseLong(value);
    // Any value not above zero falls back to the maximum heap size.
    return max > 0 ? max : Runtime.getRuntime().maxMemory();
  }

  /**
   * Gets the maximum amount of direct memory.
   *
   * @return the maximum number of bytes of direct memory
   */
  public static long getMaxDirectMemory() {
    return MAX_DIRECT_MEMORY;
  }

  /**
   * Tells whether the JVM aligns its direct buffers on pages.
   *
   * @return {@code true} if each direct buffer takes an extra page
   */
  public static boolean isDirectMemoryPageAligned() {
    return PAGE_ALIGNED_DIRECT_MEMORY;
  }

  /**
   * Reserves direct memory, counted against the {@link #getMaxDirectMemory() limit} with the direct
   * buffers of the JVM.
   *
   * @param size the number of bytes to reserve
   * @throws OutOfMemoryError if the limit would be exceeded; nothing is reserved then
   */
  public static void reserveDirectMemory(final long size) {
    // A refusal reserves nothing, so the caller has nothing to release. The total in the message
    // includes the direct buffers of the JVM.
    if (!DirectMemoryTracker.INSTANCE.tryReserve(size, MAX_DIRECT_MEMORY)) {
      throw new OutOfMemoryError(
          "Cannot reserve "
              + size
              + " bytes of direct memory (reserved: "
              + DirectMemoryTracker.getTotalReservedMemory()
              + ", limit: "
              + MAX_DIRECT_MEMORY
              + ")");
    }
  }

  /**
   * Releases direct memory reserved by {@link #reserveDirectMemory(long)}.
   *
   * @param size the number of bytes to release
   */
  public static void unreserveDirectMemory(final long size) {
    DirectMemoryTracker.INSTANCE.unreserve(size);
  }

  /**
   * Gets the tracker of the reserved direct memory.
   *
   * @return the tracker
   */
  public static DirectMemoryTracker memoryTracker() {
    return DirectMemoryTracker.INSTANCE;
  }

  /**
   * Gets the address of the memory of a direct buffer.
   *
   * @param buffer a direct buffer
   * @return the address of its first element
   */
  public static long getOffHeapMemoryAddress(final Buffer buffer) {
    // This reads the address field of Buffer through Unsafe. The buffer must be direct, since a
    // heap buffer has no off-heap memory at that address.
    return UnsafeUtil.getUnsafe().getLong(buffer, BUFFER_ADDRESS_OFFSET);
  }

  /**
   * Tries to free the memory of a direct buffer now rather than when it is collected: the memory of
   * the direct byte buffer it was created from is freed. Nothing is done for a heap buffer, nor for
   * a slice or a duplicate of a byte buffer, whose memory stays until the original is collected.
   *
   * @param buffer the buffer, unusable afterwards
   */
  public static void destroyBuffer(final Buffer buffer) {
    if (buffer == null || !buffer.isDirect()) {
      return;
    }
    // A typed view of a byte buffer (asLongBuffer()...) keeps that byte buffer as attachment.
    Object root = buffer;
    // Each step follows the attachment one level up. A chain that ends without a byte buffer
    // yields null.
    while (root != null && !(root instanceof ByteBuffer)) {
      root = getAttachment(root);
    }
    if (root == null) {
      // No byte buffer was found, so the buffer is left as it is.
      return;
    }
    try {
      // Only a byte buffer that owns its memory is cleaned. Once it is freed, this buffer and
      // every view of it must not be read.
      UnsafeUtil.getUnsafe().invokeCleaner((ByteBuffer) root);
    } catch (final IllegalArgumentException e) {
      // A slice or a duplicate: its memory belongs to the original buffer.
    }
  }

  private static Object getAttachment(final Object directBuffer) {
    final Unsafe unsafe = UnsafeUtil.getUnsafe();
    try {
      // The field is looked up on the runtime class itself on every call. A class that does not
      // declare it yields null, which ends the walk.
      final Field field = directBuffer.getClass().getDeclaredField("att");
      return unsafe.getObject(directBuffer, unsafe.objectFieldOffset(field));
    } catch (final NoSuchFieldException e) {
      return null;
    }
  }
}
