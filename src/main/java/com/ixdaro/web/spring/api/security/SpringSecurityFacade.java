/*
 * Bridges the thread's Spring security context and the ISecurityDetails abstraction. Reads turn
 * the current Authentication into details, either unwrapping a SecurityDetailsAuthentication or
 * building details from the name, roles and anonymity. setSecurityDetails wraps the current
 * authentication in a SecurityDetailsAuthentication that remembers the one it replaced.
 * clearSecurityDetails puts that replaced authentication back. Calls should come in set/clear
 * pairs on the same thread, since clearing a plain Spring authentication throws.
 */
package com.ixdaro.web.spring.api.security;

import com.ixdaro.tech.core.api.exceptions.IxdaRoSecurityException;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.core.api.security.SecurityDetails;
import com.ixdaro.web.spring.internal.security.SecurityDetailsAuthentication;
import com.ixdaro.web.spring.internal.security.SecurityUtil;

import java.util.Collections;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Spring implementation of the data security facade {@link ISecurityFacade}.
 *
 */
public final class SpringSecurityFacade implements ISecurityFacade {

  /**
   * Retrieve the current Spring authentication.
   *
   * @return the current authentication
   */
  public static Authentication getCurrentAuthentication() {
    return SecurityContextHolder.getContext().getAuthentication();
  }

  /**
   * A null authentication gives null details. A wrapper returns its stored details unchanged. Any
   * other authentication gets new details built from its name, granted roles and anonymity.
   */
  private ISecurityDetails getSecurityDetails(Authentication auth) {
    if (null == auth) {
      return null;
    } else if (auth instanceof SecurityDetailsAuthentication securityDetailsAuthentication) {
      return securityDetailsAuthentication.getSecurityDetails();
    }
    return new SecurityDetails(getUserName(auth), getGrantedRoles(auth), isAnonymous(auth));
  }

  /**
   * Whether the provided authentication is anonymous.
   *
   * @param authentication The current authentication
   * @return <code>true</code> if the given authentication is anonymous
   */
  public static boolean isAnonymous(Authentication authentication) {
    // An authentication counts as anonymous if SecurityUtil says so, or if it wraps details
    // flagged anonymous.
    if (SecurityUtil.isAnonymous(authentication)) {
      return true;
    }
    if (authentication instanceof SecurityDetailsAuthentication securityDetailsAuthentication) {
      return securityDetailsAuthentication.getSecurityDetails().isAnonymous();
    }
    return false;
  }

  private String getUserName(Authentication currentAuthentication) {
    if (currentAuthentication == null) {
      return null;
    }
    return currentAuthentication.getName();
  }

  public String getUserName() throws IxdaRoSecurityException {
    final Authentication currentAuthentication = getCurrentAuthentication();
    return currentAuthentication != null ? getUserName(currentAuthentication) : null;
  }

  private Set<String> getGrantedRoles(Authentication currentAuthentication)
      throws IxdaRoSecurityException {
    if (currentAuthentication == null) {
      return Collections.emptySet();
    }
    return SecurityUtil.getGrantedRoles(currentAuthentication.getAuthorities());
  }

  /**
   * With no current authentication, this returns an empty set rather than null.
   */
  public Set<String> getGrantedRoles() throws IxdaRoSecurityException {
    final Authentication currentAuthentication = getCurrentAuthentication();
    return currentAuthentication != null
        ? getGrantedRoles(currentAuthentication)
        : Collections.emptySet();
  }

  @Override
  public ISecurityDetails snapshotSecurityDetails() throws IxdaRoSecurityException {
    return getSecurityDetails(getCurrentAuthentication());
  }

  @Override
  public void setSecurityDetails(ISecurityDetails securityDetails) {
    final Authentication currentAuth = getCurrentAuthentication();

    // Check if there is an existing authentication
    final ISecurityDetails currentDetails = getSecurityDetails(currentAuth);
    // Setting is allowed when there is no authentication or when the current details are equal to
    // the new ones, for example when reapplying a snapshot. Different details throw, so the facade
    // never silently replaces a Spring login.
    if (currentDetails != null && !currentDetails.equals(securityDetails)) {
      // If a different authentication exists, it is illegal to override it
      throw new IxdaRoSecurityException(
          "It is illegal to override a Spring-defined authentication. Trying to replace "
              + currentDetails
              + " with "
              + securityDetails);
    }

    // The wrapper keeps currentAuth as its previous authentication, so nested set calls form a
    // chain that clear unwinds one level at a time. For example, set(D) with no authentication
    // gives wrapper(D, null), and clear then restores null.
    final Authentication newAuth = new SecurityDetailsAuthentication(securityDetails, currentAuth);
    SecurityContextHolder.getContext().setAuthentication(newAuth);
  }

  @Override
  public void clearSecurityDetails() {
    final Authentication currentAuth = getCurrentAuthentication();

    // Only authentications installed by setSecurityDetails may be cleared. Having no
    // authentication at all is allowed and leaves the context empty.
    if (currentAuth != null && !(currentAuth instanceof SecurityDetailsAuthentication)) {
      throw new IxdaRoSecurityException(
          "It is illegal to clear a Spring-defined authentication");
    }

    final Authentication previousAuth =
        currentAuth != null
            ? ((SecurityDetailsAuthentication) currentAuth).getPreviousAuthentication()
            : null;

    // If the wrapper had no previous authentication, the context is left with none.
    SecurityContextHolder.getContext().setAuthentication(previousAuth);
  }
}
