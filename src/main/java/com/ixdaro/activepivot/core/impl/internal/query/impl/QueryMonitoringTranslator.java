package com.ixdaro.activepivot.core.impl.internal.query.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.QueryMonitoring;
import com.ixdaro.activepivot.core.impl.internal.context.impl.MultipleContextValueTranslator;
import com.ixdaro.activepivot.core.impl.internal.context.impl.StringMapRepositoryAdapter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueryMonitoring;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Translator of the {@link IQueryMonitoring query monitoring} context value: each of its boolean
 * settings is a property under the key of the translator, for example
 * <code>queryMonitoring.executionPlanPrint</code>.
 */
public class QueryMonitoringTranslator extends MultipleContextValueTranslator<IQueryMonitoring> {

	/** Key of the context value. */
	public static final String KEY = "queryMonitoring";

	/** The settings of the context value. */
	protected static final List<String> SETTINGS = List.of(
			QueryMonitoring.EXECUTION_PLAN_PRINT,
			QueryMonitoring.EXECUTION_TIMING_PRINT,
			QueryMonitoring.QUERY_PLAN_EXPORT,
			QueryMonitoring.QUERY_PLAN_SUMMARY,
			QueryMonitoring.QUERY_PLAN_CYCLE_DETECTION);

	/** The available properties of this translator. */
	protected static final Map<String, String> AVAILABLE_PROPERTIES;

	static {
		// Every setting is typed BOOL, so the five settings give five keys. The map is wrapped
		// unmodifiable because getAvailableProperties hands out this same instance.
		final Map<String, String> map = new HashMap<>();
		for (final String setting : SETTINGS) {
			map.put(KEY + '.' + setting, "BOOL");
		}
		AVAILABLE_PROPERTIES = Collections.unmodifiableMap(map);
	}

	/** Constructor. */
	public QueryMonitoringTranslator() {
		super(KEY);
	}

	@Override
	public Class<IQueryMonitoring> getContextInterface() {
		return IQueryMonitoring.class;
	}

	@Override
	public void encode(final IQueryMonitoring value, final Map<String, String> repository) {
		final StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(this.key, repository);
		for (final String setting : SETTINGS) {
			// value must not be null: get is called on it for every setting.
			final String settingValue = value.get(setting);
			// Settings left unset keep their default and are not written.
			if (settingValue != null) {
				codec.putInRepository(setting, settingValue);
			}
		}
	}

	@Override
	public IQueryMonitoring decode(final Map<String, String> repository) throws ContextValueTranslationException {
		final StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(this.key, repository);
		// A null result means no query monitoring value is built from this repository.
		if (!codec.needToDecode()) {
			return null;
		}
		final QueryMonitoring monitoring = new QueryMonitoring();
		for (final String setting : SETTINGS) {
			// Values are read as booleans and stored back through Boolean.toString, so only "true"
			// or "false" end up in the decoded value; unset settings stay absent.
			final Boolean settingValue = codec.getBoolean(setting);
			if (settingValue != null) {
				monitoring.put(setting, settingValue.toString());
			}
		}
		return monitoring;
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		return AVAILABLE_PROPERTIES;
	}
}
