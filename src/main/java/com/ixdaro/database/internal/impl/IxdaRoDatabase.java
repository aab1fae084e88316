package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.refresh.CsvDataSource;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.schema.DatabaseMemoryStatisticsUtil;
import com.ixdaro.database.internal.schema.FieldDomainDictionaryKey;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransactionManager;
import com.ixdaro.database.internal.schema.IVersionAccessor;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.database.internal.schema.impl.DataTableField;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.bitmap.internal.impl.Bitmap;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDictionaryProviderTransaction;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IVersionProcedure;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownEpochException;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IInternalVersionHistory;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ClassUtils;

/**
 * The in-memory database.
 *
 * <p>Each table keeps its rows in a {@link TableStore}, where rows are only appended; each {@link
 * DatabaseVersion version} of the database tells which rows of each table it holds. The versions
 * are kept in a version history of the {@link CreationContext#getEpochManager() epoch manager}
 * shared with the cube, at epochs of the shared epoch creator: the first version, empty, is at
 * {@link Epoch#INITIAL_EPOCH}.
 *
 * <p>Rows come in through the {@link #getDataTransactionManager() data transactions}, which pull
 * the content of tables from the {@link CsvDataSource source} of the database. On commit, the
 * listeners of the {@link #getDataStreamer() streamed views} get the changes of their views, then
 * the new version is published. The fields of the tables that are dictionarized have their
 * dictionaries in the dictionary provider of the creation context, where the cube merges them with
 * the dictionaries of its levels; the values of these fields are put in their dictionaries when
 * they are pulled. The stores hold the plain values of the fields.
 */
public class IxdaRoDatabase implements IAlterableDatabase {

	/** The id of the database. */
	private final DatabaseId id;

	/** The context shared with the cube. */
	final CreationContext context;

	/** The source the tables are pulled from. */
	final CsvDataSource source;

	/** The dictionary domain of the fields of the tables. */
	private final IDomainDictionaryProvider dictionaryDomain;

	/** The query manager of the current schema. */
	private volatile QueryManager queryManager;

	/** The store of each table of the current schema, by name. */
	private final Map<String, TableStore> stores = new ConcurrentHashMap<>();

	/** The versions. */
	private final IInternalVersionHistory<DatabaseVersion> history;

	/** The version being committed, not visible yet. */
	private volatile DatabaseVersion staged;

	/**
	 * The version the committed one is built from: until the new version is recorded, its epoch reads
	 * this version (the listeners of the commit take it as the version their previous state matches).
	 */
	private volatile DatabaseVersion stagedFrom;

	/** Serializes the commits of the data and structural transactions. */
	final ReentrantLock commitLock = new ReentrantLock();

	/** The accessor to the versions. */
	private final Versions versions = new Versions();

	/** The streamer of the views. */
	private final DataStreamer streamer;

	/** The manager of the data transactions. */
	private final DataTransactionManager dataTransactionManager;

	/** The manager of the structural transactions. */
	private final StructuralSchemaTransactionManager schemaTransactionManager;

	/**
	 * Creates an empty database.
	 *
	 * @param schema the schema of the database
	 * @param context the creation context, shared with the cube
	 * @param source the source the data transactions pull the tables from
	 */
	public IxdaRoDatabase(final DatabaseSchema schema, final CreationContext context, final CsvDataSource source) {
		this.id = schema.getDatabaseId();
		this.context = context;
		this.source = source;
		this.dictionaryDomain = context.getDictionaryProvider().getOrCreateDictionaryDomain(
				IApplicationDictionaryProvider.createSpecificDomainName(CreationContext.DATABASE_DOMAIN, this.id.getId()));
		createDictionaries(schema);
		// The schema version starts at 0; each applySchema call raises it by one.
		this.queryManager = new QueryManager(new QueryPlan.SchemaState(schema, 0, this::dictionary));
		schema.getTables().forEach(t -> this.stores.put(t.getName(), new TableStore(t)));
		final IAdvancedEpochManager epochManager = context.getEpochManager();
		this.history = epochManager.createVersionHistory(new HistoryEntry(), null);
		epochManager.addOrUpdateVersionHistory(this.history);
		// record() goes through this.history, so the history must be created and registered first.
		new DatabaseVersion(this, Epoch.INITIAL_EPOCH, this.queryManager, emptyTables()).record();
		// These take this database and are built last, once the history and the initial version
		// exist.
		this.streamer = new DataStreamer(this);
		this.dataTransactionManager = new DataTransactionManager(this);
		this.schemaTransactionManager = new StructuralSchemaTransactionManager(this);
	}

