package com.ixdaro.tech.observability.internal.query;

/**
 * Constants for {@link QueryEventMetadataBuilder}; For develop time type checking, metadata should
 * always be used and propagated through a dedicated instance where the metadata value can be
 * checked for example.
 */
public class QueryMetadataConstants {

	public static final String FAILURE_CAUSE_ATTRIBUTE_NAME = "failureCause";

	private QueryMetadataConstants() {}

	/** API type for queries. */
	public static class ApiType {

		private static final String ATTRIBUTE_NAME = "apiType";

		/**
		 * Marks queries triggered through a REST api.
		 */
		public static final QueryEventMetadataAttribute REST =
				new QueryEventMetadataAttribute(ATTRIBUTE_NAME, "rest");

		private ApiType() {}
	}
}
