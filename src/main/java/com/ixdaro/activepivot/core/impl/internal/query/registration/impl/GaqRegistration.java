package com.ixdaro.activepivot.core.impl.internal.query.registration.impl;

import com.ixdaro.activepivot.core.impl.api.query.GetAggregatesQuery;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.query.missing.impl.MissingLocationsQuery;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IAsOfEpoch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.query.IGetAggregatesQuery;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQuery;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQueryHandler;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsQueryListener;
import com.ixdaro.activepivot.core.intf.internal.query.registration.IRegistration;
import com.ixdaro.activepivot.core.intf.internal.query.registration.RegistrationState;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * Registration attempt for a {@link GetAggregatesQuery}.
 */
public final class GaqRegistration extends ARegistration {

  /** The query that is requested to be registered to obtain data at given locations in real-time. */
  private final IGetAggregatesQuery gaq;

  /**
   * Missing locations query listener that waits for initialization and possibly restarts
   * registration if some locations got resolved during initialization phase.
   */
  private final RegistrationStateAwareMissingLocationsQueryListener missingLocationQueryListener;

  /**
   * All the live relative artifacts linked to the registration like continuous query, listener or
   * missing locations query listener, once the registration is complete.
   *
   * <p>To be updated only once the registration is complete.
   */
  private volatile ContinuousQueriesHolder holder;

  /** The continuous query id. */
  private final String continuousQueryId;

  /** Cache the result of a call to {@link InternalLocationUtil#convertLocations} on the gaq query. */
  private InternalLocationUtil.ConvertLocationsResult conversionResult;

  /** Whether locations that are not resolved fails or not the registration. */
  private final boolean strictMode;

  /** Whether push is enabled for the continuous query. */
  private final boolean pushEnabled;

  /** The publisher of registration updates. */
  private final IGaqRegistrationPublisher publisher;

  /**
   * The constructor.
   *
   * @param gaq The query to register.
   * @param publisher The publisher of registration updates
   * @param missingLocationsQueryListener The listener for missing locations query, that defines
   *     actions to be performed when the query is notified of missing locations being or not
   *     resolved.
   * @param continuousQueryId The ID to use to register the continuous query.
   * @param strictMode Whether the query should fail if a location cannot be resolved.
   * @param pushEnabled Whether push is enabled for the continuous query.
   */
  public GaqRegistration(
      final IGetAggregatesQuery gaq,
      final IGaqRegistrationPublisher publisher,
      final IMissingLocationsQueryListener missingLocationsQueryListener,
      final String continuousQueryId,
      final boolean strictMode,
      final boolean pushEnabled) {
    this.gaq = gaq;
    this.publisher = publisher;
    this.missingLocationQueryListener =
        new RegistrationStateAwareMissingLocationsQueryListener(
            this.registrationState, missingLocationsQueryListener);
    this.continuousQueryId = continuousQueryId;
    this.strictMode = strictMode;
    this.pushEnabled = pushEnabled;
  }

  @Override
  protected void doInit(final IActivePivotVersion latest) throws IxdaRoException {
    // The state is set before the as-of-epoch check, so a failed init still leaves the
    // registration in REGISTERING.
    this.registrationState.set(RegistrationState.REGISTERING);
    final IContext context = latest.getContext();
    if (context.get(
        IAsOfEpoch.class)
        != null) {
      throw new QueryException(
          this.gaq,
          "Cannot register a continuous query when \"As of epoch\" context value is set. You must either remove it or not execute the query in real time : {0}.",
          context.get(IAsOfEpoch.class));
    }
  }

  @Override
  protected boolean doRegister(
      IInternalMultiVersionActivePivot mvPivot,
      IContext context,
      Predicate<Object> unchangedStructureChecker) throws IxdaRoException {
    // doRegister expects any earlier holder to have been released by reset() before a new attempt.
    assert (null == this.holder) : "holder is not null";

    this.conversionResult = InternalLocationUtil
        .convertLocations(mvPivot.getHierarchies(), this.gaq.getLocations());

    // Set the query locations to all locations
    // (resolved and not resolved) to get valid pos to cell values conversion.
    final Collection<ILocation> locations = new HashSet<>();
    locations.addAll(this.conversionResult.getConvertedLocations());
    // Unresolved locations are kept in the query so that cell positions line up with every
    // requested location, not only the resolved ones.
    locations.addAll(this.conversionResult.getUnresolvedLocations().keySet());
    ((GetAggregatesQuery) this.gaq).setLocations(locations);

    // In strict mode any unresolved location fails the registration before anything is registered
    // with the pivot.
    if (!this.conversionResult.getUnresolvedLocations().isEmpty() && this.strictMode) {
      /*
       * If in strict mode, publish that locations have not been resolved
       * and fail the registration.
       */
      this.publisher.onUnresolvedLocations(this.conversionResult.getUnresolvedLocations().keySet());
      return false;
    }

    IContinuousQuery<ICellSet, ?> continuousQuery = null;
    GetAggregatesListener listener = null;
    // With no resolved location, no continuous query and no listener are created; only the
    // missing-locations handler may exist.
    if (!this.conversionResult.getConvertedLocations().isEmpty()) {
      final Properties props = new Properties();
      props.setProperty("isPushEnabled", String.valueOf(this.pushEnabled));
      listener = new GetAggregatesListener(this.registrationState, this.publisher);
      continuousQuery = mvPivot.registerContinuousQuery(
          this.continuousQueryId,
          this.gaq,
          props,
          Collections.singletonList(listener));
    }

    IMissingLocationsQueryHandler handler = null;
    try {
      if (!this.conversionResult.getUnresolvedLocations().isEmpty()) {
        final IMissingLocationsQuery missingLocationsQuery =
            new MissingLocationsQuery(
                this.conversionResult.getUnresolvedLocations(), this.missingLocationQueryListener);
        // Register no continuous query, just ask the missing locations solver to notify the
        // listener when one of the missing locations is resolved.
        handler = mvPivot.getMissingLocationsSolver().register(missingLocationsQuery);
      }
    } catch (final RuntimeException e) {
      // If registering the missing locations query failed for some reason, unregister the
      // query.
      mvPivot.unregisterContinuousQuery(this.continuousQueryId);
      throw e;
    }

    this.holder =
        new ContinuousQueriesHolder(
            mvPivot,
            continuousQuery,
            listener,
            handler,
            this.missingLocationQueryListener);

    // The holder is set, so the registration succeeded.
    return true;
  }

