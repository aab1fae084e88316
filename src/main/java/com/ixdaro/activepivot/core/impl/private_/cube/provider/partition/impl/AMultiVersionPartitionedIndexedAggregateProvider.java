/*
 * Publishes monitoring attributes and metric gauges for a partitioned indexed aggregate provider,
 * at provider level and per partition. The constructors register five provider-wide gauges once,
 * stored in registeredGauges by GaugeInfo. After each commit, updateMeters first closes the gauges
 * of partitions that are no longer present in `latest.partitions`, then adds gauges for every
 * present partition not yet tracked in partitionsGauges. The attribute getters sum over slots 0 to
 * getPartitionCapacity()-1, count an empty slot as zero, and turn byte sizes into whole MB. doStop
 * closes and empties both gauge maps.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import static com.ixdaro.tech.core.internal.metrics.MetricsUtil.registerGauge;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.AMultiVersionIndexedAggregateProvider;
import com.ixdaro.activepivot.core.impl.private_.monitoring.export.IPivotMetricExporter;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil.GaugeInfo;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Partitioned indexed aggregate provider exposing monitoring attributes and metric gauges for
 * itself and for each of its partitions.
 */
public abstract class AMultiVersionPartitionedIndexedAggregateProvider
    extends AMultiVersionPartitionedAggregateProvider<
        IndexedPartitionedAggregateProviderBase, IndexedPartitionedAggregateProviderVersion>
    implements IPivotMetricExporter {

  /**
   * Used only to log gauge closing and missing partitioning dictionaries.
   */
  static final Logger LOGGER =
      Logger.getLogger(AMultiVersionPartitionedIndexedAggregateProvider.class.getName());

  /**
   * Holds the five gauge handles built by registerGauges for each partition id. Being a
   * ConcurrentHashMap lets unregisterDroppedPartitionsMetrics and closeGauges remove entries while
   * iterating keySet without a ConcurrentModificationException.
   */
  protected final Map<Integer, List<AutoCloseable>> partitionsGauges = new ConcurrentHashMap<>();

  /**
   * Holds the provider-wide gauge handles, keyed by their GaugeInfo; computeIfAbsent keeps the
   * first handle if an equal GaugeInfo is registered again.
   */
  protected final Map<GaugeInfo, AutoCloseable> registeredGauges = new ConcurrentHashMap<>();

  /**
   * Only provider-wide gauges are created here; per-partition gauges appear on the first
   * updateMeters call after a commit.
   */
  protected AMultiVersionPartitionedIndexedAggregateProvider(IndexedPartitionedAggregateProviderBase base) {
    super(base);

    initializeMeters();
  }

  protected AMultiVersionPartitionedIndexedAggregateProvider(
      final IndexedPartitionedAggregateProviderBase base, final IEpoch initialEpoch) {
    super(base, initialEpoch);

    initializeMeters();
  }

  /**
   * Casts the parent's partition to the indexed type; callers in this class treat a null result as
   * an empty slot.
   */
  @Override
  protected AMultiVersionIndexedAggregateProvider<?> getPartition(final int partitionId) {
    return (AMultiVersionIndexedAggregateProvider<?>) super.getPartition(partitionId);
  }

  @Override
  public void initializeMeters() {
    registerGlobalAggregateProviderMetrics();
  }

  /**
   * Drops stale partition gauges before adding new ones, so partitionsGauges ends up with exactly
   * one entry per non-null slot of the latest partitions array; partitions already tracked keep
   * their existing gauges.
   */
  @Override
  public void updateMeters() {
    unregisterDroppedPartitionsMetrics();
    registerNewPartitionsMetrics();
  }

  /**
   * Each entry pairs a display label with a name that matches a getter below without its get
   * prefix, e.g. "totalNbOfPoints" and getTotalNbOfPoints.
   */
  protected static final List<IProperty> availableAttributes =
      Arrays.asList(
          new Property("Number of Points (cumulated on all partitions)", "totalNbOfPoints"),
          new Property("Number of Points (average by partition)", "averageNbOfPoints"),
          new Property("Size of Point Index (MB)", "totalPointIndexSize"),
          new Property("Size of Aggregate Store (on-heap) (MB)", "totalOnHeapAggregateStoreSize"),
          new Property("Size of Aggregate Store (off-heap) (MB)", "totalOffHeapAggregateStoreSize"));

  /**
   * Copies the parent's attributes into a new list before appending, so neither the parent's list
   * nor the fixed-size static list is modified.
   */
  @Override
  public List<IProperty> getAvailableAttributes() {
    final List<IProperty> attrs = new ArrayList<>(super.getAvailableAttributes());
    attrs.addAll(availableAttributes);
    return attrs;
  }

  /**
   * Exposes the two String-returning methods below as operations; the returned list replaces,
   * rather than extends, any operations of the parent.
   */
  @Override
  public List<IOperationInfo> getAvailableOperations() {
    return Arrays.asList(
        new SimpleCallOperationInfo(
            "printNumaConfiguration", "Prints the numa configuration.", String.class),
        new SimpleCallOperationInfo(
            "getPartitioning", "Print the partitioning of the bitmap", String.class));
  }

  public String getPartitioning() {
    return this.base.getPartitioningDescription();
  }

  /**
   * Asks the base for its NUMA description, given the current pool count.
   */
  public String printNumaConfiguration() {
    return this.base.getNumaConfiguration(AtotiPools.getPoolCount());
  }

  /**
   * Sums point counts over every slot up to the capacity; a null slot adds 0.
   */
  public long getTotalNbOfPoints() {
    long nb = 0;
    for (int p = 0; p < getPartitionCapacity(); p++) {
      final AMultiVersionIndexedAggregateProvider<?> partition = getPartition(p);
      nb += partition == null ? 0 : partition.getNbOfPoints();
    }

    return nb;
  }

  /**
   * Averages only over non-null partitions, with truncating integer division: partitions with 10
   * and 15 points plus one empty slot give 25 / 2 = 12. With no partitions it returns 0 instead of
   * dividing by zero.
   */
  public long getAverageNbOfPoints() {
    long nb = 0;
    int count = 0;
    for (int p = 0; p < getPartitionCapacity(); p++) {
      final AMultiVersionIndexedAggregateProvider<?> partition = getPartition(p);
      if (partition != null) {
        nb += partition.getNbOfPoints();
        count++;
      }
    }
    return count > 0 ? nb / count : 0;
  }

  /**
   * Adds the cardinality of each partition's most recent version; this value backs the
   * agg_provider.size gauge.
   */
  public long getAggregateProviderTotalSize() {
    long size = 0;
    for (int p = 0; p < getPartitionCapacity(); p++) {
      final AMultiVersionIndexedAggregateProvider<?> partition = getPartition(p);
      size += (partition == null) ? 0 : partition.getMostRecentVersion().getCardinality();
    }
    return size;
  }

  /**
   * Adds raw bytes across partitions and divides by MB once, so fractions add up: two partitions
   * of 629146 bytes give 1258292 / 1048576 = 1 MB, whereas dividing each first would give 0.
   */
  public long getTotalPointIndexSize() {
    long nb = 0;
    for (int p = 0; p < getPartitionCapacity(); p++) {
      final AMultiVersionIndexedAggregateProvider<?> partition = getPartition(p);
      nb += partition == null ? 0 : partition.getPointIndex().getTotalMemoryFootprint();
    }

    return nb / MB;
  }

  /**
   * Same pattern as the point index size, using each aggregate store's retained on-heap bytes.
   */
  public long getTotalOnHeapAggregateStoreSize() {
    long nb = 0;
    for (int p = 0; p < getPartitionCapacity(); p++) {
      final AMultiVersionIndexedAggregateProvider<?> partition = getPartition(p);
      nb += partition == null ? 0 : partition.getAggregateStore().getMemoryStatistic().getRetainedOnHeap();
    }

    return nb / MB;
  }

  /**
   * Same pattern again, using retained off-heap bytes.
   */
  public long getTotalOffHeapAggregateStoreSize() {
    long nb = 0;
    for (int p = 0; p < getPartitionCapacity(); p++) {
      final AMultiVersionIndexedAggregateProvider<?> partition = getPartition(p);
      nb += partition == null ? 0 : partition.getAggregateStore().getMemoryStatistic().getRetainedOffHeap();
    }

    return nb / MB;
  }

  @Override
  public Collection<String> getMeasures() {
    return getBase().getMeasureNames();
  }

  /**
   * 1048576 bytes; the size getters divide by it with truncation.
   */
  protected static final int MB = 1024 * 1024;

  /**
   * Runs the parent's commit handling first, then reconciles the gauges with whatever partitions
   * array `latest` holds at that point.
   */
  @Override
  protected void afterTransactionCommit(IndexedPartitionedAggregateProviderVersion newLatest) {
    super.afterTransactionCommit(newLatest);
    updateMeters();
  }

  /**
   * All five gauges share the same cube, provider name and provider type tags, and each reads one
   * getter of this provider. agg_provider.index.size reports the total number of points, while
   * agg_provider.index.memory_footprint reports the point index size in MB.
   */
  private void registerGlobalAggregateProviderMetrics() {
    final String aggregateProviderName = getBase().getProviderCoordinate().getProviderName();
    final String aggregateProviderType = getType();
    final GaugeInfo sizeGauge = new GaugeInfo(
        "agg_provider.size",
        Map.of("cube.name", getBase().getProviderCoordinate().getPivotId(), "agg_provider.name", aggregateProviderName, "agg_provider.type", aggregateProviderType));
    // registerGauge runs only when no equal GaugeInfo is stored yet, so a repeated call does not
    // create duplicate gauges.
    registeredGauges.computeIfAbsent(
        sizeGauge,
        (gaugeInfo) -> registerGauge(gaugeInfo, this, AMultiVersionPartitionedIndexedAggregateProvider::getAggregateProviderTotalSize)
    );
    final GaugeInfo indexSizeGauge = new GaugeInfo(
            "agg_provider.index.size",
            Map.of("cube.name", this.base.getProviderCoordinate().getPivotId(), "agg_provider.name", aggregateProviderName, "agg_provider.type", aggregateProviderType));
    registeredGauges.computeIfAbsent(
            indexSizeGauge,
            (gaugeInfo) -> registerGauge(gaugeInfo, this, AMultiVersionPartitionedIndexedAggregateProvider::getTotalNbOfPoints)
    );
    final GaugeInfo memoryFootprint = new GaugeInfo(
            "agg_provider.index.memory_footprint",
            Map.of("cube.name", this.base.getProviderCoordinate().getPivotId(), "agg_provider.name", aggregateProviderName, "agg_provider.type", aggregateProviderType)
    );
    registeredGauges.computeIfAbsent(
            memoryFootprint,
            (gaugeInfo) -> registerGauge(gaugeInfo, this, AMultiVersionPartitionedIndexedAggregateProvider::getTotalPointIndexSize)
    );
    final GaugeInfo heapSizeGauge = new GaugeInfo(
            "agg_provider.on_heap.size",
            Map.of("cube.name", this.base.getProviderCoordinate().getPivotId(), "agg_provider.name", aggregateProviderName, "agg_provider.type", aggregateProviderType)
    );
    registeredGauges.computeIfAbsent(
            heapSizeGauge,
            (gaugeInfo) -> registerGauge(gaugeInfo, this, AMultiVersionPartitionedIndexedAggregateProvider::getTotalOnHeapAggregateStoreSize)
    );
    final GaugeInfo offHeapSize = new GaugeInfo(
            "agg_provider.off_heap.size",
            Map.of("cube.name", this.base.getProviderCoordinate().getPivotId(), "agg_provider.name", aggregateProviderName, "agg_provider.type", aggregateProviderType)
    );
    registeredGauges.computeIfAbsent(
            offHeapSize,
            (gaugeInfo) -> registerGauge(gaugeInfo, this, AMultiVersionPartitionedIndexedAggregateProvider::getTotalOffHeapAggregateStoreSize)
    );
  }

  /**
   * Visits every non-null slot of the latest partitions array; ids that already have gauges are
   * skipped inside registerPartitionGauges.
   */
  private void registerNewPartitionsMetrics() {
    final ISquashableAggregateProviderVersion[] partitions = latest.partitions;
    for (int partitionId = 0; partitionId < partitions.length; partitionId++) {
      if (partitions[partitionId] != null) {
        registerPartitionGauges(partitionId);
      }
    }
  }

  /**
   * A tracked id is dropped when it is beyond the latest array or its slot is null. For example,
   * with an array of length 4, a tracked id 5 is closed, and so is id 2 if slot 2 is null.
   */
  private void unregisterDroppedPartitionsMetrics() {
    final ISquashableAggregateProviderVersion[] partitions = latest.partitions;
    final int latestSize = partitions.length;
    for (int partitionId : partitionsGauges.keySet()) {
      if (partitionId < latestSize && partitions[partitionId] != null) {
        continue;
      }
      // Effectively final copy of the loop variable, needed for the lambda below.
      final int targetedId = partitionId;
      // Removing the entry before closing stops the gauges from being closed a second time by a
      // later update or by closeGauges.
      final List<AutoCloseable> removedPartitionGauges = partitionsGauges.remove(partitionId);
      removedPartitionGauges.forEach((gauge) -> closePartitionGauge(targetedId, gauge));
    }
  }

  /**
   * A failure to close is caught and only logged at FINE, so the forEach moves on and still closes
   * the remaining gauges of the list.
   */
  private void closePartitionGauge(Integer partitionId, AutoCloseable gauge) {
    try {
      gauge.close();
      if (LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.log(
            Level.FINEST,
            "The gauge of the partition "
                + partitionId
                + " of the aggregate provider "
                + getBase().getProviderCoordinate().getProviderName()
                + " of the cube"
                + getBase().getProviderCoordinate().getPivotId()
                + "  has been closed");
      }
    } catch (Exception e) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.log(
            Level.FINE,
            "The gauge of the partition "
                + partitionId
                + " of the aggregate provider "
                + getBase().getProviderCoordinate().getProviderName()
                + " of the cube"
                + getBase().getProviderCoordinate().getPivotId()
                + "  could not be closed",
            e);
      }
    }
  }

  /**
   * registerGauges runs only when the id has no entry, so each partition gets its gauges once
   * until they are dropped.
   */
  private void registerPartitionGauges(int partitionId) {
    partitionsGauges.computeIfAbsent(partitionId, this::registerGauges);
  }

  /**
   * Binds all five gauges to the partition object fetched now, with one shared tag map, so each
   * gauge reads that partition's own getters. The list order matches the registration order.
   */
  private List<AutoCloseable> registerGauges(final int partitionId) {
    final List<AutoCloseable> gauges = new ArrayList<>();
    final String cubeName = this.base.getProviderCoordinate().getPivotId();
    final String aggregateProviderName = getBase().getProviderCoordinate().getProviderName();
    final String aggregateProviderType = getType();
    final AMultiVersionIndexedAggregateProvider<?> underlyingProvider = getPartition(partitionId);
    final Map<String, String> tags = getTags(cubeName, aggregateProviderName, aggregateProviderType, partitionId);
    final GaugeInfo partitionSizeGaugeInfo = new GaugeInfo("agg_provider.partition.size", tags);
    final GaugeInfo aggProviderIndexSizeInfo = new GaugeInfo("agg_provider.partition.index.size", tags);
    final GaugeInfo aggProviderIndexMemoryFootprintInfo = new GaugeInfo("agg_provider.partition.index.memory_footprint", tags);
    final GaugeInfo aggProviderOnHeapSizeInfo = new GaugeInfo("agg_provider.partition.on_heap.size", tags);
    final GaugeInfo aggProviderOffHeapSizeInfo = new GaugeInfo("agg_provider.partition.off_heap.size", tags);

    gauges.add(registerGauge(partitionSizeGaugeInfo, underlyingProvider, (multiVersionIndexedAggregateProvider -> multiVersionIndexedAggregateProvider.getMostRecentVersion().getCardinality())));
    gauges.add(registerGauge(aggProviderIndexSizeInfo, underlyingProvider, AMultiVersionIndexedAggregateProvider::getNbOfPoints));
    gauges.add(registerGauge(aggProviderIndexMemoryFootprintInfo, underlyingProvider, AMultiVersionIndexedAggregateProvider::getPointIndexSize));
    gauges.add(registerGauge(aggProviderOnHeapSizeInfo, underlyingProvider, AMultiVersionIndexedAggregateProvider::getOnHeapAggregateStoreSize));
    gauges.add(registerGauge(aggProviderOffHeapSizeInfo, underlyingProvider, AMultiVersionIndexedAggregateProvider::getOffHeapAggregateStoreSize));

    return gauges;
  }

  /**
   * Combines the four fixed tags with one tag per value-partitioning field. putAll runs last, so a
   * field alias equal to a fixed key would overwrite that fixed tag.
   */
  private Map<String, String> getTags(final String cubeName, final String aggregateProviderName, final String aggregateProviderType, final int partitionId) {
    final Map<String, String> tags = new HashMap<>();
    tags.put("cube.name", cubeName);
    tags.put("agg_provider.name", aggregateProviderName);
    tags.put("agg_provider.type", aggregateProviderType);
    tags.put("agg_provider.partition.id", String.valueOf(partitionId));
    tags.putAll(getPartitioningFieldsAndValues(partitionId));

    return tags;
  }

  /**
   * Walks the partition's field-to-value map and tags only the fields partitioned by value.
   * Returning true tells Trove to continue, so every entry is visited.
   */
  private Map<String, String> getPartitioningFieldsAndValues(final int partitionId) {
    final Map<String, String> tags = new HashMap<>();
    final TIntIntMap partitionByValueMap = this.base.partitioning.getPartitionedByValueMap(partitionId);

    partitionByValueMap.forEachEntry((partitioningField, partitioningValue) -> {
      if (this.base.partitioning.isPartitionedByValue(partitioningField)) {
        this.addEntryToTags(partitioningField, partitioningValue, tags);
      }

      return true;
    });

    return tags;
  }

  /**
   * No tag is added when the value cannot be decoded, for example when no dictionary exists for
   * the field.
   */
  private void addEntryToTags(final int partitioningField, final int partitioningValue, final Map<String, String> tags) {
    final String partitioningFieldName = getPartitioningFieldName(partitioningField);
    final Optional<String> partitioningFieldValue = getPartitioningFieldValue(partitioningValue, partitioningFieldName);
    partitioningFieldValue.ifPresent(s -> tags.put(partitioningFieldName, s));
  }

  /**
   * k is an index into the cube selection's field list; the alias it returns serves as both the
   * tag key and the dictionary lookup key.
   */
  private String getPartitioningFieldName(final int k) {
    return this.base.getSelectionSession().getCubeSelection().getFields().get(k).getAlias();
  }

  /**
   * Looks up the query result format's dictionary by field alias. If there is none, it logs a
   * warning and returns empty; otherwise it reads the object stored at v and uses its toString.
   */
  private Optional<String> getPartitioningFieldValue(final int v, final String partitioningField) {
    final Optional<IDictionary<Object>> dictionary = this.base.getSelectionSession().getCubeStreamedView().getQueryResultFormat().getDictionary(partitioningField);
    if (dictionary.isEmpty()) {
      LOGGER.warning("The partitioning field " + partitioningField + " of the aggregate provider " + getBase().getProviderCoordinate().getProviderName() + " of the cube" + getBase().getProviderCoordinate().getPivotId() + "  could not be found");
      return Optional.empty();
    }
    return dictionary.map(objectIDictionary -> objectIDictionary.read(v).toString());
  }

  /**
   * Closes both the provider-level and the per-partition gauges.
   */
  @Override
  protected void doStop() {
    // Both provider-level and per-partition gauges are closed here.
    closeGauges();
  }

  /**
   * Clears the provider-wide map after closing its gauges. Partition lists are removed one at a
   * time, and the null check covers an id removed elsewhere between reading keySet and calling
   * remove.
   */
  private void closeGauges() {
    this.registeredGauges.values().forEach(this::closeAggregateProviderGauge);
    this.registeredGauges.clear();
    for (Integer partitionId : this.partitionsGauges.keySet()) {
      final List<AutoCloseable> removedPartitionGauges = this.partitionsGauges.remove(partitionId);
      if (removedPartitionGauges != null) {
        removedPartitionGauges.forEach((gauge) -> closePartitionGauge(partitionId, gauge));
      }
    }
  }

  /**
   * Like closePartitionGauge, a close failure is only logged at FINE, so closing the other
   * provider gauges continues.
   */
  protected void closeAggregateProviderGauge(final AutoCloseable gauge) {
    try {
      gauge.close();
      if (LOGGER.isLoggable(Level.FINEST)) {
        LOGGER.log(
          Level.FINEST,
          "The gauge of the aggregate provider "
            + getBase().getProviderCoordinate().getProviderName()
            + " of the cube"
            + getBase().getProviderCoordinate().getPivotId()
            + "  has been closed");
      }
    } catch (Exception e) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.log(
          Level.FINE,
          "The gauge of the aggregate provider "
            + getBase().getProviderCoordinate().getProviderName()
            + " of the cube"
            + getBase().getProviderCoordinate().getPivotId()
            + "  could not be closed",
          e);
      }
    }
  }
}
