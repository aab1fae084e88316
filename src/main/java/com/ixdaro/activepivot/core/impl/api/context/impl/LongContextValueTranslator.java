package com.ixdaro.activepivot.core.impl.api.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

import java.util.Collections;
import java.util.Map;

/**
 * Translator for a context value with {@link Long} contents.
 *
 * @param <C> The type of context value this object can interpret.
 *
 * @see IContextValueTranslator
 * @see Long
 */
public abstract class LongContextValueTranslator<C extends IContextValue>
		extends SimpleContextValueTranslator<Long, C> {

	@Override
	protected final String format(Long content) {
		return Long.toString(content);
	}

	@Override
	protected final Long parse(String property) throws ContextValueTranslationException {
		try {
			// Values outside the long range fail parsing and are reported as a translation
			// exception rather than a NumberFormatException.
			return Long.parseLong(property);
		} catch (final NumberFormatException e) {
			throw new ContextValueTranslationException(
					"value is not a long integer",
					key(),
					property,
					e);
		}
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		// Exposes a single key whose type label is "LONG".
		return Collections.singletonMap(key(), "LONG");
	}
}
