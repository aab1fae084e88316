package com.ixdaro.activepivot.core.impl.private_.bitmap.impl;

import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.ColumnarIntegerArrayDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The leaves of the BitmapIndexTree.
 *
 */
public class LeafBitmapMatcher implements IBitmapIndex {

  /** Number of levels supported by this index */
  protected final int levels;

  /**
   * Dictionary of members for the associated leaf level. There is one dictionary per level. It is
   * not thread safe when updating!
   *
   * <p>It may be null if no concrete member at this level (e.g. custom one).
   */
  protected final IDictionary<Object>[] dictionaries;

  /** A point index. */
  protected final ColumnarIntegerArrayDictionary pointIndex;

  /**
   * Simple constructor.
   *
   * @param levels Number of levels that can be matched by this leaf.
   * @param pointIndex Point index
   * @param dictionaries Dictionaries of the represented levels.
   */
  public LeafBitmapMatcher(
      final int levels,
      final ColumnarIntegerArrayDictionary pointIndex,
      IDictionary<Object>[] dictionaries) {
    this.levels = levels;
    this.pointIndex = pointIndex;
    this.dictionaries = dictionaries;
  }

  /**
   * Simple constructor.
   *
   * @param levels Number of levels that can be matched by this leaf.
   * @param pointIndex Point index
   */
  public LeafBitmapMatcher(final int levels, final ColumnarIntegerArrayDictionary pointIndex) {
    this(levels, pointIndex, null);
  }

  @Override
  public IBitmap matchBitmap(int[] pattern, IBitmap filter) {
    return this.matchBitmap(pattern, filter, true);
  }

  @Override
  public IBitmap matchBitmap(int[] pattern, IBitmap filter, boolean cloneResult) {

    if (null == filter) {
      return matchBitmap(pattern);
    } else {
      checkPatternLength(pattern.length);

      // Scan the levels from the very beginning of the pattern.
      // Is a bitmap that was provided (so a readonly object): we can't take
      // responsibility of overwriting it.
      return scanLevelsFrom(0, filter, pattern, false);
    }
  }

  @Override
  public IBitmap matchBitmap(int[] pattern, boolean cloneResult) {
    return matchBitmap(pattern);
  }

  @Override
  public IBitmap matchBitmap(int[] pattern) {

    checkPatternLength(pattern.length);

    // The first non-wildcard level builds a fresh bitmap from the whole point index, so the later
    // scan may overwrite it in place.
    final int size = size();
    IBitmap currentResult = null;
    int currentLevel = 0;
    // -1 is the wildcard. Leading wildcard levels are skipped until the first level with a
    // concrete value.
    while (currentLevel < pattern.length) {

      if (-1 != pattern[currentLevel]) {
        currentResult = createBitmap(size);
        pointIndex.findRowsEqualToInColumn(currentLevel, pattern[currentLevel], size, currentResult);
        // Prepare to process the next levels.
        currentLevel++;

        break;
      } else {
        currentLevel++;
      }
    }

    // Every level was -1, so every row of the point index matches.
    if (null == currentResult) {
      return this.createOnesBitmap(size);
    } else {
      // The remaining levels filter this bitmap, and it is owned here, so it may be overwritten.
      return scanLevelsFrom(currentLevel, currentResult, pattern, true);
    }
  }

  @Override
  public IBitmap matchBitmap(int[][] compositePattern) {
    // The composite pattern holds one array of accepted values per level, and its length must
    // equal the number of levels.
    checkPatternLength(compositePattern.length);

    final int size = size();
    int currentLevel = 0;
    IBitmap currentResult = null;

    while (currentLevel < compositePattern.length) {
      // A level whose accepted values include -1 is treated as a wildcard and matches anything.
      if (ArrayUtil.contains(compositePattern[currentLevel], -1)) {
        currentLevel++;
      } else {
        currentResult = createBitmap(size);
        // The values are boxed into a set so the point index can test membership.
        final Set<Object> values = intArrayToObjectSet(compositePattern[currentLevel]);
        pointIndex.findRowsInSetInColumn(currentLevel, values, size, currentResult);
        // Prepare to process the next levels.
        currentLevel++;
        break;
      }
    }

    // No level constrained the rows, so all rows match.
    if (null == currentResult) {
      return createOnesBitmap(size);
    } else {
      return scanLevelsFrom(currentLevel, currentResult, compositePattern, true);
    }
  }

