package com.ixdaro.tech.bitmap.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * A utility class that exposes the following:
 * <li>Methods used to check bitmaps at each input/output of a QfsBitmap operation (logical
 * AND/OR/NOT/XOR, safeClone, etc.)
 * <li>A function to set the checking level and do the bulk job of checking depending on it.
 *
 * @see CheckLevel
 */
public class BitmapChecks {

  /**
   * The checking level of the library. The higher the level, the deeper the check in the library.
   *
   * <p>Each of the subsequent check levels should include the duties of the lower ones.
   */
  public enum CheckLevel {
    /** No check is performed. */
    NONE,
    /** Check if the output bitmap of an operation is not malformed. */
    FAST,
    /**
     * Perform all checks and check if the result of the operation is correct by comparing against
     * a reference implementation.
     */
    ALL
  }

  /** The checking level for the library. */
  static volatile CheckLevel shouldCheckBitmaps = CheckLevel.NONE;

  /** A simple ID generator to keep track of a chain of QfsBitmap operations. */
  static final LongSupplier ID_GENERATOR;

  static {
    // The counter is captured only by the supplier, so ids start at 1 and grow by one per call
    // across all threads.
    final AtomicLong al = new AtomicLong(0);
    ID_GENERATOR = () -> al.incrementAndGet();
  }

  /**
   * Checks the result of a logical {@code and} operation on a list of bitmaps (depending on the
   * checking level).
   */
  static void checkAnd(long logId, QfsBitmap result, IBitmap... operands) {
    // A null or empty operand list has no reference result to compare with, so no check is made at
    // all, not even the malformed check.
    if (null == operands || operands.length == 0) {
      return;
    }
    // The level is read once here; a concurrent change of the volatile field affects only later
    // checks.
    switch (shouldCheckBitmaps) {
      case NONE:
        // Do nothing
        break;
      // ALL falls through into FAST on purpose, so the full check also runs the malformed-bitmap
      // check on the result.
      case ALL:
        // We also compute a reference solution by doing the bitwise reference operation and
        // comparing the results
        Bitmap andBitmap = toSimpleBitmap(operands[0]);
        for (int i = 1; i < operands.length; i++) {
          andBitmap = (Bitmap) andBitmap.and(toSimpleBitmap(operands[i]));
        }
        QfsBitmap expected = toSimpleQfsBitmap(andBitmap);
        if (!expected.equals(result)) {
          throw new IxdaRoRuntimeException(
              logId
                  + " - An incorrect result was computed in a logical 'and' operation"
                  + " between QfsBitmaps.");
        }
      // Reached directly for FAST and by fall-through from ALL once the reference comparison has
      // passed.
      case FAST:
        QfsBitmap.checkMalformedBitmap(logId, result);
        break;
      default:
        throw new IxdaRoRuntimeException("Unknown CheckLevel: " + shouldCheckBitmaps);
    }
  }

  /**
   * Checks the result of a logical {@code andNot} operation on a list of bitmaps (depending on the
   * checking level).
   */
  static void checkAndNot(long logId, QfsBitmap result, IBitmap... operands) {
    if (null == operands || operands.length == 0) {
      return;
    }
    switch (shouldCheckBitmaps) {
      case NONE:
        // Do nothing
        break;
      // Same fall-through as in checkAnd. The fold is left-associative, so for operands a, b, c
      // the reference is (a andNot b) andNot c.
      case ALL:
        // We also compute a reference solution by doing the bitwise reference operation and
        // comparing the results
        Bitmap andNotBitmap = toSimpleBitmap(operands[0]);
        for (int i = 1; i < operands.length; i++) {
          andNotBitmap = (Bitmap) andNotBitmap.andNot(toSimpleBitmap(operands[i]));
        }
        QfsBitmap expected = toSimpleQfsBitmap(andNotBitmap);
        if (!expected.equals(result)) {
          throw new IxdaRoRuntimeException(
              logId
                  + " - An incorrect result was computed in a logical 'andNot' operation"
                  + " between QfsBitmaps.");
        }
      case FAST:
        QfsBitmap.checkMalformedBitmap(logId, result);
        break;
      default:
        throw new IxdaRoRuntimeException("Unknown CheckLevel: " + shouldCheckBitmaps);
    }
  }

  /**
   * Checks the result of a logical {@code or} operation on a list of bitmaps (depending on the
   * checking level).
   */
  static void checkOr(long logId, QfsBitmap result, QfsBitmap... operands) {
    if (null == operands || operands.length == 0) {
      return;
    }
    switch (shouldCheckBitmaps) {
      case NONE:
        // Do nothing
        break;
      // Unlike the other checks, the reference starts empty and every operand's bits are set into
      // it, which is the union whatever the operand order.
      case ALL:
        // We also compute a reference solution by doing the bitwise reference operation and
        // comparing the results
        Bitmap orBitmap = new Bitmap();
        for (QfsBitmap operand : operands) {
          operand.forEachBit(
              row -> {
                orBitmap.set(row);
                return true;
              });
        }
        QfsBitmap expected = toSimpleQfsBitmap(orBitmap);
        if (!expected.equals(result)) {
          throw new IxdaRoRuntimeException(
              logId
                  + " - An incorrect result was computed in a logical 'or' operation"
                  + " between QfsBitmaps.");
        }
      // Reached by fall-through from ALL after the union matched.
      case FAST:
        QfsBitmap.checkMalformedBitmap(logId, result);
        break;
      default:
        throw new IxdaRoRuntimeException("Unknown CheckLevel: " + shouldCheckBitmaps);
    }
  }

