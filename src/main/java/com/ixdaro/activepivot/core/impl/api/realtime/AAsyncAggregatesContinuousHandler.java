package com.ixdaro.activepivot.core.impl.api.realtime;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * Base implementation of {@link IAggregatesContinuousHandler}, that provides nice default behaviors.
 *
 * @param <EventT> the type of the event that must be handled by the implementation of this object
 */
public abstract class AAsyncAggregatesContinuousHandler<EventT> implements
    IAggregatesContinuousHandler<EventT> {

  /**
   * The pivot for which this object has been created. Useful to query the subjacent database or to
   * navigate in the cube.
   */
  protected final IActivePivotVersion pivot;

  /** Cache to invoke lazily {@link #createInfo()}. */
  protected volatile IAggregatesContinuousHandlerInfo info;

  /** @param pivot see {@link #pivot} */
  protected AAsyncAggregatesContinuousHandler(IActivePivotVersion pivot) {
    this.pivot = pivot;
  }

  /**
   * @return a new {@link IAggregatesContinuousHandlerInfo} that summarizes the attributes of this
   *     object
   */
  protected IAggregatesContinuousHandlerInfo createInfo() {
    return new AggregatesContinuousHandlerInfo(getType(), getStreamKey());
  }

  /**
   * Compute the impact of a given message in a given location, with an asynchronous execution
   * policy.
   *
   * @param completer Internal thread-pool concurrency tool-box. See {@link CountedCompleter}.
   * @param location A location that may be impacted by the given event.
   * @param event An event that has probably impacted the cube.
   * @return A {@link Future} that may contain the list of impacted locations.
   */
  @Override
  public abstract Future<IImpact> computeImpactAsync(
      CountedCompleter<?> completer,
      ILocation location,
      EventT event
  );

  /**
   * A unique identifier of the type of this object.
   *
   * @return the code for the type of this handler.
   */
  @Override
  public abstract String getType();

  /**
   * The key of the stream that this object listens to.
   *
   * @return The name of the stream that this object listens to
   */
  @Override
  public abstract String getStreamKey();

  /**
   * Builds the info on first call rather than in the constructor, so getType and getStreamKey run
   * on a fully constructed subclass.
   */
  @Override
  public IAggregatesContinuousHandlerInfo getInfo() {
    IAggregatesContinuousHandlerInfo infoToReturn;
    // Double-checked locking: the volatile field lets this unlocked read see a fully built info,
    // and the second read under the lock makes createInfo run at most once when several threads
    // find it null together.
    if ((infoToReturn = this.info) == null) {
      synchronized (this) {
        if ((infoToReturn = this.info) == null) {
          // The field is written only after createInfo returns, so other threads never observe a
          // partially built info.
          infoToReturn = this.info = createInfo();
        }
      }
    }
    return infoToReturn;
  }

  @Override
  public int hashCode() {
    // Hashes on the type alone, matching equals; a null type hashes to 0.
    return getType() == null ? 0 : getType().hashCode();
  }

  /**
   * Implementation relying on the type.
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Requires the exact same class, so a subclass is never equal to its parent even with the same
    // type. Pivot and stream key are not compared.
    if (getClass() != obj.getClass()) {
      return false;
    }
    AAsyncAggregatesContinuousHandler<?> other = (AAsyncAggregatesContinuousHandler<?>) obj;
    if (getType() == null) {
      if (other.getType() != null) {
        return false;
      }
    } else if (!getType().equals(other.getType())) {
      return false;
    }
    return true;
  }

  /**
   * A basic implementation of {@link IAggregatesContinuousHandlerInfo}.
   */
  public static class AggregatesContinuousHandlerInfo implements
      IAggregatesContinuousHandlerInfo {

    protected final String pluginKey;
    protected final String streamKey;

    /** See {@link #getPluginKey()}. */
    public AggregatesContinuousHandlerInfo(String pluginKey, String streamKey) {
      this.pluginKey = pluginKey;
      this.streamKey = streamKey;
    }

    @Override
    public String getPluginKey() {
      return pluginKey;
    }

    @Override
    public String getStreamKey() {
      return streamKey;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Standard 31-based combination with 0 for null fields. For example, both keys null gives 31
      // * (31 * 1 + 0) + 0 = 961.
      result = prime * result + ((pluginKey == null) ? 0 : pluginKey.hashCode());
      result = prime * result + ((streamKey == null) ? 0 : streamKey.hashCode());
      return result;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      // Exact class match keeps equals symmetric with any subclass of this info.
      if (getClass() != obj.getClass()) {
        return false;
      }
      AggregatesContinuousHandlerInfo other = (AggregatesContinuousHandlerInfo) obj;
      if (pluginKey == null) {
        if (other.pluginKey != null) {
          return false;
        }
      } else if (!pluginKey.equals(other.pluginKey)) {
        return false;
      }
      if (streamKey == null) {
        if (other.streamKey != null) {
          return false;
        }
      } else if (!streamKey.equals(other.streamKey)) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      return "AggregatesContinuousHandlerInfo [pluginKey=" + pluginKey + ", streamKey=" + streamKey
          + "]";
    }

  }

}
