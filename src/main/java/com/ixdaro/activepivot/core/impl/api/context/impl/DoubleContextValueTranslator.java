package com.ixdaro.activepivot.core.impl.api.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

import java.util.Collections;
import java.util.Map;

/**
 * Translator for a context value with {@link Double} contents.
 *
 * @param <C> The type of context value this object can interpret.
 *
 * @see IContextValueTranslator
 * @see Double
 */
public abstract class DoubleContextValueTranslator<C extends IContextValue>
		extends SimpleContextValueTranslator<Double, C> {

	@Override
	protected final String format(Double content) {
		return Double.toString(content);
	}

	@Override
	protected final Double parse(String property) throws ContextValueTranslationException {
		try {
			// Accepts any text Double.parseDouble accepts; a parse failure is rethrown as a
			// translation exception naming the key and the raw text.
			return Double.parseDouble(property);
		} catch (final NumberFormatException e) {
			throw new ContextValueTranslationException(
					"value is not an double",
					key(),
					property,
					e);
		}
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		// Exposes a single key whose type label is "DOUBLE".
		return Collections.singletonMap(key(), "DOUBLE");
	}
}
