/*
 * Translates a user authentication context value to and from a plain string. The content is the
 * instance's name, and reading it back builds a new UserAuthentication from that string.
 */
package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.impl.api.context.impl.StringContextValueTranslator;
import com.ixdaro.activepivot.core.impl.api.contextvalues.UserAuthentication;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IUserAuthentication;

public class UserAuthenticationTranslator extends StringContextValueTranslator<IUserAuthentication> {

	public static final String KEY = "user-authentication";

	@Override
	public String key() {
		return KEY;
	}

	@Override
	public Class<IUserAuthentication> getContextInterface() {
		return IUserAuthentication.class;
	}

	@Override
	protected String getContent(final IUserAuthentication instance) {
		// Only the name goes into the content, and createInstance rebuilds the value from that
		// name alone.
		return instance.getName();
	}

	@Override
	protected IUserAuthentication createInstance(final String content) {
		return new UserAuthentication(content);
	}

}
