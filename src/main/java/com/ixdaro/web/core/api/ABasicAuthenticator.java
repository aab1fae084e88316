package com.ixdaro.web.core.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * {@link AAuthenticator} for the HTTP Basic scheme: the header is {@code "Basic "} followed by the
 * Base64 encoding of {@code "userName:password"}.
 */
public abstract class ABasicAuthenticator extends AAuthenticator {

	/**
	 * @return the name of the user
	 */
	public abstract String getUserName();

	/**
	 * @return the password of the user
	 */
	public abstract char[] getPassword();

	@Override
	public String getAuthorizationHeader() {
		// The token is UTF-8 encoded before Base64, so user "a" with password "b" gives "Basic
		// YTpi".
		final String token = getUserName() + ':' + new String(getPassword());
		return "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8));
	}
}
