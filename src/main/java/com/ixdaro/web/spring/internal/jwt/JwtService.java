package com.ixdaro.web.spring.internal.jwt;

import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.security.IAuthorityComparator;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.web.spring.api.jwt.IJwtService;
import com.nimbusds.jose.crypto.RSASSASigner;

import java.security.interfaces.RSAPrivateKey;
import java.util.Collection;

import lombok.Builder;

/**
 * An implementation of the {@link IJwtService} that can create and sign JWTs.
 */
public class JwtService implements IJwtService {

	/** Inner JWT Service. */
	private final IJwtService service;

	/**
	 * Creates and signs JWTs.
	 *
	 * @param securityFacade        the security facade for tokens generation
	 * @param authorityComparator   the comparator used to sort authorities in
	 *                              the token
	 * @param privateKey            the RSA private key used for signing
	 * @param expiration            the token expiration timeout, in seconds
	 * @param issuer                the created token issuer claim
	 */
	@Builder
	public JwtService(
		ISecurityFacade securityFacade,
		IAuthorityComparator authorityComparator,
		RSAPrivateKey privateKey,
		int expiration,
		String issuer) {

		// The signer is built from the key here, so an unsuitable private key fails at
		// construction, not on first token request.
		this.service =
			new SignedJwtService(
				securityFacade,
				authorityComparator,
				new RSASSASigner(privateKey),
				issuer,
				expiration);
	}

	@Override
	public String getToken() {
		return service.getToken();
	}

	@Override
	public String getToken(String username, Collection<String> authorities) {
		return service.getToken(username, authorities);
	}

	/** Builder with default values for the security facade and the issuer. */
	public static class JwtServiceBuilder {

		/**
		 * Lombok fills in the rest of this builder; these initial values become the defaults when
		 * the builder setters are not called. expiration defaults to 0 seconds, giving tokens that
		 * expire at their issue time.
		 */
		ISecurityFacade securityFacade = Registry.create(ISecurityFacade.class);

		IAuthorityComparator authorityComparator;

		RSAPrivateKey privateKey;

		int expiration;

		String issuer = "ixdaro";
	}
}
