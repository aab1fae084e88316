package com.ixdaro.activepivot.core.impl.api.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

import java.util.Collections;
import java.util.Map;

/**
 * Translator for a context value with {@link Integer} contents.
 *
 * @param <C> The type of context value this object can interpret.
 *
 * @see IContextValueTranslator
 * @see Integer
 */
public abstract class IntegerContextValueTranslator<C extends IContextValue>
		extends SimpleContextValueTranslator<Integer, C> {

	@Override
	protected final String format(Integer content) {
		return Integer.toString(content);
	}

	@Override
	protected final Integer parse(String property) throws ContextValueTranslationException {
		try {
			// Values outside the int range fail parsing and are reported as a translation
			// exception rather than a NumberFormatException.
			return Integer.parseInt(property);
		} catch (final NumberFormatException e) {
			throw new ContextValueTranslationException(
					"value is not an integer",
					key(),
					property,
					e);
		}
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		// Exposes a single key whose type label is "INTEGER".
		return Collections.singletonMap(key(), "INTEGER");
	}
}
