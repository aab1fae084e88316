package com.ixdaro.web.spring.internal.jwt;

import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.web.spring.api.security.IJwtAuthentication;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * {@link org.springframework.security.core.Authentication} that supports JWT entrance.
 */
public class JwtAuthentication extends AbstractAuthenticationToken implements IJwtAuthentication {

	private static final long serialVersionUID = 6663478676676681733L;
	/** Cache a function to extract the principal (once) per principal claim key. */
	protected static final ConcurrentMap<String, Function<? super JWTClaimsSet, ?>> PRINCIPAL_CACHE =
		new ConcurrentHashMap<>();
	/**
	 * Cache a function to extract the authorities (once) per authorities claim key.
	 */
	protected static final ConcurrentMap<String, Function<? super JWTClaimsSet, Collection<? extends GrantedAuthority>>> AUTHORITIES_CACHE =
		new ConcurrentHashMap<>();

	/** The JWT. */
	protected transient JWT jwt;

	/** The JWT claims. */
	protected transient JWTClaimsSet claims;

	/** The principal serialized claim key. */
	protected String principalClaimKey;

	/**
	 * Non-trusted JWT authentication built from a serialized token and claims
	 * mappings.
	 * <p>
	 * Not granted any {@link GrantedAuthority} and not authenticated at creation,
	 * consider then to call to
	 * {@link #JwtAuthentication(JWT, boolean, String, String) the other constructor} to
	 * build at trusted JWT authentication.
	 * 
	 * @param jwt                  the serialized server-side container
	 * @param principalClaimKey    the serialized claim key for principal
	 *                             extraction
	 * @param authoritiesClaimsKey the serialized claim key for granted authorities
	 *                             extraction
	 * @throws ParseException if the JWT could not be parsed
	 */
	public JwtAuthentication(String jwt, String principalClaimKey, String authoritiesClaimsKey)
	throws ParseException {
		this(JWTParser.parse(jwt), principalClaimKey, authoritiesClaimsKey);
	}

	/**
	 * Non-trusted JWT authentication built from a parsed token and claims mappings.
	 * <p>
	 * Not granted any {@link GrantedAuthority} and not authenticated at creation,
	 * consider then to call to
	 * {@link #JwtAuthentication(JWT, boolean, String, String) the other constructor} to
	 * build at trusted JWT authentication.
	 * 
	 * @param jwt                  the server-side container
	 * @param principalClaimKey    the serialized claim key for principal
	 *                             extraction
	 * @param authoritiesClaimsKey the serialized claim key for granted authorities
	 *                             extraction
	 * @throws ParseException if the JWT could not be parsed
	 */
	public JwtAuthentication(JWT jwt, String principalClaimKey, String authoritiesClaimsKey)
	throws ParseException {
		this(jwt, jwt.getJWTClaimsSet(), false, principalClaimKey, authoritiesClaimsKey);
	}

	/**
	 * Trusted JWT authentication built from a parsed token and claims mappings.
	 * 
	 * @param jwt                  the server-side container
	 * @param isAuthenticated      if the token is trusted
	 * @param principalClaimKey    the serialized claim key for principal
	 *                             extraction
	 * @param authoritiesClaimsKey the serialized claim key for granted authorities
	 *                             extraction
	 * @throws ParseException if the JWT could not be parsed
	 */
	public JwtAuthentication(
		JWT jwt, boolean isAuthenticated, String principalClaimKey, String authoritiesClaimsKey)
	throws ParseException {
		this(jwt, jwt.getJWTClaimsSet(), isAuthenticated, principalClaimKey, authoritiesClaimsKey);
	}

	/**
	 * Protected full constructor taking already extracted claims.
	 * 
	 * @param jwt                  the JWT entrance
	 * @param claims               the claims
	 * @param isAuthenticated      if the token is trusted
	 * @param principalClaimKey    the serialized claim key for principal
	 * @param authoritiesClaimsKey the serialized claim key for granted authorities
	 */
	protected JwtAuthentication(
		JWT jwt,
		JWTClaimsSet claims,
		boolean isAuthenticated,
		String principalClaimKey,
		String authoritiesClaimsKey) {
		// Authorities are resolved from the claims before any field is set, because the superclass
		// constructor takes them; a missing authorities claim yields null, which the superclass
		// treats as no authorities.
		super(authoritiesExtractor(authoritiesClaimsKey).apply(claims));
		this.jwt = jwt;
		this.claims = claims;
		// The principal key is required here since getPrincipal and writeObject both use it; a
		// null key fails at construction rather than later.
		this.principalClaimKey = Objects.requireNonNull(principalClaimKey, "principalClaimKey");
		if (isAuthenticated) {
			// Calls the superclass directly because this class's setAuthenticated override rejects
			// true; the constructor is the only path to a trusted token.
			super.setAuthenticated(true);
		} else {
			setAuthenticated(false);
		}
	}

	/**
	 * @return the serialized JWT entrance
	 */
	public JWT getJwt() {
		return jwt;
	}

