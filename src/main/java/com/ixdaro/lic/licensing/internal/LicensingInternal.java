package com.ixdaro.lic.licensing.internal;

import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.lic.licensing.private_.activation.LicenseException;
import com.ixdaro.lic.licensing.private_.impl.LicenseManagerInternal;
import com.ixdaro.lic.licensing.private_.impl.LicensingUtil;
import com.ixdaro.lic.licensing.private_.impl.MessagesLicensing;
import com.ixdaro.tech.core.api.version.Versions;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * State of the licensing of the JVM, behind the {@link Licensing} facade.
 *
 * <p>The license is looked for, in this order, at the path given by the
 * {@link IxdaRoLicense#LICENSE_SYSTEM_PROPERTY system property}, at the path given by the
 * {@link IxdaRoLicense#getLicensePathFromEnvironmentVariable() environment variables}, then as a
 * file {@link IxdaRoLicense#LICENSE_FILENAME} or {@link IxdaRoLicense#LICENSE_FILENAME_LEGACY} in
 * the working directory or on the class path. Its bytes are decoded by the
 * {@link LicenseManagerInternal license manager}, then checked against the clock and this machine;
 * an on-demand license must also report its usage to its license server. A license that fails any
 * step is not kept: {@link #getLicense()} then gives an empty license whose status is the failure.
 */
final class LicensingInternal {

	private static final Logger LOGGER = Logger.getLogger(LicensingInternal.class.getName());

	/** Name of the product in the usage reports of on-demand licenses. */
	static final String PRODUCT_NAME = "Atoti Server";

	/**
	 * Period announced to the license server between two usage reports: none, the usage is reported
	 * once, when the license is loaded.
	 */
	static final int USAGE_REPORT_PERIOD = 0;

	/** Status when no license is found at any of the searched places. */
	static final String NO_LICENSE_FOUND = "No license found: set the system property "
			+ IxdaRoLicense.LICENSE_SYSTEM_PROPERTY + " or the environment variable "
			+ IxdaRoLicense.LICENSE_ENVIRONMENT_VARIABLE + " to the path of the license, or put "
			+ IxdaRoLicense.LICENSE_FILENAME + " in the working directory or on the class path.";

	/** Path given by the system property, or {@code null}. */
	private final Supplier<String> propertyPath;

	/** Path given by the environment variables, or {@code null}. */
	private final Supplier<String> environmentPath;

	/** Directory searched for the license files. */
	private final Path directory;

	/** Class path searched for the license files. */
	private final ClassLoader classLoader;

	/** The license checked, or an empty license holding the reason of the failure. */
	private IxdaRoLicense license = new IxdaRoLicense();

	/** Whether {@link #license} passed every check. */
	private boolean valid;

	/** Whether a license was looked for since the creation or the last {@link #reset()}. */
	private boolean loaded;

	/**
	 * The default sources are the system property, the environment variables, the process working
	 * directory (Path.of("") is relative to it) and the class path of this class.
	 */
	LicensingInternal() {
		this(
				() -> System.getProperty(IxdaRoLicense.LICENSE_SYSTEM_PROPERTY),
				IxdaRoLicense::getLicensePathFromEnvironmentVariable,
				Path.of(""),
				LicensingInternal.class.getClassLoader());
	}

	/**
	 * Every source is injected, so the whole search can run against chosen values.
	 */
	LicensingInternal(
			final Supplier<String> propertyPath,
			final Supplier<String> environmentPath,
			final Path directory,
			final ClassLoader classLoader) {
		this.propertyPath = propertyPath;
		this.environmentPath = environmentPath;
		this.directory = directory;
		this.classLoader = classLoader;
	}

	/**
	 * Every accessor is synchronized, so the one-time load happens once and license and valid are
	 * always seen together.
	 */
	synchronized boolean checkLicense() {
		ensureLoaded();
		return this.valid;
	}

	synchronized IxdaRoLicense getLicense() {
		ensureLoaded();
		return this.license;
	}

	/**
	 * Null both when the license did not pass and when the manager cannot return the content.
	 */
	synchronized @Nullable byte[] getBinaryLicense() {
		ensureLoaded();
		if (!this.valid) {
			return null;
		}
		try {
			return LicenseManagerInternal.INSTANCE.getBinaryLicense(IxdaRoLicense.class);
		} catch (final LicenseException e) {
			LOGGER.log(Level.WARNING, "Unable to get the raw content of the license", e);
			return null;
		}
	}

	/**
	 * Only marks the license as not loaded; the current license and validity stay until the next
	 * accessor searches again.
	 */
	synchronized void reset() {
		this.loaded = false;
	}

	/**
	 * Marks the state loaded first, so a later accessor keeps this result instead of running the
	 * default search.
	 */
	synchronized String reload(final String path) {
		this.loaded = true;
		try {
			// A relative path resolves against the process working directory, not against
			// directory.
			return load(toUrl(Path.of(path)));
		} catch (final InvalidPathException e) {
			return refuse("Invalid license path " + path + ": " + e.getMessage());
		}
	}

	/**
	 * Finds the license: the path of the system property, else the path of the environment
	 * variables, else the first license file found.
	 *
	 * @return where to read the license, empty if none is found
	 */
	Optional<URL> findLicense() {
		// The environment supplier runs only when the property is null; a set but empty property
		// still wins.
		final String configured = Optional.ofNullable(this.propertyPath.get()).orElseGet(this.environmentPath);
		if (configured != null) {
			// A configured path is used even if no file exists there; the read then fails in load,
			// with no fallback to the file search.
			return Optional.of(toUrl(Path.of(configured)));
		}
		// The current name is searched everywhere before the legacy one, and the directory before
		// the class path; an Atoti.lic on the class path thus beats an ActivePivot.lic in the
		// directory.
		for (final String name : List.of(IxdaRoLicense.LICENSE_FILENAME, IxdaRoLicense.LICENSE_FILENAME_LEGACY)) {
			final Path file = this.directory.resolve(name);
			if (Files.isRegularFile(file)) {
				return Optional.of(toUrl(file));
			}
			final URL resource = this.classLoader.getResource(name);
			if (resource != null) {
				return Optional.of(resource);
			}
		}
		return Optional.empty();
	}

	/**
	 * Checks a decoded license against the given time and core count and against the identity of
	 * this machine.
	 *
	 * @param license the license
	 * @param now the current time, in epoch milliseconds
	 * @param cores the number of cores of this server
	 * @return the reason of the refusal, empty if the license passes
	 */
	static Optional<String> check(final IxdaRoLicense license, final long now, final int cores) {
		try {
			final long endDate = license.getEndDate();
			// Checks run in this order and the first failure is returned; an unset end date of 0
			// is refused.
			if (endDate <= 0) {
				return Optional.of(MessagesLicensing.EXC_NEVER_EXPIRING_LICENSE);
			}
			// Strictly greater, so the license is still accepted at the exact end instant.
			if (now > endDate) {
				return Optional.of(MessagesLicensing.EXC_EXPIRED_LICENSE);
			}
			final Optional<String> machine = checkMachine(license);
			if (machine.isPresent()) {
				return machine;
			}
			// An unset count of 0 fails on every machine; a license for 8 refuses a 16-core
			// server, and one for 16 accepts it.
			if (license.getCpuCount() < cores) {
				return Optional.of(MessageFormat.format(
						MessagesLicensing.EXC_CORE_EXCEEDED_LICENSE, license.getCpuCount(), cores));
			}
			return Optional.empty();
		} catch (final NumberFormatException e) {
			// A date or core count that is not a number.
			return Optional.of(MessagesLicensing.EXC_UNRESTRICTED_LICENSE);
		} catch (final LicenseRuntimeException e) {
			// This machine cannot be identified.
			return Optional.of(e.getMessage());
		}
	}

	/** Checks the MAC address, IP address and host name restrictions, "-" meaning none. */
	private static Optional<String> checkMachine(final IxdaRoLicense license) {
		// Each machine value is queried only when the license restricts it, so an unrestricted
		// license never needs the machine identity.
		if (isRestricted(license.getMac())) {
			final String mac = LicensingUtil.getMac();
			if (!normalizeMac(mac).equals(normalizeMac(license.getMac()))) {
				return Optional.of(MessageFormat.format(MessagesLicensing.EXC_MAC_LICENSE, mac, license.getMac()));
			}
		}
		if (isRestricted(license.getIp())) {
			final String ip = LicensingUtil.getIp();
			if (!ip.equals(license.getIp())) {
				return Optional.of(MessageFormat.format(MessagesLicensing.EXC_IP_LICENSE, ip, license.getIp()));
			}
		}
		if (isRestricted(license.getHostname())) {
			final String hostname = LicensingUtil.getHostname();
			if (!hostname.equalsIgnoreCase(license.getHostname())) {
				return Optional.of(MessageFormat.format(MessagesLicensing.EXC_HOST_LICENSE, hostname, license.getHostname()));
			}
		}
		return Optional.empty();
	}

	private static boolean isRestricted(final String value) {
		return !IxdaRoLicense.UNSET_PROPERTY.equals(value);
	}

	/** Gives one spelling to a MAC address written with colons or dashes, in any case. */
	private static String normalizeMac(final String mac) {
		return mac.replace(':', '-').toUpperCase();
	}

	private void ensureLoaded() {
		if (!this.loaded) {
			// Set before searching, so a failed search is not retried on each call; only reset or
			// reload starts a new one.
			this.loaded = true;
			try {
				// Path.of on a configured value can throw InvalidPathException, which becomes the
				// status.
				findLicense().ifPresentOrElse(this::load, () -> refuse(NO_LICENSE_FOUND));
			} catch (final InvalidPathException e) {
				refuse("Invalid license path: " + e.getMessage());
			}
		}
	}

	/**
	 * Reads, decodes and checks the license at the given location, and keeps it if it passes.
	 *
	 * @return {@link IxdaRoLicense#SUCCESSFUL_LICENSE_CHECK_MESSAGE}, or the reason of the failure
	 */
	private String load(final URL location) {
		final byte[] bytes;
		try (InputStream in = location.openStream()) {
			bytes = in.readAllBytes();
		} catch (final IOException e) {
			return refuse("Unable to read the license " + location + ": " + e);
		}
		final IxdaRoLicense decoded;
		try {
			decoded = LicenseManagerInternal.INSTANCE.getLicense(IxdaRoLicense.class, bytes);
		} catch (final LicenseException e) {
			return refuse("Unable to decode the license " + location + ": " + e.getMessage());
		}
		// The usage report runs only when every check passed, so a refused license never reaches
		// the server.
		final Optional<String> failure =
				check(decoded, System.currentTimeMillis(), Runtime.getRuntime().availableProcessors())
						.or(() -> reportUsage(decoded));
		if (failure.isPresent()) {
			return refuse(failure.get());
		}
		// The status, the license and the valid flag are set only after every step succeeds.
		decoded.setStatus(IxdaRoLicense.SUCCESSFUL_LICENSE_CHECK_MESSAGE);
		this.license = decoded;
		this.valid = true;
		LOGGER.info(decoded.toString());
		return IxdaRoLicense.SUCCESSFUL_LICENSE_CHECK_MESSAGE;
	}

	/** An on-demand license reports its usage to its license server, and fails if the report fails. */
	private static Optional<String> reportUsage(final IxdaRoLicense license) {
		if (!license.isOnDemand()) {
			return Optional.empty();
		}
		try {
			return LicenseServerNotifierFactory.INSTANCE
					.createLicenseServerNotifier(
							license,
							USAGE_REPORT_PERIOD,
							license.getOnDemandLicenseServer(),
							PRODUCT_NAME,
							Versions.VERSION)
					.notifyUsage();
		} catch (final IOException | RecoverableLicensingException | GeneralSecurityException | RuntimeException e) {
			// Any failure of the notifier, unchecked ones included, refuses the license rather
			// than escaping to the caller.
			return Optional.of("The usage report to the license server " + license.getOnDemandLicenseServer()
					+ " failed: " + e.getMessage());
		}
	}

	/** Drops the current license and keeps the given reason as the status. */
	private String refuse(final String reason) {
		// A failure also replaces a license that passed before, for instance when a reload of a
		// bad path follows a good load.
		this.license = new IxdaRoLicense();
		this.license.setStatus(reason);
		this.valid = false;
		LOGGER.severe(reason);
		return reason;
	}

	private static URL toUrl(final Path path) {
		try {
			return path.toAbsolutePath().toUri().toURL();
		} catch (final MalformedURLException e) {
			throw new UncheckedIOException(e);
		}
	}
}
