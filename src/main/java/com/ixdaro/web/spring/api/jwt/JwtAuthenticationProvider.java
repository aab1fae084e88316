package com.ixdaro.web.spring.api.jwt;

import com.ixdaro.web.spring.internal.jwt.JwtAuthentication;
import com.ixdaro.web.spring.private_.jwt.RuntimeParseException;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import lombok.Builder;
import lombok.NonNull;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserCache;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.cache.NullUserCache;
import org.springframework.util.Assert;

/**
 * {@link AuthenticationProvider} capable of accepting and verifying JSON Web Tokens (JWTs).
 *
 * <p>Only JWT protected and signed by a RSA algorithm are granted as valid input.
 * Those should be provided with the corresponding public key.
 *
 * <p>In order to check that (and how) the bearer is allowed access, we will need an implementation
 * of the {@link UserDetailsService UserDetailsService interface}. To disable the verification
 * of the user, one should not inject any implementation of this interface.
 */
public final class JwtAuthenticationProvider implements AuthenticationProvider, InitializingBean {

  /** The basic logger of this class. */
  private static final Logger LOGGER = Logger.getLogger(JwtAuthenticationProvider.class.getName());

  /** Verifies the signature of JWS signed with a RSA algorithm. */
  private final JWSVerifier verifier;
  /** The service that retrieves the details of the users. Can be {@code null}. */
  private final UserDetailsService userDetailsService;

  /** Claim holding the authorities of the end-user. */
  private final String authoritiesClaimKey;
  /** Claim holding the identity of the end-user. */
  private final String principalClaimKey;

  /**
   * Checks run on the details of the user bearing the token.
   * <p/>
   * Only used when an implementation of {@link UserDetailsService} is provided.
   */
  private UserDetailsChecker authenticationChecks = new AccountStatusUserDetailsChecker();
  /** When checking the user, records which users are already known as valid by this provider. */
  private UserCache userCache = new NullUserCache();
  /**
   * Decides if the provider fails when the authorities of the user from the
   * {@link UserDetailsService} differ from those transferred inside the JWT.
   * <p/>
   * By default, this validation is not enforced.
   */
  private boolean failOnDifferentAuthorities = false;

  /**
   * Default constructor.
   *
   * @param publicKey              the public key associated with the private one used to sign the
   *                               JWT
   * @param userDetailsService     a source of user data. Can be {@code null}
   * @param principalClaimKey      the claim key to be used to get the user-name of the end-user
   * @param authoritiesClaimKey    the claim key to be used to get the authorities associated with
   *                               the
   *                               end-user
   */
  @Builder
  private JwtAuthenticationProvider(
      final RSAPublicKey publicKey,
      final UserDetailsService userDetailsService,
      @NonNull final String principalClaimKey,
      @NonNull final String authoritiesClaimKey) {
    this.userDetailsService = userDetailsService;
    this.principalClaimKey = principalClaimKey;
    this.authoritiesClaimKey = authoritiesClaimKey;
    // The verifier only checks RSA signatures, so a token signed with any other algorithm family
    // fails signature validation.
    this.verifier = new RSASSAVerifier(publicKey);
  }

  /**
   * Handles a valid JWS token.
   *
   * @param jwt the token
   * @throws AuthenticationException if it turns out the token is not allowed to be used
   */
  private void onSignedToken(final SignedJWT jwt) throws AuthenticationException {
    try {
      // A false result and an exception both end in the same bad credentials error, so callers
      // cannot tell a wrong key from a malformed signature.
      if (!jwt.verify(this.verifier)) {
        throw new BadCredentialsException("Signature validation failed");
      }
    } catch (final JOSEException e) {
      throw new BadCredentialsException("Signature validation failed", e);
    }
  }

  @Override
  public boolean supports(final Class<?> authentication) {
    // Only JwtAuthentication and its subclasses reach this provider, which is why authenticate can
    // cast without checking.
    return JwtAuthentication.class.isAssignableFrom(authentication);
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // With a user service, the cache and checker set through the setters must not be null; without
    // one, comparing authorities would have no local side and is refused at startup.
    if (null != this.userDetailsService) {
      Assert.notNull(this.userCache, "A user cache must be set");
      Assert.notNull(this.authenticationChecks, "A UserDetailsChecker must be set");
    } else {
      Assert.isTrue(
          !this.failOnDifferentAuthorities,
          "Cannot 'failOnDifferentAuthorities' when there is no" + " UserDetailsService");
    }
  }

  /**
   * Creates a new JwtAuthentication after proving that the given JWT is usable.
   *
   * @param jwt the JWT to transform
   * @return a verified authentication
   * @throws ParseException if the claim set cannot be retrieved
   */
  private JwtAuthentication parseToAuthenticate(final JWT jwt) throws ParseException {
    return new JwtAuthentication(jwt, true, this.principalClaimKey, this.authoritiesClaimKey);
  }

