package com.ixdaro.activepivot.core.intf.api;

/** Thrown when an operation of a cube is refused because the licence is not valid. */
public class InvalidLicenseException extends ActivePivotException {

  /**
   * Kept fixed so serialized instances still read back after the class is recompiled.
   */
  private static final long serialVersionUID = 60109L;

  /**
   * @param message why the operation is refused
   */
  public InvalidLicenseException(final String message) {
    super(message);
  }

}
