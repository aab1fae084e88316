package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;

import java.util.Collections;
import java.util.Set;

/**
 * Base class for health events that occur in an authenticated context, providing user and role
 * information from the current security context.
 *
 */
public abstract class AAuthenticatedHealthEvent extends AHealthEvent {

  /**
   * Security facade for accessing current user authentication details.
   */
  protected static final ISecurityFacade SECURITY_FACADE =
		  Registry.create(ISecurityFacade.class);

  /**
   * The username of the authenticated user at the time the event was created.
   */
  protected final String userName;

  /**
   * The set of role names granted to the authenticated user at the time the event was created.
   */
  protected final Set<String> roles;

  /**
   * The user and roles are captured once at construction time, in the constructing thread's
   * security context.
   */
  protected AAuthenticatedHealthEvent() {
	ISecurityDetails securityDetails = SECURITY_FACADE.snapshotSecurityDetails();
	if (securityDetails != null) {
		this.userName = securityDetails.getUserName();
		this.roles = securityDetails.getGrantedAuthorities();
	} else {
		// With no security details, a placeholder name and an empty, unmodifiable role set are
		// used instead of null.
		this.userName = "NO_USER";
		this.roles = Collections.emptySet();
	}
  }

  public String getUserName() {
    return this.userName;
  }

  public Set<String> getRoles() {
    return this.roles;
  }
}
