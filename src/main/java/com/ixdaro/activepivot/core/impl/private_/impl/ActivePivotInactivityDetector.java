package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotManager;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.tech.core.internal.time.ITimeSupplier;
import com.ixdaro.tech.core.internal.time.impl.SystemTimeSupplier;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task that checks, each time it is run, if the monitored {@link IMultiVersionActivePivot}s have
 * been inactive during a given period of time, and in that case, invokes a configured callback.
 */
public class ActivePivotInactivityDetector implements Runnable {

  /** Private {@link Logger}. */
  private static final Logger LOGGER =
      MessagesCore.getLogger(ActivePivotInactivityDetector.class);

  /** The pivots to track. */
  protected final Collection<? extends IMultiVersionActivePivot> monitoredPivots;

  /** The minimum period of inactivity needed to trigger the callback (in milliseconds). */
  protected final long delayMs;

  /** The callback to be invoked when the monitored pivots have been inactive for too long. */
  protected final Runnable inactivityCallback;

  /**
   * Last activity time calculated from any of the monitored pivots. This value is a real time (as
   * returned by {@link ITimeSupplier#currentTimeMillis()}), not a relative time.
   */
  protected volatile long lastActivityTimeMs;

  /** The clock used to track inactivity time. */
  protected final ITimeSupplier clock;

  /**
   * Constructor.
   *
   * @param monitoredPivots The pivots to be monitored.
   * @param delay The minimum period of inactivity needed to trigger the callback.
   * @param delayUnit The unit of measure for the delay.
   * @param inactivityCallback The callback to be invoked when the pivots have been inactive for too
   *     long.
   * @param clock Clock used to track inactivity time.
   */
  public ActivePivotInactivityDetector(
      final Collection<? extends IMultiVersionActivePivot> monitoredPivots,
      final long delay,
      final TimeUnit delayUnit,
      final Runnable inactivityCallback,
      final ITimeSupplier clock) {
    // Assign context
    this.clock =
        Objects.requireNonNull(
            clock,
            "TimeSupplier argument 'clock' should not be null in "
                + ActivePivotInactivityDetector.class.getSimpleName()
                + " constructor.");
    // Inactivity is counted from construction until a pivot reports later activity.
    this.lastActivityTimeMs = this.clock.currentTimeMillis();
    this.monitoredPivots = monitoredPivots;
    // The delay is normalised once to milliseconds, so that it can be compared with the clock.
    this.delayMs = delayUnit.toMillis(delay);
    this.inactivityCallback = inactivityCallback;
  }

  /**
   * Constructor, using the pivots available in an {@link IActivePivotManager}.
   *
   * @param manager The manager whose pivots will be monitored.
   * @param delay The minimum period of inactivity needed to trigger the callback.
   * @param delayUnit The unit of measure for the delay.
   * @param inactivityCallback The callback to be invoked when the manager has been inactive for too
   *     long.
   */
  public ActivePivotInactivityDetector(
      final IActivePivotManager manager,
      final long delay,
      final TimeUnit delayUnit,
      final Runnable inactivityCallback) {
    this(
        manager.getActivePivots().values(), delay, delayUnit, inactivityCallback,
        SystemTimeSupplier.INSTANCE);
  }

  @Override
  public void run() {
    // This returns -1 when there are no pivots. That value never exceeds the stored time, so the
    // constructor time is kept.
    final long currentLastActivityTime = getLastActivityTime();
    // A local snapshot is taken so the comparison below uses one consistent value of the volatile
    // field.
    long lastActivityTimeMsSnapshot = this.lastActivityTimeMs;

    // Update the field if the calculated value is more recent
    if (currentLastActivityTime > lastActivityTimeMsSnapshot) {
      // The stored time only moves forward. An older value reported by the pivots never rewinds
      // it.
      this.lastActivityTimeMs = currentLastActivityTime;
      lastActivityTimeMsSnapshot = currentLastActivityTime;
    }

    // Compare with the current time
    final long inactivityTime = this.clock.currentTimeMillis() - lastActivityTimeMsSnapshot;
    // Strictly greater than the delay. For example, with a delay of 60000 ms, an inactivity of
    // exactly 60000 ms only logs.
    if (inactivityTime > this.delayMs) {
      // The pivot has been inactive for too long, call the callback
      LOGGER.severe(
          "The ActivePivot manager has been inactive for "
              + inactivityTime
              + "ms (delay="
              + this.delayMs
              + "ms). Invoking the callback!");
      // The callback runs again on every run while inactivity lasts; nothing resets the time.
      try {
        this.inactivityCallback.run();
      } catch (final Throwable t) {
        // All throwables are swallowed, so a failing callback never propagates out of run().
        LOGGER.log(Level.INFO, "Unexpected exception when invoking the user callback", t);
      }
    } else {
      // The pivot has not been inactive for a long enough time; log that fact
      LOGGER.info(
          "The ActivePivot manager has been inactive for "
              + inactivityTime
              + "ms (delay="
              + this.delayMs
              + "ms).");
    }
  }

  /**
   * @return The last time the {@link #monitoredPivots} were involved in an activity.
   */
  protected long getLastActivityTime() {
    // Look at the lastActivityTime on all ActivePivots, to determine the maximum one
    long lastTime = -1L;
    for (final IMultiVersionActivePivot pivot : this.monitoredPivots) {
      final long pivotLastTime = pivot.getLastActivityTime();
      // The -1 sentinel makes the first pivot's value win, even if that value is negative.
      if (lastTime == -1L || pivotLastTime > lastTime) {
        lastTime = pivotLastTime;
      }
    }
    return lastTime;
  }
}
