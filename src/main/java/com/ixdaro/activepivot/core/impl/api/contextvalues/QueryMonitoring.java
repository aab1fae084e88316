package com.ixdaro.activepivot.core.impl.api.contextvalues;

import com.ixdaro.activepivot.core.impl.internal.context.impl.StringMapRepositoryAdapter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueryMonitoring;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of the {@link IQueryMonitoring query monitoring context value}.
 */
public final class QueryMonitoring extends AContextValue implements IQueryMonitoring {

	/** Serial version UID. */
	private static final long serialVersionUID = -8603426426502028868L;

	/** Context value key for whether to print the execution plan to the logs. */
	public static final String EXECUTION_PLAN_PRINT = "executionPlanPrint";
	/** Context value key for whether to print the timings of the execution plan to the logs. */
	public static final String EXECUTION_TIMING_PRINT = "executionTimingPrint";
	/** Context value key for whether to print the query plan export to the logs. */
	public static final String QUERY_PLAN_EXPORT = "queryPlanExport";
	/** Context value key for whether to print the query plan summary to the logs. */
	public static final String QUERY_PLAN_SUMMARY = "queryPlanSummary";
	/** Context value key for whether to enable graph cycle detection. */
	public static final String QUERY_PLAN_CYCLE_DETECTION = "queryPlanCycleDetection";

	/** The underlying map backing the context value. */
	protected Map<String, String> repository = new LinkedHashMap<>();

