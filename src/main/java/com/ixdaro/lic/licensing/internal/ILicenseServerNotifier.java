package com.ixdaro.lic.licensing.internal;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Optional;

/**
 * Abstraction of {@link LicenseServerNotifier} to allow for mocking.
 */
interface ILicenseServerNotifier {
	/**
	 * Notify the license server of the hit.
	 *
	 * @return A message if something went wrong.
	 * @throws IOException In case of I/O error.
	 * @throws RecoverableLicensingException In case of error on license server possibly known to the user.
	 * @throws GeneralSecurityException In case of error related to signature with the private key.
	 */
	Optional<String> notifyUsage() throws IOException, RecoverableLicensingException, GeneralSecurityException;

	/**
	 * Sets the session id to {@code null}, forcing the next usage report to be a full report with {@link IxdaRoLicense} properties.
	 */
	void refreshSessionId();
}