	/** Creates the dictionaries of the dictionarized fields of a schema. */
	private void createDictionaries(final DatabaseSchema schema) {
		// All dictionaries of the schema are created in one provider transaction and committed
		// once.
		final IDictionaryProviderTransaction transaction = this.context.getDictionaryProvider().getOrCreateTransaction();
		for (final DataTable table : schema.getTables()) {
			for (final DataTableField field : table.getFields()) {
				if (field.isDictionarized()) {
					transaction.newDictionary(
							this.dictionaryDomain.getDomainKey(),
							FieldDomainDictionaryKey.of(new StoreField(table.getName(), field.getName())),
							FieldType.setNullable(field.getType()));
				}
			}
		}
		transaction.commit();
	}

	/**
	 * @param field a dictionarized field
	 * @return its dictionary, in the dictionary provider
	 */
	@SuppressWarnings("unchecked")
	IWritableDictionary<Object> dictionary(final StoreField field) {
		// Fails with an IllegalStateException when the domain holds no dictionary for the field.
		return (IWritableDictionary<Object>) this.dictionaryDomain
				.getDictionary(FieldDomainDictionaryKey.of(field))
				.orElseThrow(() -> new IllegalStateException("No dictionary for the dictionarized field " + field + "."));
	}

	/**
	 * @return the dictionary domain of the fields of the tables
	 */
	IDomainDictionaryProvider dictionaryDomain() {
		return this.dictionaryDomain;
	}

	/**
	 * @return the empty content of each table of the current schema
	 */
	private Map<String, TableVersion> emptyTables() {
		final Map<String, TableVersion> tables = new HashMap<>();
		// Every table of the current schema gets an empty content over its existing store.
		this.stores.forEach((name, store) -> tables.put(name, TableVersion.empty(store)));
		return tables;
	}

	/**
	 * @return the versions
	 */
	IInternalVersionHistory<DatabaseVersion> history() {
		return this.history;
	}

	@Override
	public DatabaseId getId() {
		return this.id;
	}

	@Override
	public DatabaseSchema getCurrentSchema() {
		return this.queryManager.state.schema();
	}

	@Override
	public QueryManager getQueryManager() {
		return this.queryManager;
	}

	@Override
	public IVersionAccessor getVersionAccessor() {
		return this.versions;
	}

	@Override
	public DataStreamer getDataStreamer() {
		return this.streamer;
	}

	@Override
	public IDataTransactionManager<DatabaseVersion> getDataTransactionManager() {
		return this.dataTransactionManager;
	}

	@Override
	public IStructuralSchemaTransactionManager<DatabaseSchemaUpdater> schemaTransactionManager() {
		return this.schemaTransactionManager;
	}

