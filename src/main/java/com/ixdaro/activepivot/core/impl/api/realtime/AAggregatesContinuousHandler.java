/*
 * Lets subclasses give a synchronous impact computation while meeting the asynchronous handler
 * contract. Subclasses implement computeImpact, and computeImpactAsync calls it on the calling
 * thread, ignores the completer and wraps the result in a FutureValue.
 */
package com.ixdaro.activepivot.core.impl.api.realtime;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.tech.concurrency.internal.impl.FutureValue;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

public abstract class AAggregatesContinuousHandler<EventT> extends AAsyncAggregatesContinuousHandler<EventT> {

  protected AAggregatesContinuousHandler(IActivePivotVersion pivot) {
    super(pivot);
  }

  @Override
  public Future<IImpact> computeImpactAsync(CountedCompleter<?> completer, ILocation location,
      EventT event) {
    // The impact is computed before the future is built, so an exception from computeImpact
    // propagates directly out of computeImpactAsync rather than through the returned future.
    IImpact impact = computeImpact(location, event);
    return new FutureValue<>(impact);
  }

  /**
   * A synchronous version to compute the impact of a given event on a given location.
   *
   * @see AAsyncAggregatesContinuousHandler#computeImpactAsync(CountedCompleter, ILocation, Object)
   */
  public abstract IImpact computeImpact(final ILocation location, final EventT event);
}
