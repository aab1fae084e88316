/*
 * Records which points received contributions in one partition, in a point index that is built
 * lazily and whose type comes from a property. Each contributed point is mapped into the index. A
 * position above MAX_SIZE, or any removal, truncation or data change, marks overflow: the index is
 * dropped for good and later contributions return early. isEmpty and hasOverflowed report this
 * state. compact releases an index that was never allocated or is still empty. Transactions are
 * not supported.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.contribution.AggregateRemoveWhereHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.ContributionException;
import com.ixdaro.activepivot.core.intf.internal.contribution.IAggregatedContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.contribution.IFactContributionHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderTransaction;
import com.ixdaro.tech.concurrency.internal.ILazyInitializer;
import com.ixdaro.tech.concurrency.internal.ThreadSafeLazyInitializer;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.dictionaries.internal.IIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.IWritableIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.BucketedIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.ColumnarIntegerArrayDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.IntegerArrayDictionary;

import java.util.Arrays;
import java.util.function.Function;

/**
 * @see IAggregateCollector
 */
class JustInTimeSinglePartitionCollector implements IAggregateCollector {

  /**
   * The default implementation of the index: {@link JitPointIndexFactory#ROW}.
   */
  public static final String POINT_INDEX_TYPE_DEFAULT = JitPointIndexFactory.ROW.name();

  /**
   * Default bound to the size of the index.
   */
  public static final int POINT_INDEX_MAXSIZE_DEFAULT = 100;

  /**
   * Maximum size for the point index. A non-positive value means unlimited.
   */
  public static final int MAX_SIZE = PropertyRegistry.getInteger(IxdaRoProperty.POINT_INDEX_MAXSIZE_PROPERTY, POINT_INDEX_MAXSIZE_DEFAULT);

  /**
   * Lazily created point index. Null once overflowed or dropped by {@link #compact()}.
   */
  private ILazyInitializer<IWritableIntegerArrayDictionary> lazyPointIndex;
  /**
   * Set to true only by markOverflow and never cleared here. Together with a null lazyPointIndex,
   * it separates an overflow from an index dropped by compact.
   */
  protected boolean hasOverflowed;

  JustInTimeSinglePartitionCollector(JustInTimeTransaction transaction) {
    final JustInTimeAggregateProviderBase base = transaction.getBase();
    final IHierarchicalMapping hierarchicalMapping = base.getHierarchicalMapping();
    // The mapping is captured now, but the index type property is only read on the first get,
    // which the thread-safe initializer runs at most once.
    this.lazyPointIndex = new ThreadSafeLazyInitializer<>(() -> createPointIndex(hierarchicalMapping));
    this.hasOverflowed = false;
  }

  @Override
  public IAggregateProviderTransaction getTransaction() {
    // Every caller that asks for a transaction gets this exception.
    throw new UnsupportedOperationException("Just In Time provider doesn't support " + IAggregateProviderTransaction.class.getSimpleName() + "'s");
  }

  /**
   * @return The implementation of {@link IIntegerArrayDictionary} configured for the point index, or null if it was
   * dropped.
   */
  public IWritableIntegerArrayDictionary getOrCreatePointIndex() {
    // Returns null after markOverflow or compact. Otherwise the first call builds the index and
    // later calls return that same instance.
    return this.lazyPointIndex == null ? null : this.lazyPointIndex.get();
  }

  protected IWritableIntegerArrayDictionary createPointIndex(IHierarchicalMapping mapping) {
    // An unknown property value throws on the first index creation, not when the collector is
    // built.
    return JitPointIndexFactory
        .fromString(PropertyRegistry.getString(IxdaRoProperty.POINT_INDEX_TYPE_PROPERTY, POINT_INDEX_TYPE_DEFAULT))
        .createPointIndex(mapping);
  }