  @Override
  protected ValidateDependenciesResult doValidateDependencies(final IMultiVersionActivePivot mvPivot)
      throws IxdaRoException {
    final IActivePivotVersion latest = mvPivot.getHead();

    // Execute the gaq only if a continuous query has been registered.
    if (this.getContinuousQuery() != null && !this.conversionResult.getConvertedLocations()
        .isEmpty()) {
      final ICellSet result = latest.execute(this.gaq);
      // Publish the result computed on the head version.
      this.publisher.onInitialResult(latest.getEpoch(), result);
    }
    if (!this.conversionResult.getUnresolvedLocations().isEmpty()) {
      // We validate whether we resolve the same locations after performing any locations-related
      // mutation.
      final InternalLocationUtil.ConvertLocationsResult newConversionResult =
          InternalLocationUtil.convertLocations(
              latest.getHierarchies(), this.gaq.getLocations());
      // If the set of unresolved locations changed since registration, the whole registration is
      // torn down and retried so the continuous query and the missing-locations handler agree with
      // the current hierarchies.
      if (!newConversionResult
          .getUnresolvedLocations()
          .equals(
              this.conversionResult.getUnresolvedLocations())) {
        this.reset();
        return VALIDATION_FAILURE;
      }
    }
    return new ValidateDependenciesResult(latest, null);
  }

  @Override
  protected boolean doCompleteRegistration(final IActivePivotVersion validatedVersion) {
    final ContinuousQueriesHolder h = this.holder;
    if (h != null) {
      if (h.getListener() != null) {
        // a listener has been registered.
        h.getListener().replayInitializationUpdates(validatedVersion.getEpochId());
        // A restart requested during the replay discards the partial registration, and false asks
        // for another attempt.
        if (this.registrationState.get() == RegistrationState.RESTART_WHILE_REPLAY) {
          this.reset();
          return false;
        }
      } else {
        // No listener, simply change state.
        this.registrationState.set(RegistrationState.REGISTERED);
      }
      if (h.getMissingLocationsQueryListener() != null
          && h.getMissingLocationsQueryListener().isEventMissed()) {
        this.reset();
        return false;
      }
    }
    return true;
  }

  @Override
  public void onAsyncException(final IEpoch epoch, final Exception exception) {
    this.publisher.onError(exception);
  }

  @Override
  public boolean onStop(final boolean hasRemainingAttempts) {
    if (hasRemainingAttempts) {
      // When more attempts remain, nothing is torn down here.
      return true;
    }

    this.reset();
    // The error is published only when the stop was not requested by the initiator.
    if (!this.cancelled.get()) {
      this.publisher.onError(
          new IxdaRoException(
              MessageUtil.formMessage(
                  "Failed to attach the continuous query after too many attempts. You should try"
                      + " to refresh the query: {0}",
                  this.gaq)));
    }
    return false;
  }

  @Override
  public void cancel() {
    // Set the temporary state of the registration to stopped, so that even if the registration is
    // currently in the middle of validation, it will properly cancel it.
    this.registrationState.set(RegistrationState.STOPPED);
    super.cancel();

    this.reset();
  }

  /**
   * Clearing holder allows a fresh doRegister, whose assertion requires it to be null.
   */
  protected void reset() {
    this.conversionResult = null;
    // Unregister the live queries.
    final ContinuousQueriesHolder h = this.holder;
    if (h != null) {
      h.unregisterAll();
      this.holder = null;
    }
  }

  /**
   * @return the continuous query for this registration.
   */
  @Nullable
  public IContinuousQuery<ICellSet, ?> getContinuousQuery() {
    // This can return null either because registration has not happened yet or because no resolved
    // locations existed.
    if (this.holder == null) {
      return null;
    }
    return this.holder.getContinuousQuery();
  }
}
