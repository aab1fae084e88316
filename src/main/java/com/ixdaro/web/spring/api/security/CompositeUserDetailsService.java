/*
 * Looks a username up in each wrapped user details service in list order and returns the first
 * user found. The constructor rejects a null or empty list.
 */
package com.ixdaro.web.spring.api.security;

import java.util.List;
import java.util.Objects;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public final class CompositeUserDetailsService implements UserDetailsService {

	private final List<? extends UserDetailsService> services;

	public CompositeUserDetailsService(List<? extends UserDetailsService> services) {
		this.services = Objects.requireNonNull(services, "META-INF/services");
		if (services.isEmpty()) {
			throw new IllegalArgumentException("empty");
		}
	}

	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		// The first not-found exception is kept and later ones are added to it as suppressed, so
		// the caller sees every failure. Any other exception stops the search at once.
		UsernameNotFoundException ex = null;
		for (final UserDetailsService service : services) {
			try {
				return service.loadUserByUsername(username);
			} catch (final UsernameNotFoundException e) {
				if (null == ex) {
					ex = e;
				} else {
					ex.addSuppressed(e);
				}
			}
		}
		// ex stays null only if the loop made no iteration.
		throw ex != null ? ex : new UsernameNotFoundException(username);
	}
}
