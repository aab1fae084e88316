package com.ixdaro.tech.core.internal.util;

import java.lang.reflect.Field;
import sun.misc.Unsafe;

/** Access to {@link Unsafe}: field offsets, volatile and atomic field access, native memory. */
public final class UnsafeUtil {

  /** The {@link Unsafe} instance. */
  private static final Unsafe UNSAFE = loadUnsafe();

  private UnsafeUtil() {}

  /**
   * Reads the singleton from the private static field theUnsafe; the receiver is null because the
   * field is static.
   */
  private static Unsafe loadUnsafe() {
    try {
      final Field field = Unsafe.class.getDeclaredField("theUnsafe");
      field.setAccessible(true);
      return (Unsafe) field.get(null);
    } catch (ReflectiveOperationException e) {
      // A failure here fails the class's static initialization. The first use of UnsafeUtil
      // throws, and later uses get NoClassDefFoundError.
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Gets the {@link Unsafe} instance.
   *
   * @return the {@link Unsafe} instance
   */
  public static Unsafe getUnsafe() {
    return UNSAFE;
  }

  /**
   * Gets the memory offset of a field declared by a class.
   *
   * @param klass the class declaring the field
   * @param fieldName the name of the field
   * @return the offset of the field in the instances of the class
   */
  public static long getFieldOffset(final Class<?> klass, final String fieldName) {
    try {
      // getDeclaredField does not find inherited fields, so klass must declare the field itself.
      // The offset is valid only on instances of klass or its subclasses.
      return UNSAFE.objectFieldOffset(klass.getDeclaredField(fieldName));
    } catch (NoSuchFieldException e) {
      throw new IllegalArgumentException(
          "No field " + fieldName + " in " + klass.getName(), e);
    }
  }

  /**
   * Gets the order of the smallest power of two greater than or equal to the given positive value,
   * i.e. the smallest {@code n} such that {@code 1 << n >= value}.
   *
   * @param value a positive value
   * @return its order
   */
  public static int getOrder(final int value) {
    // For 5: 5 - 1 = 4 has 29 leading zeros, 32 - 29 = 3, and 1 << 3 = 8 >= 5. For 8 the result is
    // also 3, and for 1 it is 0. For 0 it is 32, so value must be at least 1.
    return 32 - Integer.numberOfLeadingZeros(value - 1);
  }

  /**
   * Tells whether the given value is a power of two.
   *
   * @param value the value
   * @return {@code true} if the value is a (positive) power of two
   */
  public static boolean isPowerOfTwo(final int value) {
    // value & (value - 1) clears the lowest set bit, giving zero only when one bit is set. The
    // value > 0 test rules out 0 and Integer.MIN_VALUE.
    return value > 0 && (value & (value - 1)) == 0;
  }

  /**
   * Throws the given throwable, checked or not, without declaring it.
   *
   * @param throwable the throwable to throw
   */
  public static void throwException(final Throwable throwable) {
    // The method is void, so the compiler assumes it returns. A caller that must yield a value
    // still needs a throw or return after it.
    UNSAFE.throwException(throwable);
  }

  /**
   * Gets the offset of the first element of the arrays of the given class.
   *
   * @param arrayClass the class of the array
   * @return the base offset
   */
  public static int arrayBaseOffset(final Class<?> arrayClass) {
    return UNSAFE.arrayBaseOffset(arrayClass);
  }

  /**
   * Gets the shift that turns an index of the arrays of the given class into a byte offset.
   *
   * @param arrayClass the class of the array
   * @return the binary logarithm of the size of an element
   */
  public static int arrayIndexShift(final Class<?> arrayClass) {
    final int scale = UNSAFE.arrayIndexScale(arrayClass);
    // The element size must be a power of two so callers can compute base + (index << shift).
    if (!isPowerOfTwo(scale)) {
      throw new IllegalStateException("The element size of " + arrayClass + " is not a power of two: " + scale);
    }
    // A scale of 4 gives a shift of 2, and a scale of 8 gives 3.
    return Integer.numberOfTrailingZeros(scale);
  }

  /**
   * Returns true only if the field held expected and now holds value. The offset must come from
   * getFieldOffset on the object's class.
   */
  public static boolean compareAndSwapInt(
      final Object object, final long offset, final int expected, final int value) {
    return UNSAFE.compareAndSwapInt(object, offset, expected, value);
  }

  public static boolean compareAndSwapObject(
      final Object object, final long offset, final Object expected, final Object value) {
    return UNSAFE.compareAndSwapObject(object, offset, expected, value);
  }

  public static int getAndAddInt(final Object object, final long offset, final int delta) {
    return UNSAFE.getAndAddInt(object, offset, delta);
  }

  public static int getIntVolatile(final Object object, final long offset) {
    return UNSAFE.getIntVolatile(object, offset);
  }

  public static void putIntVolatile(final Object object, final long offset, final int value) {
    UNSAFE.putIntVolatile(object, offset, value);
  }

  public static long getLongVolatile(final Object object, final long offset) {
    return UNSAFE.getLongVolatile(object, offset);
  }

  public static void putLongVolatile(final Object object, final long offset, final long value) {
    UNSAFE.putLongVolatile(object, offset, value);
  }

  public static Object getObjectVolatile(final Object object, final long offset) {
    return UNSAFE.getObjectVolatile(object, offset);
  }

  public static void putObjectVolatile(final Object object, final long offset, final Object value) {
    UNSAFE.putObjectVolatile(object, offset, value);
  }

  /**
   * Allocates native memory.
   *
   * @param bytes the number of bytes
   * @return the address of the memory
   */
  public static long allocateMemory(final long bytes) {
    // The memory is not zeroed and not managed by the garbage collector. Release it exactly once
    // with freeMemory.
    return UNSAFE.allocateMemory(bytes);
  }

  /**
   * Frees native memory allocated by {@link #allocateMemory(long)}.
   *
   * @param address the address of the memory
   */
  public static void freeMemory(final long address) {
    UNSAFE.freeMemory(address);
  }

  /**
   * Sets every byte of a block of native memory to the given value.
   *
   * @param address the address of the block
   * @param bytes the number of bytes
   * @param value the value of each byte
   */
  public static void setMemory(final long address, final long bytes, final byte value) {
    UNSAFE.setMemory(address, bytes, value);
  }

  /**
   * Gets the size of a native memory page.
   *
   * @return the page size in bytes
   */
  public static int pageSize() {
    return UNSAFE.pageSize();
  }
}
