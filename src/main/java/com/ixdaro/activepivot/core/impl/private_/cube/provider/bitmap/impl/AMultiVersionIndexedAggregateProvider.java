/*
 * Maintains a multi-version indexed aggregate provider over a shared base that holds a point
 * index, a versioned point-to-aggregate-row mapping and an aggregate store, with versions chained
 * from oldest to latest. compress collects per-NUMA-node compression tasks for those three
 * structures, taken from the most recent version. rebuild compacts the base: it finds the mapping
 * indexes still valid between the oldest kept version and the latest, and acts only if enough can
 * be dropped. It then builds a new mapping, point index and base, moves the version chain onto
 * that base and sets latest to the chain's head. The remaining members report monitoring
 * attributes and memory figures read from the current base.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.provider.impl.AMultiVersionAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.IRebuildable;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.tech.aggregation.internal.store.impl.AggregateStore;
import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.dictionaries.internal.impl.ColumnarIntegerArrayDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IDroppableComponent;
import com.ixdaro.tech.mvcc.internal.array.impl.AIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.impl.IntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.array.impl.MultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.impl.SquashUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for multi-version indexed aggregate providers, i.e.
 * {@link BitmapAggregateProvider} or {@link BitmapSelectionAggregateProvider}.
 *
 * @param <IndexT> the type of index
 */