  /**
   * Wraps a {@link ParseException} into a {@link BadCredentialsException}.
   *
   * @param e The exception to wrap
   * @return A new bad credentials exception
   */
  private BadCredentialsException wrapParseException(final ParseException e) {
    return new BadCredentialsException("Failed to create a trusted token", e);
  }

  @Override
  public Authentication authenticate(final Authentication authentication)
      throws AuthenticationException {
    // The cast relies on supports having been consulted by the caller first.
    final JwtAuthentication auth = (JwtAuthentication) authentication;
    // a. Check the claims / signature / encryption
    check(auth);
    // b. Parse the resulting JWT once again to have the authentication object
    try {
      // The token is parsed a second time and marked as authenticated only after every check has
      // passed, so an exception above never yields a trusted authentication.
      return parseToAuthenticate(auth.getJwt());
    } catch (final ParseException e) {
      throw wrapParseException(e);
    } catch (final RuntimeParseException e) {
      // The runtime wrapper is expected to carry a ParseException as its cause; unwrapping it
      // gives both parse failures the same bad credentials result.
      throw wrapParseException((ParseException) e.getCause());
    }
  }

  /**
   * Checks the provided authentication.
   *
   * @param auth the authentication object to test
   * @throws AuthenticationException if the given authentication doesn't match with the expected
   *                                 account or a security verification fails
   */
  private void check(final JwtAuthentication auth) throws AuthenticationException {
    // Common checks of the JWT
    preCheck(auth);

    // Specific checks of the JWT
    final JWT jwt = auth.getJwt();
    // Dispatch is on the concrete token class; plain and encrypted tokens always end in an
    // unsupported operation error, so only signed tokens can pass.
    if (jwt instanceof PlainJWT plainJwt) {
      onPlainToken(plainJwt);
    } else if (jwt instanceof SignedJWT signedJwt) {
      onSignedToken(signedJwt);
    } else if (jwt instanceof EncryptedJWT encryptedJwt) {
      onEncryptedToken(encryptedJwt);
    } else {
      // Any other JWT subtype is rejected instead of being let through unchecked.
      throw new BadCredentialsException("Unsupported token's class: " + jwt.getClass().getName());
    }

    // Check of the associated user
    checkUser(auth);
  }

  /**
   * Checks the {@link UserDetails} corresponding to the user from the provided authentication.
   *
   * @param authentication the user's authentication
   * @throws AuthenticationException if the data of this user in the database does not allow the use
   *                                 of the given JWT
   */
  private void checkUser(final JwtAuthentication authentication) throws AuthenticationException {
    // No verification of the user without a UserDetailsService
    if (null == this.userDetailsService) {
      // Without a user service the token alone decides access, and neither account status nor
      // authorities are looked at.
      return;
    }

    // Get the user information, or run the process of retrieving it
    final String username = authentication.getName();
    // The cache defaults to one that never holds anything, so by default every request loads the
    // user from the service.
    UserDetails user = this.userCache.getUserFromCache(username);
    boolean cacheWasUsed;
    if (null == user) {
      cacheWasUsed = false;
      user = this.userDetailsService.loadUserByUsername(username);
      // This only runs with assertions enabled; otherwise a null user fails later inside the
      // checks.
      assert null != user : username;
    } else {
      cacheWasUsed = true;
    }

    // Proceed with the user checks
    try {
      doCheckUser(user, authentication);
    } catch (final AuthenticationException e) {
      // A failure on freshly loaded data is final; a failure on cached data may only come from
      // stale data and gets one retry.
      if (!cacheWasUsed) {
        throw e;
      }
      // There was a problem, so try again after checking
      // we're using latest data (i.e. not from the cache)
      cacheWasUsed = false;
      // The stale entry is evicted before reloading so that a second failure does not leave it in
      // the cache.
      this.userCache.removeUserFromCache(username);
      user = this.userDetailsService.loadUserByUsername(username);
      assert null != user : username;
      // A failure on this second attempt propagates and nothing is cached.
      doCheckUser(user, authentication);
    }

    // Cache the user to do not recall the UserDetailsService next time
    if (!cacheWasUsed) {
      // Only users loaded from the service and passing every check are cached, so cached entries
      // have always been valid at least once.
      this.userCache.putUserInCache(user);
    }
  }

  /**
   * Checks that the user's authentication from the JWT and his authentication from the database
   * match.
   *
   * @param user           the user's account data
   * @param authentication the current authentication
   * @throws AuthenticationException if the user is not valid, maybe whether his cache is
   *                                 expired, or whether his authorities have changed in database
   */
  private void doCheckUser(final UserDetails user, final JwtAuthentication authentication)
      throws AuthenticationException {
    // Account status is checked before authorities, so a locked or disabled user fails whatever
    // its roles.
    this.authenticationChecks.check(user);
    checkUserAuthorities(user, authentication);
    // No match about a password
  }

