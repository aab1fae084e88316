package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.registry.IPlugin;
import com.ixdaro.tech.core.api.registry.IPluginValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.NoArgsConstructor;

/**
 * Basic implementation of a plugin. Implements the basic methods.
 * The enumeration is lazily initialized through {@link #init()} on first access.
 * 
 *
 * @param <T>
 *            the type of the enumerated value representing the plugin
 *            implementation
 */
@NoArgsConstructor
public class Plugin<T extends IPluginValue> implements IPlugin<T> {

	/** the interface that defines this plugin */
	protected Class<T> definingInterface;

	/** Enumeration */
	protected Map<Object, T> enumeration = null;

	/** has init been called to define enumeration */
	protected boolean isInitialized = false;

	/**
	 * Constructor with the defining interface.
	 * @param intf
	 * 			the defining interface
	 */
	public Plugin(final Class<T> intf) {
		this.definingInterface = intf;
	}

	/**
	 * Subclasses can call this method to initialize the plugin. If not called,
	 * {@link #getEnumeration()} calls it on first access.
	 */
	protected void init() {
		// Not synchronized: concurrent first access can create two maps, and one thread's
		// additions may be lost.
		enumeration = new HashMap<Object, T>();
		isInitialized = true;
	}

	@Override
	public Set<Object> keys() {
		// Returns a copy, so callers can change it without affecting the plugin. values() returns
		// the live view instead.
		return new HashSet<Object>(getEnumeration().keySet());
	}

	@Override
	public Collection<T> values() {
		return getEnumeration().values();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U extends T> U valueOf(final Object key) {
		return (U) getEnumeration().get(key);
	}

	@Override
	public boolean isValid(final Object key) {
		return getEnumeration().containsKey(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U extends T> U add(final T en) {
		// The key comes from the value itself. An existing entry with the same key is replaced and
		// returned.
		return (U) getEnumeration().put(en.key(), en);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U extends T> U remove(final T en) {
		// Removal is by the value's key, so any value with an equal key removes the stored one.
		return (U) getEnumeration().remove(en.key());
	}

	@Override
	public void clear() {
		getEnumeration().clear();
	}

	@Override
	public Class<T> getDefiningInterface() {
		return definingInterface;
	}

	@Override
	public void setDefiningInterface(final Class<T> intf) {
		definingInterface = intf;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " (for " + getDefiningInterface() + ")";
	}

	/**
	 * Accessor.
	 * @see IPluginValue
	 *
	 * @return the plugin enumeration
	 */
	protected Map<Object, T> getEnumeration() {
		if (!isInitialized) {
			this.init();
		}
		return enumeration;
	}
}