public abstract class AMultiVersionIndexedAggregateProvider<IndexT extends IBitmapIndex>
		extends
		AMultiVersionAggregateProvider<
				AIndexedAggregateProviderBase<IndexT>,
				IndexedAggregateProviderVersion<IndexT>,
				AIndexedAggregateProviderTransaction<IndexT>>
		implements
			IMonitoredComponent,
			IRebuildable<IndexedAggregateProviderVersion<IndexT>>,
			IDroppableComponent {
	private static final Logger LOGGER = MessagesCore.getLogger(AMultiVersionIndexedAggregateProvider.class);
	
  protected static final int MB = 1024 * 1024;

  protected AMultiVersionIndexedAggregateProvider(AIndexedAggregateProviderBase<IndexT> base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

  @Override
  public ATasksPerNumaNode compress(boolean destroyOnly) {
    // With no version yet, an empty task set is returned; otherwise size is read once so the store
    // task compresses up to the size of this version, not whatever size exists when the task later
    // runs.
    final IndexedAggregateProviderVersion<IndexT> latestVersion = getMostRecentVersion();
    if (latestVersion != null) {
      final int size = latestVersion.getSize();
      return new TasksPerNumaNode()
          .merge(latestVersion.getBase().pointIndex.compress(destroyOnly))
          .merge(latestVersion.getBase().pointToAggregateMapping.compress(destroyOnly))
          .add(() -> base.aggregateStore.compress(size, destroyOnly));
    } else {
      return TasksPerNumaNode.empty();
    }
  }

  @Override
  public IndexedAggregateProviderVersion<IndexT> rebuild(CountedCompleter<?> completer) {
    final long startTime = System.nanoTime();
    // A version with epoch id 0 is skipped in favour of its successor, which is then marked as
    // oldest along with its mapping; if there is no successor the method returns null and nothing
    // is rebuilt.
    IndexedAggregateProviderVersion<IndexT> oldestVersion = (IndexedAggregateProviderVersion<IndexT>) base.getOldestVersion();
    if (oldestVersion.getEpochId() == 0L) {
    	oldestVersion = oldestVersion.getNext();
    	if (oldestVersion == null) {
		    return null;
			}

    	oldestVersion.markAsOldestVersion();
    	oldestVersion.pointToAggregateMapping.markAsOldestVersion();
    }
    // Base and latest are captured once so every later step works on the same snapshot, even
    // though both fields are replaced near the end of this method.
    final AIndexedAggregateProviderBase<IndexT> currentBase = this.base;
    final IndexedAggregateProviderVersion<IndexT> currentLatest = this.latest;

    // The set bits are the mapping positions still used by some version from oldest to latest;
    // their count is the number of points the rebuilt structures keep.
    final ChunkedBitmap validPointToAggIndexes = AIntegerArray.extractValidIndexes(oldestVersion.pointToAggregateMapping, currentLatest.pointToAggregateMapping);

    // checking if the compression ratio is acceptable
    final int oldSize = base.pointIndex.size();
    final int numValidIndexes = validPointToAggIndexes.cardinality();
    // Example: oldSize 1000 and 700 valid indexes give a ratio of 0.3; with rebuildLimit 25 the
    // threshold is 0.25 and the rebuild goes ahead, while with 40 it returns null.
    final double compressRatio = 1 - (double) numValidIndexes / (double) oldSize;
    if (compressRatio < base.rebuildLimit / 100d) {
      return null;
    }

    // rebuilding
    final IPair<MultiVersionIntegerArray, IntegerArrayVersion> rebuiltPair = currentBase.pointToAggregateMapping.rebuild(validPointToAggIndexes, oldSize, numValidIndexes);
    // The left value is the new multi-version mapping and the right value is its version for the
    // oldest epoch, which seeds the rebuilt version chain.
    final IntegerArrayVersion newOldestPointToAggV = rebuiltPair.getRight();
    final MultiVersionIntegerArray newPointToAggMultiV = rebuiltPair.getLeft();

    // Cloning with the same bitmap keeps the point index positions aligned with the compacted
    // mapping.
    final ColumnarIntegerArrayDictionary newPointIndex = currentBase.pointIndex.clone(validPointToAggIndexes);

    // creating the new base and version
    final AIndexedAggregateProviderBase<IndexT> newBase = IAggregateProviderBase.rebuildFromRegistry(
        getType(),
        currentBase,
        newPointIndex,
        newPointToAggMultiV,
        base.partitionId
    );
    // The discard procedure can only be attached after the new base exists, because it is built
    // from that base.
    newPointToAggMultiV.setDiscardProcedure(new AIndexedAggregateProviderBase.DiscardedRowsProcedure(newBase));

    // The chain is recreated from the oldest version onto the new base, and the base records its
    // head as oldest so the next rebuild starts from it.
    final IndexedAggregateProviderVersion<IndexT> newOldestVersion = oldestVersion.createVersionsByChangingBase(newBase, newOldestPointToAggV);
    newBase.setOldestVersion(newOldestVersion);

    // The base is replaced before latest is moved to the head of the rebuilt chain, so new
    // versions are created against the new base.
    base = newBase;
    setLatest(SquashUtil.getHead(newOldestVersion));

    // The message is built lazily and reports the point count before and after, with elapsed
    // nanoseconds converted to milliseconds.
    LOGGER.log(Level.INFO, () -> String.format(
    		"Rebuild operation (from %d to %d points) in %dms",
		    currentBase.pointIndex.size(),
        base.pointIndex.size(),
        (System.nanoTime() - startTime) / 1000000));

    return newOldestVersion;
  }

  /**
   * Clears latest and the current transaction and drops the point-to-aggregate mapping; the
   * aggregate store is left in place.
   */
  public void drop() {
    setLatest(null);
    transaction = null;
    base.pointToAggregateMapping.drop();
    // the AggregateStore is not dropped here
  }

  @Override
  protected IndexedAggregateProviderVersion<IndexT> createVersion(IEpoch epoch, @Nullable AIndexedAggregateProviderTransaction<IndexT> transaction) {
    // Each new version wraps whatever base is current, so versions made after a rebuild use the
    // rebuilt base; the transaction argument is not used.
    return new IndexedAggregateProviderVersion<>(epoch, base);
  }

  @Override
  @JmxAttribute(desc = "Provider type")
  public String getType() {
    return super.getType();
  }

  @Override
  @JmxAttribute(desc = "Epoch id of the latest version")
  public long getLatestEpoch() {
    return super.getLatestEpoch();
  }

  @Override
  public List<IProperty> getAvailableAttributes() {
    return Collections.emptyList();
  }

  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return Collections.emptyList();
  }

  @Override
  public IStatistics getStatistics() {
    return null;
  }

  @JmxAttribute(desc = "Number of points")
  public int getNbOfPoints() {
    return getPointIndex().size();
  }

  @JmxAttribute(desc = "Size of the Point Index (MB)")
  public long getPointIndexSize() {
    // Integer division truncates to whole megabytes, so 1.5 MB of footprint reports 1.
    return getPointIndex().getTotalMemoryFootprint() / MB;
  }

  @JmxAttribute(desc = "Size of the Aggregate Store (on-heap) (MB)")
  public long getOnHeapAggregateStoreSize() {
    return getAggregateStore().getMemoryStatistic().getRetainedOnHeap() / MB;
  }

  @JmxAttribute(desc = "Size of the Aggregate Store (off-heap) (MB)")
  public long getOffHeapAggregateStoreSize() {
    return getAggregateStore().getMemoryStatistic().getRetainedOffHeap() / MB;
  }

  @Override
  public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
    return null;
  }

  public ColumnarIntegerArrayDictionary getPointIndex() {
    return base.pointIndex;
  }

  public AggregateStore getAggregateStore() {
    return base.aggregateStore;
  }

  public int[] getNumFreedRows() {
    return base.aggregateStore.getNumFreedRows();
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // The collector argument is ignored; the base computes the statistic for the most recent
    // version.
    return base.getMemoryStatistic(getMostRecentVersion());
  }
}
