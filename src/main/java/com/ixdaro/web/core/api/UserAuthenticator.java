package com.ixdaro.web.core.api;

/**
 * {@link AAuthenticator} based on a username/password combination.
 */
public final class UserAuthenticator extends ABasicAuthenticator {
	/**
	 * The username is stored as given; a null value is not checked here.
	 */
	private final String username;
	private final char[] password;

	/**
	 * Creates a {@link UserAuthenticator} based on a username/password combination.
	 * 
	 * @param username the username
	 * @param password the password
	 */
	public UserAuthenticator(String username, String password) {
		this.username = username;
		// A null password throws a NullPointerException here when the object is built.
		this.password = password.toCharArray();
	}

	@Override
	public String getUserName() {
		return username;
	}

	@Override
	public char[] getPassword() {
		// Returns the stored array itself, so changes made by a caller show up in later calls.
		return password;
	}

}
