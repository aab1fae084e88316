/*
 * Singleton implementing ILicenseManager by passing both calls unchanged to LicenseManager's
 * static methods, so callers can depend on the interface instead.
 */
package com.ixdaro.lic.licensing.private_.impl;

import com.ixdaro.lic.licensing.private_.activation.LicenseException;
import com.ixdaro.lic.licensing.private_.activation.LicenseManager;

import lombok.NonNull;

public final class LicenseManagerInternal implements ILicenseManager {

  /**
   * The only instance, since the constructor below is private.
   */
  public static final LicenseManagerInternal INSTANCE = new LicenseManagerInternal();

  private LicenseManagerInternal() {}

  @Override
  public <T> byte[] getBinaryLicense(@NonNull final Class<T> licenseClass) throws LicenseException {
    return LicenseManager.getBinaryLicense(licenseClass);
  }

  @Override
  public <T> T getLicense(@NonNull final Class<T> licenseClass, byte @NonNull [] bytes)
      throws LicenseException {
    return LicenseManager.getLicense(licenseClass, bytes);
  }
}
