package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;

import gnu.trove.list.array.TIntArrayList;

import java.util.Iterator;
import java.util.List;

/**
 * Visitor used to compile a {@link ICachingBitmapSupplier} from the Filter tree.
 *
 * <p>The {@link ICachingBitmapSupplier} is used in specific visitor implementation providing some
 * filter compilation optimisations (e.g. the use of cache to avoid re-evaluating multiple times the
 * sub-filters...).
 *
 * @param <T> the type of bitmap index.
 *     <p>just below:the Boolean constants : falseBitmap() and trueBitmap() plus the static class
 *     methods checkInterruption, are used to
 *     <p>-falseBitmap() and trueBitmap(): Dynamically adapt the bit method to use (and, or, not))
 *     without duplicating code given the Operator (for ex: AND and OR)
 *     <p>-checkInterruption(int): To intermittently check the thread during the logical AND or OR,
 *     and if the thread is interrupted an exception will be thrown in order to cancel the
 *     operation.
 */
public abstract class AIndexedFilterCompiler<T extends IBitmapIndex>
    implements IDictionarizedFilterVisitor<ICachingBitmapSupplier<T>> {

  /** The value used to determine when to query the thread status */
  protected static final int INTERRUPTION_MASK = 127;

  /**
   * Returns the {@link IBitmap} representing <i>false</i>.
   *
   * <p>This bitmap does not have to be serialized.
   *
   * @return the {@link IBitmap} representing <i>false<i>
   */
  protected abstract IBitmap falseBitmap();

  /**
   * Returns the {@link IBitmap} representing <i>true</i>.
   *
   * <p>This bitmap does not have to be serialized.
   *
   * @return the {@link IBitmap} representing <i>true<i>
   */
  protected abstract IBitmap trueBitmap();

  /**
   * Checks the interruption of the thread.
   *
   * @param iteration number of call of the method
   */
  protected static void checkInterruption(final int iteration) {
    // With a mask of 127 the check fires when the low seven bits are all set, i.e. on iterations
    // 127, 255, 383 and so on, once every 128 calls.
    if ((iteration & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
      // if after 128 iterations the current thread was interrupted
      // we want to interrupt the current operation
      CancellationUtils.checkCurrentInterruption();
    }
  }

  @Override
  public ICachingBitmapSupplier<T> equals(final int mappingCoord, final int value) {
    final EqualsFilterCacheEntry equalsCondition = new EqualsFilterCacheEntry(mappingCoord, value);

    // If the condition is already computed, getFromCache it, otherwise
    // compute it using the equals method of the compiled matcher
    return conditionCompiler ->
        conditionCompiler
            .getCache()
            .computeIfAbsent(
                equalsCondition,
                key -> {
                  final IBitmap bitmap =
                      conditionCompiler.getBitmapMatcher().getBitmap(mappingCoord, value);
                  // A value absent from the index has no bitmap; it maps to the shared false
                  // instance so the identity shortcuts in and, or and not still apply.
                  return bitmap == null ? falseBitmap() : bitmap;
                });
  }

  @Override
  public ICachingBitmapSupplier<T> in(final int mappingCoord, final TIntArrayList values) {
    // Sorting makes equal value sets give equal cache keys regardless of order; it sorts the
    // caller's list in place.
    values.sort();

    final InFilterCacheEntry inCondition = new InFilterCacheEntry(mappingCoord, values);

    // If the condition is already computed, getFromCache it, otherwise
    // compute it using the matchInCondition method of the compiled matcher
    return conditionCompiler ->
        conditionCompiler
            .getCache()
            .computeIfAbsent(
                inCondition,
                key ->
                    conditionCompiler
                        .getBitmapMatcher()
                        .matchInCondition(
                            inCondition.mappingCoord(),
                            inCondition.values(),
                            trueBitmap(),
                            falseBitmap()));
  }

  @Override
  public ICachingBitmapSupplier<T> and(
      final ICachingBitmapSupplier<T> v1, final ICachingBitmapSupplier<T> v2) {
    return t -> {
      final IBitmap b1 = v1.apply(t);
      final IBitmap b2 = v2.apply(t);

      // These shortcuts compare by identity, so they only apply when suppliers return the exact
      // shared true and false instances.
      if (b1 == falseBitmap() || b2 == falseBitmap()) {
        return falseBitmap();
      } else if (b1 == trueBitmap()) {
        return b2;
      } else if (b2 == trueBitmap()) {
        return b1;
      } else {
        return b1.and(b2);
      }
    };
  }

  @Override
  public ICachingBitmapSupplier<T> and(final List<ICachingBitmapSupplier<T>> values) {
    final BitmapLogicalOperation and =
        (op1, op2, result) -> {
          if (result == null) {
            // Without a result buffer a new bitmap is produced; with one the buffer is overwritten
            // and returned so it can be reused.
            return op1.and(op2);
          } else {
            op1.and(op2, result);
            return result;
          }
        };

    return index ->
        logical(index, values, and, alwaysTrue(), alwaysFalse());
  }

  @Override
  public ICachingBitmapSupplier<T> or(
      final ICachingBitmapSupplier<T> v1, final ICachingBitmapSupplier<T> v2) {
    return t -> {
      final IBitmap b1 = v1.apply(t);
      final IBitmap b2 = v2.apply(t);

      if (b1 == trueBitmap() || b2 == trueBitmap()) {
        return trueBitmap();
      } else if (b1 == falseBitmap()) {
        return b2;
      } else if (b2 == falseBitmap()) {
        return b1;
      } else {
        return b1.or(b2);
      }
    };
  }

  @Override
  public ICachingBitmapSupplier<T> or(final List<ICachingBitmapSupplier<T>> values) {
    final BitmapLogicalOperation or =
        (op1, op2, result) -> {
          if (result == null) {
            return op1.or(op2);
          } else {
            op1.or(op2, result);
            return result;
          }
        };

    return index ->
        logical(index, values, or, alwaysFalse(), alwaysTrue());
  }

  /**
   * Computes the result of a logical AND or OR on the list of {@link ICachingBitmapSupplier}.
   *
   * @param t cache
   * @param values list of {@link ICachingBitmapSupplier} to apply the logical operator
   * @param operator operator to apply (AND or OR)
   * @param toIgnore value to ignore
   * @param toAbort value to perform the early return
   * @return the operator applied on the list of {@link ICachingBitmapSupplier}.
   */
  protected IBitmap logical(
      final FilterCache<T> t,
      final List<ICachingBitmapSupplier<T>> values,
      final BitmapLogicalOperation operator,
      final ICachingBitmapSupplier<T> toIgnore,
      final ICachingBitmapSupplier<T> toAbort) {
    if (values.isEmpty()) {
      // An empty list yields the ignored value: true for AND and false for OR.
      return toIgnore.apply(t);
    }

    final IBitmap toIgnoreResult = toIgnore.apply(t);
    final IBitmap toAbortResult = toAbort.apply(t);

    final Iterator<ICachingBitmapSupplier<T>> it = values.iterator();

    // first compute the first 2 items: it avoids to do a defensive
    // copy of the first item if there is only one non trivial value
    final IBitmap first = findNonTrivialResult(it, t, toIgnoreResult, toAbortResult);
    // If every operand was the ignored value, first is that value, which is the correct result of
    // the whole operation.
    if (first == toAbortResult) {
      return toAbortResult;
    } else if (first == toIgnoreResult) {
      // stop the calculation: they are all equal to "toIgnoreResult"
      return first;
    }

    final IBitmap second = findNonTrivialResult(it, t, toIgnoreResult, toAbortResult);
    if (second == toAbortResult) {
      return toAbortResult;
    } else if (second == toIgnoreResult) {
      // stop the calculation: there was only one non trivial item
      return first;
    }

    // A null buffer lets the first combine allocate a fresh bitmap, so neither operand's bitmap,
    // which may live in the cache, is written to.
    IBitmap result = operator.apply(first, second, null);
    if (result == toAbortResult) {
      return toAbortResult;
    }
    IBitmap cache = null; // allow cache reuse

    int cancellationCount = 0;
    while (it.hasNext()) {
      checkInterruption(cancellationCount++);

      final IBitmap otherResult = it.next().apply(t);
      if (otherResult == toAbortResult) {
        return toAbortResult;
      } else if (otherResult == toIgnoreResult) {
        continue;
      }

      if (cache != null) {
        // The spare buffer is cleared before reuse; it never holds an operand's own bitmap because
        // it only ever holds a previous result.
        cache.clear();
      }
      cache = operator.apply(result, otherResult, cache);
      if (cache == toAbortResult) {
        return toAbortResult;
      }

      // Swapping result and buffer ping-pongs between two bitmaps, so the loop allocates at most
      // one more bitmap however many operands follow.
      final IBitmap tmp = result;
      result = cache;
      cache = tmp;
    }

    return result;
  }

  /**
   * Finds in the iterator the first item which result is neither the toIgnore nor the toAbort
   * result.
   *
   * @param it the iterator
   * @param t the cache
   * @param toIgnoreResult the result to ignore
   * @param toAbortResult the result to abort
   * @return either the first non-trivial result of the list or one result that must stop the
   *     iteration when the is found.
   */
  private IBitmap findNonTrivialResult(
      Iterator<ICachingBitmapSupplier<T>> it,
      FilterCache<T> t,
      IBitmap toIgnoreResult,
      IBitmap toAbortResult) {
    IBitmap next = toIgnoreResult;

    while (next == toIgnoreResult && it.hasNext()) {
      next = it.next().apply(t);
      if (next == toAbortResult) {
        return toAbortResult;
      }
    }
    return next;
  }

  @Override
  public ICachingBitmapSupplier<T> not(final ICachingBitmapSupplier<T> v1) {
    return t -> {
      final IBitmap bitmap = v1.apply(t);
      if (bitmap == trueBitmap()) {
        return falseBitmap();
      } else if (bitmap == falseBitmap()) {
        return trueBitmap();
      } else {
        // The copy keeps the cached operand bitmap from being inverted in place.
        final IBitmap result = bitmap.deepCopy();
        // The result of the NOT clause should be a bitmap of the number
        // of values of the level
        result.not(t.getBitmapMatcher().size());
        return result;
      }
    };
  }

  @Override
  public ICachingBitmapSupplier<T> match(
      final int mappingCoord,
      final IDictionarizedFilterVisitor.MatchingIntPredicate predicate,
      final int maxValue) {
    final MatchFilterCacheEntry matchCondition = new MatchFilterCacheEntry(mappingCoord, predicate);
    return conditionCompiler ->
        conditionCompiler
            .getCache()
            .computeIfAbsent(
                matchCondition,
                key -> {
                  final TIntArrayList values = new TIntArrayList();
                  // Values with no bitmap are never tested, so the predicate only sees values
                  // present in the index for that coordinate.
                  for (int i = 0; i < maxValue; i++) {
                    final IBitmap bitmap =
                        conditionCompiler.getBitmapMatcher().getBitmap(matchCondition.mappingCoord(), i);
                    if (bitmap != null) {
                      if (predicate.test(i)) {
                        values.add(i);
                      }
                    }
                  }

                  // No matching value means no row can match, so the shared false bitmap is
                  // returned.
                  if (values.isEmpty()) {
                    return falseBitmap();
                  } else {
                    return conditionCompiler
                        .getBitmapMatcher()
                        .matchInCondition(
                            matchCondition.mappingCoord(),
                            values,
                            trueBitmap(),
                            falseBitmap());
                  }
                });
  }

  /**
   * Query to store an operation on a filter to cache its result.
   *
   * @param mappingCoord the field coordinate
   * @param predicate the condition to check
   */
  record MatchFilterCacheEntry(int mappingCoord, IDictionarizedFilterVisitor.MatchingIntPredicate predicate)
      implements IFilterCacheEntry {}

  /**
   * Operation on 2 {@link IBitmap}.
   *
   * <p>If a non {@code null} result {@link IBitmap} has been provided, it is filled with the result
   * and returned. Otherwise the result may be a new {@link IBitmap}, or some existing {@link
   * IBitmap}, or {@link #trueBitmap()} or {@link #falseBitmap()}.
   */
  @FunctionalInterface
  protected interface BitmapLogicalOperation {

    /**
     * Applies the operation to 2 {@link IBitmap}s which result will eventually be put in result
     * {@link IBitmap}.
     *
     * @param op1 first operand
     * @param op2 second operand
     * @param result where the result should be written if not {@code null}
     * @return result result of the operation, may be the same as result or an existing {@link
     *     IBitmap} or a new {@link IBitmap}
     */
    IBitmap apply(IBitmap op1, IBitmap op2, IBitmap result);
  }
}
