package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ITransaction;
import com.ixdaro.tech.mvcc.internal.ITransactionalMultiVersion;

import jakarta.annotation.Nullable;

/**
 * Partial implementation of a {@link ITransactionalMultiVersion}: a base shared by all the
 * versions, the latest committed version and the open transaction, if any.
 *
 * <p>A commit prepares the transaction, creates the new version, marks the previous latest
 * version obsolete (so that its readers keep seeing their values), commits the transaction into
 * the base and publishes the new version as the latest.
 *
 * @param <B> base type
 * @param <T> transaction type
 * @param <V> version type
 */
public abstract class ATransactionalMultiVersion<B, T extends ITransaction, V extends ABasedVersion<V, B, T>>
		implements ITransactionalMultiVersion {

	/** The base shared by the versions. */
	protected volatile B base;

	/** The open transaction, or null. */
	protected volatile T transaction;

	/** The latest committed version. */
	protected volatile V latest;

	/**
	 * Creates the multi version with an initial version at {@link Epoch#INITIAL_EPOCH}.
	 *
	 * @param base the base
	 */
	protected ATransactionalMultiVersion(final B base) {
		this(base, Epoch.INITIAL_EPOCH);
	}

	/**
	 * Creates the multi version with an initial version at the given epoch, which is the oldest
	 * version of the base.
	 *
	 * @param base the base
	 * @param initialEpoch the epoch of the initial version
	 */
	protected ATransactionalMultiVersion(final B base, final IEpoch initialEpoch) {
		this.base = base;
		// The base must be set first, because createVersion reads it. createVersion runs from this
		// constructor, before any subclass field initializers, so overrides may rely only on state
		// set here.
		createAndSetInitialVersion(initialEpoch);
	}

	/**
	 * Creates the multi version with its state.
	 *
	 * @param base the base
	 * @param initialVersion the latest version
	 * @param initialTransaction the open transaction
	 */
	protected ATransactionalMultiVersion(
			@Nullable final B base,
			@Nullable final V initialVersion,
			@Nullable final T initialTransaction) {
		this.base = base;
		// No initial version is created, so every field may stay null.
		this.latest = initialVersion;
		this.transaction = initialTransaction;
	}

	/**
	 * Creates the initial version at the given epoch, as the oldest version of the base, and makes
	 * it the latest version.
	 *
	 * @param initialEpoch the epoch of the initial version
	 */
	protected void createAndSetInitialVersion(final IEpoch initialEpoch) {
		final V initialVersion = createVersion(initialEpoch, null);
		initialVersion.markAsOldestVersion();
		setLatest(initialVersion);
	}

	/** @return a new transaction upon the current base. */
	protected abstract T createNewTransaction();

	/**
	 * Creates the version committed at the given epoch.
	 *
	 * @param epoch the epoch of the version
	 * @param transaction the committed transaction, null for the initial version
	 * @return the version
	 */
	protected abstract V createVersion(IEpoch epoch, @Nullable T transaction);

	/** @return the base shared by the versions. */
	public B getBase() {
		return this.base;
	}

	@Override
	public V getMostRecentVersion() {
		return this.latest;
	}

	/**
	 * Sets the latest version.
	 *
	 * @param newLatest the new latest version
	 */
	protected void setLatest(@Nullable final V newLatest) {
		this.latest = newLatest;
	}

	@Override
	public T getTransaction() {
		return this.transaction;
	}

	@Override
	public T getOrCreateTransaction() {
		// The field is volatile, so the unlocked read sees a fully created transaction. The lock
		// only guards creation.
		T current = this.transaction;
		if (current == null) {
			// Several threads may ask at once: check again under the lock, so only one is created.
			synchronized (this) {
				current = this.transaction;
				if (current == null) {
					current = createNewTransaction();
					this.transaction = current;
				}
			}
		}
		return current;
	}

	@Override
	public V commit(final IEpoch epoch) {
		// A commit with no open transaction creates an empty one, so it still produces a new
		// version.
		final T tx = getOrCreateTransaction();
		beforeTransactionPrepareCommit(tx, epoch);
		tx.prepareCommit(epoch);
		afterTransactionPrepareCommit(tx, epoch);
		// Created after the prepare hooks, so a base swapped in by afterTransactionPrepareCommit
		// is the one this version sees.
		final V newLatest = createVersion(epoch, tx);
		final V currentLatest = this.latest;
		// Marking obsolete is skipped when there is no previous latest version, for example after
		// drop, and when a commit reuses the same epoch id.
		if (currentLatest != null && newLatest.getEpochId() != currentLatest.getEpochId()) {
			notifyChangeOfLatest(tx, currentLatest, newLatest);
		}
		beforeTransactionCommit(newLatest);
		tx.commit(epoch);
		afterTransactionCommit(newLatest);
		return newLatest;
	}

	@Override
	public void rollback() {
		// Cleared before rolling back, so a later getOrCreateTransaction cannot hand out the
		// transaction being rolled back.
		final T rolledBack = this.transaction;
		this.transaction = null;
		if (rolledBack != null) {
			rolledBack.rollback();
		}
	}

	/**
	 * Called before the transaction prepares its commit.
	 *
	 * @param transaction the transaction
	 * @param epoch the commit epoch
	 */
	protected void beforeTransactionPrepareCommit(final T transaction, final IEpoch epoch) {
		// Nothing by default.
	}

	/**
	 * Called once the transaction prepared its commit, before the new version is created.
	 *
	 * @param transaction the transaction
	 * @param epoch the commit epoch
	 */
	protected void afterTransactionPrepareCommit(final T transaction, final IEpoch epoch) {
		// Nothing by default.
	}

	/**
	 * Called when a version at a new epoch replaces the latest one, before the transaction is
	 * committed into the base: the previous latest version is marked obsolete by the new one, so
	 * that it keeps reading its own values.
	 *
	 * @param transaction the committed transaction
	 * @param currentLatest the latest version so far
	 * @param newLatest the new version
	 */
	protected void notifyChangeOfLatest(final T transaction, final V currentLatest, final V newLatest) {
		currentLatest.markObsolete(newLatest, transaction);
	}

	/**
	 * Called before the transaction is committed into the base.
	 *
	 * @param newLatest the new version
	 */
	protected void beforeTransactionCommit(final V newLatest) {
		// Nothing by default.
	}

	/**
	 * Called once the transaction is committed: the transaction is closed and the new version
	 * becomes the latest one.
	 *
	 * @param newLatest the new version
	 */
	protected void afterTransactionCommit(final V newLatest) {
		// The transaction is cleared before the new version is published, so the next
		// getOrCreateTransaction opens a new one on the current base.
		this.transaction = null;
		setLatest(newLatest);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [latest=" + this.latest + "]";
	}
}
