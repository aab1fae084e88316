package com.ixdaro.tech.core.api.property.impl;

import com.ixdaro.tech.core.api.property.IPropertyInfo;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** Immutable {@link IPropertyInfo}. */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class PropertyInfo implements IPropertyInfo {

	/**
	 * Explicit serial version, so the serialized form does not depend on the compiler-computed
	 * UID.
	 */
	private static final long serialVersionUID = 60_000L;

	/** The name of the property. */
	private final String name;

	/** The expression of the property. */
	private final String expression;

	/** The key of the plugin of the property. */
	private final String pluginKey;
}
