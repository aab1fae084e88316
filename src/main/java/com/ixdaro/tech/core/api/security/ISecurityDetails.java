package com.ixdaro.tech.core.api.security;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Context holder for the details of the current user. Implementations of this interface aim at
 * avoiding using any external type (e.g. for grants) in public interface avoiding external
 * dependencies leakage. Implementations are serializable.
 *
 */
public interface ISecurityDetails extends Serializable {

	/**
	 * @return user name
	 */
	String getUserName();

	/**
	 * Returns {@code true} if the user of those details is anonymous.
	 *
	 * @return {@code true} if it's an anonymous user, {@code false} otherwise.
	 */
	boolean isAnonymous();

	/**
	 * User's authorities.
	 *
	 * @return the user grants
	 */
	Set<String> getGrantedAuthorities();

	/**
	 * Returns the name of the user and the granted authorities.
	 *
	 * @return the name of the user and the granted authorities
	 */
	default Set<String> getUserNameAndGrantedAuthorities() {
		// A HashSet merges duplicates: if the user name equals an authority, it appears once. A
		// null name or null authority set is skipped. When both are null the result is an empty,
		// fresh, mutable set.
		final Set<String> userNameAndGrantedAuthorities = new HashSet<>();
		final String userName = getUserName();
		if (null != userName) {
			userNameAndGrantedAuthorities.add(userName);
		}
		final Set<String> grantedAuthorities = getGrantedAuthorities();
		if (null != grantedAuthorities) {
			userNameAndGrantedAuthorities.addAll(grantedAuthorities);
		}
		return userNameAndGrantedAuthorities;
	}

}
