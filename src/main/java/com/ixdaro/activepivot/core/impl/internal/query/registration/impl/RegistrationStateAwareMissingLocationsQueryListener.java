package com.ixdaro.activepivot.core.impl.internal.query.registration.impl;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQuery;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQueryListener;
import com.ixdaro.activepivot.core.intf.internal.query.registration.RegistrationState;

import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;

/**
 * Implementation of {@link IMissingLocationsQueryListener } that is aware of its registration
 * state.
 */
public class RegistrationStateAwareMissingLocationsQueryListener
    implements IMissingLocationsQueryListener {

  /** Internal listener to delegate all the actions to (if the event handling isn't ignored). */
  private final IMissingLocationsQueryListener delegate;

  /** The registration state. */
  private final AtomicReference<RegistrationState> registrationState;

  /**
   * <code>true</code> if locations got resolved while the registration state required the event
   * to be ignored.
   */
  @Getter
  private volatile boolean eventMissed = false;

  public RegistrationStateAwareMissingLocationsQueryListener(
      final AtomicReference<RegistrationState> registrationState,
      final IMissingLocationsQueryListener delegate) {
    this.registrationState = registrationState;
    this.delegate = delegate;
  }

  @Override
  public void onLocationResolved(IMissingLocationsQuery query, ILocation resolvedLocation) {
    // The ignored event is not buffered; the flag makes completeRegistration restart the
    // registration instead.
    if (RegistrationUtil.shouldIgnoreEvent(this.registrationState)) {
      this.eventMissed = true;
      return;
    }
    this.delegate.onLocationResolved(query, resolvedLocation);
  }

  @Override
  public void onQueryResolved(IMissingLocationsQuery query) {
    // This uses the same rule as onLocationResolved: a resolution that was ignored forces a
    // restart rather than being delivered later.
    if (RegistrationUtil.shouldIgnoreEvent(this.registrationState)) {
      this.eventMissed = true;
      return;
    }
    this.delegate.onQueryResolved(query);
  }
}
