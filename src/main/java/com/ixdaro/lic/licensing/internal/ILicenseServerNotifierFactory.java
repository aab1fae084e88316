package com.ixdaro.lic.licensing.internal;

import java.security.spec.InvalidKeySpecException;
import java.util.function.Supplier;

/**
 * Abstraction of {@link LicenseServerNotifier#LicenseServerNotifier} constructor to allow for mocking.
 */
interface ILicenseServerNotifierFactory {
	/**
	 * Creates an {@link ILicenseServerNotifier} based on the actual {@link LicenseServerNotifier#LicenseServerNotifier}
	 * class.
	 *
	 * @throws InvalidKeySpecException In case of invalid key in the license.
	 */
	ILicenseServerNotifier createLicenseServerNotifier(IxdaRoLicense ixdaRoLicense,
			int autoUpdatePeriod,
			String licenseServerUrl,
			String productName,
			String productVersion) throws InvalidKeySpecException;

	/**
	 * Exposes the HTTP handler the factory gives each notifier, so tests can inject a mock.
	 */
	Supplier<IHttpRequestHandler> getHttpRequestHandlerSupplier();
}
