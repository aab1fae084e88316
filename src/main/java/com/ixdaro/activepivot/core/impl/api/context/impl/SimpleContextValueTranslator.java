package com.ixdaro.activepivot.core.impl.api.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueTranslator;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.Map;

/**
 * Simple {@link IContextValueTranslator context value translator} using only one key. The content
 * can be retrieved and set straightforwardly.
 *
 * @param <T> The type contained in the context value handled.
 * @param <C> The type of context value this object can interpret.
 *
 * @see IContextValueTranslator
 * @see StringContextValueTranslator
 * @see DoubleContextValueTranslator
 * @see IntegerContextValueTranslator
 * @see LongContextValueTranslator
 */
public abstract class SimpleContextValueTranslator<T, C extends IContextValue>
		extends PluginValue
		implements IContextValueTranslator<C> {

	@Override
	public String description() {
		return getClass().getSimpleName();
	}

	@Override
	public final void encode(C contextValue, Map<String, String> store) {
		final T value = getContent(contextValue);
		// A null content removes the key instead of storing a text, so decode later returns null
		// for it.
		if (value == null) {
			store.remove(key());
		} else {
			// Content goes through format, so decode with parse must read back what format wrote.
			store.put(key(), format(value));
		}
	}

	@Override
	public final C decode(Map<String, String> properties)
			throws ContextValueTranslationException {
		final String value = properties.get(key());
		// An absent key decodes to null without calling parse; a present key that fails to parse
		// throws.
		return value == null ? null : createInstance(parse(value));
	}

	@Override
	public final void clear(Map<String, String> store) {
		// Only this translator's single key is removed; other entries in the store are left
		// untouched.
		store.remove(key());
	}

	/**
	 * Turn the content into a {@link String} in order to store it in a properties {@link Map}.
	 *
	 * @param content The content of type <code>T</code>.
	 * @return The formatted <code>String</code>.
	 */
	protected abstract String format(T content);

	/**
	 * Parses a {@link String} encoding a value of type <code>T</code>.
	 *
	 * @param property The string to be parsed.
	 * @return The content.
	 * @throws ContextValueTranslationException Thrown if the property was not correctly formatted.
	 */
	protected abstract T parse(String property) throws ContextValueTranslationException;

	/**
	 * Instantiates a context value of the type this class can translate.
	 *
	 * @param content The contents to set in the context value instance.
	 * @return The instance.
	 * @throws ContextValueTranslationException Thrown if the instantiation failed.
	 */
	protected abstract C createInstance(T content) throws ContextValueTranslationException;

	/**
	 * Extracts the content of a context value of the type this class can translate.
	 *
	 * @param contextValue The <code>contextValue</code> which content's should be returned.
	 * @return The content.
	 */
	protected abstract T getContent(C contextValue);

}
