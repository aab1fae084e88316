package com.ixdaro.database.internal;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IDataStreamer;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;

import jakarta.annotation.Nullable;

import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * Adaptation of the {@link com.ixdaro.database.api.IDatabase} to bridge the gap between the interface exposed to
 * the endUsers and the one exposed to the IxdaRo backend services.
 */
@RequiredArgsConstructor
public final class DatabaseAdapter implements IDatabase {

	/** Underlying database. */
	private final IInternalDatabase underlying;

	/** {@inheritDoc} */
	@Override
	public IDatabaseSchema getCurrentSchema() {
		// Every method forwards to the underlying database without adding behaviour of its own.
		return this.underlying.getCurrentSchema();
	}

	/** {@inheritDoc} */
	@Override
	public IQueryManager getQueryManager() {
		return this.underlying.getQueryManager();
	}

	/** {@inheritDoc} */
	@Override
	public IDataStreamer getDataStreamer() {
		return this.underlying.getDataStreamer();
	}

	/** {@inheritDoc} */
	@Override
	public Map<String, IDatabaseVersion> getHeads() {
		// Returns an unmodifiable copy of the snapshot, so callers cannot alter the underlying
		// heads map.
		return Map.copyOf(this.underlying.getVersionAccessor().snapshotHeads());
	}

	/** {@inheritDoc} */
	@Override
	public IDatabaseVersion getHead(final @Nullable String branchName) {
		// A null branch name is forwarded unchanged to the version accessor.
		return this.underlying.getVersionAccessor().getHead(branchName);
	}

	/** {@inheritDoc} */
	@Override
	public IDatabaseVersion getVersion(final long epochId) throws UnknownEpochException {
		return this.underlying.getVersionAccessor().getVersion(epochId);
	}

	/** Gives access to the underlying database, found by reflection through its {@link Backdoor} annotation. */
	@Backdoor
	IInternalDatabase getUnderlying() {
		// Package-private and must remain the only @Backdoor method on this class, with no
		// parameters, or BackdoorGetter.access fails.
		return this.underlying;
	}
}
