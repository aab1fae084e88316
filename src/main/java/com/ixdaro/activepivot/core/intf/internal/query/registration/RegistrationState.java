package com.ixdaro.activepivot.core.intf.internal.query.registration;

/**
 * Possible states of a {@link IRegistration Registration}.
 */
public enum RegistrationState {

  /**
   * Indicates that the registration is about to be registered.
   */
  REGISTERING,

  /**
   * Indicates that the registration is registered.
   */
  REGISTERED,

  /**
   * Indicates that the registration is stopped.
   */
  STOPPED,

  /**
   * Indicates that the registration has missed an event.
   */
  MISSED_EVENT,

  /**
   * Executions are being replayed.
   */
  REPLAY,

  /**
   * A restart was requested while replaying.
   */
  RESTART_WHILE_REPLAY,

  /**
   * A restart was requested while registering.
   */
  RESTART_WHILE_REGISTERING

}