  /**
   * @return true if no intersection has been stored that can be merged
   */
  @Override
  public boolean isEmpty() {
    // Overflow marks that the pointIndex was dropped. Is empty never becomes true if overflow is true.
    if (this.lazyPointIndex == null) {
      // A null index after overflow means points were lost, so the collector is not empty. A null
      // index left by compact means it is empty.
      return !this.hasOverflowed();
    }
    // Test if pointIndex was allocated
    if (!this.lazyPointIndex.isInitialized()) {
      // Checking initialization first avoids allocating an index just to answer this question.
      return true;
    }
    final IIntegerArrayDictionary pointIndex = this.getOrCreatePointIndex();
    // The initializer is already run here, so this returns the existing index.
    return pointIndex.size() == 0;
  }

  /**
   * @return true if the point index has been dropped because it could no longer be tracked
   */
  @Override
  public boolean hasOverflowed() {
    return this.hasOverflowed;
  }

  protected void markOverflow() {
    this.hasOverflowed = true;
    // Dropping the reference releases the index. From now on both contribute methods return before
    // mapping anything.
    this.lazyPointIndex = null;
  }

  /**
   * Drops all possible resources.
   */
  public void compact() {
    // Overflow marks that the pointIndex was dropped.
    if (this.lazyPointIndex == null || !this.lazyPointIndex.isInitialized()) {
      // An index that was never allocated is dropped too, so getOrCreatePointIndex returns null
      // afterwards and never builds one.
      this.lazyPointIndex = null;
      return;
    }
    final IIntegerArrayDictionary pointIndex = this.getOrCreatePointIndex();
    // A non-empty index is kept, so compaction never discards recorded points.
    if (pointIndex != null && pointIndex.size() == 0) {
      this.lazyPointIndex = null;
    }
  }

  @Override
  public void contribute(final IFactContributionHolder holder) throws ContributionException {
    final int contributionCount = holder.size();
    // An empty holder returns before the index is allocated.
    if (contributionCount == 0) {
      return;
    }
    final IPointList contributedPoints = holder.getPoints();
    // The first non-empty contribution allocates the index here.
    final IWritableIntegerArrayDictionary pointIndex = this.getOrCreatePointIndex();
    if (pointIndex == null || this.hasOverflowed()) {
      return;
    }
    // The buffer is sized from the coordinate count of point 0 and reused for each point in the
    // holder.
    int[] buffer = new int[contributedPoints.readLength(0)];
    int maxPosition = -1;
    for (int c = 0; c < contributionCount; ++c) {
      contributedPoints.transferCoordinates(c, buffer);
      final int newPosition = pointIndex.map(buffer);
      // With the default MAX_SIZE of 100, position 100 is still accepted and position 101 triggers
      // overflow. A non-positive MAX_SIZE disables the check.
      if (MAX_SIZE > 0 && newPosition > MAX_SIZE) {
        this.markOverflow();
        return;
      }
      if (newPosition > maxPosition) {
        // A position above every earlier one is treated as a newly added point. The next point
        // therefore gets a fresh array, and the array just passed to map is left untouched.
        buffer = buffer.clone();
        maxPosition = newPosition;
      }
    }
  }

  @Override
  public void contribute(final IAggregatedContributionHolder holder) {
    // Same steps as the fact contribution above, except that no ContributionException is declared.
    final int contributionCount = holder.size();
    if (contributionCount == 0) {
      return;
    }
    final IPointList contributedPoints = holder.getPoints();
    final IWritableIntegerArrayDictionary pointIndex = this.getOrCreatePointIndex();
    if (pointIndex == null || this.hasOverflowed()) {
      return;
    }
    int[] buffer = new int[contributedPoints.readLength(0)];
    int maxPosition = -1;
    for (int c = 0; c < contributionCount; ++c) {
      contributedPoints.transferCoordinates(c, buffer);
      final int newPosition = pointIndex.map(buffer);
      if (MAX_SIZE > 0 && newPosition > MAX_SIZE) {
        this.markOverflow();
        return;
      }
      if (newPosition > maxPosition) {
        buffer = buffer.clone();
        maxPosition = newPosition;
      }
    }
  }

  @Override
  public void removeWhere(final AggregateRemoveWhereHolder holder) {
    // Removals cannot be applied to the index, so the whole index is given up.
    this.markOverflow(); // Never tracking removal in this class
  }

