package com.ixdaro.lic.licensing.internal;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.lic.licensing.private_.impl.MessagesLicensing;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Where the license is looked for, and the refusals of each check on a license built here. */
class LicensingInternalTest {

	/**
	 * A fixed instant in milliseconds, so the checks do not depend on the clock.
	 */
	private static final long NOW = 1_700_000_000_000L;
	private static final long DAY = 86_400_000L;
	/**
	 * No URLs and no parent, so class path lookups find nothing.
	 */
	private static final ClassLoader NO_CLASS_PATH = new URLClassLoader(new URL[0], null);

	@TempDir
	Path dir;

	private LicensingInternal licensing(String property, String environment, ClassLoader classLoader) {
		// The suppliers stand for the property and the environment variable, and null means unset.
		return new LicensingInternal(() -> property, () -> environment, this.dir, classLoader);
	}

	private static Path found(LicensingInternal licensing) throws Exception {
		return Path.of(licensing.findLicense().orElseThrow().toURI());
	}

	@Test
	void thePropertyComesBeforeTheEnvironmentWhichComesBeforeTheFiles() throws Exception {
		Files.writeString(this.dir.resolve("Atoti.lic"), "x");
		final Path property = this.dir.resolve("property.lic");
		final Path environment = this.dir.resolve("environment.lic");

		// property.lic and environment.lic are never written, yet they are found. A set property
		// or variable is taken without checking the file.
		assertThat(found(licensing(property.toString(), environment.toString(), NO_CLASS_PATH))).isEqualTo(property);
		assertThat(found(licensing(null, environment.toString(), NO_CLASS_PATH))).isEqualTo(environment);
		assertThat(found(licensing(null, null, NO_CLASS_PATH))).isEqualTo(this.dir.resolve("Atoti.lic"));
	}

	@Test
	void atotiLicComesBeforeActivePivotLicAndTheDirectoryBeforeTheClassPath() throws Exception {
		final Path classPath = Files.createDirectory(this.dir.resolve("classes"));
		Files.writeString(classPath.resolve("Atoti.lic"), "x");
		Files.writeString(this.dir.resolve("ActivePivot.lic"), "x");
		final ClassLoader loader = new URLClassLoader(new URL[] {classPath.toUri().toURL()}, null);

		// The file name decides first: Atoti.lic on the class path wins over ActivePivot.lic in
		// the directory.
		assertThat(found(licensing(null, null, loader))).isEqualTo(classPath.resolve("Atoti.lic"));
		assertThat(found(licensing(null, null, NO_CLASS_PATH))).isEqualTo(this.dir.resolve("ActivePivot.lic"));

		// With Atoti.lic in both places, the directory wins over the class path.
		Files.writeString(this.dir.resolve("Atoti.lic"), "x");
		assertThat(found(licensing(null, null, loader))).isEqualTo(this.dir.resolve("Atoti.lic"));
	}

	@Test
	void withoutLicenseTheCheckFailsAndTheStatusSaysWhy() {
		final LicensingInternal licensing = licensing(null, null, NO_CLASS_PATH);

		assertThat(licensing.checkLicense()).isFalse();
		assertThat(licensing.getLicense().getStatus()).isEqualTo(LicensingInternal.NO_LICENSE_FOUND);
		assertThat(licensing.getBinaryLicense()).isNull();
	}

	@Test
	void reloadAnswersItsFailureAndResetSearchesAgain() {
		final LicensingInternal licensing = licensing(null, null, NO_CLASS_PATH);
		// reload returns its failure message instead of throwing, and the status becomes that
		// message.
		final String answer = licensing.reload(this.dir.resolve("missing.lic").toString());

		assertThat(answer).startsWith("Unable to read the license").contains("missing.lic");
		assertThat(licensing.checkLicense()).isFalse();
		assertThat(licensing.getLicense().getStatus()).isEqualTo(answer);

		// reset drops the reloaded path, and the search again finds no license.
		licensing.reset();
		assertThat(licensing.getLicense().getStatus()).isEqualTo(LicensingInternal.NO_LICENSE_FOUND);
	}

	/** A license of the given keys, over a period around {@link #NOW} and for 4 cores. */
	private static IxdaRoLicense license(String... keysAndValues) {
		final Properties properties = new Properties();
		// The license runs from one day before NOW to one day after, so NOW + 2 * DAY is past its
		// end.
		properties.setProperty("sDate", String.valueOf(NOW - DAY));
		properties.setProperty("eDate", String.valueOf(NOW + DAY));
		properties.setProperty("maxNbOfCPU", "4");
		// Arguments come in key and value pairs. A null value removes the key, so ("eDate", null)
		// gives a license with no end date.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (keysAndValues[i + 1] == null) {
				properties.remove(keysAndValues[i]);
			} else {
				properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		return new IxdaRoLicense(properties);
	}

	@Test
	void anExpiredLicenseOrOneWithoutEndDateIsRefused() {
		assertThat(LicensingInternal.check(license("eDate", null), NOW, 4))
				.contains(MessagesLicensing.EXC_NEVER_EXPIRING_LICENSE);
		assertThat(LicensingInternal.check(license(), NOW + 2 * DAY, 4))
				.contains(MessagesLicensing.EXC_EXPIRED_LICENSE);
	}

	@Test
	void aLicenseBoundToAnotherMachineIsRefused() {
		// These MAC, IP and host values are reserved for documentation and do not match the
		// machine running the test.
		assertThat(LicensingInternal.check(license("mac", "00-00-5E-00-53-00"), NOW, 4).orElseThrow())
				.startsWith("Your license is bound to another machine (your MAC Address:");
		assertThat(LicensingInternal.check(license("ip", "192.0.2.1"), NOW, 4).orElseThrow())
				.startsWith("Your license is bound to another machine (your IP Address:");
		assertThat(LicensingInternal.check(license("host", "host.invalid"), NOW, 4).orElseThrow())
				.startsWith("Your license is bound to another machine (your hostname:");
	}

	@Test
	void aLicenseForFewerCoresOrWithBadRestrictionsIsRefused() {
		// A license for 2 cores on a 3-core server is refused, and the message names both numbers.
		assertThat(LicensingInternal.check(license("maxNbOfCPU", "2"), NOW, 3)).contains(
				"The license is limited to 2 cores which is less than the number of cores in the server: 3."
						+ " Please contact IxdaRo support team.");
		// A core count that is not a number is refused as unrestricted.
		assertThat(LicensingInternal.check(license("maxNbOfCPU", "many"), NOW, 3))
				.contains(MessagesLicensing.EXC_UNRESTRICTED_LICENSE);
	}
}
