package com.ixdaro.tech.core.internal.query;

import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryUpdate;

/**
 * Simple implementation of {@link IContinuousQueryUpdate}.
 *
 * @param <R>
 * 	Returned update item type.
 *
 * @see IContinuousQueryUpdate
 */
public class ContinuousQueryUpdate<R> implements IContinuousQueryUpdate<R> {

	/**
	 * Continuous query.
	 */
	protected final IContinuousQuery<R, ?> continuousQuery;

	/**
	 * Event that triggered the update.
	 */
	protected final Object event;

	/**
	 * Added.
	 */
	protected final R added;

	/**
	 * Removed.
	 */
	protected final R removed;

	/**
	 * Refreshed.
	 */
	protected final R refreshed;

	/**
	 * Constructor.
	 *
	 * @param continuousQuery
	 * 	Continuous query
	 * @param event
	 * 	Event that triggered the update
	 * @param added
	 * 	Added
	 * @param removed
	 * 	Removed
	 * @param refreshed
	 * 	Refreshed
	 */
	public ContinuousQueryUpdate(final IContinuousQuery<R, ?> continuousQuery,
			final Object event,
			final R added,
			final R removed,
			final R refreshed) {
		// All fields are final and set once, so an update never changes after construction.
		this.continuousQuery = continuousQuery;
		this.event = event;
		this.added = added;
		this.removed = removed;
		this.refreshed = refreshed;
	}

	/**
	 * Constructor.
	 *
	 * @param continuousQuery
	 * 	Continuous query
	 * @param event
	 * 	Event that triggered the update
	 * @param added
	 * 	Added
	 * @param removed
	 * 	Removed
	 */
	public ContinuousQueryUpdate(final IContinuousQuery<R, ?> continuousQuery,
			final Object event,
			final R added,
			final R removed) {
		// Delegates with a null refreshed item, so getRefreshed returns null for updates built
		// this way.
		this(continuousQuery, event, added, removed, null);
	}

	@Override
	public IContinuousQuery<R, ?> getContinuousQuery() {
		return this.continuousQuery;
	}

	@Override
	public Object getEvent() {
		return this.event;
	}

	@Override
	public R getAdded() {
		return this.added;
	}

	@Override
	public R getRemoved() {
		return this.removed;
	}

	@Override
	public R getRefreshed() {
		// May be null when the four-argument constructor was used.
		return this.refreshed;
	}

}
