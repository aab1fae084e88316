package com.ixdaro.activepivot.core.impl.api.context.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

import java.util.Collections;
import java.util.Map;

/**
 * Translator for a context value with {@link String} contents.
 *
 * @param <C> The type of context value this object can interpret.
 *
 * @see IContextValueTranslator
 * @see String
 */
public abstract class StringContextValueTranslator<C extends IContextValue>
		extends SimpleContextValueTranslator<String, C> {

	@Override
	protected final String format(String content) {
		// Strings are stored as given, so parsing never fails for this type.
		return content;
	}

	@Override
	protected final String parse(String property) {
		return property;
	}

	@Override
	public final Map<String, String> getAvailableProperties() {
		// The label "ALL" marks that any text is accepted for this key.
		return Collections.singletonMap(key(), "ALL");
	}

}
