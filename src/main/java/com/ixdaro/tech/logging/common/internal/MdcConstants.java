package com.ixdaro.tech.logging.common.internal;

/**
 * Constants used for MDC (Mapped Diagnostic Context) properties.
 */
public class MdcConstants {

  /**
   * All members are static constants.
   */
  private MdcConstants() {
    // Utility class, prevent instantiation
  }

  /** MDC property name for the thread name. */
  public static final String THREAD_NAME_MDC_PROP = "thread_name";

  /** MDC property name for the user name. */
  public static final String USER_NAME_MDC_PROP = "user_name";

  /** Default value when no user is associated with the thread. */
  public static final String NO_USER_DEFAULT = "NO_USER";
}
