package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.IMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.attributes.StringStatisticAttribute;

import java.util.List;
import java.util.Map;

/**
 * Utility class for memory statistics related actions.
 */
public class DatabaseMemoryStatisticsUtil {

	/** Private constructor. */
	private DatabaseMemoryStatisticsUtil() {}

	/**
	 * Add the statistics of a field dictionary to the current memory statistics builder.
	 *
	 * @param builder           Builder receiving the dictionary statistic
	 * @param field             Field owning the dictionary
	 * @param dictionary        Dictionary of the field
	 * @param blockIdsCollector Contains known block ids
	 */
	public static void appendFieldDictionaryStatistics(
			final IMemoryStatisticBuilder builder,
			final StoreField field,
			final IDictionary<?> dictionary,
			final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector
	) {
		// The dictionary must also implement IInternalMemoryMonitored or this cast throws
		// ClassCastException.
		final AMemoryStatistic dicMemoryStatistic =
				AMemoryStatistic.checkType(
						((IInternalMemoryMonitored) dictionary)
								.getMemoryStatistic(blockIdsCollector)
				);
		builder.withChild(dicMemoryStatistic);

		final Map<String, IStatisticAttribute> attributes = dicMemoryStatistic.getAttributes();
		// Writes straight into the statistic's attribute map, so the child already added to the
		// builder carries these labels.
		attributes.put("field", new StringStatisticAttribute(field.getName()));
		attributes.put("storeName", new StringStatisticAttribute(field.getStore()));
		//use the store specification format to identify the dictionary
		attributes.put(
				"storageSpecification",
				new StringStatisticAttribute("F " + field.getStore() + " [" + field.getName() + "]")
		);
	}

	/**
	 * Compute the memory statistics on a database.
	 *
	 * @param database      on which statistics are computed
	 * @param statisticName the name of the resulting statistic
	 * @return The computed memory statistics
	 */
	public static AMemoryStatistic getMemoryStatisticsForDatabase(
			final IInternalDatabase database,
			final String statisticName
	) {
		// Epoch and table list both come from the master head as read at the call; two separate
		// getMasterHead calls are made.
		final IEpoch currentEpoch = database.getVersionAccessor().getMasterHead().getEpoch();
		// One collector is shared by all tables so that a block reached through several tables is
		// counted once.
		final var blockIdsCollector = IInternalMemoryMonitored.IMemoryCollector.deduplicateBlocks();

		final List<AMemoryStatistic> tableStats = database
				.getVersionAccessor()
				.getMasterHead()
				.getDatabaseSchema()
				.getTableNames()
				.stream()
				.map(tableName -> database.getMemoryStatisticForTable(tableName, blockIdsCollector))
				.toList();

		return new DefaultMemoryStatistic.Builder().withName(statisticName)
		                                           .withChildren(tableStats)
		                                           .withCurrentDate()
		                                           .withCreatorClasses(database.getClass())
		                                           .withAttribute("epoch", currentEpoch.getId())
		                                           .withAttribute("branch", currentEpoch.getBranch())
		                                           .build();
	}
}
