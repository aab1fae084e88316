package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.QueriesResultLimit;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesResultLimit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializer for limits on transient objects created during query processing.
 *
 */
public class QueriesResultLimitTranslator
		extends MultipleContextValueTranslator<IQueriesResultLimit> {

	/** The key of the context value. */
	public static final String KEY = "queriesResultLimit";

	/** The key of the property modifying the intermediate limit. */
	public static final String INTERMEDIATE_LIMIT = "intermediateLimit";

	/** The key of the property modifying the transient limit. */
	public static final String TRANSIENT_LIMIT = "transientLimit";

	/** The properties available for this context. */
	protected final static Map<String, String> AVAILABLE_PROPERTIES;

	static {
		final Map<String, String> properties = new HashMap<>(2);
		final String prefix = KEY + ".";

		// Property types are declared as "INTEGER" and "LONG", matching the getInteger and getLong
		// reads in decode.
		properties.put(prefix + INTERMEDIATE_LIMIT, "INTEGER");

		properties.put(prefix + TRANSIENT_LIMIT, "LONG");

		AVAILABLE_PROPERTIES = Collections.unmodifiableMap(properties);
	}

	/** Constructor. */
	public QueriesResultLimitTranslator() {
		super(KEY);
	}

	@Override
	public String key() {
		return KEY;
	}

	@Override
	public Class<IQueriesResultLimit> getContextInterface() {
		return IQueriesResultLimit.class;
	}

	@Override
	public void encode(IQueriesResultLimit value, Map<String, String> repository) {
		final StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);

		// Both limits are unboxed, so the value must have a non-null transient limit and a
		// non-null intermediate limit.
		codec.putInRepository(TRANSIENT_LIMIT, value.getTransientLimit().longValue());
		codec.putInRepository(INTERMEDIATE_LIMIT, value.getIntermediateLimit().intValue());
	}

	@Override
	public IQueriesResultLimit decode(Map<String, String> repository) {

		final StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);

		// Returns null when the repository holds nothing under this key, leaving the context value
		// unset.
		if (!codec.needToDecode()) {
			return null;
		}

		// ---------------------------------------------
		// Decoding of intermediateLimit
		// ---------------------------------------------

		final Integer readIntermediateLimit = codec.getInteger(INTERMEDIATE_LIMIT);
		final Integer intermediateLimit = computeIntermediateLimit(readIntermediateLimit);

		// ---------------------------------------------
		// Decoding of transientLimit
		// ---------------------------------------------

		final Long readTransientLimit = codec.getLong(TRANSIENT_LIMIT);
		// The intermediate limit is computed first because the transient default depends on it.
		final Long transientLimit = computeTransientLimit(readTransientLimit, intermediateLimit);

		return new QueriesResultLimit(intermediateLimit, transientLimit);
	}

	/**
	 * Computes the intermediate limit to apply based on the value read from the query contexts.
	 *
	 * @param readIntermediateLimit the value read from the query contexts.
	 * @return the intermediate limit to apply.
	 *
	 * @apiNote -1 translates to {@link Integer#MAX_VALUE}.
	 */
	protected Integer computeIntermediateLimit(Integer readIntermediateLimit) {
		if (readIntermediateLimit == null) {
			return null;
		}
		// -1 means unlimited and maps to Integer.MAX_VALUE. Other values, including other
		// negatives, pass through unchanged.
		if (readIntermediateLimit.intValue() == -1) {
			return Integer.MAX_VALUE;
		}
		return readIntermediateLimit;
	}

	/**
	 * Computes the maximal transient objects number to allow based on the value read from the query
	 * contexts.
	 *
	 * @param readTransientLimit the value read from query contexts.
	 * @param intermediateLimit the already computed intermediate limit.
	 * @return the transient limit to apply.
	 *
	 * @apiNote -1 translates to {@link Long#MAX_VALUE}. If no transient limit was defined, and the
	 *          intermediate limit was above 1 million, the transient limit is set to the
	 *          intermediate limit.
	 */
	protected Long computeTransientLimit(Long readTransientLimit, Integer intermediateLimit) {
		if (readTransientLimit == null) {
			// With no transient limit, an intermediate limit strictly above 1,000,000 also becomes
			// the transient limit. For example, 2,000,000 gives 2,000,000, while exactly 1,000,000
			// gives null. An intermediate limit of -1 has already become Integer.MAX_VALUE here,
			// so it is carried over.
			return (intermediateLimit != null && intermediateLimit > (1_000_000L))
					? intermediateLimit.longValue()
					: null;
		}
		// -1 means unlimited and maps to Long.MAX_VALUE.
		if (readTransientLimit.longValue() == -1L) {
			return Long.MAX_VALUE;
		}
		return readTransientLimit;
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		return AVAILABLE_PROPERTIES;
	}

}
