package com.ixdaro.tech.observability.internal.query;

import com.ixdaro.tech.observability.private_.query.QueryEventMetadataBuilderImpl;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Builds context query metadata. This metadata can be used to correlate query events with
 * triggering events. For example metadata can contain the API type for queries triggered by a REST
 * api.
 */
public class QueryEventMetadataBuilder {

	/**
	 * Single shared implementation; all static methods delegate to it, so metadata state is shared
	 * by every caller.
	 */
	private static final QueryEventMetadataBuilderImpl INSTANCE =
			new QueryEventMetadataBuilderImpl();

	private QueryEventMetadataBuilder() {}

	/**
	 * Runs the runnable with metadata added to the context.
	 *
	 * <p>See {@link QueryEventMetadataBuilder}.
	 */
	public static void runWithMetadata(
			QueryEventMetadataAttribute metadataAttribute, Runnable runnable) {
		INSTANCE.runWithMetadata(metadataAttribute, runnable);
	}

	/**
	 * Runs the supplier with metadata added to the context.
	 *
	 * @see #runWithMetadata(QueryEventMetadataAttribute, Runnable)
	 */
	public static <T> T runWithMetadata(
			QueryEventMetadataAttribute metadataAttribute, Supplier<T> supplier) {
		return INSTANCE.runWithMetadata(metadataAttribute, supplier);
	}

	/**
	 * Runs the supplier with multiple metadata added to the context.
	 *
	 * @see #runWithMetadata(QueryEventMetadataAttribute, Runnable)
	 */
	public static <T> T runWithMetadata(
			List<QueryEventMetadataAttribute> metadataAttributes, Supplier<T> supplier) {
		return INSTANCE.runWithMetadata(metadataAttributes, supplier);
	}

	/**
	 * Get the stored metadata.
	 *
	 * @return currently stored metadata.
	 */
	public static Map<String, String> getMetadata() {
		return INSTANCE.getMetadata();
	}
}
