/*
 * Adds asynchronous commit and rollback over a CountedCompleter to the transactional
 * multi-version. asyncCommit checks the epoch against the latest version, then runs an AsyncCommit
 * inline. That task prepares the transaction; when preparation completes it runs the prepare hook,
 * creates the new version, signals a change of latest and hands the final commit to the caller's
 * completer. The pending transaction field is shared by both paths and is cleared on rollback.
 */
package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.IAsyncTransaction;
import com.ixdaro.tech.mvcc.internal.IAsyncTransactionalMultiVersion;

import jakarta.annotation.Nullable;

import java.util.concurrent.CountedCompleter;

/**
 * A partial implementation of {@link IAsyncTransactionalMultiVersion}.
 *
 * @param <B> base type
 * @param <T> transaction type
 * @param <V> version type
 */
public abstract class AAsyncTransactionalMultiVersion<B, T extends IAsyncTransaction, V extends ABasedVersion<V, B, T>>
        extends ATransactionalMultiVersion<B, T, V>
        implements IAsyncTransactionalMultiVersion {

	protected AAsyncTransactionalMultiVersion(B base) {
		super(base);
	}

	protected AAsyncTransactionalMultiVersion(B base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	protected AAsyncTransactionalMultiVersion(@Nullable B base, @Nullable V initialVersion, @Nullable T initialTransaction) {
		super(base, initialVersion, initialTransaction);
	}

	@Override
	public void asyncRollback(final CountedCompleter<?> sync) {
		// The transaction is detached before rolling back, so the next write creates a fresh one;
		// an absent or empty transaction needs no rollback work.
		final T rolledBack = this.transaction;
		this.transaction = null;
		if (rolledBack != null && !rolledBack.isEmpty()) {
			rolledBack.asyncRollback(sync);
		}
	}

	@Override
	public void asyncCommit(final CountedCompleter<?> sync, final IEpoch epoch) {
		final V currentLatest = this.latest;
		if (currentLatest == null) {
			throw new IllegalStateException(
				"Latest version has been discarded but there is a commit. "
					+ "This may be due to a concurrent drop of this partition.");
		} else if (epoch.getId() <= currentLatest.getEpochId()) {
			throw new IllegalStateException(this + ": cannot commit epoch " + epoch.getId()
					+ " when the current one is already " + currentLatest.getEpochId() + ".");
		}
		// The extra pending count keeps sync from completing until the AsyncCommit child
		// completes.
		sync.addToPendingCount(1);
		new AsyncCommit(sync, epoch).compute();
	}
	
	protected class AsyncCommit extends CancellableCountedCompleter<V> {

		/** Serial version UID */
		private static final long serialVersionUID = 60106L;

		/** The epoch under which the data are published. */
		private final IEpoch epoch;

		/**
		 * Constructor.
		 *
		 * @param completer the parent completer
		 * @param epoch the epoch to commit
		 */
		public AsyncCommit(final CountedCompleter<?> completer, final IEpoch epoch) {
			super(completer);
			this.epoch = epoch;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// A transaction is created if none exists, so the prepare and commit steps always have
			// one to work on.
			final T transaction = getOrCreateTransaction();
			AAsyncTransactionalMultiVersion.this.beforeTransactionPrepareCommit(transaction, this.epoch);
			// Passing this task as completer ties its completion, and so onRegularCompletion, to
			// the prepare work.
			transaction.asyncPrepareCommit(this, this.epoch);
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) {
			final T transaction = getTransaction();
			// The prepare hook runs before createVersion because subclasses may swap their base
			// there, and the new version must be built on that base.
			AAsyncTransactionalMultiVersion.this.afterTransactionPrepareCommit(transaction, this.epoch);
			final V newLatest = createVersion(this.epoch, transaction);
			setRawResult(newLatest);

			// In case the identifiers do not match we notify everyone that the latest has changed.
			final V currentLatest = AAsyncTransactionalMultiVersion.this.latest;
			if (newLatest.getEpochId() != currentLatest.getEpochId()) {
				AAsyncTransactionalMultiVersion.this.notifyChangeOfLatest(transaction, currentLatest, newLatest);
			}

			AAsyncTransactionalMultiVersion.this.beforeTransactionCommit(newLatest);
			// The final commit is attached to the parent completer, because this task is already
			// completing.
			transaction.asyncCommit(getCompleter(), this.epoch);
			AAsyncTransactionalMultiVersion.this.afterTransactionCommit(newLatest);
		}

	}

}
