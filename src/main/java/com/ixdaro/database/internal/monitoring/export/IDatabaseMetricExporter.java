package com.ixdaro.database.internal.monitoring.export;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.observability.internal.metrics.IMetricExporter;

import java.util.Map;

/**
 * Metric exporter for the metrics of a database.
 *
 * @see IMetricExporter
 */
public interface IDatabaseMetricExporter extends IMetricExporter {

	/** Name of the metrics of the structural (data model) transactions. */
	String DATABASE_TRANSACTION_DATA_MODEL = "database.transaction.data_model";

	/**
	 * Records a structural transaction on the schema of a database: its duration, and one hit.
	 *
	 * @param databaseId the database of the transaction
	 * @param success whether the transaction was committed
	 * @param timeMs the duration of the transaction, in milliseconds
	 */
	static void recordDataModelTransaction(final DatabaseId databaseId, final boolean success, final long timeMs) {
		// Map.of rejects nulls, so the database id must be non-null. Both metrics share these
		// tags, so they can be split by success.
		final Map<String, String> tags = Map.of(
				"database.id", databaseId.getId(),
				"success", Boolean.toString(success));
		// Two metrics share the base name: ".time" is a histogram of durations, and ".hit" counts
		// one per transaction.
		MetricsUtil.sendHistogram(DATABASE_TRANSACTION_DATA_MODEL + ".time", tags, timeMs);
		MetricsUtil.sendSum(DATABASE_TRANSACTION_DATA_MODEL + ".hit", tags);
	}
}
