package com.ixdaro.web.spring.internal.security;

import com.ixdaro.tech.core.api.exceptions.IxdaRoSecurityException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/** Utility class for Spring security. */
public class SecurityUtil {
  /**
   * Static helpers only; never instantiated.
   */
  private SecurityUtil() {}

  /**
   * Get the roles (as strings) for the given GrantedAuthority list.
   *
   * @param grantedAuthorities list of GrantedAuthority (can be retrieved from the
   *     SecurityContextHolder as grantedAuthorities after authentication)
   * @return the list of roles (as string)
   * @throws IxdaRoSecurityException if the given list is null
   */
  public static Set<String> getGrantedRoles(
      Collection<? extends GrantedAuthority> grantedAuthorities)
      throws IxdaRoSecurityException {
    // Only null is rejected. An empty collection gives an empty set.
    if (grantedAuthorities == null) {
      throw new IxdaRoSecurityException("grantedAuthorities is null");
    }
    // Duplicate authority strings collapse into one entry. A null authority string is kept as a
    // null element.
    Set<String> r = new HashSet<>(grantedAuthorities.size());
    for (GrantedAuthority authority : grantedAuthorities) {
      r.add(authority.getAuthority());
    }
    return r;
  }

  /**
   * Is the given Authentication representing an anonymous request?
   *
   * @param authentication The authentication of the client
   * @return true if the client is anonymous
   */
  public static boolean isAnonymous(Authentication authentication) {
    // Subclasses of AnonymousAuthenticationToken also count as anonymous. A null authentication
    // throws NullPointerException.
    return AnonymousAuthenticationToken.class.isAssignableFrom(authentication.getClass());
  }
}