	/** An adapter for the string map backing the context. */
	protected StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter(null, repository);

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IQueryMonitoring.class;
	}

	@Override
	public QueryMonitoring clone() {
		// super.clone leaves the clone sharing this object's repository and adapter. Both are
		// replaced so that changes to the clone stay out of the original.
		final QueryMonitoring clone = (QueryMonitoring) super.clone();
		clone.repository = new LinkedHashMap<>();
		// The new adapter must wrap the clone's own map. Keeping the old one would send the
		// clone's parameter writes into the original.
		clone.adapter = new StringMapRepositoryAdapter(null, clone.repository);
		// This context is itself a Map, so putAll copies every entry, including keys other than
		// the five flags. Values are Strings, so nothing mutable is shared.
		clone.putAll(this);
		return clone;
	}

	/**
	 * Extracts a boolean parameter from the backing map by its key.
	 *
	 * @param key the key of the value to be retrieved
	 * @param defaultValue the default returned value when the key is not found.
	 * @return the value of the key, or defaultValue if the key isn't defined.
	 */
	protected boolean getOrDefaultValue(final String key, final boolean defaultValue) {
		final String enabled = adapter.getString(key);
		if (null == enabled) {
			return defaultValue;
		} else {
			// Any stored string other than "true", ignoring case, reads as false. For example, a
			// stored "yes" disables the flag.
			return Boolean.valueOf(enabled);
		}
	}

	/**
	 * Updates the parameter value in the backing map.
	 *
	 * @param key the key.
	 * @param value the corresponding value to set.
	 */
	protected void setParameter(final String key, final String value) {
		// A null value removes the key, so the getter falls back to its default instead of reading
		// a stored value.
		if (null != value) {
			adapter.putInRepository(key, value);
		} else {
			adapter.remove(key);
		}
	}

	@Override
	public int size() {
		return repository.size();
	}

	@Override
	public boolean isEmpty() {
		return repository.isEmpty();
	}

	@Override
	public boolean containsKey(final Object key) {
		return repository.containsKey(key);
	}

	@Override
	public boolean containsValue(final Object value) {
		return repository.containsValue(value);
	}

	@Override
	public String get(final Object key) {
		return repository.get(key);
	}

	@Override
	public String put(final String key, final String value) {
		// This writes straight into the repository and bypasses setParameter, so any string can
		// end up under a flag key.
		return repository.put(key, value);
	}

	@Override
	public String remove(final Object key) {
		return repository.remove(key);
	}

	@Override
	public void putAll(final Map<? extends String, ? extends String> m) {
		repository.putAll(m);
	}

	@Override
	public void clear() {
		repository.clear();
	}

	@Override
	public Set<String> keySet() {
		return repository.keySet();
	}

	@Override
	public Collection<String> values() {
		return repository.values();
	}

	@Override
	public Set<Entry<String, String>> entrySet() {
		return repository.entrySet();
	}

	@Override
	public int hashCode() {
		// Only the five resolved flags are hashed, matching equals, and other keys in the map do
		// not count. An absent key hashes as its default. So an empty map hashes the same as one
		// holding queryPlanCycleDetection=true. 1231 and 1237 are the constants Boolean.hashCode
		// uses.
		final int prime = 31;
		int result = 1;
		result = prime * result + (executionPlanPrint() ? 1231 : 1237);
		result = prime * result + (executionTimingPrint() ? 1231 : 1237);
		result = prime * result + (queryPlanExport() ? 1231 : 1237);
		result = prime * result + (queryPlanSummary() ? 1231 : 1237);
		result = prime * result + (queryPlanCycleDetection() ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class equality is used here. Since the class is final, this behaves like
		// instanceof.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final QueryMonitoring other = (QueryMonitoring) obj;
		// Flags are compared as resolved values, so an absent key equals a key explicitly set to
		// its default.
		if (other.executionPlanPrint() != this.executionPlanPrint()) {
			return false;
		}
		if (other.executionTimingPrint() != this.executionTimingPrint()) {
			return false;
		}
		if (other.queryPlanExport() != this.queryPlanExport()) {
			return false;
		}
		if (other.queryPlanSummary() != this.queryPlanSummary()) {
			return false;
		}
		if (other.queryPlanCycleDetection() != this.queryPlanCycleDetection()) {
			return false;
		}
		return true;
	}

	@Override
	public QueryMonitoring enableExecutionPlanningPrint() {
		this.setParameter(EXECUTION_PLAN_PRINT, Boolean.TRUE.toString());
		return this;
	}

	@Override
	public QueryMonitoring disableExecutionPlanningPrint() {
		// Disabling stores "false" rather than removing the key. For flags that default to false,
		// both states read the same.
		this.setParameter(EXECUTION_PLAN_PRINT, Boolean.FALSE.toString());
		return this;
	}

	@Override
	public QueryMonitoring enableExecutionTimingPrint() {
		this.setParameter(EXECUTION_TIMING_PRINT, Boolean.TRUE.toString());
		return this;
	}

	@Override
	public QueryMonitoring disableExecutionTimingPrint() {
		this.setParameter(EXECUTION_TIMING_PRINT, Boolean.FALSE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring enableQueryPlanExport() {
		this.setParameter(QUERY_PLAN_EXPORT, Boolean.TRUE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring disableQueryPlanExport() {
		this.setParameter(QUERY_PLAN_EXPORT, Boolean.FALSE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring enableQueryPlanSummary() {
		this.setParameter(QUERY_PLAN_SUMMARY, Boolean.TRUE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring disableQueryPlanSummary() {
		this.setParameter(QUERY_PLAN_SUMMARY, Boolean.FALSE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring enableQueryPlanCycleDetection() {
		this.setParameter(QUERY_PLAN_CYCLE_DETECTION, Boolean.TRUE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring disableQueryPlanCycleDetection() {
		this.setParameter(QUERY_PLAN_CYCLE_DETECTION, Boolean.FALSE.toString());
		return this;
	}

	@Override
	public boolean executionPlanPrint() {
		return this.getOrDefaultValue(EXECUTION_PLAN_PRINT, false);
	}

	@Override
	public boolean executionTimingPrint() {
		return this.getOrDefaultValue(EXECUTION_TIMING_PRINT, false);
	}

	@Override
	public boolean queryPlanExport() {
		return this.getOrDefaultValue(QUERY_PLAN_EXPORT, false);
	}

	@Override
	public boolean queryPlanSummary() {
		return this.getOrDefaultValue(QUERY_PLAN_SUMMARY, false);
	}

	@Override
	public boolean queryPlanCycleDetection() {
		// This is the only flag that defaults to true. It stays enabled until it is disabled
		// explicitly.
		return this.getOrDefaultValue(QUERY_PLAN_CYCLE_DETECTION, true);
	}

	@Override
	public String toString() {
		// The output shows the resolved flags, not the raw map, so extra keys do not appear.
		return "QueryMonitoring [printExecutionPlan="
				+ this.executionPlanPrint()
				+ ", printExecutionTiming="
				+ this.executionTimingPrint()
				+ ", queryPlanExport="
				+ this.queryPlanExport()
				+ ", queryPlanSummary="
				+ this.queryPlanSummary()
				+ ", queryPlanCycleDetection="
				+ this.queryPlanCycleDetection()
				+ "]";
	}
}
