package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.internal.query.IAsyncAttachedQuery;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.ixdaro.tech.concurrency.internal.util.ATimingCompleter;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.query.IAttachedQuery;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Query executor that logs the duration of an {@link IAsyncAttachedQuery}'s execution.
 *
 *
 */
public class TimerActivePivotQueryExecutor extends AActivePivotQueryExecutor {

  /** Logger */
  private static final Logger LOGGER = Logger.getLogger(TimerActivePivotQueryExecutor.class.getName());

	/** The plugin key. */
	@SuppressWarnings("hiding")
	public static final String PLUGIN_KEY = "TIMER";

  @Override
  public <T> Future<T> executeAsync(
      final CountedCompleter<?> parent,
      IAsyncAttachedQuery<T> attachedQuery) throws QueryException {
    // The timing completer sits between the parent and the query, so its duration covers the
    // query's whole async execution.
    final TimingCompleter timingCompleter = new TimingCompleter(parent, attachedQuery);

    // Forward to the underlying executor
    final Future<T> futureResult = super.executeAsync(timingCompleter, attachedQuery);

    // The child is registered with the parent before tryComplete so it is tracked, and can be
    // cancelled, before it is able to finish.
    CancellableCountedCompleterWithChildren.addChild(parent, timingCompleter);
    // This releases the completer's own pending slot; the timer finishes only after the forwarded
    // query work also completes.
    timingCompleter.tryComplete();

    return futureResult;
  }

  /**
	 * @param durationInMs The query execution duration in milliseconds
	 * @param query The query that was evaluated
	 * @param <ResultT> Type of the query
	 *
	 * @return a message for logging the duration of the query's execution with the specified executor.
	 */
	@SuppressWarnings("boxing")
	public static <ResultT> String getMessage(final long durationInMs, final IAttachedQuery<ResultT> query) {
		// The placeholders get the duration and then the originating query, for example "The
		// execution took 12 ms. (query: ...)".
		return String.format(getMessageFormat(), durationInMs, query.getOriginatingQuery());
	}

	/**
	 * @return the string format that is used to build the message returned by
	 *         {@link #getMessage(long, IAttachedQuery)}.
	 */
	public static String getMessageFormat() {
		return "The execution took %d ms. (query: %s)";
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	/**
	 * {@link CountedCompleter} that logs the time taken by the completer and its children.
	 *
	 */
	protected class TimingCompleter extends ATimingCompleter<Void> {
		/** Serialization version */
		private static final long serialVersionUID = 1L;

		/** The executed query. */
		protected final IAsyncAttachedQuery<?> attachedQuery;

		/**
		 * Constructor
		 *
		 * @param completer The parent completer
		 * @param attachedQuery The executed query.
		 */
		public TimingCompleter(final CountedCompleter<?> completer, final IAsyncAttachedQuery<?> attachedQuery) {
			super(completer);
			this.attachedQuery = attachedQuery;
		}

		@Override
		protected void doLog(final long durationInMs) {
			// The level is checked first so the message is not formatted when INFO logging is off.
			if (LOGGER.isLoggable(Level.INFO)) {
				LOGGER.info(getMessage(durationInMs, this.attachedQuery));
			}
		}
	}

}
