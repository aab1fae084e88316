/*
 * Holds the licensing error texts as constants; in the machine-binding messages the placeholder
 * {0} takes this machine's value and {1} the value recorded in the license, which the caller fills
 * in.
 */
package com.ixdaro.lic.licensing.private_.impl;

/** Error messages for the licensing module. */
public final class MessagesLicensing {

  public static final String EXC_EXPIRED_LICENSE = "Your license has expired, please contact IxdaRo to have a new one";

  /**
   * {0} is the local MAC address, {1} the MAC address the license is bound to.
   */
  public static final String EXC_MAC_LICENSE = "Your license is bound to another machine (your MAC Address: {0}, license MAC Address: {1})";

  public static final String EXC_UNKNOWN_IP = "Unable to obtain Ip because of UnknownHostException";

  public static final String EXC_UNKNOWN_HOST = "Unable to obtain Hostname because of UnknownHostException";

  public static final String EXC_HOST_LICENSE = "Your license is bound to another machine (your hostname: {0}, license hostname: {1})";

  public static final String EXC_IP_LICENSE = "Your license is bound to another machine (your IP Address: {0}, license IP Address: {1})";

  public static final String EXC_NEVER_EXPIRING_LICENSE = "Your license is not valid because it has no end date. Please contact IxdaRo support team.";

  /**
   * Here the order differs: {0} is the license's core limit and {1} the server's core count.
   */
  public static final String EXC_CORE_EXCEEDED_LICENSE = "The license is limited to {0} cores which is less than the number of cores in the server: {1}. Please contact IxdaRo support team.";

  public static final String EXC_UNRESTRICTED_LICENSE = "The license is not valid due to bad restrictions. Please contact IxdaRo support team.";

  /** Constructor. */
  private MessagesLicensing() {
    // do not instantiate messages
  }

}
