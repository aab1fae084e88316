package com.ixdaro.activepivot.core.impl.api.realtime;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.activepivot.core.intf.api.realtime.IStreamListener;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousQueryEngine;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic implementation of {@link IStream} that sends events to some listeners.
 *
 * @param <EventT> The type of event sent by this stream
 */
public abstract class AStream<EventT> implements IStream<EventT> {

  /**
   * The pivot for which this object has been created. Useful to query the subjacent database or to
   * navigate in the cube.
   */
  protected final IMultiVersionActivePivot pivot;

  /**
   * Flag to enable the stream.
   */
  public boolean enabled = false;

  /**
   * List of listeners that are notified when a new event is sent.
   */
  protected final List<IStreamListener> listeners;

  /**
   * Cache to avoid creating a new array in {@link #sendEvent(Object, IEpoch)} each time the list of
   * listeners hasn't changed.
   */
  protected IStreamListener[] cachedListeners = new IStreamListener[0];

  /**
   * Value of listenersStamp at the time cachedListeners was built. Read and written only under the
   * listeners lock.
   */
  protected long cachedStamp = 0L;

  /**
   * Incremented on every add and remove, so a value above cachedStamp means the cached array is
   * stale.
   */
  protected long listenersStamp = 0L;

  /**
   * Create the stream with no listener.
   *
   * @param pivot see {@link #pivot}
   */
  protected AStream(IMultiVersionActivePivot pivot) {
    this.pivot = pivot;
    this.listeners = new ArrayList<>();
  }

  protected void sendEvent(EventT event, IEpoch epoch) {
    // Iterating an array snapshot lets listeners be removed inside the loop without touching the
    // list being iterated.
    final IStreamListener[] listenersSnapshot = getListenersSnapshot();
    IAggregatesContinuousQueryEngine engine = null;
    for (final IStreamListener listener : listenersSnapshot) {
      if (listener instanceof IAggregatesContinuousQueryEngine aggregatesContinuousQueryEngine) {
        engine = aggregatesContinuousQueryEngine;
      } else if (!listener.onEvent(this, event, epoch)) {
        removeListener(listener);
      }
    }
    // if this continuous query is registered as a listener to the stream
    // make it the last to receive the update, so that the registered query
    // will be ready to receive the update
    if (engine != null && !engine.onEvent(this, event, epoch)) {
      removeListener(engine);
    }
  }

  protected IStreamListener[] getListenersSnapshot() {
    synchronized (listeners) {
      // The array is rebuilt only after the listener list changed; otherwise every event reuses
      // the same array.
      if (this.listenersStamp > this.cachedStamp) {
        this.cachedStamp = this.listenersStamp;
        this.cachedListeners = listeners.toArray(new IStreamListener[listeners.size()]);
      }
      return this.cachedListeners;
    }
  }

  @Override
  public void addListener(final IStreamListener listener) {
    synchronized (this.listeners) {
      if (this.listeners.contains(listener)) {
        throw new IxdaRoRuntimeException(
            "Cannot register the following listener twice: " + listener
        );
      } else {
        this.listeners.add(listener);
        this.listenersStamp++;
        // The first listener enables the stream, and removing the last one disables it.
        if (this.listeners.size() == 1) {
          enable();
        }
      }
    }
  }

  @Override
  public void removeListener(final IStreamListener listener) {
    synchronized (this.listeners) {
      if (!this.listeners.contains(listener)) {
        throw new IxdaRoRuntimeException(
            "Cannot unregister the following listener that has never been registered: " + listener
        );
      } else {
        this.listeners.remove(listener);
        this.listenersStamp++;
        if (this.listeners.isEmpty()) {
          disable();
        }
      }
    }
    // Called after the lock is released, so the callback never runs while holding the listener
    // list lock.
    listener.unregistered();
  }

  @Override
  public boolean isListenerRegistered(final IStreamListener listener) {
    synchronized (this.listeners) {
      return this.listeners.contains(listener);
    }
  }

  @Override
  public void disable() {
    this.enabled = false;
  }

  @Override
  public void stop() {
    // Disabled before the check, so the stream stays disabled even when this throws.
    disable();
    synchronized (this.listeners) {
      if (!this.listeners.isEmpty()) {
        throw new IllegalStateException(
            "Stopping the stream but there are still registered listeners: " + this.listeners
        );
      }
    }
  }

  @Override
  public void enable() {
    this.enabled = true;
  }

  @Override
  public boolean getIsEnabled() {
    return this.enabled;
  }

}
