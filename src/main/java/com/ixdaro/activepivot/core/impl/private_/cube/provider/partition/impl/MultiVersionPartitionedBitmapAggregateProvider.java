/*
 * Partitioned multi-version aggregate provider whose partitions are bitmap aggregate providers,
 * with bitmap-index monitoring added on top of the parent. Both constructors register two
 * provider-wide gauges for the summed bitmap index size and data size. updateMeters adds
 * per-partition gauges for each non-null partition of the latest version. All gauges share one
 * concurrent map keyed by gauge info, which keeps registration from repeating a key and lets
 * doStop close and forget them together. JMX attributes and operations read and switch the static
 * bitmap check level held by BitmapChecks, and transactions are created as
 * BitmapPartitionedAggregateProviderTransaction over the shared base.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl.MultiVersionBitmapAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.tech.bitmap.internal.impl.BitmapChecks;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.monitoring.impl.OperationInfo;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordReader;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/** {@link IIndexedAggregateProvider} implementation.
 * @see IndexedPartitionedAggregateProviderBase
 * @see IndexedPartitionedAggregateProviderVersion
 * @see BitmapPartitionedAggregateProviderTransaction
 */
public class MultiVersionPartitionedBitmapAggregateProvider extends AMultiVersionPartitionedIndexedAggregateProvider implements
		IPivotMultiVersionTreeRewriting {

	/** Registered gauges concerning bitmaps */
	private final Map<MetricsUtil.GaugeInfo, AutoCloseable> registeredBitmapGauges = new ConcurrentHashMap<>();

	/**
	 * Default constructor.
	 *
	 * @param base base aggregate provider
	 * @param initialEpoch initial multi-version epoch
	 */
	public MultiVersionPartitionedBitmapAggregateProvider(
			final IndexedPartitionedAggregateProviderBase base,
			final IEpoch initialEpoch) {
		super(base, initialEpoch);
		// Gauge registration comes after super, which supplies the base whose provider coordinate
		// feeds the gauge tags.
		registerGlobalBitmapProviderMetrics();
	}

	/**
	 * Constructor.
	 *
	 * @param parts part types
	 * @param context aggregate provider creation context
	 */
	public MultiVersionPartitionedBitmapAggregateProvider(
		AggregateProviderCreationParts parts,
		AggregateProviderCreationContext context
	) {
		// The base is built here from the creation parts and context, so no initial epoch is
		// passed to the parent.
		super(new IndexedPartitionedAggregateProviderBase(parts, context));
		registerGlobalBitmapProviderMetrics();
	}

	@Override
	protected MultiVersionBitmapAggregateProvider getPartition(int partitionId) {
		// The cast assumes each partition of this provider is a
		// MultiVersionBitmapAggregateProvider; an empty slot casts to null, which the size getters
		// below check for.
		return (MultiVersionBitmapAggregateProvider) super.getPartition(partitionId);
	}

	@Override
	protected IndexedPartitionedAggregateProviderVersion createVersion(
			final IEpoch epoch,
			@Nullable IGlobalAggregateProviderTransaction transaction) {
		// The transaction argument is not used; each version is built only from the epoch and the
		// current base.
		return new IndexedPartitionedAggregateProviderVersion(epoch, base);
	}

	@Override
	protected BitmapPartitionedAggregateProviderTransaction createNewTransaction(
			final IEpoch currentEpoch,
			final Predicate<IRecordReader> contributionFilter) {
		// Each transaction shares this provider's base and receives the filter that selects
		// contributed or removed records.
		return new BitmapPartitionedAggregateProviderTransaction(getBase(), currentEpoch, contributionFilter);
	}

	@Override
	public void updateMeters() {
		super.updateMeters();
		// Runs after the parent's meters update and registers gauges for partitions present in the
		// latest version; keys already registered are left as they are.
		registerNewBitmapMeters();
	}

	@JmxAttribute(desc = "Debugging level for bitmap operations")
	public String getBitmapCheckLevel() {
		// Reads the level from BitmapChecks through a static call, so the value is shared by all
		// instances rather than held per provider.
		return BitmapChecks.getShouldCheckBitmaps().toString();
	}

	@JmxOperation(
			desc = "Highest level of debugging for bitmap operations; Affects performance.",
			name = "setBitmapChecksLevelToAll",
			params = {})
	public void setBitmapChecksLevelToAll() {
		// Changes the static BitmapChecks level, which is not scoped to this provider.
		BitmapChecks.setShouldCheckBitmaps(BitmapChecks.CheckLevel.ALL);
	}

	@JmxOperation(
			desc = "Lowest level of debugging for bitmap operations; Still affects performance.",
			name = "setBitmapChecksLevelToFast",
			params = {})
	public void setBitmapChecksLevelToFast() {
		BitmapChecks.setShouldCheckBitmaps(BitmapChecks.CheckLevel.FAST);
	}

	@JmxOperation(
			desc = "No debugging for bitmap operations; Recommended for production.",
			name = "disableBitmapChecks",
			params = {})
	public void disableBitmapChecks() {
		BitmapChecks.setShouldCheckBitmaps(BitmapChecks.CheckLevel.NONE);
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		// Copies the parent's list before appending, so the parent's list is not modified. The
		// second value of each property matches a getter of this class, e.g. totalBitmapIndexSize
		// for getTotalBitmapIndexSize.
		List<IProperty> attributes = new ArrayList<>(super.getAvailableAttributes());
		attributes.addAll(
				Arrays.asList(
						new Property("Bitmaps Check level (for debugging)", "bitmapCheckLevel"),
						new Property("Size of Bitmap Index (MB)", "totalBitmapIndexSize"),
						new Property("Size of Bitmap Index (data only, MB)", "totalBitmapIndexDataSize")));
		return attributes;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		// Returns only the three bitmap check operations, without the parent's list; their names
		// match the name values of the JMX operations declared above.
		return Arrays.asList(
				new OperationInfo(
						"setBitmapChecksLevelToFast",
						"Sets the level of Bitmap correctness checks to FAST. Each bitmap logical"
								+ "operation will also look for malformations within the bitmaps' metadata. "
								+ "Moderately affects performance.",
						new String[] {},
						new Class[] {},
						null),
				new OperationInfo(
						"setBitmapChecksLevelToAll",
						"Sets the level of Bitmap correctness checks to ALL. Each bitmap logical"
								+ "operation will thoroughly check, one bit at a time, for bitmap "
								+ "malformations. Very strongly affects performance. Only use for debugging",
						new String[] {},
						new Class[] {},
						null),
				new OperationInfo(
						"disableBitmapChecks",
						"Remove the additional malformation checks on the bitmaps."
								+ "This is the default configuration for production.",
						new String[] {},
						new Class[] {},
						null));
	}

	/**
	 * Computes the size of all partition's {@link IBitmapIndex} index.
	 *
	 * @return the total size of all partition's bitmap indexes in megabytes (MB)
	 */
	public long getTotalBitmapIndexSize() {
		// Sums bytes over every partition slot up to the capacity, counting empty slots as 0, and
		// divides by MB once at the end. Integer division therefore truncates only the total:
		// several small indexes add up before rounding down, instead of each losing its fraction.
		long size = 0;
		int cap = getPartitionCapacity();
		for (int p = 0; p < cap; p++) {
			final MultiVersionBitmapAggregateProvider partition = getPartition(p);
			size += partition == null ? 0 : partition.getBitmapIndex().sizeInBytes();
		}
		return size / MB;
	}

	/**
	 * Computes the data size of all partition's {@link IBitmapIndex} index.
	 *
	 * @return the total size of all partition's bitmap indexes (data only) in megabytes (MB)
	 */
	public long getTotalBitmapIndexDataSize() {
		// Same walk as getTotalBitmapIndexSize, but summing each index's data size.
		long size = 0;
		int cap = getPartitionCapacity();
		for (int p = 0; p < cap; p++) {
			final MultiVersionBitmapAggregateProvider partition = getPartition(p);
			size += partition == null ? 0 : partition.getBitmapIndex().dataSizeInBytes();
		}
		return size / MB;
	}

	@Override
	public void rewriteMultiVersion(IPivotMultiVersionRewriteContext context) {
		// Replaces both the base and the latest version with their rewritten counterparts from the
		// context.
		base = context.rewriteBase(base);
		latest = context.getRewrittenVersion(latest);
	}

	/**
	 * Registers the global, aggregated metrics for bitmap indexes.
	 */
	private void registerGlobalBitmapProviderMetrics() {
		// Provider-wide tags name only the cube and the provider, unlike partition tags, which
		// also carry the partition id and type.
		final Map<String, String> tags = Map.of(
				"cube.name", base.getProviderCoordinate().getPivotId(),
				"agg_provider.name", base.getProviderCoordinate().getProviderName());
		final MetricsUtil.GaugeInfo totalSizeGauge = new MetricsUtil.GaugeInfo("agg_provider.bitmap.memory_footprint", tags);
		// computeIfAbsent registers a gauge only when its info is not yet a key of the map, so a
		// repeated call with equal info does not register it twice; the gauge reads
		// getTotalBitmapIndexSize from this provider.
		registeredBitmapGauges.computeIfAbsent(
				totalSizeGauge,
				info -> MetricsUtil.registerGauge(
						info,
						this,
						MultiVersionPartitionedBitmapAggregateProvider::getTotalBitmapIndexSize));
		final MetricsUtil.GaugeInfo dataSizeGauge = new MetricsUtil.GaugeInfo("agg_provider.bitmap.data.memory_footprint", tags);
		registeredBitmapGauges.computeIfAbsent(
				dataSizeGauge,
				info -> MetricsUtil.registerGauge(
						info,
						this,
						MultiVersionPartitionedBitmapAggregateProvider::getTotalBitmapIndexDataSize));
	}

	/**
	 * {@inheritDoc}
	 *
	 * Clean-up registered gauges concerning bitmaps.
	 */
	@Override
	protected void doStop() {
		// The parent stops first, then every bitmap gauge is closed.
		super.doStop();
		closeBitmapGauges();
	}

	/**
	 * Closes all registered bitmap gauges and forgets them.
	 */
	private void closeBitmapGauges() {
		for (AutoCloseable gauge : registeredBitmapGauges.values()) {
			// Each gauge is closed through the parent's helper before the map is emptied, so a
			// later registration starts from an empty map.
			closeAggregateProviderGauge(gauge);
		}
		registeredBitmapGauges.clear();
	}

	/**
	 * Registers bitmap gauges related to newly created partitions.
	 */
	private void registerNewBitmapMeters() {
		// Reads the latest version's partition array; null slots have no partition and get no
		// gauges.
		ISquashableAggregateProviderVersion[] partitions = latest.partitions;
		for (int partitionId = 0; partitionId < partitions.length; partitionId++) {
			if (partitions[partitionId] != null) {
				registerBitmapGauges(partitionId);
			}
		}
	}

	/**
	 * Registers bitmap gauges for one partition.
	 *
	 * @param partitionId partition id
	 */
	private void registerBitmapGauges(final int partitionId) {
		final Map<String, String> tags = getBitmapPartitionTags(partitionId);
		// Register partition's bitmap indices gauges
		final MetricsUtil.GaugeInfo indexSizeGauge = new MetricsUtil.GaugeInfo("agg_provider.partition.bitmap.memory_footprint", tags);
		// The partition is fetched only when the key is absent, and that object is handed to the
		// gauge, which reads its bitmap index size.
		registeredBitmapGauges.computeIfAbsent(
				indexSizeGauge,
				info -> MetricsUtil.registerGauge(
						info,
						this.getPartition(partitionId),
						MultiVersionBitmapAggregateProvider::getBitmapIndexSize));
		final MetricsUtil.GaugeInfo dataSizeGauge = new MetricsUtil.GaugeInfo("agg_provider.partition.bitmap.data.memory_footprint", tags);
		registeredBitmapGauges.computeIfAbsent(
				dataSizeGauge,
				info -> MetricsUtil.registerGauge(
						info,
						this.getPartition(partitionId),
						MultiVersionBitmapAggregateProvider::getBitmapIndexDataSize));
	}

	/**
	 * Generates tags for a specific partition.
	 *
	 * @param partitionId partition id
	 * @return A map containing the partition's tags
	 */
	private Map<String, String> getBitmapPartitionTags(final int partitionId) {
		// The tags include the provider type from getType and the partition id as a string, so
		// each partition gets distinct gauge info.
		final String aggregateProviderName = getBase().getProviderCoordinate().getProviderName();
		final String aggregateProviderType = getType();
		final String pivotId = getBase().getProviderCoordinate().getPivotId();
		return Map.of(
				"cube.name",
				pivotId,
				"agg_provider.partition.id",
				String.valueOf(partitionId),
				"agg_provider.name",
				aggregateProviderName,
				"agg_provider.type",
				aggregateProviderType);
	}
}
