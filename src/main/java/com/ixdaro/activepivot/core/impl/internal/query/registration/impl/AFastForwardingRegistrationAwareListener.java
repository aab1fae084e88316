package com.ixdaro.activepivot.core.impl.internal.query.registration.impl;

import com.ixdaro.activepivot.core.intf.api.query.realtime.IVersionedContinuousQueryUpdate;
import com.ixdaro.activepivot.core.intf.internal.query.registration.RegistrationState;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registration aware listener that buffers the events that occur while it is still initializing.
 *
 * @param <R> The type of results.
 * @param <U> The type of updates.
 */
public abstract class AFastForwardingRegistrationAwareListener<
        R, U extends IVersionedContinuousQueryUpdate<R>>
    extends ARecordingRegistrationAwareListener<R, U> {

  /** The time given to wait for remaining updates to wait for when replaying them. */
  protected static final long UPDATE_WAIT_TIMEOUT = 100L;

  /**
   * Constructor.
   *
   * @param registrationState The registrationState, shared across chained listeners to the query.
   */
  protected AFastForwardingRegistrationAwareListener(
      final AtomicReference<RegistrationState> registrationState) {
    super(registrationState);
  }

  /**
   * Replay the updates that we received during initialization. Updates whose epoch is not newer
   * than the provided startEpoch are discarded instead of being replayed.
   */
  public void replayInitializationUpdates(final long startEpoch) {
    final AtomicReference<RegistrationState> state = this.registrationState;
    // The state flips to REPLAY under the same monitor that shouldIgnoreEvent takes, so an event
    // that arrives concurrently is either recorded before the flip or recorded as a replay-time
    // event, and is never lost.
    synchronized (state) {
      final RegistrationState currentState = state.get();
      // Only REGISTERING, MISSED_EVENT or REPLAY lead to a replay; a stopped or already registered
      // listener returns without touching the buffer.
      if (!isInitializing(currentState)) {
        return;
      }
      state.set(RegistrationState.REPLAY);
    }
    while (true) {

      if (this.initializationUpdates != null) {
        Map.Entry<Long, U> updateEntry;
        // The state is rechecked before every poll so a concurrent stop or restart halts the
        // replay at once instead of draining the rest of the buffer.
        while (state.get() == RegistrationState.REPLAY
            && (updateEntry = this.initializationUpdates.pollFirstEntry()) != null) {
          U update = updateEntry.getValue();
          // With startEpoch 10, an update at epoch 10 is discarded because the initial result
          // already covers it, while one at epoch 11 is replayed.
          if (update.getVersion().getEpochId() > startEpoch) {
            // Only updates newer than the start epoch are replayed.
            this.beforeUpdateReplay(updateEntry.getKey(), update);
            this.onViewUpdated(update);
          } else {
            this.onDiscardedUpdate(updateEntry.getKey(), update);
          }
        }
      }

      // The emptiness check and the switch to REGISTERED happen under the monitor, so no event can
      // be buffered between the final check and the state change and then stay unreplayed.
      synchronized (state) {
        final RegistrationState currentState = state.get();
        if (currentState == RegistrationState.REPLAY) {
          // Check if the subclass has updates pending replay.
          if (!this.hasUpdatesToReplay()) {
            // Wait for the updates still pending in the subclass.
            if (this.hasChildUpdatesToReplay()) {
              try {
                // The timed wait returns either on the notifyAll sent when a new event is buffered
                // or after 100 ms, after which the outer loop drains the buffer again.
                state.wait(UPDATE_WAIT_TIMEOUT);
              } catch (final InterruptedException e) {
                // The interrupt flag is restored before the exception is thrown, so callers can
                // still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new IxdaRoRuntimeException(e);
              }
            } else {
              // The buffer is cleared only after the state leaves the initializing set, so later
              // events go straight to onViewUpdated.
              state.set(RegistrationState.REGISTERED);
              this.initializationUpdates = null;
              break;
            }

          }
        } else {
          // Any state other than REPLAY, such as STOPPED or RESTART_WHILE_REPLAY, ends the replay
          // and leaves the remaining buffered updates unprocessed.
          break;
        }
      }
    }
  }

  /**
   * Returns a boolean indicating if the subclass has updates pending replay.
   *
   * @return <code>true</code> if the subclass has updates to replay, <code>false</code> otherwise.
   */
  public boolean hasChildUpdatesToReplay() {
    // By default the subclass never holds pending updates, so once the buffer is empty the replay
    // finishes without waiting.
    return false;
  }

  /**
   * Hook called just before the provided initializationUpdates is replayed by calling {@link
   * #onViewUpdated initializationUpdate}.
   */
  public abstract void beforeUpdateReplay(long eventId, U initializationUpdate);

  /**
   * Hook called whenever an initializationUpdate is discarded rather than being replayed.
   *
   * @param eventId The ID of the event associated with the update
   * @param initializationUpdate The related update.
   */
  public abstract void onDiscardedUpdate(long eventId, U initializationUpdate);
}
