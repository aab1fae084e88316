package com.ixdaro.tech.bitmap.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.core.api.exceptions.QueryCancellationException;
import com.ixdaro.tech.core.api.exceptions.QueryInterruptionException;
import com.ixdaro.tech.core.api.exceptions.QueryTimeoutException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

/**
 * This class provides all logical operations on {@link QfsBitmap QfsBitmaps}.
 */
public final class FastLogicalQfsBitmap {
	
	/**
	 * Only static members are used; the private constructor prevents instances.
	 */
	private FastLogicalQfsBitmap() {
		// Not called.
	}
  private static final Logger LOGGER = TechLoggerConstants.BITMAP_LOGGER;
  /**
   * Errors go through LoggerSwitcher to both this logger and the dedicated bitmap logger.
   */
  private static final Logger OLD_LOGGER = Logger.getLogger(QfsBitmap.class.getSimpleName());

  /** Represents the long consisting of only 0s (0x0000000000000000) */
  public static final long ZEROES = 0L;

  /** Represents the long consisting of only 1s (0xffffffffffffffff) */
  public static final long ONES = 0xffffffffffffffffL;

  /**
   * A mask for {@link IInterruptor#checkInterruption checking for interruption} during
   * logical operations. Setting to {@code 2^n - 1} means
   * {@link IInterruptor#checkInterruption checking for interruption} is done only once every
   * {@code 2^n} iterations.
   */
  private static final int INTERRUPTION_MASK = (1 << 6) - 1;