  /**
   * Checks that the authorities informed in database are the same than the one of the
   * authentication from the JWT.
   *
   * @param user           the user's account data
   * @param authentication the current authentication
   * @throws AuthenticationException when the authorities for this user have changed at the local
   *                                 level
   */
  private void checkUserAuthorities(
      final UserDetails user, final JwtAuthentication authentication)
      throws AuthenticationException {
    // Off by default; startup only allows turning it on when a user service exists.
    if (!this.failOnDifferentAuthorities) {
      return;
    }

    // Both sides become sets so order and duplicates are ignored; for example the list [A, B, A]
    // matches [B, A].
    final Set<GrantedAuthority> local = new HashSet<>(user.getAuthorities());
    final Set<GrantedAuthority> fromToken = new HashSet<>(authentication.getAuthorities());
    if (!local.equals(fromToken)) {
      final String msg =
          "The local authorities ("
              + local
              + ") of the user '"
              + user.getUsername()
              + "' are not the same than"
              + " the ones in the JWT ("
              + fromToken
              + ')';
      // The message names the user and both authority sets, and the same text goes into the log
      // and the exception.
      LOGGER.warning(msg);
      throw new BadCredentialsException(msg);
    }
  }

  /**
   * Called before {@link #onEncryptedToken(EncryptedJWT)},
   * {@link #onSignedToken(SignedJWT)} or {@link #onPlainToken(PlainJWT)} to
   * check the well supportness of the token.
   * <p/>
   * Implements "5.2 Claims Validation" of
   * {@link <a href="https://www.rfc-editor.org/rfc/rfc7519.html#section-5.2">RFC 7519</a>} with
   * respect to only:
   * <li> the expiration
   * <li> the not-before value of the claim set
   *
   * @param auth the token to validate
   * @throws AuthenticationException if a violation of any rule is spotted
   */
  private void preCheck(final JwtAuthentication auth) throws AuthenticationException {
    // Call this once, not every time one wants to use it, in particular when debugging...
    final var referenceTime = new Date();

    // ==> Technical validation of the expiration
    final JWTClaimsSet claims = auth.getClaims();
    // The expiration is mandatory and must not be in the past
    final var expirationTime = claims.getExpirationTime();
    // Expiry and not-before are both required; a token missing either is rejected, which is
    // stricter than the optional claims of the JWT standard.
    if (null == expirationTime || expirationTime.before(referenceTime)) {
      throw new BadCredentialsException("The token is expired");
    }

    // The not-before time is mandatory and must not be in the future
    final var notBeforeTime = claims.getNotBeforeTime();
    // Both checks use one reference time with no clock skew allowance, so a token issued a moment
    // ahead of this server's clock is refused.
    if (null == notBeforeTime || notBeforeTime.after(referenceTime)) {
      throw new BadCredentialsException("NotBeforeTime is after current time");
    }
  }

  /**
   * Checks the plain JWT is allowed.
   *
   * @param jwt the JWT to check
   * @throws UnsupportedOperationException when unsecured but un-encrypted tokens are blocked for
   *                                       security reasons
   * @throws AuthenticationException       if it turns out the token is not allowed to be used
   */
  @SuppressWarnings("unused")
  private void onPlainToken(final PlainJWT jwt)
      throws UnsupportedOperationException, AuthenticationException {
    // This is an unchecked non-authentication exception, so it escapes authenticate unwrapped
    // instead of becoming bad credentials.
    throw new UnsupportedOperationException("Unsecured plain tokens are not supported");
  }

  /**
   * Handles a valid JWE token.
   *
   * @param jwt the JWT to peculiarly check
   * @throws AuthenticationException       if it is impossible or not allowed to parse the token
   *                                       with the given information
   * @throws UnsupportedOperationException if this type of token is currently not supported by this
   *                                       object
   */
  @SuppressWarnings("unused")
  private void onEncryptedToken(final EncryptedJWT jwt)
      throws UnsupportedOperationException, AuthenticationException {
    // As with plain tokens, this error is not an authentication exception and escapes authenticate
    // as it is.
    throw new UnsupportedOperationException("Unsupported token type: EncryptedJWT");
  }

  /**
   * Sets the {@link UserCache} to be used.
   *
   * @param userCache The cache of user details to use
   */
  public void setUserCache(final UserCache userCache) {
    // A null cache is only caught by afterPropertiesSet, and only when a user service is present.
    this.userCache = userCache;
  }

  /**
   * Sets whether this <tt>AuthenticationProvider</tt> should fail if the
   * the authorities of the user do not match the local ones from the user details.
   *
   * @param enable whether to active this check, or not (default)
   */
  public void setFailOnDifferentAuthorities(final boolean enable) {
    // Turning this on without a user service fails at startup, not at this call.
    this.failOnDifferentAuthorities = enable;
  }
}
