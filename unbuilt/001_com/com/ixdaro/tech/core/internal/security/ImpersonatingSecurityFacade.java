/*
 * Serves one fixed security identity, built once from a username, authorities and an anonymous
 * flag. The snapshot method hands back the same details object on every call. The set and clear
 * calls leave that identity unchanged, so callers cannot alter the context.
 */
package com.ixdaro.tech.core.internal.security;

import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;

import java.util.Objects;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Implementation of {@link ISecurityFacade} that provides invariant ISecurityDetails and prevents
 * any change in the security context.
 */
public final class ImpersonatingSecurityFacade implements ISecurityFacade {

    private final ISecurityDetails securityDetails;

    @Builder
    private ImpersonatingSecurityFacade(
            final @NonNull String username,
            final Set<String> authorities,
            final boolean anonymous
    ) {
        // Null authorities become an empty set. Set.copyOf takes an unmodifiable copy, so later
        // changes to the caller's set are not seen, and a null element in it throws.
        this.securityDetails = new ImpersonatingSecurityDetails(
                username,
                Set.copyOf(Objects.requireNonNullElse(authorities, Set.of())),
                anonymous
        );
    }

    @Override
    public ISecurityDetails snapshotSecurityDetails() {
        // No copy is made; each caller shares this one immutable details object.
        return this.securityDetails;
    }

    @Override
    public void setSecurityDetails(ISecurityDetails securityDetails) {
        //Do nothing for ImpersonatingSecurity
    }

    @Override
    public void clearSecurityDetails() {
        //Do nothing for ImpersonatingSecurity
    }

    @RequiredArgsConstructor
    private static class ImpersonatingSecurityDetails implements ISecurityDetails {

        private static final long serialVersionUID = 60200L;
        private final String username;
        private final Set<String> authorities;
        private final boolean anonymous;

        @Override
        public String getUserName() {
            return this.username;
        }

        @Override
        public boolean isAnonymous() {
            return this.anonymous;
        }

        @Override
        public Set<String> getGrantedAuthorities() {
            return this.authorities;
        }
    }
}
