/*
 * Builds and trims row bitmaps for query results. The factory methods create ChunkedBitmap
 * instances, a shared read-only empty bitmap, and lazy wrappers that pair a sizing supplier with
 * that empty instance. mergeWithFilter intersects rows with an optional filter and hands the
 * result to limitRows, which copies at most limit rows into a new bitmap through
 * LimitReduceResult. A limit of 0 means no limit throughout.
 */
package com.ixdaro.tech.chunks.internal.query.plan.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IClearableBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.LazyObject;

import jakarta.annotation.Nullable;

public class ResultMerger {

  /**
   * Default size for lazily created bitmaps: 1 << 20 = 1,048,576.
   */
  private static final int LAZY_BITMAP_DEFAULT_SIZE = 1 << 20;

  private ResultMerger() {
  }

  public static LazyObject<IBitmap> createLazyBitmap() {
    return createLazyBitmap(LAZY_BITMAP_DEFAULT_SIZE);
  }

  public static LazyObject<IBitmap> createLazyBitmap(int size) {
    return (LazyObject) createLazyUncastedBitmap(size);
  }

  public static LazyObject<IClearableBitmap> createLazyClearableBitmap() {
    return createLazyClearableBitmap(LAZY_BITMAP_DEFAULT_SIZE);
  }

  public static LazyObject<IClearableBitmap> createLazyClearableBitmap(int size) {
    return (LazyObject) createLazyUncastedBitmap(size);
  }

  /**
   * Both typed lazy factories delegate here and cast the raw result. The casts hold because the
   * supplier builds a ChunkedBitmap and the other argument is EmptyChunkedBitmap, and both are
   * IClearableBitmap.
   */
  protected static LazyObject<? extends IBitmap> createLazyUncastedBitmap(int size) {
    // The sized bitmap is built only inside the supplier, and the read-only empty singleton is
    // passed alongside it.
    return new LazyObject<>(() -> {
      return createEmptyBitmap(size);
    }, EmptyChunkedBitmap.INSTANCE);
  }

  public static IClearableBitmap createEmptyBitmap() {
    return EmptyChunkedBitmap.INSTANCE;
  }

  public static IClearableBitmap createEmptyBitmap(int size) {
    return new ChunkedBitmap(size);
  }

  public static IClearableBitmap createBitmapAndSet(int pos) {
    // Sized pos + 1 so that index pos fits; for example, pos 7 gives a bitmap of size 8.
    IClearableBitmap bitmap = createEmptyBitmap(pos + 1);
    bitmap.set(pos);
    return bitmap;
  }

  public static IClearableBitmap createBitmap(int[] source) {
    int size = source.length;
    IClearableBitmap bitmap = createEmptyBitmap(ArrayUtil.max(source));

    for(int i = 0; i < size; ++i) {
      bitmap.set(source[i]);
    }

    return bitmap;
  }

  public static IBitmap mergeWithFilter(IBitmap rows, @Nullable IBitmap filter, int limit) {
    // A null filter skips the AND, and in both cases the limit is applied last.
    return filter == null ? limitRows(rows, limit) : limitRows(rows.and(filter), limit);
  }

  public static IBitmap limitRows(IBitmap rows, int limit) {
    // 0 is the no-limit value, so rows is returned unchanged.
    if (limit == 0) {
      return rows;
    } else {
      int maxValue = rows.getLast();
      // Rows lie in 0..maxValue, so at most maxValue + 1 <= limit bits are set; for example, last
      // row 4 with limit 5 keeps every row.
      if (maxValue < limit) {
        return rows;
      }
      else
      {
        // Sized maxValue + 1 to hold any kept row. For example, with rows {1, 5, 9} and limit 2,
        // match(1) sets bit 1 and returns true, then match(5) sets bit 5 and returns false because
        // accepted has reached 2.
        IBitmap result = createEmptyBitmap(maxValue + 1);
        rows.forEachBit(new LimitReduceResult(result, limit));
        return result;
      }
    }
  }

  /**
   * Match callback that sets each visited row in result and counts it in accepted.
   */
  protected static class LimitReduceResult implements IMatchProcedure {
    protected final IBitmap result;
    protected final int limit;
    protected int accepted;

    public LimitReduceResult(IBitmap result, int limit) {
      // 0 is the no-limit value, which limitRows handles before it builds this procedure.
      if (limit == 0) {
        throw new IllegalArgumentException("Limit should not be NO_SIZE_LIMIT");
      } else {
        this.result = result;
        this.limit = limit;
        this.accepted = 0;
      }
    }

    public boolean match(int row) {
      this.result.set(row);
      ++this.accepted;
      // True while fewer than limit rows have been accepted.
      return this.accepted < this.limit;
    }
  }

  /**
   * Shared read-only empty bitmap: every mutator throws, and isEmpty and cardinality report no
   * bits whatever the parent state holds.
   */
  protected static class EmptyChunkedBitmap extends ChunkedBitmap {
    private static final long serialVersionUID = 60104L;
    protected static final EmptyChunkedBitmap INSTANCE = new EmptyChunkedBitmap();

    protected EmptyChunkedBitmap() {
      // Uses the smallest size, since the parent storage is never written because set throws.
      super(1);
    }

    public void set(int index) {
      throw new IllegalStateException("Read only " + index);
    }

    public void clear() {
      throw new IllegalStateException("Read only");
    }

    public void clear(int index) {
      throw new IllegalStateException("Read only " + index);
    }

    public boolean isEmpty() {
      return true;
    }

    public int cardinality() {
      return 0;
    }
  }
}
