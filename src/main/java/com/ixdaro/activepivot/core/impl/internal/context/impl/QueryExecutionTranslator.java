/*
 * Encodes and decodes an IQueryExecution as optional boolean entries under the queryExecution
 * prefix of a string map, through StringMapRepositoryAdapter. Range sharing is stored inverted as
 * disableRangeSharing, so encode negates the enabled flag and decode negates it back. Null flags
 * are left out on encode and come back as null on decode. decode returns null when the adapter
 * reports nothing to decode. Every property reports the cube category.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.QueryExecution;
import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueryExecution;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Translator that (de-)serializes properties allowing to control specific aspects of query
 * execution.
 *
 */
public class QueryExecutionTranslator extends MultipleContextValueTranslator<IQueryExecution> {

	/** Key of the context value. */
	public static final String QUERY_EXECUTION_KEY = "queryExecution";

	/** Category of all properties related to query execution. */
	public static final String QUERY_EXECUTION_CATEGORY = "cube";

	/** Key for the disabling of the range sharing. */
	public static final String DISABLE_RANGE_SHARING = "disableRangeSharing";

	/** Key for the bypassing of non-JIT providers. */
	public static final String BYPASS_NON_JIT_PROVIDERS = "bypassNonJitProviders";

	/** Key for enabling the large MDX lists optimization. */
	public static final String LARGE_MDX_SET_OPTIMIZATION_ENABLED = "largeMdxSetOptimizationEnabled";

	/**
	 * Overrides the base default, which is the translator key, so getAvailablePropertiesCategory
	 * maps each listed property to cube.
	 */
	@Override
	public String propertyCategory(String property) {
		return QUERY_EXECUTION_CATEGORY;
	}

	/** Constructor. */
	public QueryExecutionTranslator() {
		super(QUERY_EXECUTION_KEY);
	}

	@Override
	public Class<IQueryExecution> getContextInterface() {
		return IQueryExecution.class;
	}

	@Override
	public void encode(IQueryExecution value, Map<String, String> repository) {
		final StringMapRepositoryAdapter codec =
				new StringMapRepositoryAdapter(key, repository);

		final Boolean isRangeSharingEnabled = value.isRangeSharingEnabled();
		if (isRangeSharingEnabled != null) {
			// The flag is inverted here: rangeSharingEnabled true is written as
			// disableRangeSharing false.
			codec.putInRepository(DISABLE_RANGE_SHARING, !isRangeSharingEnabled.booleanValue());
		}

		// skipNonJitProviders is stored under bypassNonJitProviders, and decode reads it back into
		// the builder's bypassNonJitProviders.
		putIfNonNull(codec, BYPASS_NON_JIT_PROVIDERS, value.skipNonJitProviders());

		putIfNonNull(
				codec,
				LARGE_MDX_SET_OPTIMIZATION_ENABLED,
				value.isLargeMdxSetOptimizationEnabled());
	}

	private void putIfNonNull(
			final StringMapRepositoryAdapter codec,
			final String suffix,
			@Nullable final Boolean value) {
		if (value != null) {
			codec.putInRepository(suffix, value.booleanValue());
		}
	}

	@Override
	public IQueryExecution decode(Map<String, String> repository) throws ContextValueTranslationException {
		final StringMapRepositoryAdapter codec =
				new StringMapRepositoryAdapter(this.key, repository);

		if (!codec.needToDecode()) {
			return null;
		}

		final Boolean disableRangeSharing = codec.getBoolean(DISABLE_RANGE_SHARING);
		// An absent entry stays null instead of becoming a default true or false.
		final Boolean enableRangeSharing =
				(disableRangeSharing == null) ? null : !disableRangeSharing.booleanValue();

		return QueryExecution.builder()
				.rangeSharingEnabled(enableRangeSharing)
				.bypassNonJitProviders(codec.getBoolean(BYPASS_NON_JIT_PROVIDERS))
				.largeMdxSetOptimizationEnabled(codec.getBoolean(LARGE_MDX_SET_OPTIMIZATION_ENABLED))
				.build();
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		// Lists disableRangeSharing and bypassNonJitProviders, each typed BOOL. The map is rebuilt
		// on every call.
		final Map<String, String> properties = new HashMap<>();
		final String prefix = QUERY_EXECUTION_KEY + ".";

		properties.put(
				prefix + DISABLE_RANGE_SHARING,
				"BOOL");

		properties.put(
				prefix + BYPASS_NON_JIT_PROVIDERS,
				"BOOL");

		return properties;
	}

}
