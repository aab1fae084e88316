package com.ixdaro.tech.core.internal.security;

import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;

import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

/**
 * An {@link ISecurityFacade} that impersonates a predefined user.
 *
 * <p>Warning: when using this implementation, anyone with access to the Java instance will have
 * full access to the platform, for instance when the user cannot be identified.
 */
public final class ImpersonatingSecurityFacade implements ISecurityFacade {

  /**
   * Built once in the constructor, so every caller sees the same user and authorities whatever the
   * thread or request.
   */
  private final ISecurityDetails securityDetails;

  @Builder
  private ImpersonatingSecurityFacade(
      @NonNull String username, Set<String> authorities, boolean anonymous) {
    securityDetails =
        new ImpersonatingSecurityDetails(
            username, Set.copyOf(Objects.requireNonNullElse(authorities, Set.of())), anonymous);
  }

  @Override
  public ISecurityDetails snapshotSecurityDetails() {
    return securityDetails;
  }

  /**
   * Ignored so the predefined user can never be replaced by a caller.
   */
  @Override
  public void setSecurityDetails(ISecurityDetails securityDetails) {
    // Impersonating the user, so do nothing
  }

  @Override
  public void clearSecurityDetails() {
    // We cannot clear the user
  }

  @AllArgsConstructor
  private static class ImpersonatingSecurityDetails implements ISecurityDetails {

    private static final long serialVersionUID = 1L;
    private final String username;
    private final Set<String> authorities;
    private final boolean anonymous;

    @Override
    public String getUserName() {
      return username;
    }

    @Override
    public boolean isAnonymous() {
      return anonymous;
    }

    @Override
    public Set<String> getGrantedAuthorities() {
      return authorities;
    }
  }
}