  @Override
  public IBitmap matchBitmap(int[][] compositePattern, IBitmap filter) {
    if (null == filter) {
      return matchBitmap(compositePattern);
    } else {
      checkPatternLength(compositePattern.length);
      // Scan all levels right away.
      // Is a bitmap that was passed as argument (so a readonly object): we
      // can't take responsibility of overwriting it.
      return scanLevelsFrom(0, filter, compositePattern, false);
    }
  }

  /**
   * Starts scanning the levels from the given position.
   *
   * @param startLevel The first level to scan.
   * @param filter The bitmap representing the filter.
   * @param pattern The corresponding filtering pattern.
   * @param canOverwriteFilter Indicates if the filter can be ovewritten by the method.
   * @return The result bitmap.
   */
  protected IBitmap scanLevelsFrom(int startLevel, IBitmap filter, int[] pattern, boolean canOverwriteFilter) {

    // The filter and the result swap roles after each constrained level. Each level reads rows
    // from the previous output and writes into the other bitmap, so at most two bitmaps are used.
    final int size = size();

    IBitmap currentFilter = filter;
    IBitmap currentResult = null;

    for (int level = startLevel; level < pattern.length; level++) {

      if (-1 != pattern[level]) {
        // The spare bitmap is reused only when it is not the caller's filter, or when the filter
        // may be overwritten. Otherwise a new bitmap is allocated so a read-only filter is never
        // cleared.
        if (currentResult != null && (currentResult != filter || canOverwriteFilter)) {
          currentResult.clear();
        } else {
          // Get rid of the non mutability of the original filter.
          currentResult = createBitmap(size);
        }

        // Only rows already in the current filter are tested against this level's value.
        pointIndex.findRowsEqualToInColumn(level, pattern[level], currentFilter.getIterator(), currentResult);

        // Prepare for the next iteration,
        // by swapping both variables.
        final IBitmap aux = currentResult;
        currentResult = currentFilter;
        currentFilter = aux;
      }
    }

    // The filter was never replaced: return a copy if it must not be overwritten.
    if (currentFilter == filter && !canOverwriteFilter) {
      // If no level was constrained and the filter is read-only, the caller gets a copy and never
      // the filter itself.
      return filter.deepCopy();
    } else {
      return currentFilter;
    }
  }

  /**
   * Starts scanning the levels from the given position.
   *
   * @param startLevel The first level to scan.
   * @param filter The bitmap representing the filter.
   * @param compositePattern The composite filtering pattern matching the dictionaries represented
   *     by the leaf.
   * @param canOverwriteFilter Indicates if the filter can be ovewritten by the method.
   *
   * @return The result bitmap.
   */
  protected IBitmap scanLevelsFrom(
      int startLevel,
      IBitmap filter,
      int[][] compositePattern,
      boolean canOverwriteFilter) {

    final int size = size();

    IBitmap currentFilter = filter;
    IBitmap currentResult = null;

    for (int level = startLevel; level < compositePattern.length; level++) {

      if (!ArrayUtil.contains(compositePattern[level], -1)) {
        final Set<Object> values = intArrayToObjectSet(compositePattern[level]);

        // This follows the same rule as the single-value scan: a read-only filter is never cleared
        // or reused as output.
        if (currentResult != null && (currentResult != filter || canOverwriteFilter)) {
          currentResult.clear();
        } else {
          // Get rid of the non mutability of the original filter.
          currentResult = createBitmap(size);
        }

        // Only rows in the current filter are tested for membership in this level's value set.
        pointIndex.findRowsInSetInColumn(level, values, currentFilter.getIterator(), currentResult);

        // Prepare for the next iteration,
        // by swapping both variables.
        final IBitmap aux = currentResult;
        currentResult = currentFilter;
        currentFilter = aux;
      }
    }

    // The filter was never replaced: return a copy if it must not be overwritten.
    if (currentFilter == filter && !canOverwriteFilter) {
      // With no constrained level and a read-only filter, a copy is returned so the caller's
      // bitmap is not shared.
      return filter.deepCopy();
    } else {
      return currentFilter;
    }
  }

