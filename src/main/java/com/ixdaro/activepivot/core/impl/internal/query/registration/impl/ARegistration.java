package com.ixdaro.activepivot.core.impl.internal.query.registration.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.query.registration.IRegistration;
import com.ixdaro.activepivot.core.intf.internal.query.registration.RegistrationState;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

public abstract class ARegistration implements IRegistration {

  /** State of the registration. */
  protected final AtomicReference<RegistrationState> registrationState = new AtomicReference<>(null);

  /** <code>true</code> if the registration has been cancelled by the initiator. */
  protected final AtomicBoolean cancelled = new AtomicBoolean(false);

  @Override
  public void cancel() {
    // Cancellation only raises the flag; each later lifecycle step checks it and becomes a no-op.
    this.cancelled.set(true);
  }

  @Override
  public void init(final IActivePivotVersion latest) throws IxdaRoException {
    RegistrationUtil.FLAKY_TEST_LOGGER.finest(() -> "Initializing registration: " + this);
    // A cancelled registration skips initialization silently, so its state may stay null.
    if (!this.cancelled.get()) {
      this.doInit(latest);
    }
  }


  /**
   * See {@link #init(IActivePivotVersion)}. This method is triggered only if the registration has
   * not been cancelled.
   */
  protected abstract void doInit(IActivePivotVersion latest) throws IxdaRoException;

  @Override
  public boolean register(
      IInternalMultiVersionActivePivot mvPivot,
      IContext context,
      Predicate<Object> unchangedStructureChecker) throws IxdaRoException {
    if (!this.cancelled.get()) {
      return this.doRegister(mvPivot, context, unchangedStructureChecker);
    }
    // A cancelled registration reports false, the same result as a failed registration.
    return false;
  }


  /**
   * See {@link #register(IInternalMultiVersionActivePivot, IContext, Predicate)}. This method is
   * called only if the registration has not been canceled.
   */
  protected abstract boolean doRegister(
      IInternalMultiVersionActivePivot mvPivot,
      IContext context,
      Predicate<Object> unchangedStructureChecker) throws IxdaRoException;

  @Override
  public ValidateDependenciesResult validateDependencies(final IMultiVersionActivePivot mvPivot)
      throws IxdaRoException {
    if (!this.cancelled.get()) {
      return this.doValidateDependencies(mvPivot);
    }
    // Cancellation is reported as a validation failure, so the dependencies are not treated as
    // valid.
    return VALIDATION_FAILURE;
  }


  /**
   * See {@link #validateDependencies(IMultiVersionActivePivot)}. This method is called only if the
   * registration has not been canceled.
   */
  protected abstract ValidateDependenciesResult doValidateDependencies(
      IMultiVersionActivePivot mvPivot) throws IxdaRoException;

  @Override
  public boolean completeRegistration(final IActivePivotVersion validatedVersion)
      throws IxdaRoException {
    if (!this.cancelled.get()) {
      return this.doCompleteRegistration(validatedVersion);
    }
    // Cancellation counts as completed, so no retry is attempted for a registration that nobody
    // wants anymore.
    return true;
  }


  /**
   * See {@link #completeRegistration(IActivePivotVersion)}. This method is called only if the
   * registration has not been canceled.
   */
  protected abstract boolean doCompleteRegistration(final IActivePivotVersion validatedVersion)
      throws IxdaRoException;

  /**
   * Returns the current state of the registration.
   *
   * @return The state.
   */
  @Override
  public RegistrationState getState() {
    return registrationState.get();
  }

}
