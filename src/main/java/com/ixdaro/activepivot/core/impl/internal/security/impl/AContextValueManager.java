/*
 * Keeps one snapshot of context values per pivot and session in a two-level concurrent map, and
 * stamps each snapshot with a System.nanoTime value. Setting a value merges it into the session's
 * current snapshot and stores a freshly stamped replacement. Reading a snapshot sets its stamp to
 * a time the caller supplies. A Timer started by the constructor runs SetRemoverTask periodically
 * to evict snapshots older than setLifeTime seconds. shutdown cancels that timer.
 */
package com.ixdaro.activepivot.core.impl.internal.security.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.internal.context.impl.MdxContextUtil;
import com.ixdaro.activepivot.core.impl.private_.context.impl.TimeStampedContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.security.IContextValueManager;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract {@link IContextValueManager} implementation.
 *
 */
public abstract class AContextValueManager implements IContextValueManager {

  /** Class logger */
  private static final Logger logger =
      MessagesCore.getLogger(AContextValueManager.class);

  /** Default timer/scheduled task period in seconds */
  private static final long DEFAULT_TIMER_PERIOD = 60L;

  /** Default context value lifetime */
  private static final long DEFAULT_VALUE_LIFETIME = 36000L;

  /**
   * The outer key is the pivot id and the inner key is the session id. The inner maps are
   * ConcurrentHashMaps created on demand in setSessionContextValues, so the remover task can
   * iterate and remove entries while other threads read and write.
   */
  protected final ConcurrentMap<String, Map<String, TimeStampedContextSnapshot>>
      sessionContextValues =
          new ConcurrentHashMap<>();

  /** The execution cycle period of the scheduled task, in seconds */
  protected final long timerPeriod;

  /** The time limit in seconds above which context value will be dropped. */
  protected final long setLifeTime;

  /** This is a timer that fires regurlarly periodic tasks. */
  protected final Timer scheduler = new Timer();

  /**
   *  Build a new instance.
   */
  protected AContextValueManager() {
    // Uses a 60 second period and a lifetime read from the property registry, which falls back to
    // 36000 seconds.
    this(
        DEFAULT_TIMER_PERIOD,
        getDefaultValueLifetime()
    );
  }

  /**
   *  Build a new instance.
   * @param timerPeriod the period of the timer
   * @param setLifeTime  the default lifetime of a contextValue
   */
  protected AContextValueManager(long timerPeriod, long setLifeTime) {
    // Both checks run before startScheduler, so an invalid argument fails before any timer task is
    // scheduled.
    if (timerPeriod <= 0) {
      throw new IllegalArgumentException("Timer must be a positive value. Got " + timerPeriod);
    }
    if (setLifeTime <= 0) {
      throw new IllegalArgumentException("Lifetime period must be a positive value. Got " + setLifeTime);
    }
    this.timerPeriod = timerPeriod;
    this.setLifeTime = setLifeTime;
    startScheduler(timerPeriod);
  }

  /**
   * A property value of zero passes this check but is then rejected by the constructor's
   * setLifeTime <= 0 test.
   */
  private static long getDefaultValueLifetime() {
    final long valueLifetime = PropertyRegistry.getLong(
        IxdaRoProperty.CONTEXT_VALUE_MANAGER_VALUE_LIFETIME_PROPERTY, DEFAULT_VALUE_LIFETIME);
    if (valueLifetime < 0) {
      throw new IllegalStateException("Context value lifetime must not be negative");
    }
    return valueLifetime;
  }

  /**
   * The first run waits one full lifetime, because no snapshot can be older than that before then,
   * and later runs repeat every timerPeriod seconds. With the defaults, the first check comes
   * after 36000 s and then every 60 s.
   */
  public void startScheduler(long timerPeriod) {
    scheduler.schedule(new SetRemoverTask(),
            Duration.ofSeconds(setLifeTime).toMillis(),
            Duration.ofSeconds(timerPeriod).toMillis());
  }

