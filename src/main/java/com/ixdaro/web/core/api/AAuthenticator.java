package com.ixdaro.web.core.api;

/**
 * Abstract class that allows the user to pass a custom authentication
 * when creating a REST client.
 */
public abstract class AAuthenticator {

	/**
	 * @return the authorization header to insert in the HTTP requests. Cannot be null.
	 */
	public abstract String getAuthorizationHeader();
	
}
