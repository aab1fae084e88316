package com.ixdaro.database.internal.impl;

import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.Map;
import java.util.Set;

/**
 * A version of the {@link IxdaRoDatabase}: the content of each table at an epoch, with the schema
 * of the database at that epoch.
 *
 * <p>The content of a version does not change once it is published. While its transaction builds
 * it, the tables it pulls from the source replace those it started from.
 */
final class DatabaseVersion implements IInternalDatabaseVersion, ISquashableVersion<DatabaseVersion> {

	/** The database. */
	private final IxdaRoDatabase database;

	/** The epoch of the version. */
	private final IEpoch epoch;

	/** The query manager of the schema of the version. */
	private volatile QueryManager queryManager;

	/** The content of each table, by name. */
	private volatile Map<String, TableVersion> tables;

	/** Whether the version is recorded in the history of the database. */
	private boolean recorded;

	/**
	 * The marks of the version before it is recorded: the listeners of its commit may mark it
	 * before it is published.
	 */
	private int pendingMarks;

	/**
	 * @param database the database
	 * @param epoch the epoch of the version
	 * @param queryManager the query manager of the schema of the version
	 * @param tables the content of each table
	 */
	DatabaseVersion(
			final IxdaRoDatabase database,
			final IEpoch epoch,
			final QueryManager queryManager,
			final Map<String, TableVersion> tables) {
		this.database = database;
		this.epoch = epoch;
		this.queryManager = queryManager;
		// The caller's map is copied into an immutable map, so later changes to it do not reach
		// this version.
		this.tables = Map.copyOf(tables);
	}

	@Override
	public IEpoch getEpoch() {
		return this.epoch;
	}

	@Override
	public DatabaseSchema getDatabaseSchema() {
		return this.queryManager.state.schema();
	}

	@Override
	public QueryManager getQueryManager() {
		return this.queryManager;
	}

	@Override
	public IInternalQueryRunner getQueryRunner() {
		return new QueryRunner(this);
	}

	/**
	 * @return the content of each table, by name
	 */
	Map<String, TableVersion> tables() {
		return this.tables;
	}

	/**
	 * Replaces the content of a table, in a version being built by its transaction.
	 *
	 * @param table the new content of the table
	 */
	void replace(final TableVersion table) {
		// Copy-on-write: a new immutable map is swapped in through the volatile field, so a reader
		// of tables() sees either the whole old map or the whole new one.
		final Map<String, TableVersion> newTables = new java.util.HashMap<>(this.tables);
		newTables.put(table.table().getName(), table);
		this.tables = Map.copyOf(newTables);
	}

	/**
	 * Gives another schema to the version, which must hold no row: a structural change before any
	 * data redefines the initial, empty, state of the database.
	 *
	 * @param newQueryManager the query manager of the new schema
	 * @param emptyTables the empty content of the tables of the new schema
	 */
	void redefine(final QueryManager newQueryManager, final Map<String, TableVersion> emptyTables) {
		// The epoch is kept; only the schema and the empty tables change.
		this.queryManager = newQueryManager;
		this.tables = Map.copyOf(emptyTables);
	}

	/**
	 * @return whether the version holds no row
	 */
	boolean isEmpty() {
		// A version with no table at all also counts as empty, since allMatch holds on no element.
		return this.tables.values().stream().allMatch(t -> t.size == 0);
	}

	@Override
	public synchronized void mark() {
		// Until record() runs, the history has no entry for this epoch, so marks are counted here
		// and replayed there.
		if (this.recorded) {
			this.database.history().markEpoch(getEpochId());
		} else {
			this.pendingMarks++;
		}
	}

	@Override
	public synchronized void unmark() {
		if (this.recorded) {
			this.database.history().unmarkEpoch(getEpochId());
		} else {
			this.pendingMarks--;
		}
	}

	/**
	 * Records the version in the history of the database, with the marks it got before.
	 */
	synchronized void record() {
		// The history gets the version before it is flagged as recorded. Both steps run under the
		// monitor, so no mark or unmark can slip in between them.
		this.database.history().record(this);
		this.recorded = true;
		// One markEpoch call per pending mark.
		for (; this.pendingMarks > 0; this.pendingMarks--) {
			this.database.history().markEpoch(getEpochId());
		}
	}

	@Override
	public AMemoryStatistic getMemoryStatisticsForTable(final String tableName) {
		// Fails with a NullPointerException when the table is not in this version.
		return this.tables.get(tableName).store.getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector.deduplicateBlocks());
	}

	@Override
	public void squash(final DatabaseVersion version, final Set<DatabaseVersion> transitioningVersions) {
		// Each version holds the whole set of its rows, not a change from the previous version, so
		// nothing of a previous version has to be merged into this one.
	}

	@Override
	public String toString() {
		return "DatabaseVersion{epoch=" + this.epoch.getId() + ", branch=" + this.epoch.getBranch() + "}";
	}
}
