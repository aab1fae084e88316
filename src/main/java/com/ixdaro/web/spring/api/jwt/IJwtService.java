package com.ixdaro.web.spring.api.jwt;

import java.util.Collection;

/**
 * Service used to generate at runtime a Json Web Token.
 */
public interface IJwtService {

	/**
	 * The default issuer of the tokens.
	 */
	String DEFAULT_ISSUER = "ixdaro";

	/**
	 * Attribute used to store the granted authorities inside the JWT token.
	 * <p/>
	 * This attribute will help later to recreate an authentication for the User using this token.
	 */
	String AUTHORITIES_CLAIM_KEY = "authorities";

	/**
	 * The key for the JWT token claim containing the identity of the end-user (also called
	 * "principal").
	 */
	String PRINCIPAL_CLAIM_KEY = "sub";

	/**
	 * Generate a JWT token.
	 *
	 * @return a JWT formatted string.
	 */
	String getToken();

	/**
	 * Generate a token associated to a specific user.
	 *
	 * @param userId unique id of the user.
	 * @param roles if no specific role restriction are required, please provide empty Collection of
	 *     roles.
	 * @return a generated token.
	 */
	String getToken(String userId, Collection<String> roles);
}
