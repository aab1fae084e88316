package com.ixdaro.web.spring.private_.jwt;

import com.ixdaro.web.spring.api.jwt.IJwtService;
import com.ixdaro.web.spring.internal.jwt.JwtAuthentication;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.ParseException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates the requests that carry a JWT in their {@code Authorization: Bearer <token>}
 * header.
 *
 * <p>The token is handed, as a not yet trusted {@link JwtAuthentication}, to the authentication
 * manager (which holds a {@link com.ixdaro.web.spring.api.jwt.JwtAuthenticationProvider}); the
 * trusted authentication it gives back becomes the authentication of the request. A token that
 * cannot be parsed or is refused ends the request with a 401. Requests without a bearer token pass
 * through untouched, for the other authentication means.
 */
public class JwtFilter extends OncePerRequestFilter {

	/** The authentication scheme of the header. */
	public static final String BEARER = "Bearer";

	private static final Logger LOGGER = Logger.getLogger(JwtFilter.class.getName());

	/** Authenticates the tokens. */
	private final AuthenticationManager authenticationManager;

	/**
	 * @param authenticationManager the manager that verifies the tokens
	 */
	public JwtFilter(final AuthenticationManager authenticationManager) {
		// Fails at construction rather than on the first request carrying a token.
		this.authenticationManager = Objects.requireNonNull(authenticationManager);
	}

	@Override
	protected void doFilterInternal(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final FilterChain filterChain) throws ServletException, IOException {
		final String header = request.getHeader(HttpHeaders.AUTHORIZATION);
		// Case-insensitive match of the scheme plus one space. "bearer abc" and "Bearer abc"
		// match. "Bearer" alone or "BearerX abc" do not, and pass on untouched.
		if (header == null || !header.regionMatches(true, 0, BEARER + ' ', 0, BEARER.length() + 1)) {
			filterChain.doFilter(request, response);
			return;
		}

		// Drops the scheme and its space, then trims, so "Bearer  abc " gives "abc".
		final String token = header.substring(BEARER.length() + 1).trim();
		final Authentication authentication;
		try {
			authentication = this.authenticationManager.authenticate(new JwtAuthentication(
					token,
					IJwtService.PRINCIPAL_CLAIM_KEY,
					IJwtService.AUTHORITIES_CLAIM_KEY));
		} catch (final ParseException | AuthenticationException | UnsupportedOperationException e) {
			// Logged at FINE only, so refused tokens stay silent at the default level.
			LOGGER.log(Level.FINE, "Refused JWT", e);
			// Cleared before the 401 so nothing left on the thread outlives the refused request.
			// The chain is not continued.
			SecurityContextHolder.clearContext();
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid JWT");
			return;
		}

		// A fresh context is set instead of changing the current one, so a context object shared
		// elsewhere keeps its authentication.
		final SecurityContext context = SecurityContextHolder.createEmptyContext();
		context.setAuthentication(authentication);
		SecurityContextHolder.setContext(context);
		filterChain.doFilter(request, response);
	}
}
