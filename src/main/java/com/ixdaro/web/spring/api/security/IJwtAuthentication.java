/*
 * A Spring authentication backed by a JWT: its credentials carry the token, and it also exposes
 * the token's expiry.
 */
package com.ixdaro.web.spring.api.security;

import java.util.Date;

import org.springframework.security.core.Authentication;

public interface IJwtAuthentication extends Authentication {

	@Override
	Object getCredentials();

	/**
	 * @return the JWT expiration time
	 */
	Date getExpirationTime();
}