  /**
   * Checks the result of a logical {@code xor} operation on a list of bitmaps (depending on the
   * checking level).
   */
  static void checkXor(long logId, QfsBitmap result, QfsBitmap... operands) {
    if (null == operands || operands.length == 0) {
      return;
    }
    switch (shouldCheckBitmaps) {
      case NONE:
        // Do nothing
        break;
      // For operands a, b, c the reference is (a xor b) xor c, so a bit is set when an odd number
      // of operands hold it.
      case ALL:
        // We also compute a reference solution by doing the bitwise reference operation and
        // comparing the results
        Bitmap xorBitmap = toSimpleBitmap(operands[0]);
        for (int i = 1; i < operands.length; i++) {
          xorBitmap = (Bitmap) xorBitmap.xor(toSimpleBitmap(operands[i]));
        }
        QfsBitmap expected = toSimpleQfsBitmap(xorBitmap);
        if (!expected.equals(result)) {
          throw new IxdaRoRuntimeException(
              logId
                  + " - An incorrect result was computed in a logical 'xor' operation"
                  + " between QfsBitmaps.");
        }
      // Reached by fall-through from ALL after the xor reference matched.
      case FAST:
        QfsBitmap.checkMalformedBitmap(logId, result);
        break;
      default:
        throw new IxdaRoRuntimeException("Unknown CheckLevel: " + shouldCheckBitmaps);
    }
  }

  /**
   * Checks the result of a logical {@code not} operation of a bitmap (depending on the checking
   * level).
   */
  static void checkNot(long logId, int sizeInBits, QfsBitmap result, QfsBitmap original) {
    // Only a null original skips the check; the result itself is not checked for null here.
    if (null == original) {
      return;
    }
    switch (shouldCheckBitmaps) {
      case NONE:
        // Do nothing
        break;
      case ALL:
        // We also compute a reference solution by doing the bitwise reference operation and
        // comparing the results
        Bitmap notBitmap = toSimpleBitmap(original);
        // The complement is bounded by sizeInBits, so bits at or above it stay clear in the
        // reference.
        notBitmap.not(sizeInBits);
        QfsBitmap expected = toSimpleQfsBitmap(notBitmap);
        if (!expected.equals(result)) {
          throw new IxdaRoRuntimeException(
              logId
                  + " - An incorrect result was computed in a logical 'not' operation"
                  + " of a QfsBitmap.");
        }
      // Reached by fall-through from ALL after the not reference matched.
      case FAST:
        QfsBitmap.checkMalformedBitmap(logId, result);
        break;
      default:
        throw new IxdaRoRuntimeException("Unknown CheckLevel: " + shouldCheckBitmaps);
    }
  }

  /** @return A {@link Bitmap} object initialized with the content of {@code other}. */
  protected static Bitmap toSimpleBitmap(IBitmap other) {
    final Bitmap result = new Bitmap();
    // The callback returns true so that iteration never stops early and every set bit is copied.
    other.forEachBit(
        l -> {
          result.set(l);
          return true;
        });
    return result;
  }

  /** @return An (expensive) copy of {@code other}, while making sure there's no trimming. */
  protected static QfsBitmap safeClone(QfsBitmap other) {
    // Sizing the copy from the source buffer length keeps the same capacity, where a default-sized
    // bitmap would be grown and trimmed as bits are set.
    final QfsBitmap result = new QfsBitmap(other.buffer.length);
    other.forEachBit(
        i -> {
          result.set(i);
          return true;
        });
    return result;
  }

  /** @return A {@link QfsBitmap} object initialized with the content of {@code other}. */
  static QfsBitmap toSimpleQfsBitmap(Bitmap other) {
    final QfsBitmap result = new QfsBitmap();
    other.forEachBit(
        row -> {
          result.set(row);
          return true;
        });
    return result;
  }

  /** @return A textual representation of a bitmap depending on its type. */
  static String getBufferString(IBitmap bitmap) {
    // QfsBitmap instances are shown by their raw buffer words so that the encoding itself can be
    // logged.
    return bitmap instanceof QfsBitmap qfsBitmap ? Arrays.toString(qfsBitmap.buffer) : bitmap.toString();
  }

  /**
   * Sets the checking level of the library. Any subsequent {@link QfsBitmap} operation will be
   * checked depending on the chosen level.
   *
   * @param shouldCheckBitmaps The checking level.
   */
  public static void setShouldCheckBitmaps(CheckLevel shouldCheckBitmaps) {
    BitmapChecks.shouldCheckBitmaps = shouldCheckBitmaps;
  }

  /** @return The checking level for the library. */
  public static CheckLevel getShouldCheckBitmaps() {
    return BitmapChecks.shouldCheckBitmaps;
  }
}