	/**
	 * Pulls the content of a table from the source: rows equal to those of the previous content are
	 * kept, the others are appended to the store of the table.
	 *
	 * @param previous the content of the table in the version the transaction started from
	 * @param table the table, in the schema of the new version
	 * @return the new content of the table
	 */
	TableVersion pull(final TableVersion previous, final DataTable table) {
		final TableStore store = previous.store;
		// The whole table is fetched on each pull; the content is rebuilt from these records
		// alone.
		final List<Object[]> records = this.source.fetch(table);
		final Bitmap rows = new Bitmap();
		final Map<List<Object>, Integer> keyIndex = new HashMap<>();
		// Rows are never removed from a store. A row of the previous content that no record
		// matches is simply left out of the new bitmap, so older versions can still read it.
		if (table.getKeyFieldNames().isEmpty()) {
			// Without key, a record equal to a row of the previous content keeps that row.
			final Map<List<Object>, Deque<Integer>> previousRows = new HashMap<>();
			// Arrays.asList compares values element by element, so equal rows fall into one group.
			// The deque lets each record claim at most one of them. For example, if rows 3 and 7
			// hold the same values and three equal records come in, they get rows 3, 7 and one
			// appended row.
			previous.forEachRow(row -> previousRows
					.computeIfAbsent(Arrays.asList(store.readRow(row)), r -> new ArrayDeque<>())
					.add(row));
			for (final Object[] values : records) {
				final Deque<Integer> same = previousRows.get(Arrays.asList(values));
				rows.set(same != null && !same.isEmpty() ? same.poll() : store.append(values));
			}
		} else {
			// With a key, the last record of a key wins; it keeps the row of its key if it is equal.
			final int[] keyColumns = table.getKeyFieldNames().stream().mapToInt(table::getFieldIndex).toArray();
			// put() keeps the position of the first record of a key but replaces its values. For
			// records (k1,a), (k2,b), (k1,c), the rows come out as k1→c, then k2→b.
			final Map<List<Object>, Object[]> byKey = new LinkedHashMap<>();
			for (final Object[] values : records) {
				final Object[] key = new Object[keyColumns.length];
				for (int i = 0; i < key.length; i++) {
					key[i] = values[keyColumns[i]];
				}
				byKey.put(Arrays.asList(key), values);
			}
			byKey.forEach((key, values) -> {
				final Integer previousRow = previous.keyIndex.get(key);
				// A row is reused only if every value equals the record. Otherwise a new row is
				// appended, and the old one stays in the store for the versions that hold it.
				final int row = previousRow != null && Arrays.equals(store.readRow(previousRow), values)
						? previousRow
						: store.append(values);
				rows.set(row);
				keyIndex.put(key, row);
			});
		}
		final TableVersion pulled = new TableVersion(store, rows, keyIndex);
		// Every row of the content is dictionarized, including the kept rows.
		dictionarize(pulled, table);
		return pulled;
	}

	/**
	 * Puts the values of the dictionarized fields of a table in their dictionaries, so that the
	 * dictionarized values of the rows can be looked up.
	 *
	 * @param content the content of the table
	 * @param table the table
	 */
	private void dictionarize(final TableVersion content, final DataTable table) {
		for (final DataTableField field : table.getFields()) {
			if (field.isDictionarized()) {
				final IWritableDictionary<Object> dictionary = dictionary(new StoreField(table.getName(), field.getName()));
				final int column = content.store.table.getFieldIndex(field.getName());
				// The returned position is not kept; the call makes each value of the column go
				// into its dictionary before the version is published.
				content.forEachRow(row -> RowReader.positionOf(dictionary, content.store.read(row, column)));
			}
		}
	}

	/**
	 * Publishes a new version: the listeners of the streamed views get its changes from the version
	 * it was built from, then it becomes the head of its branch.
	 *
	 * @param previous the version the new one was built from
	 * @param next the new version
	 */
	void publish(final DatabaseVersion previous, final DatabaseVersion next) {
		// The same lock as applySchema, so a schema change cannot run in the middle of a commit.
		this.commitLock.lock();
		try {
			// stagedFrom is written before the volatile staged. A reader of getVersion that sees
			// the new staged therefore also sees its stagedFrom.
			this.stagedFrom = previous;
			this.staged = next;
			// Streaming runs before record(), while the new epoch still reads the previous
			// version. That way the listeners see the state their changes start from.
			this.streamer.stream(previous, next);
			next.record();
			this.history.onCommit(next.getEpoch());
			this.context.getEpochManager().onCommit(next.getEpoch());
		} finally {
			// Only staged is cleared, even when streaming or recording fails. stagedFrom is read
			// only while staged matches an epoch.
			this.staged = null;
			this.commitLock.unlock();
		}
	}