  /**
   * AND execution on the given bitmaps
   * @param procedure the {@link IMatchProcedure}
   * @param bitmaps   a list of bitmaps
   */
  public static void and(IMatchProcedure procedure, QfsBitmap... bitmaps) {
    // Streams matching bit indexes to the procedure instead of building a bitmap; it stops as soon
    // as match returns false or any run is exhausted.
    int length = bitmaps.length;
    if (length > 1) {
      QfsRun[] runs = new QfsRun[length];

      for (int i = 0; i < length; i++) {
        // An AND with an empty operand is empty, so nothing is matched.
        if (bitmaps[i].isEmpty()) { return; }
        runs[i] = bitmaps[i].getRunIterator();
      }

      // array storing the status of each run (1 for a fill of ones,
      // -1 for a sparse literal, 0 for a regular literal)
      int[] literals = new int[length];
      long[] literalCache = new long[64];

      int currentWord = 0;

      do {
        int max0fillLength = 0;
        int onlyOnes = 0;
        int alignedWordCount = Integer.MAX_VALUE;

        // Each pass classifies every run's current position and finds the longest span that can be
        // handled as one block.
        for (int i = length - 1; i >= 0; i--) {
          // A zero fill in any operand zeroes the result, so the longest one is kept and the
          // remaining runs are only scanned for longer zero fills.
          if (runs[i].isFill && !runs[i].fillBit) {
            if (runs[i].fillLength > 0) {
              max0fillLength = runs[i].fillLength;
              // Skips the current run; the inner loop looks only at the runs before it.
              i--;
              for (; i >= 0; i--) {
                if (runs[i].isFill && !runs[i].fillBit) {
                  if (runs[i].fillLength > max0fillLength) {
                    max0fillLength = runs[i].fillLength;
                  }
                }
              }
              break;

            } else { // sparse literal
              // A fill of zero length stands for a sparse literal, which covers one word plus its
              // following literals.
              literals[i] = -1;
              if (runs[i].literalCount < alignedWordCount) {
                // For example, a sparse run with literalCount 2 allows 3 aligned words.
                alignedWordCount = runs[i].literalCount + 1;
              }
            }
          } else if (runs[i].isFill) {
            if (runs[i].fillLength != 0) {
              onlyOnes++;
              if (runs[i].fillLength < alignedWordCount) {
                alignedWordCount = runs[i].fillLength;
              }
              literals[i] = 1;
            } else { // sparse literal
              literals[i] = -1;
              if (runs[i].literalCount < alignedWordCount) {
                alignedWordCount = runs[i].literalCount + 1;
              }
            }
          } else { // regular literal
            literals[i] = 0;
            if (runs[i].literalCount < alignedWordCount) {
              alignedWordCount = runs[i].literalCount;
            }
          }
        }

        // The whole zero span produces no match, so every run skips it and the word cursor moves
        // past it.
        if (max0fillLength > 0) {
          for (int i = 0; i < length; i++) {
            // discard2 returning true ends the loop, since one exhausted operand ends the AND.
            if (runs[i].discard2(max0fillLength)) { return; }
          }
          currentWord += max0fillLength;

        } else if (onlyOnes == length) {
          for (int w = 0; w < alignedWordCount; w++) {
            for (int b = 0; b < 64; b++) {
              // The bit index is word index times 64 plus the bit position, for example word 2,
              // bit 5 gives 133.
              if (!procedure.match((currentWord + w) * 64 + b)) { return; }
            }
          }

          for (int i = 0; i < length; i++) {
            if (runs[i].discard2(alignedWordCount)) { return; }
          }
          currentWord += alignedWordCount;

        } else {
          // The cache starts at 64 words and only grows when a longer aligned span is seen.
          if (literalCache.length < alignedWordCount) {
            literalCache = new long[alignedWordCount];
          }
          // Starting from all ones leaves fill-of-ones runs (status 1) neutral, so they need no
          // AND.
          Arrays.fill(literalCache, 0, alignedWordCount, ONES);

          for (int i = 0; i < length; i++) {
            if (literals[i] == 0) {
              int nextLiteral = runs[i].nextLiteral;
              final long[] buffer = runs[i].buffer;

              for (int w = 0; w < alignedWordCount; w++) {
                literalCache[w] = literalCache[w] & buffer[nextLiteral++];
              }
            } else if (literals[i] < 0) { // sparse short-cut
              int nextLiteral = runs[i].nextLiteral;
              final long[] buffer = runs[i].buffer;

			  /*
			  We only consider the first long of the sparse literal.
			  The next ones should all be 0 according to the assumption
			  'alignedWordCount <= runs[i].literalCount + 1'
			  */
              if (literalCache[0] != 0) {
                literalCache[0] = literalCache[0] & runs[i].getSparseLiteral();
              }

              for (int w = 1; w < alignedWordCount; w++) {
                literalCache[w] = literalCache[w] & buffer[nextLiteral++];
              }
            }
          }

          for (int w = 0; w < alignedWordCount; w++) {
            if (literalCache[w] != 0) {
              // The popcount lets the bit scan stop after the last set bit of the word.
              int count = Long.bitCount(literalCache[w]);
              for (int b = 0; b < 64; b++) {
                if ((QfsBitmap.SINGLE_BIT_LONGS[b] & literalCache[w]) != 0) {
                  count--;
                  if (!procedure.match(currentWord * 64 + b)) { return; }
                  if (count == 0) { break; }
                }
              }
            }
            // Advances even for zero words so indexes stay aligned with the run positions.
            currentWord++;
          }

          for (int i = 0; i < length; i++) {
            if (runs[i].discard2(alignedWordCount)) { return; }
          }
        }

      } while (true);

    } else if (length == 1) {
      // A single operand is streamed unchanged; with no operands nothing is matched.
      bitmaps[0].forEachBit(procedure);
    }
  }

