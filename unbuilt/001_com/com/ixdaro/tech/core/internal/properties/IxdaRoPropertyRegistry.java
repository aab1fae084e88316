/*
 * Keeps resolved property values in a concurrent map keyed by property and serves them through
 * typed getters that parse each value's string form. resolveApplicationProperties fills the map in
 * three passes: legacy checked values, then every IxdaRoProperty, then every
 * IxdaRoInternalProperty, all through one DefaultPropertyResolver. A later pass replaces an
 * earlier value for the same property. The instance registers with the CRaC global context and
 * re-runs resolution after a restore, and snapshotRegistries lets callers roll the map back to an
 * earlier copy.
 */
package com.ixdaro.tech.core.internal.properties;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyRegistry;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyResolver;
import com.ixdaro.tech.core.internal.features.RemovedFeatureFlags;
import com.ixdaro.tech.core.private_.properties.IxdaRoPropertyChecker;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.crac.Context;
import org.crac.Core;
import org.crac.Resource;
import org.jspecify.annotations.Nullable;

public class IxdaRoPropertyRegistry implements IIxdaRoPropertyRegistry, Resource {

	/**
	 * The map of properties to their values, loaded from resolvers. Thread-safe for concurrent access.
	 */
	private final Map<IIxdaRoProperty, Object> properties = new ConcurrentHashMap<>();

	public IxdaRoPropertyRegistry() {
		// Registering here makes every registry that is built receive the CRaC checkpoint and
		// restore callbacks below.
		Core.getGlobalContext().register(this);
	}

	/**
	 * With clearNullProperties true, a property that resolves to null is removed from the map;
	 * with false, a value already stored for it is kept.
	 */
	public void resolveApplicationProperties(boolean clearNullProperties) {
		// Selectively include property resolvers
		final IIxdaRoPropertyResolver resolver = new DefaultPropertyResolver();
		RemovedFeatureFlags.checkAll();

		// Legacy resolvers
		Map<IxdaRoProperty, Object> legacyValues = IxdaRoPropertyChecker.checkAll(resolver);
		legacyValues.forEach((prop, v) -> this.set(prop, v, clearNullProperties));

		// Now add new properties
		List<IxdaRoProperty> props = Arrays.asList(IxdaRoProperty.values());
		Map<IxdaRoProperty, Object> values = resolver.fetch(props);
		values.forEach((prop, v) -> this.set(prop, v, clearNullProperties));

		// Finally, add all internal properties defined in IxdaRoInternalProperty
		List<IxdaRoInternalProperty> internalProps = Arrays.asList(IxdaRoInternalProperty.values());
		Map<IxdaRoInternalProperty, Object> internalValues = resolver.fetch(internalProps);
		internalValues.forEach((prop, v) -> this.set(prop, v, clearNullProperties));
	}

	public Map<IIxdaRoProperty, Object> getProperties() {
		return Collections.unmodifiableMap(this.properties);
	}

	@Override
	public void set(IIxdaRoProperty prop, @Nullable Object value) {
		set(prop, value, true);
	}

	/**
	 * A null value with clearIfNull true removes the entry, and with false leaves it untouched, so
	 * the map never holds null, which ConcurrentHashMap would reject anyway.
	 */
	private void set(IIxdaRoProperty prop, @Nullable Object value, boolean clearIfNull) {
		if (value == null) {
			if (clearIfNull) {
				clear(prop);
			}
		} else {
			try {
				this.properties.put(prop, value);
			}catch (Exception e){
				throw new IxdaRoRuntimeException("Could not set the following Property: "+prop.getKey()+" as a "+value.getClass()+" with the value: ["+value+"].", e);
			}

		}
	}

	@Override
	public void clear(IIxdaRoProperty prop) {
		try {
			this.properties.remove(prop);
		}catch (Exception e){
			throw new IxdaRoRuntimeException("Could not clear the following Property: "+prop.getKey()+"  from the registry.", e);
		}
	}

	protected Object doGetProperty(IIxdaRoProperty prop, @Nullable Object defaultValue) {
		// Because no entry is ever null, the default is returned exactly when the property is
		// unset.
		return this.properties.getOrDefault(prop, defaultValue);
	}

	protected Object doGetRequiredProperty(IIxdaRoProperty prop) throws IllegalStateException {
		Object res = this.properties.get(prop);

		if (res != null) {
			return res;
		}

		// The message uses the property's toString, not its key.
		throw new IllegalStateException("Required Property " + prop.toString() + " is not set up.");
	}

	@Override
	public String getString(IIxdaRoProperty prop, String defaultValue) {
		// Passing null as the map default lets Objects.toString supply defaultValue; a stored
		// non-string, such as an Integer 5, comes back as "5".
		return Objects.toString(this.doGetProperty(prop, null), defaultValue);
	}

	@Override
	public String getRequiredString(IIxdaRoProperty prop) {
		return this.doGetRequiredProperty(prop).toString();
	}

	@Override
	public boolean getBoolean(IIxdaRoProperty prop, boolean defaultValue) {
		// The default is boxed and reparsed. parseBoolean gives true only for "true" in any case,
		// so a stored "yes" reads as false.
		return Boolean.parseBoolean(doGetProperty(prop, defaultValue).toString());
	}

	@Override
	public boolean getRequiredBoolean(IIxdaRoProperty prop) throws IllegalStateException {
		return Boolean.parseBoolean(doGetRequiredProperty(prop).toString());
	}

	@Override
	public int getInteger(IIxdaRoProperty prop, int defaultValue) {
		// Stored text that is not a plain decimal int, such as "12.5", throws
		// NumberFormatException.
		return Integer.parseInt(doGetProperty(prop, defaultValue).toString());
	}

	@Override
	public int getRequiredInteger(IIxdaRoProperty prop) throws IllegalStateException {
		return Integer.parseInt(doGetRequiredProperty(prop).toString());
	}

	@Override
	public double getDouble(IIxdaRoProperty prop, double defaultValue) {
		return Double.parseDouble(doGetProperty(prop, defaultValue).toString());
	}

	@Override
	public double getRequiredDouble(IIxdaRoProperty prop) throws IllegalStateException {
		return Double.parseDouble(doGetRequiredProperty(prop).toString());
	}

	@Override
	public long getLong(IIxdaRoProperty prop, long defaultValue) {
		// Long.parseLong rejects a suffix, so a stored "5L" throws NumberFormatException.
		return Long.parseLong(doGetProperty(prop, defaultValue).toString());
	}

	@Override
	public long getRequiredLong(IIxdaRoProperty prop) throws IllegalStateException {
		return Long.parseLong(doGetRequiredProperty(prop).toString());
	}
	
	/**
	 * Snapshots the current properties; closing the returned handle restores them.
	 */
	public AutoCloseable snapshotRegistries() {
		// The copy is taken now, so changes made after this call are discarded when the returned
		// handle is closed.
		final Map<IIxdaRoProperty, Object> props = new HashMap<>(this.properties);
		return () -> {
			this.properties.clear();
			this.properties.putAll(props);
		};
	}

	@Override
	public void beforeCheckpoint(Context<? extends Resource> context) {

	}

	@Override
	public void afterRestore(Context<? extends Resource> context) {
		// Passing false keeps values that were set in code but are absent from the restored
		// environment, while values that are found overwrite them.
		resolveApplicationProperties(false);
	}

}
