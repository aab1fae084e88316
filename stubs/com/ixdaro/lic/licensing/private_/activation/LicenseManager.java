/*
 * STAND-IN. This class stands in for the decoder of signed license files, which cannot be had:
 * it decoded and verified the bytes of a license file into a license object. This stand-in
 * decodes nothing and always refuses: every call throws a LicenseException, so no license is
 * ever loaded and every license check of the product fails.
 */
package com.ixdaro.lic.licensing.private_.activation;

/** Stand-in for the license decoder: always refuses (see the comment at the top of this file). */
public final class LicenseManager {

	/** Message of every refusal. */
	static final String REFUSAL =
			"This build cannot decode a license: the license decoder is not part of it.";

	private LicenseManager() {}

	/**
	 * Always refuses.
	 *
	 * @throws LicenseException always
	 */
	public static <T> T getLicense(final Class<T> licenseClass, final byte[] bytes) throws LicenseException {
		throw new LicenseException(REFUSAL);
	}

	/**
	 * Always refuses.
	 *
	 * @throws LicenseException always
	 */
	public static <T> byte[] getBinaryLicense(final Class<T> licenseClass) throws LicenseException {
		throw new LicenseException(REFUSAL);
	}
}