	/**
	 * Applies a new schema. The stores of the tables whose columns are unchanged are kept; the rows
	 * of the other tables are copied into new stores, their values converted to the new types of
	 * their fields. The head of each branch gets a new version, at the epoch the mapper gives, with
	 * the new schema; the initial, empty, version has its schema redefined and keeps its epoch.
	 *
	 * @param newSchema the new schema
	 * @param epochMapper the epoch of the new version of each head, by the epoch of the head
	 * @return the versions before and after the change
	 */
	StructuralTransactionResult applySchema(final DatabaseSchema newSchema, final IEpochMapper epochMapper) {
		this.commitLock.lock();
		try {
			final QueryManager newManager =
					new QueryManager(new QueryPlan.SchemaState(newSchema, this.queryManager.getSchemaVersion() + 1, this::dictionary));
			final Map<String, TableStore> newStores = new HashMap<>();
			for (final DataTable table : newSchema.getTables()) {
				final TableStore store = this.stores.get(table.getName());
				// A store is kept only when its columns match in order, name, content type and
				// nullability. Otherwise the table gets a new store and its rows are copied into
				// it.
				newStores.put(table.getName(), store != null && sameColumns(store.table, table) ? store : new TableStore(table));
			}
			final List<DatabaseVersion> oldVersions = new ArrayList<>();
			final List<DatabaseVersion> newVersions = new ArrayList<>();
			// Each branch head gets its own version of the new schema.
			for (final DatabaseVersion head : this.versions.snapshotHeads().values()) {
				final IEpoch epoch = epochMapper.getRewrittenEpoch(head.getEpoch());
				final Map<String, TableVersion> tables = new HashMap<>();
				for (final DataTable table : newSchema.getTables()) {
					final TableStore store = newStores.get(table.getName());
					final TableVersion previous = head.tables().get(table.getName());
					// A table missing from the head starts empty. A table whose store is kept
					// reuses its content as is. Any other table is copied with its values
					// converted.
					final TableVersion content = previous == null
							? TableVersion.empty(store)
							: previous.store == store ? previous : copy(previous, store);
					// Kept contents are dictionarized again, since a field may be dictionarized
					// only in the new schema.
					dictionarize(content, table);
					tables.put(table.getName(), content);
				}
				oldVersions.add(head);
				// The head is changed in place only when the mapper keeps its epoch and it holds
				// no row. In that case the same object is in both the old and the new lists.
				if (epoch.getId() == head.getEpochId() && head.isEmpty()) {
					head.redefine(newManager, tables);
					newVersions.add(head);
				} else {
					final DatabaseVersion newVersion = new DatabaseVersion(this, epoch, newManager, tables);
					newVersion.record();
					newVersions.add(newVersion);
				}
			}
			// The stores are swapped only after all versions are built. Old stores stay reachable
			// through the versions that read them.
			this.stores.clear();
			this.stores.putAll(newStores);
			// The query manager is replaced last, after the versions and stores of the new schema
			// exist.
			this.queryManager = newManager;
			return new StructuralTransactionResult(epochMapper, oldVersions, newVersions);
		} finally {
			this.commitLock.unlock();
		}
	}

	/** @return whether two definitions of a table have the same columns, by name and stored type */
	private static boolean sameColumns(final DataTable a, final DataTable b) {
		// Field order matters here: the same fields in another order count as different columns.
		final List<DataTableField> fieldsA = a.getFields();
		final List<DataTableField> fieldsB = b.getFields();
		if (fieldsA.size() != fieldsB.size()) {
			return false;
		}
		for (int i = 0; i < fieldsA.size(); i++) {
			if (!fieldsA.get(i).getName().equals(fieldsB.get(i).getName())
					|| fieldsA.get(i).getType().getContentType() != fieldsB.get(i).getType().getContentType()
					|| fieldsA.get(i).getType().isNullable() != fieldsB.get(i).getType().isNullable()) {
				return false;
			}
		}
		return true;
	}

	/** Copies the rows of the content of a table into the store of its new definition. */
	private static TableVersion copy(final TableVersion previous, final TableStore store) {
		final DataTable table = store.table;
		final DataTable previousTable = previous.store.table;
		final Bitmap rows = new Bitmap();
		final Map<List<Object>, Integer> keyIndex = new HashMap<>();
		previous.forEachRow(previousRow -> {
			final Object[] values = new Object[table.getFields().size()];
			for (int c = 0; c < values.length; c++) {
				final DataTableField field = table.getFields().get(c);
				// A negative index means the field is new; its value is converted from null.
				final int previousColumn = previousTable.getFieldIndex(field.getName());
				values[c] = convert(previousColumn < 0 ? null : previous.store.read(previousRow, previousColumn), field.getType());
			}
			final int row = store.append(values);
			rows.set(row);
			// The key index is filled only when the new table has key fields.
			if (!table.getKeyFieldNames().isEmpty()) {
				keyIndex.put(previous.keyOf(previousRow), row);
			}
		});
		return new TableVersion(store, rows, keyIndex);
	}

