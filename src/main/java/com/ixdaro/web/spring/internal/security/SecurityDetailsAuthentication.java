package com.ixdaro.web.spring.internal.security;

import com.ixdaro.tech.core.api.security.ISecurityDetails;

import java.util.Collection;
import java.util.Objects;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * {@link Authentication} made from the {@link ISecurityDetails} set on the current thread by the
 * security facade, keeping the authentication it replaces so that clearing the details restores it.
 */
public final class SecurityDetailsAuthentication implements Authentication {

  private static final long serialVersionUID = 1L;

  /** The details set on the thread. */
  private final ISecurityDetails securityDetails;

  /** The authentication of the thread before the details were set, possibly {@code null}. */
  private final Authentication previousAuthentication;

  /**
   * @param securityDetails the details set on the thread
   * @param previousAuthentication the authentication they replace, possibly {@code null}
   */
  public SecurityDetailsAuthentication(
      final ISecurityDetails securityDetails, final Authentication previousAuthentication) {
    // The details are required, but the previous authentication may be null when the thread had
    // none.
    this.securityDetails = Objects.requireNonNull(securityDetails, "securityDetails");
    this.previousAuthentication = previousAuthentication;
  }

  public ISecurityDetails getSecurityDetails() {
    return securityDetails;
  }

  public Authentication getPreviousAuthentication() {
    return previousAuthentication;
  }

  @Override
  public String getName() {
    return securityDetails.getUserName();
  }

  @Override
  public Collection<? extends GrantedAuthority> getAuthorities() {
    // The list is rebuilt from the details on every call.
    return AuthorityUtils.createAuthorityList(securityDetails.getGrantedAuthorities());
  }

  /** The credentials of the replaced authentication, which stand for the same user. */
  @Override
  public Object getCredentials() {
    // Null when the thread had no authentication before the details were set.
    return previousAuthentication != null ? previousAuthentication.getCredentials() : null;
  }

  @Override
  public Object getDetails() {
    return securityDetails;
  }

  @Override
  public Object getPrincipal() {
    return securityDetails.getUserName();
  }

  @Override
  public boolean isAuthenticated() {
    return true;
  }

  @Override
  public void setAuthenticated(final boolean isAuthenticated) {
    // Setting true does nothing; setting false throws, so this authentication can never be marked
    // unauthenticated.
    if (isAuthenticated != isAuthenticated()) {
      throw new IllegalArgumentException("The authentication of security details cannot be changed");
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + securityDetails + "]";
  }
}
