package com.ixdaro.activepivot.core.impl.private_.stream;

import com.ixdaro.activepivot.core.impl.api.realtime.AStream;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.realtime.IStreamListener;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ITransactionListener;

/**
 * Plugin used to register {@link AAggregatesContinuousQueryEngine} as a listener to transactions.
 *
 */
public final class TransactionStream extends AStream<IActivePivotTransactionInfo>
		implements ITransactionListener<IActivePivotTransactionInfo> {

	/** Type of this stream. */
	private static final String PLUGIN_TYPE = "TRANSACTION";

	/** The engine handling the measure selection. */
	protected final AAggregatesContinuousQueryEngine engine;
	/** The listener created to manage the listeners pipeline. */
	protected IStreamListener multiListener;

	/**
	 * Constructor.
	 *
	 * @param pivot the pivot the plugin is linked to
	 */
	public TransactionStream(final IMultiVersionActivePivot pivot) {
		super(pivot);
		// Requires the pivot to be an IInternalMultiVersionActivePivot whose engine is an
		// AAggregatesContinuousQueryEngine; otherwise a ClassCastException is thrown.
		this.engine = (AAggregatesContinuousQueryEngine) (
				(IInternalMultiVersionActivePivot) pivot).getAggregatesContinuousQueryEngine();
		this.multiListener = engine.getMultiListener();
	}

	@Override
	public void enable() {
		this.pivot.getListeners().add(this);
	}

	@Override
	public void disable() {
		this.pivot.getListeners().remove(this);
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	public boolean getIsEnabled() {
		// Enabled state is not stored; it is derived from membership in the pivot's listeners.
		return this.pivot.getListeners().contains(this);
	}

	@Override
	public Class<IActivePivotTransactionInfo> getEventType() {
		return IActivePivotTransactionInfo.class;
	}

	@Override
	public void transactionCommitted(String transactionManagerId, long transactionId,
			IActivePivotTransactionInfo transactionInfo) {
		// Only commits are forwarded, tagged with the transaction's epoch.
		sendEvent(transactionInfo, transactionInfo.getEpoch());
	}

	@Override
	public void transactionRolledBack(String transactionManagerId, long transactionId) {
		// Nothing to do on rollback.
	}

	@Override
	public void transactionStarted(String transactionManagerId, long transactionId) {
		// No need to care about this.
	}

	/**
	 * Replaces the default behaviour of this method to unwrap the engine.
	 *
	 * @param listener the listener to add; when it is the {@link #engine engine}, the engine
	 *        replaces the {@link #multiListener intermediary listener}.
	 */
	@Override
	public void addListener(IStreamListener listener) {
		// The multiListener is managed only through ensureMultiListener and removeMultiListener,
		// never through the public add or remove.
		if (listener == this.multiListener) {
			throw new IllegalStateException();
		}
		// The engine replaces the intermediary so it is not notified twice; doing both under the
		// listeners lock keeps the swap atomic for senders.
		if (listener == engine && null != this.multiListener) {
			synchronized (this.listeners) {
				this.removeMultiListener();
				super.addListener(engine);
			}
		} else {
			super.addListener(listener);
		}
	}

	@Override
	public void removeListener(IStreamListener listener) {
		if (listener == this.multiListener) {
			throw new IllegalStateException();
		}
		if (listener == engine && null != this.multiListener) {
			// The subscription read lock keeps needListenerForTransaction stable while the
			// intermediary is put back in place of the engine.
			engine.acquireReadLockSubscriptions();
			try {
				synchronized (this.listeners) {
					// Re-adding the intermediary before removing the engine leaves no moment
					// without a path to the engine when it still needs transactions.
					if (engine.needListenerForTransaction()) {
						super.addListener(this.multiListener);
					}
					if (listeners.contains(engine)) {
						super.removeListener(engine);
					}
				}
			} finally {
				engine.releaseReadLockSubscriptions();
			}
		} else {
			super.removeListener(listener);
		}
	}

	/**
	 * Adds the {@link #multiListener intermediary listener} manipulating the {@link #engine engine} to the list of listeners
	 * unless the engine is already there.
	 */
	public void ensureMultiListener() {
		synchronized (this.listeners) {
			// Adding it while the engine is registered directly would deliver each event to the
			// engine twice.
			if (!listeners.contains(engine) && !listeners.contains(this.multiListener)) {
				super.addListener(this.multiListener);
			}
		}
	}

	/**
	 * Removes the {@link #multiListener} through which the {@link #engine} is accessed as a listener.
	 */
	public void removeMultiListener() {
		synchronized (this.listeners) {
			if (listeners.contains(this.multiListener)) {
				super.removeListener(this.multiListener);
			}
		}
	}
}
