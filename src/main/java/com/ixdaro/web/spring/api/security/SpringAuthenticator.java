package com.ixdaro.web.spring.api.security;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.web.core.api.AAuthenticator;
import com.ixdaro.web.spring.private_.jwt.JwtFilter;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Objects;

import org.springframework.security.core.Authentication;

/**
 * Implementation of {@link AAuthenticator} compatible with Spring security.
 *
 * <ul>
 * <li>Anonymous login is represented by a <code>null</code> Authorization header</li>
 * </ul>
 *
 */
public final class SpringAuthenticator extends AAuthenticator {

	/**
	 * This implementation supports the following kinds of authentication.
	 * <ul>
	 * <li>Username and Password: <code>"Basic "</code> followed by the base64 encoding of <code>"actualUserName:actualPassword"</code></li>
	 * <li>JWT authentication: <code>"Bearer actualToken"</code></li>
	 * <li>Anonymous: <code>null</code></li>
	 * </ul>
	 */
	@Override
	public String getAuthorizationHeader() {
		final Authentication auth = SpringSecurityFacade.getCurrentAuthentication();
		if (null == auth) {
			throw new IllegalStateException("The current thread is not authenticated");
		}
		if (SpringSecurityFacade.isAnonymous(auth)) {
			// Anonymous login is represented with a null Authorization header
			return null;
		}

		// Null credentials become an empty string, so a user with none still yields "name:" and a
		// JWT authentication yields the scheme with nothing after the space.
		final String cred = Objects.toString(auth.getCredentials(), "");

		if (auth instanceof IJwtAuthentication) {
			// If the user is logged with a JwtAuthentication, can use the provided token directly
			return JwtFilter.BEARER + ' ' + cred;
		} else {
			// encode "userName:password" in base64
			final String token = auth.getName() + ':' + cred;
			// Example: user "bob" with password "pw" gives "bob:pw", sent as "Basic Ym9iOnB3".
			try {
				return "Basic " + Base64.getEncoder().encodeToString(token.getBytes("UTF-8"));
			} catch (final UnsupportedEncodingException ex) {
				throw new IxdaRoRuntimeException(ex);
			}
		}
	}
}