  /**
   * Converts the given int array to a set of Objects.
   *
   * @param values An array to convert.
   * @return The corresponding object set.
   */
  protected Set<Object> intArrayToObjectSet(int[] values) {
    final Set<Object> result = new HashSet<>();
    for (final int value : values) {
      // Autoboxing stores each value as an Integer, and duplicate values collapse to a single
      // entry.
      result.add(value);
    }
    return result;
  }

  @Override
  public void matchProcedure(final int[] pattern, final IMatchProcedure procedure, final IBitmap... filters) {


    // Special case when all elements of the pattern are -1.
    boolean allWildcard = true;
    for (int i : pattern) {
      if (-1 != i) {
        allWildcard = false;
        break;
      }
    }
    // When every level is a wildcard, the match is just the intersection of the filters, or every
    // row if there are none.
    if (allWildcard) {
      and(procedure, filters);
    } else {
      // The filters are intersected first, then the pattern is applied on top of that
      // intersection.
      matchBitmap(pattern, and(filters)).forEachBit(procedure);
    }
  }

  @Override
  public void matchProcedure(int[][] pattern, IMatchProcedure procedure, IBitmap... filters) {


    // A level counts as a wildcard when its accepted values contain -1, and all levels must be
    // wildcards to take the shortcut.
    boolean allWildcard = true;
    for (int[] values : pattern) {
      if (!ArrayUtil.contains(values, -1)) {
        allWildcard = false;
        break;
      }
    }

    if (allWildcard) {
      and(procedure, filters);
    } else {
      matchBitmap(pattern, and(filters)).forEachBit(procedure);
    }
  }

  @Override
  public int size() {
    return pointIndex.size();
  }

  @Override
  public int getLevelCardinality(int level) {
    // Without dictionaries the cardinality is 0, so getOtherBitmaps then works from an empty
    // complement.
    if (null == dictionaries) {
      return 0;
    } else {
      return dictionaries[level].size();
    }
  }

  @Override
  public IBitmap getBitmap(final int level, final int value) {

    final IBitmap result = createBitmap();
    final int size = size();
    // The value is boxed so it is compared as an Integer against the point index column.
    pointIndex.findRowsEqualToInColumn(level, (Integer) value, size, result);

    return result;
  }

  @Override
  public List<? extends IBitmap> getBitmaps(final int level, final TIntArrayList positions) {

    final Set<Object> values = new HashSet<>();
    // Duplicate positions collapse into one set entry.
    positions.forEach(values::add);
    return getBitmapsFromSet(level, values);
  }

  @Override
  public List<? extends IBitmap> getOtherBitmaps(int level, TIntArrayList positions) {

    // The complement covers the member ids 0 to cardinality-1 that are not in positions.
    final Set<Object> otherValues =
        getComplement(getLevelCardinality(level), positions);

    return getBitmapsFromSet(level, otherValues);
  }

  /**
   * This walks the ids 0 to levelCardinality-1 once, so the included list must be sorted ascending
   * and lie within that range. For example, cardinality 5 with included [1,3] gives {0,2,4}.
   */
  private static final HashSet<Object> getComplement(int levelCardinality, TIntArrayList included) {
    final int numIncluded = included.size();
    final int numExcluded = levelCardinality - numIncluded;
    final HashSet<Object> complement = new HashSet<>(Math.max(0, numExcluded));
    IInterruptor interruptor = null;
    // The loop stops early once all the excluded ids have been collected.
    for (int i = 0, includedInd = 0, excludedInd = 0; excludedInd < numExcluded && i < levelCardinality; i++) {
      // This condition makes sure we throw early in case of interruption
      if ((i & 0b1111_1111_1111) == 0b1111_1111_1111) {
        if (interruptor == null) {
          // The interruptor is looked up lazily, so complements smaller than 4096 never fetch it.
          interruptor = CancellationUtils.getCurrentInterruptor();
        }
        interruptor.checkInterruption();
      }
      if (includedInd < numIncluded && included.getQuick(includedInd) == i) {
        includedInd++;
      } else {
        complement.add(i);
        excludedInd++;
      }
    }
    return complement;
  }

