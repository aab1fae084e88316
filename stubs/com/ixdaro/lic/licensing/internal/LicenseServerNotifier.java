/*
 * STAND-IN. This class stands in for the usage reporter of on-demand licenses, which cannot be
 * had: it sent each usage report (machine, session, JVM start) to the license server named by the
 * license. This stand-in sends nothing and always refuses: notifyUsage() answers with a failure
 * message, so an on-demand license never passes.
 */
package com.ixdaro.lic.licensing.internal;

import java.security.interfaces.RSAPublicKey;
import java.util.Optional;

/** Stand-in for the license server notifier: always refuses (see the comment at the top of this file). */
final class LicenseServerNotifier implements ILicenseServerNotifier {

	private final String licenseServerUrl;

	LicenseServerNotifier(
			final IHttpRequestHandler httpRequestHandler,
			final String licenseServerUrl,
			final String licenseId,
			final int autoUpdatePeriod,
			final String hostname,
			final String ip,
			final String mac,
			final long vmStartTime,
			final String productName,
			final String productVersion,
			final RSAPublicKey publicKey) {
		this.licenseServerUrl = licenseServerUrl;
	}

	@Override
	public Optional<String> notifyUsage() {
		return Optional.of("This build cannot report usage to the license server " + this.licenseServerUrl
				+ ": the usage reporter is not part of it.");
	}

	@Override
	public void refreshSessionId() {
		// No session is ever opened with the license server.
	}
}
