package com.ixdaro.tech.core.api.security;

import com.ixdaro.tech.core.api.exceptions.IxdaRoSecurityException;

import jakarta.annotation.Nullable;

/** Facade interface to an implementation of a security framework. */
public interface ISecurityFacade {

  /**
   * Snapshot of the current security context allowing the security to be restored at a later time
   * by the caller by calling {@linkplain #setSecurityDetails} .
   *
   * <p>Null for none, or if the security framework doesn't support this.
   */
  @Nullable
  ISecurityDetails snapshotSecurityDetails() throws IxdaRoSecurityException;

  /**
   * Restores the given {@link ISecurityDetails}.
   *
   * @param previousSecurity Security details.
   */
  void setSecurityDetails(ISecurityDetails previousSecurity) throws IxdaRoSecurityException;

  /**
   * Takes no argument and declares no IxdaRoSecurityException, unlike the two methods above.
   */
  void clearSecurityDetails();
}
