package com.ixdaro.tech.core.api.security;

/**
 * Provides UserDetails object.
 */
public interface IUserDetailsService {

	/**
	 * Get the user details for the given userName.
	 *
	 * @param userName
	 *            - user name
	 *
	 * @return user details
	 */
	ISecurityDetails loadByUserName(String userName);

}
