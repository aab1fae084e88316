package com.ixdaro.activepivot.core.intf.internal.query.registration;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.function.Predicate;

/**
 * A registration of a query on a pivot.
 *
 */
public interface IRegistration {

  /**
   * Inits the registered state. Does nothing by default.
   *
   * @param startVersion version of the pivot when registered
   * @throws IxdaRoException if an error occurs
   */
  default void init(IActivePivotVersion startVersion) throws IxdaRoException {
  }

  /**
   * Hook that will be called after this registration has been stopped.
   * @param hasRemainingAttempts whether there are remaining attempts.
   * @return whether the registered query manager should unregister this.
   */
  default boolean onStop(boolean hasRemainingAttempts) {
    // Returning true by default means a stopped registration is unregistered whatever the
    // remaining attempts; overrides can return false to keep it for another attempt.
    return true;
  }

  /**
   * Result returned by {@link #validateDependencies(IMultiVersionActivePivot)}.
   */
  class ValidateDependenciesResult {

    /**
     * The validated version.
     */
    public final IActivePivotVersion validatedVersion;

    /**
     * The version at which the registration has to be re-initialised, if any.
     */
    public final IActivePivotVersion reinitVersion;

    /**
     * Constructor.
     *
     * @param validatedVersion the validated version
     * @param reinitVersion the version at which to re-initialise
     */
    public ValidateDependenciesResult(
        final IActivePivotVersion validatedVersion,
        final IActivePivotVersion reinitVersion) {
      // A null validatedVersion signals failure, as VALIDATION_FAILURE shows; a null reinitVersion
      // means no re-initialisation is needed.
      this.validatedVersion = validatedVersion;
      this.reinitVersion = reinitVersion;
    }
  }

  /**
   * Result indicating that the validation of the dependencies failed.
   */
  ValidateDependenciesResult VALIDATION_FAILURE = new ValidateDependenciesResult(null, null);

  /**
   * Registers this registration on a pivot.
   *
   * @param pivot                      pivot to register on
   * @param context                    the context
   * @param registrationSpecificFilter a filter specific to this registration
   * @return the result of the registration
   * @throws IxdaRoException if an error occurs
   */
  boolean register(IInternalMultiVersionActivePivot pivot,
          IContext context, Predicate<Object> registrationSpecificFilter) throws IxdaRoException;

  /**
   * Validates the dependent registrations of this {@link IRegistration}.
   *
   * @param pivot the pivot on which the validation occurs
   * @return the result of the validation, see {@link ValidateDependenciesResult}
   * @throws IxdaRoException if an error occurs
   */
  ValidateDependenciesResult validateDependencies(IMultiVersionActivePivot pivot) throws IxdaRoException;

  /**
   * Validates the registration as done.
   *
   * @param validationVersion version triggering the validation.
   * @return True if the registration is validated
   * @throws IxdaRoException if an error occurs
   */
  boolean completeRegistration(IActivePivotVersion validationVersion) throws IxdaRoException;

  /**
   * Cancels any pending operation associated with this object. Does nothing by default.
   */
  default void cancel() {
  }

  /**
   * Called when an exception occurs during an asynchronous registration.
   *
   * @param validationVersion version on which the asynchronous registration occurs
   * @param exception         the exception that occurred during registration
   */
  void onAsyncException(IEpoch validationVersion, Exception exception);

  /**
   * Indicates if this {@link IRegistration} is not going to be able to register.
   *
   * @return whether the registration will not be able to register
   */
  default boolean willNotBeAbleToRegister() {
    // Returning false by default means every registration is assumed able to register unless an
    // implementation reports otherwise.
    return false;
  }

  /**
   * The current state of the {@link IRegistration}.
   *
   * @return the state
   */
  RegistrationState getState();

}
