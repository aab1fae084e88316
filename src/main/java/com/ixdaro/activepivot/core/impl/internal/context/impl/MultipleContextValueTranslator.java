package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Context value translator that translated multiple key-value pairs.
 *
 * @param <C> the type of context value translated
 */
public abstract class MultipleContextValueTranslator<C extends IContextValue>
		extends PluginValue
		implements IContextValueTranslator<C> {

	/** Key of the context value */
	protected final String key;

	/** @param key Key of the context value */
	protected MultipleContextValueTranslator(String key) {
		this.key = key;
	}

	@Override
	public void clear(Map<String, String> repository) {
		// Removes every repository entry stored under this translator's key prefix.
		new StringMapRepositoryAdapter(this.key, repository).clear();
	}

	@Override
	public String key() {
		return this.key;
	}

	@Override
	public String description() {
		return this.getClass().getName();
	}

	/**
	 * The category of a property associated to this context value.
	 *
	 * @param property a property for the Context Value
	 * @return the category of the property {@code property}, by default the property category of the
	 *         translator
	 */
	public String propertyCategory(String property) {
		// Every property is categorised under the translator key unless a subclass overrides this.
		return this.key();
	}

	@Override
	public Map<String, String> getAvailablePropertiesCategory() {
		final Map<String, String> result = new HashMap<>();
		for (final String property : this.getAvailableProperties().keySet()) {
			result.put(property, this.propertyCategory(property));
		}
		return result;
	}

}