	/** Converts a value to a type: numbers to the type's number class, other values kept if they fit. */
	private static Object convert(final Object value, final IFieldType type) {
		// A number is narrowed or widened to the target class. For example, 5000000000L to INTEGER
		// gives 705032704, and 3 to DOUBLE gives 3.0.
		if (value instanceof Number number) {
			switch (type.getContentType()) {
				case INTEGER:
					return number.intValue();
				case LONG:
					return number.longValue();
				case FLOAT:
					return number.floatValue();
				case DOUBLE:
					return number.doubleValue();
				default:
					break;
			}
		}
		// Autoboxing is allowed in the check, so a wrapper value fits a primitive data class. A
		// null gives null only for a nullable type. A value of another class gives the default,
		// even for a nullable type.
		if (value == null || !ClassUtils.isAssignable(value.getClass(), type.getDataClass(), true)) {
			return type.isNullable() && value == null ? null : type.getDefaultValue();
		}
		return value;
	}

	@Override
	public AMemoryStatistic getMemoryStatisticForTable(final String storeName, final IMemoryCollector collector) {
		return this.stores.get(storeName).getMemoryStatistic(collector);
	}

	@Override
	public AMemoryStatistic getDictionaryMemoryStatisticForTable(final String storeName, final IMemoryCollector collector) {
		final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder = new DefaultMemoryStatistic.Builder()
				.withName("Dictionaries of " + storeName)
				.withCreatorClasses(getClass());
		for (final DataTableField field : getCurrentSchema().getTable(storeName).getFields()) {
			if (field.isDictionarized()) {
				final StoreField storeField = new StoreField(storeName, field.getName());
				DatabaseMemoryStatisticsUtil.appendFieldDictionaryStatistics(builder, storeField, dictionary(storeField), collector);
			}
		}
		return builder.build();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector collector) {
		// The epoch and branch attributes are those of the master head.
		final IEpoch epoch = this.versions.getMasterHead().getEpoch();
		return new DefaultMemoryStatistic.Builder()
				.withName("Database " + this.id)
				.withChildren(this.stores.keySet().stream().map(t -> getMemoryStatisticForTable(t, collector)).toList())
				.withCurrentDate()
				.withCreatorClasses(getClass())
				.withAttribute("epoch", epoch.getId())
				.withAttribute("branch", epoch.getBranch())
				.build();
	}

	@Override
	public void close() {
		// The history is released from the epoch manager before it is closed.
		this.context.getEpochManager().releaseHistory(this.history.getMultiVersionId());
		this.history.close();
	}

	@Override
	public String toString() {
		return "IxdaRoDatabase{" + this.id + "}";
	}

	/** The accessor to the versions of the database. */
	private final class Versions implements IVersionAccessor {

		@Override
		public Set<String> getBranches() {
			return IxdaRoDatabase.this.history.getBranchNames();
		}

		@Override
		public DatabaseVersion getHead(final String branchName) throws UnknownBranchException {
			// A null branch name means the master branch.
			return IxdaRoDatabase.this.history.getHead(branchName == null ? IEpoch.MASTER_BRANCH_NAME : branchName);
		}

		@Override
		public Map<String, DatabaseVersion> snapshotHeads() {
			return IxdaRoDatabase.this.history.getHeads()
					.entrySet()
					.stream()
					.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getVersion()));
		}

		@Override
		public DatabaseVersion getVersion(final long version) {
			final DatabaseVersion committing = IxdaRoDatabase.this.staged;
			// While a commit streams, the new epoch reads the version it was built from.
			if (committing != null && committing.getEpochId() == version) {
				return IxdaRoDatabase.this.stagedFrom;
			}
			try {
				// An unknown epoch gives null instead of an exception.
				return IxdaRoDatabase.this.history.getExactVersion(version);
			} catch (final UnknownEpochException e) {
				return null;
			}
		}

		@Override
		public void forEachVersion(final IVersionProcedure<IInternalDatabaseVersion> versionVisitor) {
			IxdaRoDatabase.this.history.forEachVersion(versionVisitor::execute);
		}

		@Override
		public IBranchPermissionsManager getBranchPermissionsManager() {
			return IxdaRoDatabase.this.context.getBranchPermissionsManager();
		}
	}

	/** The entry of the database in the epoch manager. */
	private final class HistoryEntry implements IAdvancedEpochManager.CompressibleHistoryEntry {

		@Override
		public String getId() {
			return "Database " + IxdaRoDatabase.this.id;
		}

		@Override
		public ATasksPerNumaNode compress(final boolean destroyOnly) {
			// The rows of the stores are never freed (older versions may still read them), so there
			// is nothing to compress.
			return TasksPerNumaNode.empty();
		}
	}
}
