/*
 * Passes list-view events from the engine's IListViewListener interface to a wrapped
 * IStreamListViewListener, handing each callback's arguments over unchanged. Instances are created
 * through the static adapt factory, which takes the listener to wrap. Only the failure callback
 * adds behaviour: it catches a runtime exception thrown by the wrapped listener, logs it and still
 * returns null.
 */
package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.IStreamListViewListener;
import com.ixdaro.database.api.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.records.api.IRecordBlock;
import com.ixdaro.tech.records.api.IRecordReader;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

/**
 * Adapted {@link IStreamListViewListener} to the {@link IListViewListener} interface
 *
 */
@RequiredArgsConstructor(staticName = "adapt")
final class StreamListViewListenerAdapter implements IListViewListener {

	/**
	 * Used only to log exceptions thrown by the wrapped listener's failure callback.
	 */
	private static final Logger LOGGER =
			Logger.getLogger(StreamListViewListenerAdapter.class.getName());
	/**
	 * The wrapped listener, set once by adapt; every callback below delegates to it.
	 */
	private final IStreamListViewListener underlying;

	@Override
	public void transactionStarted(final IEpoch newEpoch, final ITransactionInformation txInfo) {
		this.underlying.transactionStarted(newEpoch, txInfo);
	}

	@Override
	public void transactionCommitted(final IEpoch newEpoch) {
		this.underlying.transactionCommitted(newEpoch);
	}

	@Override
	public void transactionRolledBack() {
		this.underlying.transactionRolledBack();
	}

	@Override
	public void recordsAdded(
			final int partitionId, final IRecordBlock<? extends IRecordReader> records) {
		this.underlying.recordsAdded(partitionId, records);
	}

	@Override
	public void recordsDeleted(
			final int partitionId, final IRecordBlock<? extends IRecordReader> records) {
		this.underlying.recordsDeleted(partitionId, records);
	}

	@Override
	public void recordsUpdated(
			final int partitionId,
			final IRecordBlock<? extends IRecordReader> oldValues,
			final IRecordBlock<? extends IRecordReader> newValues) {
		this.underlying.recordsUpdated(partitionId, oldValues, newValues);
	}

	@Override
	public void partitionDropped(
			final int partitionId,
			List<int[]> dropConditions,
			final IRecordBlock<? extends IRecordReader> allDroppedRecords) {
		// The drop conditions list and dropped records are passed through as given, without
		// copying or filtering.
		this.underlying.partitionDropped(partitionId, dropConditions, allDroppedRecords);
	}

	@Override
	public void truncate() {
		this.underlying.truncate();
	}

	@SuppressWarnings({
		"deprecation",
		"removal"
	})
	@Override
	public @Nullable Exception onSelfFailure(final Throwable streamFailure) {
		// Only RuntimeException is caught here, so an Error thrown by the callback still
		// propagates to the caller.
		try {
			this.underlying.onSelfFailure(streamFailure);
		} catch (RuntimeException exceptionFromFailureCallback) {
			// Keep the original failure attached to the exception thrown by the callback
			exceptionFromFailureCallback.addSuppressed(streamFailure);
			// The message supplier is evaluated lazily, so the listener's toString runs only when
			// WARNING logging is enabled.
			LOGGER.log(
					Level.WARNING,
					exceptionFromFailureCallback,
					() ->
							"Listener "
									+ this.underlying
									+ " threw an exception while process an underlying error triggered by one of its callback methods");
		}
		// Returns null whether or not the callback threw, so a callback failure is logged but
		// never handed back to the caller.
		return null;
	}
}
