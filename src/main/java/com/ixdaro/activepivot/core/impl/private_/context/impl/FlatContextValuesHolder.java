package com.ixdaro.activepivot.core.impl.private_.context.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextValueAdapter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.internal.context.IContextValueAdapter;
import com.ixdaro.activepivot.core.intf.internal.context.IFlatContextValuesHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An {@link IContextValue} none other than a simple wrapper around a map of
 * strings.
 * <p/>
 * Being a standard context values, it can be attached to the context with the
 * other context values.
 * <p/>
 * Keeping it as a simple map of strings enables the REST API to handle context
 * values that do not have a known meaning. And then also to handle context
 * values that have a meaning known the client but not the server.
 *
 */
public class FlatContextValuesHolder extends AContextValue
		implements
			IFlatContextValuesHolder {

	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = 3182755602921278886L;

	/**
	 * This is the constructor's map itself, not a copy. getMapping hands out this same object, so
	 * outside changes affect equals and hashCode.
	 */
	protected Map<String, String> map;

	/**
	 * Default constructor. The wrapped map is a new empty map.
	 *
	 * @see #setMapping(Map)
	 */
	public FlatContextValuesHolder() {
		this(new HashMap<>());
	}

	/**
	 * Dedicated constructor providing the wrapped map.
	 * <p/>
	 * Only keep a reference of the map, so the behavior is undefined if the given
	 * map is afterwards modified except through the methods
	 * {@link #setMapping(Map)} or {@link #setMapping(Map, boolean)}.
	 *
	 * @param map the map to wraps. May not be <code>null</code>.
	 * @see #setMapping(Map)
	 */
	public FlatContextValuesHolder(final Map<String, String> map) {
		// Null is rejected here because equals and setMapping dereference the map without
		// checking.
		if (null == map) {
			throw new IllegalArgumentException("The argument must not be null");
		}
		this.map = map;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IFlatContextValuesHolder.class;
	}

	@Override
	public Map<Class<? extends IContextValue>, IContextValue> expand(
			final IContextValueAdapter adapter) throws ContextValueTranslationException {

		// Decoded values are keyed by their context interface. If two share an interface, the
		// later one in the list wins.
		final List<IContextValue> decodedContextValues = adapter.decode(this.map);
		final Map<Class<? extends IContextValue>, IContextValue> m = new HashMap<>();
		for (final IContextValue decodedContextValue : decodedContextValues) {
			m.put(decodedContextValue.getContextInterface(), decodedContextValue);
		}
		return m;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.map == null ? 0 : this.map.hashCode());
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		final FlatContextValuesHolder other = (FlatContextValuesHolder) obj;
		return this.map.equals(other.map);
	}

	/**
	 * The holder entry is removed before expansion is tried. If translation fails, the entry is
	 * already gone and an IllegalArgumentException is thrown.
	 */
	@Override
	public void alter(final Map<Class<? extends IContextValue>, IContextValue> original) {

		// erase self from the existing map
		original.remove(IFlatContextValuesHolder.class);

		// expand
		Map<Class<? extends IContextValue>, IContextValue> expanded;
		try {
			expanded = expand(ContextValueAdapter.createFromRegistry());
		} catch (final ContextValueTranslationException e) {
			// The message names the offending key and value only when the exception carries them.
			if (e.getContextValueKey() != null) {
				// most specialized message if we know which key triggered the error
				throw new IllegalArgumentException("Could not translate flat context value with key '"
						+ e.getContextValueKey() + "' and value '" + e.getContextValueValue()
						+ "', reason: " + e.getMessage(), e);
			} else {
				throw new IllegalArgumentException("Could not translate flat context value, reason: "
						+ e.getMessage(), e);
			}
		}

		// merge the expanded map with the original one
		original.putAll(ContextUtils.mergeIntersectable(original, expanded));
	}

	@Override
	public Map<String, String> getMapping() {
		return this.map;
	}

	private void setMapping(final Map<String, String> map) {
		this.map = map;
	}

	@Override
	public boolean setMapping(final Map<String, String> map, final boolean clearBefore) {
		// Equal contents leave the map untouched and return false. A null argument is never equal,
		// so it reaches the check below.
		final boolean same = this.map.equals(map);
		if (!same) {

			if (null == map) {
				throw new IllegalArgumentException("The map must not be null");
			}

			if (clearBefore) {
				// This clears the wrapped map in place, which may be the map given to the
				// constructor.
				this.map.clear();
			}
			// Without clearing, existing keys are kept and shared keys are overwritten. The result
			// reports that the maps differed, not that putAll changed anything: {a=1,b=2} given
			// {a=1} returns true.
			this.map.putAll(map);
		}
		return !same;
	}

	@Override
	public String toString() {
		return "FlatContextValuesHolder [map=" + this.map + "]";
	}

	@Override
	public IFlatContextValuesHolder clone() {
		final FlatContextValuesHolder clone = (FlatContextValuesHolder) super.clone();
		// The copy gives the clone its own map, so later setMapping calls on either object stay
		// separate.
		clone.map = new HashMap<>(this.map);
		return clone;
	}
}
