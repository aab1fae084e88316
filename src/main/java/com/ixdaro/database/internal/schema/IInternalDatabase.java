package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * The implementation of a database.
 * <p>
 * It provides access to its underlying {@link IDatabaseSchema} as well as an API for querying it.
 * </p>
 *
 */
public interface IInternalDatabase extends IInternalMemoryMonitored, AutoCloseable {

	/**
	 * @return The id of the database.
	 */
	DatabaseId getId();

	/**
	 * @return The representation of that database.
	 */
	IDatabaseSchema getCurrentSchema();

	/**
	 * @return The query manager of the database.
	 */
	IInternalQueryManager getQueryManager();

	/**
	 * @return The accessor to the versions.
	 */
	IVersionAccessor getVersionAccessor();

	/**
	 * @return The data streamer of the database.
	 */
	IInternalDataStreamer getDataStreamer();

	/**
	 * @return The data transaction manager.
	 */
	IDataTransactionManager<? extends IInternalDatabaseVersion> getDataTransactionManager();

	/**
	 * Returns a {@link AMemoryStatistic} describing the amount of memory used by the datastore
	 * corresponding to storeName.
	 *
	 * @param storeName The name of the store.
	 * @param collector The collector used to access the memory analysis of the database.
	 * @return A {@link AMemoryStatistic} describing the amount of memory used by the datastore
	 *     corresponding to storeName.
	 */
	AMemoryStatistic getMemoryStatisticForTable(String storeName, IMemoryCollector collector);

	/**
	 * Returns a {@link AMemoryStatistic} describing the amount of memory used by the dictionary
	 * instantiated over the table corresponding to storeName.
	 *
	 * @param storeName The name of the store.
	 * @param collector The collector used to access the memory analysis of the database.
	 * @return A {@link AMemoryStatistic} describing the amount of memory used by the dictionary
	 *     instantiated over the table corresponding to storeName.
	 */
	AMemoryStatistic getDictionaryMemoryStatisticForTable(String storeName, IMemoryCollector collector);

	/**
	 * Narrows AutoCloseable.close so that closing a database declares no checked exception.
	 */
	@Override
	void close();
}
