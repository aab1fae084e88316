/*
 * Contract for getting a license of a requested type, either parsed from given bytes or in binary
 * form, with failures raised as LicenseException.
 */
package com.ixdaro.lic.licensing.private_.impl;

import com.ixdaro.lic.licensing.private_.activation.LicenseException;

import lombok.NonNull;

public interface ILicenseManager {

      <T> T getLicense(@NonNull Class<T> licenseClass, byte @NonNull [] bytes)
            throws LicenseException;

      <T> byte[] getBinaryLicense(@NonNull final Class<T> licenseClass) throws LicenseException;

}