  /**
   * And of bitmaps
   * @param bitmaps a list of bitmaps
   * @return a new bitmap resulting of the AND aggregation
   */
  public static QfsBitmap and(IBitmap... bitmaps) {
    // The id ties this operation's log lines to its check failures.
    final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
    try {
      final QfsBitmap result = doAnd(bitmaps);
      BitmapChecks.checkAnd(logId, result, bitmaps);
      return result;
    } catch (final CancellationException e) {
      LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> logId + " - FastLogical#and error caused by:");
      throw e;
    } catch (final Exception | AssertionError t) {
      LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> logId + " - FastLogical#and error caused by:");
      LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> " This error happened between bitmaps: ");
      for (final IBitmap bitmap : bitmaps) {
        LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> (logId + " - " + BitmapChecks.getBufferString(bitmap)));
      }
      throw t;
    }
  }

  /**
   * And of bitmaps
   * @param bitmaps a list of QfsBitmap instances
   * @return a new bitmap resulting of the AND aggregation
   */
  public static QfsBitmap and(QfsBitmap... bitmaps) {
    return and((IBitmap[]) bitmaps);
  }

  /**
   * Same classification as the procedure-based and, but the spans are appended to a builder
   * instead of being matched.
   */
  private static QfsBitmap doAnd(IBitmap... bitmaps) {
    QfsBitmap bitmap = new QfsBitmap();
    int length = bitmaps.length;

    if (length > 1) {
      QfsRun[] runs = new QfsRun[length];

      for (int i = 0; i < length; i++) {
        // Any empty operand gives the empty result built above.
        if (bitmaps[i].isEmpty()) { return bitmap; }
        // The cast requires every operand to be a QfsBitmap, although the signature accepts any
        // IBitmap.
        runs[i] = ((QfsBitmap) bitmaps[i]).getRunIterator();
      }

      // array storing the status of each run (1 for a fill of ones,
      // -1 for a sparse literal, 0 for a regular literal)
      int[] literals = new int[length];
      long[] literalCache = new long[64];

      QfsBitmap.QfsBitmapAndBuilder builder = bitmap.getAndBuilder();

      do {
        int max0fillLength = 0;
        int onlyOnes = 0;
        int alignedWordCount = Integer.MAX_VALUE;

        for (int i = length - 1; i >= 0; i--) {
          if (runs[i].isFill && !runs[i].fillBit) {
            if (runs[i].fillLength > 0) {
              max0fillLength = runs[i].fillLength;
              i--;
              for (; i >= 0; i--) {
                if (runs[i].isFill && !runs[i].fillBit) {
                  if (runs[i].fillLength > max0fillLength) {
                    max0fillLength = runs[i].fillLength;
                  }
                }
              }
              break;

            } else { // sparse literal
              literals[i] = -1;
              if (runs[i].literalCount < alignedWordCount) {
                alignedWordCount = runs[i].literalCount + 1;
              }
            }
          } else if (runs[i].isFill) {
            if (runs[i].fillLength != 0) {
              onlyOnes++;
              if (runs[i].fillLength < alignedWordCount) {
                alignedWordCount = runs[i].fillLength;
              }
              literals[i] = 1;
            } else { // sparse literal
              literals[i] = -1;
              if (runs[i].literalCount < alignedWordCount) {
                alignedWordCount = runs[i].literalCount + 1;
              }
            }
          } else { // regular literal
            literals[i] = 0;
            if (runs[i].literalCount < alignedWordCount) {
              alignedWordCount = runs[i].literalCount;
            }
          }
        }

        if (max0fillLength > 0) {
          boolean stop = false;
          for (int i = 0; i < length; i++) {
            if (runs[i].discard2(max0fillLength)) {
              stop = true;
              break;
            }
          }
          if (stop) {
            break;
          }
          // The zero span is appended only after every run has been advanced, so an exhausted
          // operand ends the loop without writing it.
          builder.appendZeroFillWord(max0fillLength);

        } else if (onlyOnes == length) {
          // The fill of ones is appended before advancing, unlike the zero-fill branch.
          builder.appendFillWord(alignedWordCount, true);
          boolean stop = false;
          for (int i = 0; i < length; i++) {
            if (runs[i].discard2(alignedWordCount)) {
              stop = true;
              break;
            }
          }
          if (stop) {
            break;
          }

        } else {
          if (literalCache.length < alignedWordCount) {
            literalCache = new long[alignedWordCount];
          }
          Arrays.fill(literalCache, 0, alignedWordCount, ONES);

          for (int i = 0; i < length; i++) {
            if (literals[i] == 0) {
              int nextLiteral = runs[i].nextLiteral;
              final long[] buffer = runs[i].buffer;

              for (int w = 0; w < alignedWordCount; w++) {
                literalCache[w] = (literalCache[w] & buffer[nextLiteral++]);
              }
            } else if (literals[i] < 0) { // sparse short-cut
              int nextLiteral = runs[i].nextLiteral;
              final long[] buffer = runs[i].buffer;

			  /*
			  We only consider the first long of the sparse literal.
			  The next ones should all be 0 according to the assumption
			  'alignedWordCount <= runs[i].literalCount + 1'
			  */
              if (literalCache[0] != 0) {
                literalCache[0] &= runs[i].getSparseLiteral();
              }

              for (int w = 1; w < alignedWordCount; w++) {
                literalCache[w] = (literalCache[w] & buffer[nextLiteral++]);
              }
            }
          }

          {
            int literalCount = alignedWordCount;
            int w = 0;
            // Appends the words eight at a time while at least eight remain, then one by one.
            while (literalCount >> 3 != 0) {
              builder.appendLiteralForAnd(literalCache[w]);
              builder.appendLiteralForAnd(literalCache[w + 1]);
              builder.appendLiteralForAnd(literalCache[w + 2]);
              builder.appendLiteralForAnd(literalCache[w + 3]);
              builder.appendLiteralForAnd(literalCache[w + 4]);
              builder.appendLiteralForAnd(literalCache[w + 5]);
              builder.appendLiteralForAnd(literalCache[w + 6]);
              builder.appendLiteralForAnd(literalCache[w + 7]);
              literalCount -= 8;
              w += 8;
            }
            while (literalCount != 0) {
              builder.appendLiteralForAnd(literalCache[w++]);
              literalCount--;
            }
          }

          boolean stop = false;
          for (int i = 0; i < length; i++) {
            if (runs[i].discard2(alignedWordCount)) {
              stop = true;
              break;
            }
          }

          if (stop) {
            break;
          }
        }

      } while (true);

	  //we need to force the execution of the code contained in 'finish' so that
	  //the result of the 'and' operation is flushed to the builder's buffer
	  builder.finish();

    } else if (length == 1) {
      // A single operand is deep copied so that the result never shares its buffer; no operands
      // give an empty bitmap.
      bitmap = ((QfsBitmap) bitmaps[0]).deepCopy();
    }

    return bitmap;
  }

  /**
   * Performs a logical 'Or' between a list of bitmaps and returns the result.
   *
   * @param bitmaps The list of bitmaps
   * @return The result bitmap.
   */
  public static QfsBitmap or(List<? extends QfsBitmap> bitmaps) {
    return naiveOr(bitmaps);
  }

  /**
   * A basic 'Or' between a list of bitmaps. The algorithm used depends on the number of bitmaps.
   *
   * <p>For a large number of bitmaps, the current thread's interruptor is periodically checked
   * during the computation.
   *
   * @param bitmaps The list of bitmaps
   * @return The result bitmap.
   */
  public static QfsBitmap naiveOr(List<? extends QfsBitmap> bitmaps) {
    final long logId = BitmapChecks.ID_GENERATOR.getAsLong();
    try {
      final QfsBitmap result = doNaiveOr(bitmaps);
      // The list is copied to an array only to pass the operands to the check.
      BitmapChecks.checkOr(logId, result, bitmaps.toArray(new QfsBitmap[0]));
      return result;
    } catch (final CancellationException e) {
      LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> logId + " - FastLogical#naiveOr error caused by:");
      throw e;
    } catch (final Exception | AssertionError t) {
      LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> logId + " - FastLogical#naiveOr error caused by:");
      // Query cancellation, interruption and timeout are not bitmap errors, so the operand dump is
      // skipped for them.
      if (!(t instanceof QueryCancellationException)
          && !(t instanceof QueryInterruptionException)
          && !(t instanceof QueryTimeoutException)) {
        LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> " This error happened between bitmaps: ");
        for (final IBitmap bitmap : bitmaps) {
          LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> (logId + " - " + BitmapChecks.getBufferString(bitmap)));
        }
      }
      throw t;
    }
  }

  private static QfsBitmap doNaiveOr(List<? extends QfsBitmap> bitmaps) {
    final int numBitmaps = bitmaps.size();
    if (numBitmaps == 0) {
      // No operands give a new empty bitmap built with the argument 3.
      return new QfsBitmap(3);
    } else if (numBitmaps == 1) {
      return bitmaps.get(0).deepCopy();
    } else if (numBitmaps == 2) {
      // Two operands use the pairwise or directly.
      return bitmaps.get(0).or(bitmaps.get(1));
    } else if (numBitmaps <= 63) {
      // "Quick naive or"
      return quickNaiveOr(bitmaps, numBitmaps);
    } else {
      // "Interruptible naive or" for large number of bitmaps
      return interruptibleNaiveOr(bitmaps);
    }
  }

  /**
   * An algorithm similar to 'naiveOr' for a small number of bitmaps (at least 3), alternating
   * between two intermediate result bitmaps.
   *
   * @param bitmaps The list of bitmaps
   * @param numBitmaps The number of bitmaps of the list to process
   * @param <T> A type of bitmap implementing {@link IBitmap}
   * @return The result of the Or operation between the given list of bitmaps
   */
  public static <T extends IBitmap> T quickNaiveOr(List<T> bitmaps, int numBitmaps) {

    // Requires at least three bitmaps; the first three are combined before the loop.
    T b1 = (T) bitmaps.get(0).or(bitmaps.get(1));
    T b2 = (T) b1.or(bitmaps.get(2));

    for (int i = 3; i < numBitmaps; i++) {
      // b1 is cleared and reused as the target, so each step reuses one of the two bitmaps instead
      // of allocating a new one.
      b1.clear();
      b2.or(bitmaps.get(i), b1);
      // Swaps the two bitmaps so that b2 always holds the running union.
      final T res = b1;
      b1 = b2;
      b2 = res;
    }
    return b2;
  }

  /**
   * An algorithm similar to 'naiveOr' meant for a large number of bitmaps.
   *
   * <p>All bits are first gathered into a chunked bitmap, then copied into a cleared deep copy of
   * the input bitmap with the largest data size.
   *
   * @param bitmaps The list of bitmaps
   * @param <T> A type of bitmap implementing {@link IBitmap}
   * @return The result of the Or operation between the given list of bitmaps
   */
  public static <T extends IBitmap> T interruptibleNaiveOr(List<T> bitmaps) {
    // Only a list of more than two bitmaps is accepted.
    assert bitmaps.size() > 2;
    final IInterruptor interruptor = CancellationUtils.getCurrentInterruptor();
    // We begin by multiplexing all bitmaps into a single shared output bitmap.
    // Said bitmap is a ChunkedBitmap to have slowly-growing memory footprint during the procedure.
    final IBitmap result = new ChunkedBitmap(bitmaps.get(0).getLast());
    // We copy each set bit of every input bitmap into the result.
    final CopyProc copyIntoResult = new CopyProc(result);
    T largestBitmap = bitmaps.get(0);
    long largestBitmapSize = largestBitmap.dataSizeInBytes();
    for (int i = 0; i < bitmaps.size(); i++) {
      final T current = bitmaps.get(i);
      // Heuristic: We remember which bitmap takes most memory size.
      if (largestBitmapSize < current.dataSizeInBytes()) {
        largestBitmap = current;
        largestBitmapSize = largestBitmap.sizeInBytes();
      }
      // Every input is copied before the interruption check for that iteration.
      bitmaps.get(i).forEachBit(copyIntoResult);
      // We periodically check the interruption flag of the current thread.
      if ((i & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
        interruptor.checkInterruption();
      }
    }
    // We then copy 'result' into a deep clone of the largest bitmap, cleared beforehand.
    largestBitmap = (T) largestBitmap.deepCopy();
    largestBitmap.clear();
    final CopyProc copyIntoLargestBitmap = new CopyProc(largestBitmap);
    result.forEachBit(copyIntoLargestBitmap);
    return largestBitmap;
  }

  /**
   * A procedure copying all bits evaluated as true into a bitmap
   */
  protected static class CopyProc implements IMatchProcedure {
    final IBitmap result;

    /**
     * Creates a CopyProc
     *
     * @param result The target result
     */
    public CopyProc(IBitmap result) {
      this.result = result;
    }

    @Override
    public boolean match(int row) {
      this.result.set(row);
      return true;
    }
  }


}