  @Override
  public void truncate() {
    this.markOverflow(); // Never tracking removal in this class
  }

  @Override
  public void dataChanged() {
    // After any data change the recorded points no longer count, so the index is dropped.
    this.markOverflow();
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(this.getClass().getSimpleName()).append('{');
    sb.append("pointIndex ");
    if (this.lazyPointIndex == null) {
      sb.append("NULL");
    } else if (this.lazyPointIndex.isInitialized()) {
      // get is only called when the index is already initialized, so toString never allocates an
      // index.
      sb.append("size=").append(this.lazyPointIndex.get().size());
    } else {
      sb.append("UNINITIALIZED");
    }
    // This collector holds no partition id, so a fixed placeholder is printed.
    sb.append(", partitionId=").append("N/A");
    sb.append('}');
    return sb.toString();
  }

  /**
   * <p> For configuring the index implementation with system property {@link IxdaRoProperty#POINT_INDEX_TYPE_PROPERTY}
   */
  public enum JitPointIndexFactory {

    /**
     * @see IntegerArrayDictionary
     */
    ROW(mapping -> new IntegerArrayDictionary(512)),

    /**
     * @see BucketedIntegerArrayDictionary
     */
    ROW_OFF_HEAP(mapping -> new BucketedIntegerArrayDictionary(mapping.getStandardCoordinateCount(), 512)),

    /**
     * @see ColumnarIntegerArrayDictionary
     */
    COLUMN(mapping -> new ColumnarIntegerArrayDictionary(getStandardLevelNames(mapping), true)),

    /**
     * @see ColumnarIntegerArrayDictionary
     */
    COLUMN_OFF_HEAP(mapping -> new ColumnarIntegerArrayDictionary(getStandardLevelNames(mapping), false));

    /**
     * Builds a new index from the hierarchical mapping. ROW ignores the mapping, while the other
     * constants read coordinate counts or level names from it.
     */
    private final Function<IHierarchicalMapping, IWritableIntegerArrayDictionary> dictionaryFactory;

    JitPointIndexFactory(final Function<IHierarchicalMapping, IWritableIntegerArrayDictionary> dictionaryFactory) {
      this.dictionaryFactory = dictionaryFactory;
    }

    /**
     * @param name User defined value for {@link IxdaRoProperty#POINT_INDEX_TYPE_PROPERTY}
     * @return the index implementation configured with the given name
     */
    public static JitPointIndexFactory fromString(String name) {
      for (final JitPointIndexFactory b : JitPointIndexFactory.values()) {
        // Matching ignores case, so "column_off_heap" selects COLUMN_OFF_HEAP.
        if (b.name().equalsIgnoreCase(name)) {
          return b;
        }
      }
      // The message lists every valid constant name.
      throw new IxdaRoRuntimeException("The value " + name + " does not correspond to a valid point index implementation. It must be one of " + Arrays.toString(JitPointIndexFactory.values()));
    }

    /**
     * @return the name of the standard levels
     */
    private static String[] getStandardLevelNames(final IHierarchicalMapping mapping) {
      final int coordinateCount = mapping.getCoordinateCount();
      // The array is sized by the standard coordinate count and filled only with STANDARD levels,
      // in coordinate order. For example, five coordinates with three standard levels at
      // coordinates 0, 2 and 4 give a three-name array in that order.
      final String[] levelNames = new String[mapping.getStandardCoordinateCount()];
      int nameIndex = 0;
      for (int coordinate = 0; coordinate < coordinateCount; ++coordinate) {
        final ILevelInfo info = mapping.getLevelInfo(coordinate);
        if (info.getClassificationType() == ILevelInfo.ClassificationType.STANDARD) {
          levelNames[nameIndex++] = info.getName();
        }
      }
      return levelNames;
    }

    public IWritableIntegerArrayDictionary createPointIndex(final IHierarchicalMapping mapping) {
      // Each call creates a separate dictionary.
      return this.dictionaryFactory.apply(mapping);
    }
  }
}
