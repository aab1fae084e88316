package com.ixdaro.tech.core.internal.memory;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks the direct memory reserved through {@link PlatformOperations}, beside the direct buffers
 * of the JVM (the {@code direct} buffer pool), which count against the same limit.
 *
 * <p>The reserved memory includes the memory kept in the caches of the allocators; the used memory
 * does not.
 */
public final class DirectMemoryTracker {

  /** The tracker of {@link PlatformOperations}. */
  static final DirectMemoryTracker INSTANCE = new DirectMemoryTracker();

  /** The pool of the direct buffers of the JVM, {@code null} if the JVM has none. */
  private static final BufferPoolMXBean JVM_DIRECT_POOL =
      ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class).stream()
          .filter(pool -> "direct".equals(pool.getName()))
          .findAny()
          .orElse(null);

  /** The memory reserved, in bytes. */
  private final AtomicLong reservedMemory = new AtomicLong();

  /** The number of reservations not yet released. */
  private final AtomicLong count = new AtomicLong();

  /** The reserved memory that the allocators keep in cache, in bytes. */
  private final AtomicLong cacheMemory = new AtomicLong();

  private DirectMemoryTracker() {}

  /**
   * Reserves memory unless the direct memory in use would then exceed the limit.
   *
   * @param size the number of bytes to reserve
   * @param limit the maximum number of bytes of direct memory
   * @return {@code false}, with nothing reserved, if the limit would be exceeded
   */
  boolean tryReserve(final long size, final long limit) {
    // The JVM buffers are read once, outside the loop, and only this tracker's own amount is
    // guarded by the compare and set. Example: limit 100, JVM 30, reserved 50 and size 25 give
    // 105, which is refused.
    final long jvmUsed = JVM_DIRECT_POOL == null ? 0L : JVM_DIRECT_POOL.getMemoryUsed();
    long reserved;
    do {
      reserved = this.reservedMemory.get();
      if (reserved + size + jvmUsed > limit) {
        return false;
      }
    } while (!this.reservedMemory.compareAndSet(reserved, reserved + size));
    this.count.incrementAndGet();
    return true;
  }

  /**
   * Releases reserved memory.
   *
   * @param size the number of bytes to release
   */
  void unreserve(final long size) {
    // Callers must release exactly the size they reserved, because the amount is not tied to a
    // single reservation.
    this.reservedMemory.addAndGet(-size);
    this.count.decrementAndGet();
  }

  /**
   * Adds to the reserved memory that the allocators keep in cache.
   *
   * @param delta the number of bytes put in cache, negative when taken out of it
   */
  public void addCacheMemory(final long delta) {
    this.cacheMemory.addAndGet(delta);
  }

  /** Gets the number of direct allocations: the reservations and the direct buffers of the JVM. */
  public static long getTotalCount() {
    return INSTANCE.count.get() + (JVM_DIRECT_POOL == null ? 0L : JVM_DIRECT_POOL.getCount());
  }

  /** Gets the direct memory reserved, in bytes, cache included. */
  public static long getTotalReservedMemory() {
    return INSTANCE.reservedMemory.get()
        + (JVM_DIRECT_POOL == null ? 0L : JVM_DIRECT_POOL.getMemoryUsed());
  }

  /** Gets the direct memory in use, in bytes: the reserved memory out of the caches. */
  public static long getTotalUsedMemory() {
    // Example: 80 reserved, 20 of JVM buffers and 30 in cache give 70 in use.
    return getTotalReservedMemory() - INSTANCE.cacheMemory.get();
  }

  /** Gets the total capacity of the direct memory, in bytes, as the JVM counts its buffers. */
  public static long getTotalCapacity() {
    // This uses the capacity of the JVM buffers rather than their memory used. The two differ when
    // buffers are page aligned.
    return INSTANCE.reservedMemory.get()
        + (JVM_DIRECT_POOL == null ? 0L : JVM_DIRECT_POOL.getTotalCapacity());
  }
}
