package com.ixdaro.activepivot.core.impl.internal.query.registration.impl;

import com.ixdaro.activepivot.core.intf.internal.query.registration.RegistrationState;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/** Helpers shared by the registrations of continuous queries and their listeners. */
public final class RegistrationUtil {

  /** Logger tracing the life cycle of the registrations, at the finest level. */
  public static final Logger FLAKY_TEST_LOGGER = Logger.getLogger(RegistrationUtil.class.getName());

  /**
   * Holds only static helpers, so it is never instantiated.
   */
  private RegistrationUtil() {}

  /**
   * Tells whether an event reaching a listener of a registration must be ignored: only a
   * registration that is registered handles the events it receives.
   *
   * @param registrationState the state of the registration
   * @return whether the event must be ignored
   */
  public static boolean shouldIgnoreEvent(final AtomicReference<RegistrationState> registrationState) {
    // Any state other than REGISTERED makes the event ignored, including a null state never set.
    // The state is read once per event, so a change made just after the read applies only to later
    // events.
    return registrationState.get() != RegistrationState.REGISTERED;
  }
}
