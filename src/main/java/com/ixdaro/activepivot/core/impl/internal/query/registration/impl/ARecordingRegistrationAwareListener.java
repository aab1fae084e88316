package com.ixdaro.activepivot.core.impl.internal.query.registration.impl;

import com.ixdaro.activepivot.core.intf.internal.query.IContinuousQueryUpdateWithId;
import com.ixdaro.activepivot.core.intf.internal.query.registration.RegistrationState;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryUpdate;

import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base implementation for a registration-aware listener, that records the updates it received
 * during the initialization.
 *
 * @param <R> The type of results.
 * @param <U> The type of updates.
 */
public abstract class ARecordingRegistrationAwareListener<
        R, U extends IContinuousQueryUpdate<R>>
    extends ARegistrationAwareListener<R, U> {

  /** Events that have been received during initialization and that will have to be replayed. */
  protected NavigableMap<Long, U> initializationUpdates;

  protected ARecordingRegistrationAwareListener(
      final AtomicReference<RegistrationState> registrationState) {
    super(registrationState);
  }

  @Override
  protected boolean shouldIgnoreEvent(final U update) {
    // A lock-free read comes first so the common case, a registered listener, never takes the
    // monitor.
    final AtomicReference<RegistrationState> state = this.registrationState;
    RegistrationState currentState = state.get();
    if (this.isInitializing(currentState)) {
      synchronized (state) {
        // The state is re-read under the lock because it may have changed since the unlocked read.
        currentState = state.get();
        if (currentState == RegistrationState.REGISTERING) {
          // The first event received while REGISTERING marks the registration as having missed an
          // event, and the event is then buffered like any other.
          state.set(RegistrationState.MISSED_EVENT);
          currentState = RegistrationState.MISSED_EVENT;
        }
        if (this.isInitializing(currentState)) {
          if (this.initializationUpdates == null) {
            // The map is created lazily and is concurrent because the replay thread polls it
            // outside the monitor.
            this.initializationUpdates = new ConcurrentSkipListMap<>();
          }
          // The update is cast to IContinuousQueryUpdateWithId, so every update reaching this
          // listener during initialization must implement it. Updates are keyed and ordered by
          // event id, and a second update with the same id replaces the first.
          this.initializationUpdates.put(((IContinuousQueryUpdateWithId) update).getEventId(),
              update);
          if (currentState.equals(RegistrationState.REPLAY)) {
            // In case the replay is still waiting for updates, notify it.
            state.notifyAll();
          }
          return true;
        }
      }
    }
    // Events that arrive while stopped, or after a restart was requested during replay, are
    // dropped outright.
    if ((currentState == RegistrationState.STOPPED)
        || (currentState == RegistrationState.RESTART_WHILE_REPLAY)) {
      return true;
    } else {
      // The listener is no longer initializing, but it may already have received
      // and accumulated some events in the initializationUpdates
      // field, which has to be purged before handling newly received events
      final SortedMap<Long, U> evts = this.initializationUpdates;

      if (evts != null) {
        // Leftover buffered events outside initialization mean the replay did not drain them;
        // subclasses decide how to handle this, and the default throws.
        if (!evts.isEmpty()) {
          this.handleMissedInitializationUpdates();
        }
        this.initializationUpdates = null;
      }
      return false;
    }
  }

  /**
   * Triggers the handling of missed messages that are recorded in {@link #initializationUpdates}.
   * By default this throws, but concrete subclasses may have different behaviors.
   */
  protected void handleMissedInitializationUpdates() {
    // This case should only occur if there is a bug
    throw new IllegalStateException("There should not be any missed initialization events");
  }

  /**
   * Returns <code>true</code> if the provided <code>state</code> corresponds to a state where the
   * listener is considered to be initializing.
   *
   * @return Whether the listener is still initializing.
   */
  protected boolean isInitializing(final RegistrationState state) {
    // Only these three states count as initializing; REGISTERED, STOPPED and RESTART_WHILE_REPLAY
    // do not.
    return state == RegistrationState.REGISTERING
        || state == RegistrationState.MISSED_EVENT
        || state == RegistrationState.REPLAY;
  }

  /**
   * Returns a boolean indicating if the listener is still replaying its initialization updates.
   *
   * @return <code>true</code> if there are still updates pending replay.
   */
  protected boolean hasUpdatesToReplay() {
    return this.initializationUpdates != null && !this.initializationUpdates.isEmpty();
  }
}