  @Override
  public TimeStampedContextSnapshot getSessionContextValues(String sessionId, String pivotId, long nanoTimestamp) {
    // The null sessionId test comes before the inner get because a ConcurrentHashMap rejects null
    // keys.
    final Map<String, TimeStampedContextSnapshot> pivotContextValues = sessionContextValues.get(pivotId);
    if (pivotContextValues == null || sessionId == null) {
      return null;
    } else {
      final TimeStampedContextSnapshot sessionCV = pivotContextValues.get(sessionId);
      if (sessionCV != null) {
        // Resetting the stamp restarts the age that SetRemoverTask measures, so a session that is
        // read regularly is not evicted.
        sessionCV.setNanoTimestamp(nanoTimestamp);
      }
      return sessionCV;
    }
  }

  @Override
  public void setSessionContextValues(String sessionId, String pivotId, IContextValue contextValue) {
    final long timeStamp = System.nanoTime();
    final Map<String, TimeStampedContextSnapshot> currentContext =
        sessionContextValues.computeIfAbsent(pivotId, key -> new ConcurrentHashMap<>());
    // An unknown session starts from a new empty snapshot, so the merge below always has a
    // snapshot to merge into.
    IContextSnapshot sessionCV = currentContext.get(sessionId);
    if (sessionCV == null) {
      sessionCV = new TimeStampedContextSnapshot();
    }
    // The new value is wrapped in a one-entry map keyed by its context interface so that
    // mergeIntersectable can combine it with the stored values.
    final Map<Class<? extends IContextValue>, IContextValue> map = new ConcurrentHashMap<>();
    map.put(contextValue.getContextInterface(), contextValue);
    final Map<Class<? extends IContextValue>, IContextValue> result =
        ContextUtils.mergeIntersectable(map, sessionCV.getContextValues());
    // The stored snapshot is replaced rather than mutated, and the replacement carries the stamp
    // taken on entry.
    currentContext.put(sessionId, new TimeStampedContextSnapshot(result, timeStamp));
  }

  @Override
  public void dropElement(String sessionId, String pivotId, final String elementName, final String type) {
    final Map<String, TimeStampedContextSnapshot> pivotContextValues = sessionContextValues.get(pivotId);
    if (pivotContextValues == null) {
      throw new IxdaRoRuntimeException(type + " " + elementName + " should have existed in " + pivotId);
    }
    final TimeStampedContextSnapshot snapshot = pivotContextValues.get(sessionId);
    if (snapshot == null) {
      throw new IxdaRoRuntimeException(type + " " + elementName + " should have existed in " + pivotId
              + " for session " + sessionId);
    }
    // The removal changes the MDX context held by the stored snapshot in place and leaves its
    // timestamp unchanged.
    final IMdxContext mdxContext = snapshot.get(IMdxContext.class);
    // Any type other than "member" is treated as a named set.
    if ("member".equals(type)) {
      if (!MdxContextUtil.removeCalculatedMember(mdxContext, elementName)) {
        throw new IxdaRoRuntimeException("Unknown calculated member: " + elementName);
      }
    } else {
      if (!MdxContextUtil.removeNamedSet(mdxContext, elementName)) {
        throw new IxdaRoRuntimeException("Unknown named set: " + elementName);
      }
    }
  }

  public void shutdown() {
    scheduler.cancel();
  }

  /**
   * A timertask that checks all context values to remove the outdated ones.
   *
   */
  class SetRemoverTask extends TimerTask {

    @Override
    public void run() {
      // The clock is read once per run, so every snapshot is aged against the same instant.
      final long currentTime = System.nanoTime();
      for (final Map<String, TimeStampedContextSnapshot> entry : sessionContextValues.values()) {
        // Entries are removed through the inner map's iterator, and an emptied inner map stays in
        // the outer map.
        final Iterator<Map.Entry<String, TimeStampedContextSnapshot>> it = entry.entrySet().iterator();
        while (it.hasNext()) {
          final Map.Entry<String, TimeStampedContextSnapshot> value = it.next();
          // toSeconds truncates, so 36000.9 s counts as 36000 and survives a 36000 s lifetime,
          // while 36061 s is removed and logged as outlived by 61 secs.
          final long ageInSeconds = TimeUnit.NANOSECONDS.toSeconds(currentTime - value.getValue().getNanoTimestamp());
          if (ageInSeconds > setLifeTime) {
            // The supplier builds the message only when INFO logging is enabled.
            logger.log(Level.INFO, () -> "Removed snapshot " + value.getValue() + " because it is too old "
                + "(outlived by " + (ageInSeconds - setLifeTime) + " secs)");
            it.remove();
          }
        }
      }
    }
  }
}
