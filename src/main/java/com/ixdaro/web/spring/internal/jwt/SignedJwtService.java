package com.ixdaro.web.spring.internal.jwt;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.security.IAuthorityComparator;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.web.spring.api.jwt.IJwtService;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * An implementation of the {@link IJwtService} that can create and sign JWTs.
 */
public final class SignedJwtService implements IJwtService {

	/** Signer to sign tokens. */
	private final JWSSigner signer;

	/** Issuer of tokens */
	private final String issuer;

	/** Expiration of tokens in ms */
	private final long expirationMs;

	/** Security facade for tokens generation */
	private final ISecurityFacade securityFacade;

	/** Authority comparator */
	private final IAuthorityComparator authorityComparator;

	/**
	 * Creates and signs JWTs.
	 *
	 * @param securityFacade        the security facade for tokens generation
	 * @param authorityComparator   the comparator used to sort authorities in
	 *                              the token
	 * @param signer                the signer for signing
	 *                              JWT
	 * @param issuer                the created token issuer claim
	 * @param expirationSeconds     the token expiration timeout
	 */
	public SignedJwtService(
		ISecurityFacade securityFacade,
		IAuthorityComparator authorityComparator,
		JWSSigner signer,
		String issuer,
		int expirationSeconds) {
		this.securityFacade = securityFacade;
		this.authorityComparator = authorityComparator;
		this.issuer = issuer;
		// Seconds are converted once; an int second count cannot overflow long milliseconds, e.g.
		// 3600 gives 3600000.
		this.expirationMs = TimeUnit.SECONDS.toMillis(expirationSeconds);
		this.signer = signer;
	}

	/**
	 * Creates and signs a JWT with an RS512 header.
	 *
	 * @param claimsSet the JWT claims set
	 * @return the JWT
	 */
	private SignedJWT create(JWTClaimsSet claimsSet) {
		// The header is fixed to RS512, so the signer must be an RSA signer able to produce it.
		final SignedJWT token = new SignedJWT(new JWSHeader(JWSAlgorithm.RS512), claimsSet);

		// signature
		try {
			token.sign(signer);
		} catch (JOSEException e) {
			// The subject is used as the exception message, so failures can be traced to the user
			// whose token failed.
			throw new IxdaRoRuntimeException(claimsSet.getSubject(), e);
		}

		return token;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Gets the currently authenticated user token from the security facade.
	 *
	 * @see ISecurityFacade
	 */
	@Override
	public String getToken() {
		final ISecurityDetails details = securityFacade.snapshotSecurityDetails();
		// A null snapshot means no current user, and getToken then returns null instead of a
		// token.
		if (null == details) {
			return null;
		}
		return getToken(details.getUserName(),
				details.getGrantedAuthorities());
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Creates and signs a JWT for the given user.
	 *
	 * @param username    the subject of the JWT
	 * @param authorities the granted authorities of the JWT
	 */
	@Override
	public String getToken(String username, Collection<String> authorities) {
		final JWTClaimsSet.Builder claimsSetBuilder = new JWTClaimsSet.Builder();
		fill(claimsSetBuilder, username, authorities, expirationMs);
		return create(claimsSetBuilder.build()).serialize();
	}

	/** Fill JWT claims set for given username */
	private void fill(JWTClaimsSet.Builder claimsSetBuilder,
		String username,
		Collection<String> authorities,
		long expirationMs
	) {
		// One timestamp feeds issue, not-before and expiration so they stay consistent; e.g. a
		// 3600000 ms expiration ends exactly one hour after issue.
		Date now = new Date();

		// basic claims
		claimsSetBuilder.subject(username);

		// store granted authorities as claims
		final List<String> sortedAuthorities = new ArrayList<>(authorities);
		// Sorting a copy leaves the caller's collection untouched and gives a stable claim order
		// for the same authorities; a null collection fails in the copy.
		Collections.sort(sortedAuthorities, authorityComparator);
		// The claim name must match the authorities key used when tokens are read back into
		// JwtAuthentication.
		claimsSetBuilder.claim("authorities", sortedAuthorities);

		// standard claims
		claimsSetBuilder.issuer(this.issuer);
		claimsSetBuilder.issueTime(now);
		claimsSetBuilder.expirationTime(new Date(now.getTime() + expirationMs));
		// similar to issue time, not accept tokens before that date
		claimsSetBuilder.notBeforeTime(now);
		// adds "jti" with random UUID to enforce token unicity
		claimsSetBuilder.jwtID(UUID.randomUUID().toString());
	}
}