	/**
	 * @return the JWT claims
	 */
	public JWTClaimsSet getClaims() {
		return this.claims;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns the construction time configuration-mapped claim.
	 * 
	 * @see #JwtAuthentication(JWT, boolean, String, String)
	 */
	@Override
	public Object getPrincipal() {
		return principalExtractor(principalClaimKey).apply(getClaims());
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Returns the serialized JWT.
	 */
	@Override
	public Object getCredentials() {
		if (null == jwt) {
			return null;
		}

		// re-use the parsed string if possible
		final String cred = jwt.getParsedString();
		// The parsed string is the exact original form; serialize is used only when the token was
		// built rather than parsed.
		return null != cred ? cred : jwt.serialize();
	}

	/**
	 * Erases the JWT entrance.
	 */
	@Override
	public void eraseCredentials() {
		// Clears the token only; claims stay, so getPrincipal and getExpirationTime keep working
		// after erasure while getCredentials returns null.
		this.jwt = null;
		super.eraseCredentials();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Allowed set-up is set to {@code false} only to ensure at construction time
	 * the user provided {@link GrantedAuthority} collection.
	 */
	@Override
	public void setAuthenticated(boolean isAuthenticated) {
		// Only false is accepted after construction, so a token can be downgraded but never
		// promoted to trusted by a setter call.
		if (isAuthenticated) {
			throw new IllegalArgumentException("Cannot set this token to trusted - use constructor "
					+ "which takes a GrantedAuthority list instead");
		}
		super.setAuthenticated(false);
	}

	/**
	 * JWT expiration process.
	 * <p>
	 * Retrieves the expiration date of this token.
	 * 
	 * @return the expiration date
	 */
	@Override
	public Date getExpirationTime() {
		return this.claims.getExpirationTime();
	}

	/**
	 * jwt and claims are transient, so state is written by hand: the principal key, a presence
	 * flag plus the token string, then the raw claims map. readObject must read in this same
	 * order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeUTF(this.principalClaimKey);

		Object cred = getCredentials();
		if (null != cred) {
			out.writeBoolean(true);
			// writeUTF rejects strings whose encoded form exceeds 65535 bytes, so very large
			// tokens cannot be serialized this way.
			out.writeUTF(String.valueOf(cred));
		} else {
			out.writeBoolean(false);
		}

		out.writeObject(this.claims.getClaims());
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		this.principalClaimKey = in.readUTF();

		// The flag is false when credentials were erased, so jwt stays null after deserialization
		// in that case.
		if (in.readBoolean()) {
			String token = in.readUTF();
			try {
				this.jwt = JWTParser.parse(token);
			} catch (ParseException e) {
				throw new RuntimeException("Could not deserialize the token", e);
			}
		}

		// rebuild claims set
		Map<String, Object> allClaims = (Map<String, Object>) in.readObject();

		JWTClaimsSet.Builder jwtClaimsSetBuilder = new JWTClaimsSet.Builder();
		for (Map.Entry<String, Object> claim : allClaims.entrySet()) {
			jwtClaimsSetBuilder.claim(claim.getKey(), claim.getValue());
		}
		JWTClaimsSet set = jwtClaimsSetBuilder.build();
		this.claims = set;
	}

	/**
	 * Handy function to extract the principal from a serialized JWT claims container
	 * as configured.
	 * 
	 * @param principalClaimKey the serialized claim key for principal extraction
	 * @return a function that extracts the principal for a claims container
	 */
	protected static Function<? super JWTClaimsSet, ?> principalExtractor(String principalClaimKey) {
		// One extractor per distinct key is kept for the process lifetime; the cache is never
		// cleared, so it grows with the number of distinct keys used.
		return PRINCIPAL_CACHE.computeIfAbsent(principalClaimKey, key -> {
			final IProperty p = new Property(key);
			return c -> p.getValue(c.getClaims());
		});
	}

	/**
	 * Handy function to extract the granted authorities from a JWT claims container
	 * as configured.
	 * 
	 * @param authoritiesClaimKey the serialized claim key corresponding to granted
	 *                            authorities
	 * @return a function that extracts the granted authorities for a JWT claims
	 *         container
	 */
	protected static Function<? super JWTClaimsSet, Collection<? extends GrantedAuthority>>
	authoritiesExtractor(String authoritiesClaimKey) {
		return AUTHORITIES_CACHE.computeIfAbsent(authoritiesClaimKey, key -> {
			final IProperty p = new Property(key);
			return c -> {

				@SuppressWarnings("unchecked")
				final List<Object> authorities = (List<Object>) p.getValue(c.getClaims());
				// A missing authorities claim gives null, not an empty list; callers pass this
				// straight to the superclass.
				if (null == authorities) {
					return null;
				}

				// The claim must be a list; each element is turned into an authority through its
				// toString form, so non-string entries still map.
				return authorities
					.stream()
					// convert each element to its string form
					.map(Object::toString)
					.map(SimpleGrantedAuthority::new)
					.collect(Collectors.toList());
			};
		});
	}

}