  private List<? extends IBitmap> getBitmapsFromSet(int level, Set<Object> values) {

    final IBitmap result = createBitmap();
    pointIndex.findRowsInSetInColumn(level, values, size(), result);
    // All matching rows are merged into one bitmap, so the list has at most one element, and it is
    // empty when nothing matched.
    return result.isEmpty() ? Collections.emptyList() : Collections.singletonList(result);
  }

  /**
   * Checks that the length of the given pattern is equal to {@link #levels}
   *
   * @throws IllegalArgumentException if the length of the given pattern is wrong.
   */
  private void checkPatternLength(int patternLength) {
    if (this.levels != patternLength) {
      throw new IllegalArgumentException(
          "The pattern has incorrect size. Expected "
              + this.levels
              + ", found "
              + patternLength
              + ".");
    }
  }

  @Override
  public IBitmap and(IBitmap... bitmaps) {
    // With no bitmaps the result is null and not an empty bitmap, so callers must handle null.
    if (null == bitmaps || 0 == bitmaps.length) {
      return null;
    }
    // The first bitmap is copied so that the inputs are never modified by the intersection.
    IBitmap result = bitmaps[0].deepCopy();
    IBitmap cache = null;
    for (int i = 1; i < bitmaps.length; i++) {
      if (null == cache) {
        cache = createBitmap();
      } else {
        // Ensures that the cache is empty.
        cache.clear();
      }

      // The intersection of result and the next bitmap is written into cache, and the two then
      // swap roles.
      result.and(bitmaps[i], cache);

      // Swap the two variables to prepare for the next iteration.
      final IBitmap aux = result;
      result = cache;
      cache = aux;
    }
    return result;
  }

  @Override
  public void and(IMatchProcedure procedure, IBitmap[] filters) {
    if (null == filters || filters.length == 0) {
      // Scan all rows
      for (int i = 0; i < this.size(); i++) {
        if (!procedure.match(i)) {
          break;
        }
      }
    } else {
      and(filters).forEachBit(procedure);
    }
  }

  @Override
  public IBitmap or(List<? extends IBitmap> bitmaps) {

    if (null == bitmaps || bitmaps.isEmpty()) {
      return createBitmap(); // empty bitmap
    } else {
      // With a single bitmap, the list element itself is returned rather than a new bitmap.
      IBitmap result = bitmaps.get(0);
      for (int rbBit = 1; rbBit < bitmaps.size(); rbBit++) {
        result = result.or(bitmaps.get(rbBit));
      }
      return result;
    }
  }

  @Override
  public IBitmap createBitmap() {
    // The buffer size is at least 1, even when the point index is empty.
    return createBitmap(Math.max(1, size()));
  }

  @Override
  public IBitmap createBitmap(int initialBufferSize) {
    return new ChunkedBitmap(initialBufferSize);
  }

  @Override
  public IBitmap createOnesBitmap(int size) {
    return ChunkedBitmap.createOnesBitmap(size);
  }

  @Override
  public int getLevels() {
    return this.levels;
  }

  @Override
  public long sizeInBytes() {
    // Only the point index footprint is counted here, and the dictionaries are not included.
    return this.pointIndex.getTotalMemoryFootprint();
  }

  @Override
  public long dataSizeInBytes() {
    return this.sizeInBytes();
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    return new DefaultMemoryStatistic.Builder()
        .withName("BitmapIndex")
        .withCreatorClasses(getClass())
        .build();
  }
}
