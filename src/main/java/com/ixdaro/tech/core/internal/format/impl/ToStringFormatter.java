package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.format.IFormatter;

/** {@link IFormatter} which just calls toString() on an object **/
public class ToStringFormatter implements IFormatter {

	private static final long serialVersionUID = -6864779507279650696L;

	/** Unique instance **/
	public static final IFormatter INSTANCE = new ToStringFormatter();

	@Override
	public String getType() {
		return "TO_STRING";
	}

	@Override
	public String format(Object object) {
		// Null formats as an empty string rather than "null".
		if (null == object) {
			return "";
		}
		return object.toString();
	}

}
