package com.ixdaro.web.spring.api.jwt;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.web.core.api.AAuthenticator;
import com.ixdaro.web.spring.internal.security.SecurityUtil;
import com.ixdaro.web.spring.private_.jwt.JwtFilter;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Implementation of an authenticator containing an account for a user in a {@link UserDetailsService}.
 */
public final class JwtUserAuthenticator extends AAuthenticator {

	/**
	 * Logs failed token creation at info level together with the cause.
	 */
	private static Logger logger = Logger.getLogger(JwtUserAuthenticator.class.getName());

	/** Owner of this authenticator. */
	protected final String username;

	/** Service creating authentication tokens. */
	protected final IJwtService jwtService;

	/** Service used to retrieve the details of the users. */
	protected final UserDetailsService userDetailsService;

	/**
	 * All three values are stored as given; a null service fails only on the first header request.
	 */
	public JwtUserAuthenticator(String username, IJwtService jwtService, UserDetailsService userDetailsService) {
		this.username = username;
		this.jwtService = jwtService;
		this.userDetailsService = userDetailsService;
	}

	/**
	 * Generate a new JWT at every request.
	 *
	 * @return the authorization header value for the user associated to this authenticator
	 * @throws IxdaRoRuntimeException if failed to create a new token for the username
	 */
	@Override
	public String getAuthorizationHeader() {
		try {
			// The token is rebuilt on every call, so changes to the user's roles show up in the
			// very next header.
			final String token = createToken(this.username);
			// The header value is the bearer prefix, a single space, then the token.
			return JwtFilter.BEARER + " " + token;
		} catch (final Exception e) {
			// Every failure, including an unknown user, is logged and rethrown wrapped in a
			// runtime exception, so callers never see the checked type.
			if (logger.isLoggable(Level.INFO)) {
				logger.log(Level.INFO, "Failed to create token for " + this.username, e);
			}
			throw new IxdaRoRuntimeException(e);
		}
	}

	/**
	 * Creates a token holding the authorities of the given user.
	 *
	 * @param username unique identifier of the user whom we want to build a JWT from
	 * @return a fresh token to be used with this user
	 * @throws UsernameNotFoundException when failed to get information on the user
	 */
	protected String createToken(final String username) throws UsernameNotFoundException {
		// Do the checks of the user's information
		final UserDetails userDetails = this.userDetailsService.loadUserByUsername(username);
		// A service that returns null rather than throwing still fails here, before any token is
		// created.
		if (userDetails == null) {
			throw new IllegalArgumentException("Could not create token for user " + username);
		}

		// Save the user's authorities within the JWT
		return this.jwtService.getToken(username, SecurityUtil.getGrantedRoles(userDetails.getAuthorities()));
	}
}
