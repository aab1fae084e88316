package com.ixdaro.web.spring.api.security.dsl;

import com.ixdaro.web.spring.api.security.IAtotiServerFilters;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;
import org.springframework.security.web.authentication.switchuser.SwitchUserFilter;
import org.springframework.web.filter.CorsFilter;

/**
 * High level security Dsl to secure a server through REST.
 *
 * <p>The following is the list of features configured.
 *
 * <ul>
 *   <li>Add the JWT and context value filters, depending on the enabled scopes
 *   <li>Disable the anti-CSRF protection
 *   <li>Apply the default CORS configuration
 *   <li>Always create a session
 *   <li>Enable basic authentication
 *   <li>Answer with a 401 on authentication failure
 * </ul>
 */
@RequiredArgsConstructor
public class AtotiServerMachineDsl extends MachineToMachineSecurityDsl {

	/**
	 * This may be null; in that case no filter is added, whatever the scopes are.
	 */
	private final IAtotiServerFilters filters;

	/**
	 * All scopes are enabled until setScope narrows them.
	 */
	private Set<Scope> scopes = Set.of(Scope.values());

	@Override
	public AtotiServerMachineDsl setScope(@NonNull final Set<Scope> scopes) {
		// The set is copied, so later changes to the caller's set have no effect. A null set or a
		// null element throws NullPointerException.
		this.scopes = Set.copyOf(scopes);
		return this;
	}

	@Override
	public final void init(final HttpSecurity http) {
		configureExceptionHandling(http);
		configureSecurityOptions(http);
		configureAuthentication(http);
		configureFilters(http);
		configureSessions(http);
	}

	protected void configureSessions(final HttpSecurity http) {
		// ALWAYS creates an HTTP session for every request, even when it is not needed.
		http.sessionManagement(
				sessionManagement -> sessionManagement.sessionCreationPolicy(SessionCreationPolicy.ALWAYS));
	}

	@Override
	public void configure(HttpSecurity http) {}

	/**
	 * Adds the JWT filter and the context value filter to the provided {@link HttpSecurity},
	 * according to the enabled scopes.
	 *
	 * @param http The http description of the server.
	 */
	protected void configureFilters(final HttpSecurity http) {
		if (this.filters != null) {
			if (this.scopes.contains(Scope.SECURITY)) {
				// A missing JWT filter is skipped. The filter goes after CorsFilter, so CORS
				// handling runs before it.
				Optional.ofNullable(filters.getJwtFilter())
						.ifPresent(filter -> http.addFilterAfter(
								filter,
								CorsFilter.class
						));
			}

			if (this.scopes.contains(Scope.CONTEXT)) {
				// With the CONTEXT scope on, a missing context value filter fails here with
				// "Context value filter". Otherwise the filter is placed after SwitchUserFilter.
				http.addFilterAfter(
						Objects.requireNonNull(filters.getContextValueFilter(), "Context value filter"),
						SwitchUserFilter.class
				);
			}
		}
	}

	/**
	 * Configures exception handling strategies for servlets: a 401 is sent back to the user.
	 *
	 * @param http Security object from Spring
	 */
	protected void configureExceptionHandling(final HttpSecurity http) {
		// Avoids redirecting but sends a 401 in case of authentication exception
		http.exceptionHandling(ex -> ex
				.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)));
	}

	/**
	 * Disables CSRF protection and applies the default CORS configuration.
	 *
	 * @param http Security object from Spring
	 */
	protected void configureSecurityOptions(final HttpSecurity http) {
		http
				.csrf(AbstractHttpConfigurer::disable)  // No CSRF protection
				.cors(Customizer.withDefaults());  //Default CORS protection
	}

	/**
	 * Enables HTTP basic authentication.
	 *
	 * @param http Security object from Spring
	 */
	protected void configureAuthentication(final HttpSecurity http) {
		http.httpBasic(Customizer.withDefaults());
	}
}
