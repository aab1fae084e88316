package com.ixdaro.activepivot.core.impl.internal.query.registration.impl;

import com.ixdaro.activepivot.core.intf.internal.query.registration.RegistrationState;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryListener;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryUpdate;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation of {@link IContinuousQueryListener} that is aware of registration process.
 *
 * @param <R> The return type of the listener
 * @param <U> The type of {@link IContinuousQueryUpdate} passed to the listener
 */
public abstract class ARegistrationAwareListener<R, U extends IContinuousQueryUpdate<R>>
    implements IContinuousQueryListener<R, U> {

  /**
   * The registration state of the listener.
   */
  protected final AtomicReference<RegistrationState> registrationState;

  /**
   * Protected constructor.
   *
   * @param registrationState The shared registration state for a given registration.
   */
  protected ARegistrationAwareListener(final AtomicReference<RegistrationState> registrationState) {
    super();
    this.registrationState = registrationState;
  }

  /**
   * Accessor.
   *
   * @return The current {@link RegistrationState}.
   */
  public AtomicReference<RegistrationState> getRegistrationState() {
    return this.registrationState;
  }

  @Override
  public void registration(IContinuousQuery<? extends R, ? extends U> continuousQuery) {
    // Purposefully do nothing: the chained listener mechanism takes care of registering the
    // continuous query and use its dedicated IRegistration object to register listeners.
  }

  @Override
  public void deregistration(IContinuousQuery<? extends R, ? extends U> continuousQuery) {
    // Purposefully do nothing: the chained listener mechanism takes care of deregistering the
    // continuous query and use its dedicated IRegistration object to deregister listeners.
  }

  @Override
  public void viewUpdated(final U update) {
    // Events filtered out here never reach onViewUpdated; subclasses may buffer them for a later
    // replay instead.
    if (this.shouldIgnoreEvent(update)) {
      return;
    }
    this.onViewUpdated(update);
  }

  /**
   * Returns whether a specific update should be ignored or not. Default implementation defers to
   * {@link RegistrationUtil#shouldIgnoreEvent(AtomicReference)}.
   *
   * @param update The update received.
   * @return Whether the update should be ignored.
   */
  protected boolean shouldIgnoreEvent(final U update) {
    // Subclasses override this method to record events rather than drop them.
    return RegistrationUtil.shouldIgnoreEvent(this.registrationState);
  }

  /**
   * The actual method that should be implemented instead of
   * {@link #viewUpdated(IContinuousQueryUpdate)}.
   *
   * @param update The update passed by {@code viewUpdated}, if it is not ignored.
   */
  protected abstract void onViewUpdated(U update);

}
