package com.ixdaro.activepivot.sql.private_.license;

import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.lic.licensing.internal.Licensing;

/** Utility methods for verifying the availability of an ActivePivot license for using SqlBridge functionalities. */
public final class BiAdapterLicense {

  private BiAdapterLicense() {}

  /**
   * Makes sure that the user has a valid ActivePivot licence with the feature "bi-adapter" enabled.
   *
   * @throws LicenseRuntimeException if the license is not valid or if it does not include the
   *     "bi-adapter" feature.
   */
  public static void check() {
    // The general license check runs first, so a missing or invalid license is reported before the
    // missing feature.
    if (!Licensing.checkLicense()) {
      throw new LicenseRuntimeException("Check that your license is correctly installed.");
    }
    // Even a valid license is refused unless it enables the BI adapter feature.
    if (!Licensing.getLicense().getBiAdapterEnabled()) {
      throw new LicenseRuntimeException(
          "Your license does not allow BI Adapter features."
              + " Check that your license is correctly installed and that"
              + " it enables the 'bi-adapter' component.");
    }
  }
}
