/*
 * Builds usage notifiers from a license, the local host name, IP and MAC, and the JVM start time.
 * The singleton sends through the shared HttpRequestHandler. The package-private constructor
 * accepts any handler, so tests can supply a mock instead of making network calls.
 */
package com.ixdaro.lic.licensing.internal;

import com.ixdaro.lic.licensing.private_.impl.EncryptUtils;
import com.ixdaro.lic.licensing.private_.impl.LicensingUtil;

import java.lang.management.ManagementFactory;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;
import java.util.function.Supplier;

import lombok.Getter;

/**
 * Default implementation of {@link ILicenseServerNotifierFactory}.
 */
final class LicenseServerNotifierFactory implements ILicenseServerNotifierFactory {

	static final LicenseServerNotifierFactory INSTANCE = new LicenseServerNotifierFactory();

	@Getter
	private final Supplier<IHttpRequestHandler> httpRequestHandlerSupplier;

	private LicenseServerNotifierFactory() {
		this.httpRequestHandlerSupplier = () -> HttpRequestHandler.INSTANCE;
	}

	LicenseServerNotifierFactory(final IHttpRequestHandler httpRequestHandler) {
		this.httpRequestHandlerSupplier = () -> httpRequestHandler;
	}

	@Override
	public ILicenseServerNotifier createLicenseServerNotifier(
			final IxdaRoLicense ixdaRoLicense,
			final int autoUpdatePeriod,
			final String licenseServerUrl,
			final String productName,
			final String productVersion) throws InvalidKeySpecException {
		// The host lookups run on every call. If the license's public key text cannot be parsed as
		// an RSA key, the InvalidKeySpecException propagates to the caller.
		return new LicenseServerNotifier(
				getHttpRequestHandlerSupplier().get(),
				licenseServerUrl,
				ixdaRoLicense.getId(),
				autoUpdatePeriod,
				LicensingUtil.getHostname(),
				LicensingUtil.getIp(),
				LicensingUtil.getMac(),
				ManagementFactory.getRuntimeMXBean().getStartTime(),
				productName,
				productVersion,
				EncryptUtils.parseRSAPublicKey(Objects.requireNonNull(ixdaRoLicense.getPublicKey()))
		);
	}
}
