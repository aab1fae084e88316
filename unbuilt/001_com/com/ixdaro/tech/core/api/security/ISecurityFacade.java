package com.ixdaro.tech.core.api.security;

import com.ixdaro.tech.core.api.exceptions.IxdaRoSecurityException;

import org.jspecify.annotations.Nullable;

/**
 * Defines SecurityContext operations required to keep identity.
 */
public interface ISecurityFacade {
	
	/**
	 * Returns a snapshot of the current security details.
	 *
	 * @return user details
	 *
	 * @throws IxdaRoSecurityException
	 *             - in case of errors
	 */
	@Nullable
	ISecurityDetails snapshotSecurityDetails() throws IxdaRoSecurityException;

	/**
	 * Sets the security details.
	 *
	 * @param securityDetails
	 *            the security details
	 * @throws IxdaRoSecurityException
	 *             - in case of errors
	 */
	void setSecurityDetails(ISecurityDetails securityDetails) throws IxdaRoSecurityException;

	/**
	 * Clear the security details.
	 */
	void clearSecurityDetails();
}
