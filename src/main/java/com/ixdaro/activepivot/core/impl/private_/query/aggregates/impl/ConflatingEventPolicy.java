package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.realtime.IResettingEvent;
import com.ixdaro.activepivot.core.intf.api.realtime.IStream;
import com.ixdaro.tech.mvcc.api.IEpoch;

/**
 * An {@link AAggregatesContinuousQueryEngine.IEventPolicy} which uses a {@link ConflationEventEngine}
 * to 'merge' data change events.
 */
public class ConflatingEventPolicy implements AAggregatesContinuousQueryEngine.IEventPolicy {
  /**
   * The data change engine which aggregate the updates.
   */
  protected final ConflationEventEngine conflationEngine;
  /** The engine to signal aggregation queries are needed. */
  protected AAggregatesContinuousQueryEngine aggregationEngine;

  /**
   * Constructor.
   *
   * @param conflationEngine The {@link ConflationEventEngine} used to conflate the event stream.
   */
  public ConflatingEventPolicy(ConflationEventEngine conflationEngine) {
    this.conflationEngine = conflationEngine;
  }

  @Override
  public void setEngine(AAggregatesContinuousQueryEngine engine) {
    // Must be called before any event is consumed. consumeResetEvent dereferences
    // aggregationEngine, and without the consumer that is registered next, conflated updates would
    // reach no one.
    this.aggregationEngine = engine;
    // Use the conflation engine to process all data updates and use the provided engine
    // to aggregate the conflated data updates.
    this.conflationEngine.addConsumer(engine::doOnEvent);
  }

  @Override
  public boolean consumeResetEvent(IStream<?> stream, IResettingEvent event, IEpoch epoch) {
    // Also await data propagation before actually resetting the engine
    conflationEngine.awaitCurrentAction();
    // Events queued before the reset have been drained by the await above, so they are not
    // replayed onto the freshly reset engine.
    this.aggregationEngine.reset(event.shouldReset());
    return true;
  }

  @Override
  public <EventT> boolean consumeEvent(IStream<EventT> stream, EventT event, IEpoch epoch) {
    // Ignore epoch with no impact on the base
    if (epoch != null && epoch.isShadow()) {
      // Do not trigger continuous query as this data update doesn't change anything
      return true;
    } else {
      // Wait if needed
      conflationEngine.awaitCurrentActionIfNeeded();
      // Events are handed to the conflation engine instead of triggering queries directly, so
      // several updates can merge into fewer aggregation queries. Both branches report the event
      // as consumed.
      this.conflationEngine.consumeEvent(stream, event, epoch);
      return true;
    }
  }
}
