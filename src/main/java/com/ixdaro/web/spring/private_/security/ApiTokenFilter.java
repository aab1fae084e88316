package com.ixdaro.web.spring.private_.security;

import jakarta.annotation.Nullable;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.web.context.RequestAttributeSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter authenticating requests based on an API token.
 *
 * <p>Grants {@code ROLE_ADMIN} to authenticated requests.
 *
 */
public class ApiTokenFilter extends OncePerRequestFilter {

	/** The type of HTTP bearer token used for authentication. */
	private static final String BEARER_TYPE = "API-TOKEN";

	/** The expected Authorization header value. */
	@Nullable
	private final String expectedAuthorizationHeader;

	/**
	 * Keeps the context per request instead of in the session, so API-token clients need no
	 * session.
	 */
	private final SecurityContextRepository securityContextRepository =
			new RequestAttributeSecurityContextRepository();

	private final SecurityContextHolderStrategy securityContextHolderStrategy =
			SecurityContextHolder.getContextHolderStrategy();

	/**
	 * Creates a new instance.
	 *
	 * @param expectedToken The token to accept. Requests will not be authenticated if the token is
	 *     missing or is set to {@code null}.
	 */
	public ApiTokenFilter(@Nullable final String expectedToken) {
		// A null token leaves the expected header null, which makes the filter never authenticate
		// anyone.
		expectedAuthorizationHeader =
				expectedToken != null ? toAuthorizationHeader(expectedToken) : null;
	}

	/**
	 * Converts a non-null token in compatible HTTP header format.
	 *
	 * @param token The token to convert.
	 * @return The HTTP header
	 */
	public static String toAuthorizationHeader(final String token) {
		// Builds the header as the bearer type, a single space and the token, so a token "abc"
		// gives "API-TOKEN abc".
		return BEARER_TYPE + ' ' + Objects.requireNonNull(token);
	}

	@Override
	protected void doFilterInternal(
			final HttpServletRequest request,
			final HttpServletResponse response,
			final FilterChain filterChain) throws ServletException, IOException {
		final String authorizationHeader = request.getHeader(HttpHeaders.AUTHORIZATION);
		// Requires an exact, case-sensitive match of the whole header; a missing header is null
		// and never equals the expected value.
		if (expectedAuthorizationHeader != null
				&& expectedAuthorizationHeader.equals(authorizationHeader)) {
			// Every matching request gets the same fixed principal with the admin role and no
			// credentials.
			final Authentication auth =
					UsernamePasswordAuthenticationToken.authenticated(
							"API-Admin", null, List.of(new SimpleGrantedAuthority("ROLE_ADMIN")));
			final SecurityContext context = securityContextHolderStrategy.createEmptyContext();
			context.setAuthentication(auth);
			// Sets the context before saving it, because the save reads it back from the holder.
			securityContextHolderStrategy.setContext(context);
			// Storing the context as a request attribute keeps it visible to later filters and
			// dispatches of the same request.
			securityContextRepository.saveContext(SecurityContextHolder.getContext(), request, response);
		}
		// If not matching, do not fail the request, defer to other filters.
		filterChain.doFilter(request, response);
	}
}
