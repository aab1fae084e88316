package com.ixdaro.web.spring.api.security;

import com.ixdaro.tech.core.api.exceptions.IxdaRoSecurityException;
import com.ixdaro.web.core.api.AAuthenticator;
import com.ixdaro.web.spring.api.jwt.IJwtService;
import com.ixdaro.web.spring.internal.security.SecurityUtil;
import com.ixdaro.web.spring.private_.jwt.JwtFilter;

import java.util.Objects;

import org.springframework.security.core.Authentication;

/**
 * JWT-aware version of {@link SpringAuthenticator}
 *
 */
public final class JwtAuthenticator extends AAuthenticator {

	/**
	 * Null only with the no-argument constructor; then only IJwtAuthentication callers can get a
	 * header.
	 */
	private final IJwtService jwtService;

	/**
	 * Instantiate a new instance that does not have a {@link IJwtService}, and therefore only supports
	 * a JWT-based authentication for the current thread.
	 */
	public JwtAuthenticator() {
		this.jwtService = null;
	}

	/**
	 * Instantiate a new instance that can use the given {@link IJwtService} to generate a token
	 * when the current thread is not authenticated with a JWT.
	 *
	 * @param jwtService A service for generating JWT tokens.
	 */
	public JwtAuthenticator(IJwtService jwtService) {
		this.jwtService = Objects.requireNonNull(jwtService);
	}

	@Override
	public String getAuthorizationHeader() {
		final Authentication auth = SpringSecurityFacade.getCurrentAuthentication();
		if (null == auth) {
			throw new IllegalStateException("The current thread is not authenticated");
		}
		if (SpringSecurityFacade.isAnonymous(auth)) {
			// Anonymous login is represented with a null Authorization header
			return null;
		} else {
			String token = null;
			// A JWT authentication reuses its own token; any other kind needs a service to mint
			// one, or fails here.
			if (auth instanceof IJwtAuthentication) {
				token = Objects.toString(auth.getCredentials(), null);
			} else if (null == this.jwtService) {
				throw new IllegalStateException(
						"The current thread is not authenticated with jwt: " + auth.getClass().getSimpleName());
			}
			if (null == token) {
				// Generate a token for the current user and roles
				try {
					token = this.jwtService.getToken(
							auth.getName(),
							SecurityUtil.getGrantedRoles(auth.getAuthorities()));
				} catch (final RuntimeException e) {
					throw new IxdaRoSecurityException(auth.getName(), e);
				}
			}
			// Scheme and token are joined by a single space, e.g. the token "abc" gives the
			// scheme, a space, then "abc".
			return getAuthenticationScheme() + ' ' + token;
		}
	}

	private String getAuthenticationScheme() {
		return JwtFilter.BEARER;
	}
}
