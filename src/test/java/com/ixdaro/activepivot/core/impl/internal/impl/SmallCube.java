package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.builders.SimpleSelectionDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.internal.builders.manager.SimpleManagerDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotQueryRunner;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.internal.structure.ActivePivotManagerStructureUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IHasAtLeastOneMeasure;
import com.ixdaro.activepivot.core.intf.api.query.IContextualQuery;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.DatabaseAdapter;
import com.ixdaro.database.internal.impl.IxdaRoDatabase;
import com.ixdaro.database.internal.refresh.ChangeDescriptionInternal;
import com.ixdaro.database.internal.refresh.CsvDataSource;
import com.ixdaro.database.internal.refresh.TableUpdateDetailInternal;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.database.internal.schema.impl.DataTableField;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.internal.collections.impl.Empty;
import com.ixdaro.tech.core.internal.query.IAttachedQuery;
import com.ixdaro.tech.mvcc.api.security.impl.BranchPermissionsManager;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * A small cube over the in-memory database, joined as the program joins them, started below the
 * licence checks (no licence is valid here):
 * <ul>
 * <li>the schema transaction is started with {@code startStructureUpdate(false)} and the manager is
 * synchronized through the overload taking the schema updater (the no-argument start and the
 * overload taking the database check the licence);
 * <li>the manager is built and initialized; each cube is started by the state transition of
 * {@link ActivePivotBase#start()} running only what {@link ActivePivotBase#doStart()} does below its
 * licence check (the cube's structure is published); then the manager is started, which starts the
 * schemas (they skip the started cubes) and their data contribution, as
 * {@link ActivePivotManagerBuilder#buildAndStart()} does once the licence passes;
 * <li>queries are run by their attached queries, below {@link ActivePivotBase#canExecuteQuery()}.
 * </ul>
 * Cube "Trades" over the table Trades of {@code /data/trades.csv}: hierarchies Desk (Desk, Book) and
 * Currency; measures contributors.COUNT, Quantity.SUM, Price.SUM and those the caller adds.
 */
public final class SmallCube {

	/** The table of the trades. */
	public static final DataTable TRADES = new DataTable(
			"Trades",
			List.of("TradeId"),
			List.of(
					new DataTableField("TradeId", FieldType.ofInt(0)),
					new DataTableField("Desk", FieldType.ofString("N/A")),
					new DataTableField("Book", FieldType.ofString("N/A")),
					new DataTableField("Currency", FieldType.ofString("N/A")),
					new DataTableField("Quantity", FieldType.ofDouble(0)),
					new DataTableField("Price", FieldType.ofDouble(0))));

	/** The name of the cube. */
	public static final String CUBE = "Trades";

	/** The database. */
	public final IxdaRoDatabase database;

	/** The creation context shared by the database and the cube. */
	public final CreationContext context;

	/** The structure of the manager, synchronized with the database. */
	public final IActivePivotManagerStructure structure;

	/** The manager, once started. */
	public ActivePivotManager manager;

	private SmallCube(
			final IxdaRoDatabase database,
			final CreationContext context,
			final IActivePivotManagerStructure structure) {
		this.database = database;
		this.context = context;
		this.structure = structure;
	}

	/**
	 * Creates the database of the trades of a file and the structure of the manager of the cube.
	 *
	 * @param trades the file of the trades
	 * @param measures adds measures to the cube's description (identity for none)
	 * @return the cube, not started
	 */
	public static SmallCube create(final URL trades, final UnaryOperator<IHasAtLeastOneMeasure> measures) {
		return create(trades, measures, UnaryOperator.identity());
	}

	/** As {@link #create(URL, UnaryOperator)}, with {@code provider} setting the cube's aggregate provider. */
	public static SmallCube create(final URL trades, final UnaryOperator<IHasAtLeastOneMeasure> measures,
			final UnaryOperator<ICanBuildCubeDescription<IActivePivotInstanceDescription>> provider) {
		final CreationContext context = CreationContext.builder()
				.branchPermissionsManager(BranchPermissionsManager.withoutRestrictions())
				.build();
		final DatabaseSchema schema = new DatabaseSchema(new DatabaseId("trades"), List.of(TRADES));
		final IxdaRoDatabase database =
				new IxdaRoDatabase(schema, context, new CsvDataSource(Map.of("Trades", trades)));
		final IActivePivotManagerDescription description =
				new SimpleManagerDescriptionBuilder("manager", Empty.list(), Empty.list())
						.withSchema("schema")
						.withSelection(new SimpleSelectionDescriptionBuilder(schema)
								.fromBaseStore("Trades")
								.withAllFields()
								.build())
						.withCube(CUBE, cube -> provider.apply(measures.apply(cube
								.withContributorsCount()
								.withAggregatedMeasure().sum("Quantity")
								.withAggregatedMeasure().sum("Price"))
								.withDimension("Desk").withHierarchyOfSameName().withLevelOfSameName().withLevel("Book")
								.withDimension("Currency").withHierarchyOfSameName().withLevelOfSameName()))
						.build();

		final IActivePivotManagerStructure[] structure = new IActivePivotManagerStructure[1];
		try (IStructuralSchemaTransaction<?> transaction =
				database.schemaTransactionManager().startStructureUpdate(false)) {
			transaction.updateSchema(updater -> structure[0] = ActivePivotManagerStructureUtil
					.synchronizeDatabaseAndManager(
							(IDatabaseSchemaUpdater) updater, description, context.getDictionaryProvider()));
			transaction.commit();
		}
		return new SmallCube(database, context, structure[0]);
	}

	/** @return the builder of the manager, as the program sets it */
	public ActivePivotManagerBuilder builder() {
		return new ActivePivotManagerBuilder()
				.setStructure(this.structure)
				.setDatabase(new DatabaseAdapter(this.database))
				.setCreationContext(this.context);
	}

	/**
	 * Builds and starts the manager below the licence check, then pulls the trades.
	 *
	 * @return this cube
	 */
	public SmallCube startBelowLicence() throws AgentException {
		this.manager = builder().build();
		this.manager.init(null);
		for (final IMultiVersionActivePivot pivot : this.manager.getActivePivots().values()) {
			final ActivePivotBase base = ((MultiVersionActivePivot) pivot).getBase();
			base.status.transitionState(
					(oldState, newState) -> InternalLocationUtil.updateCubeStructure(base.getCube().getMetadata()),
					IAgent.State.STARTED,
					IAgent.State.INIT);
		}
		this.manager.start();
		pull();
		return this;
	}

	/**
	 * Creates the cube over the trades of a file, starts it below the licence check and pulls the trades.
	 *
	 * @param trades the file of the trades
	 * @param measures adds measures to the cube's description (identity for none)
	 * @return the started cube with its rows
	 */
	public static SmallCube start(final URL trades, final UnaryOperator<IHasAtLeastOneMeasure> measures)
			throws AgentException {
		return create(trades, measures).startBelowLicence();
	}

	/** Pulls a new version of the trades from their file. */
	public void pull() {
		this.database.getDataTransactionManager()
				.pullNewVersion(new ChangeDescriptionInternal(List.of(new TableUpdateDetailInternal("Trades"))));
	}

	/**
	 * Executes a query on a version of a cube as the query manager does below its licence check
	 * ({@link ActivePivotBase#canExecuteQuery()}): with a query cache for the version and the context
	 * values of the query in the context, by the query's attached query.
	 *
	 * @param version the version of the cube
	 * @param query the query
	 * @return its result
	 */
	public static <R> R execute(final IActivePivotVersion version, final IQuery<R> query) throws QueryException {
		final IContext context = version.getContext();
		final IQueryCache previous = context.get(IQueryCache.class);
		context.set(IQueryCache.class, new QueryCache(
				version.getEpoch().getId(), ((ActivePivotVersion) version).retrieveMatchingDatabase()));
		final IContextSnapshot before = query instanceof IContextualQuery<?> contextual
				? ContextUtils.applyContextValues(context, contextual.getContextValues(), true)
				: null;
		try {
			return IAttachedQuery.<R>create(query.getType(), query, version).execute();
		} finally {
			if (before != null) {
				ContextUtils.replaceContextValues(context, before);
			}
			context.set(IQueryCache.class, previous);
		}
	}

	/** The query runner of the program, running its aggregates query by {@link SmallCube#execute}. */
	public static class Runner extends ActivePivotQueryRunner {

		/**
		 * Runs the aggregates query of this runner.
		 *
		 * @param version the version of the cube to query
		 * @return the cells
		 */
		public ICellSet runBelowLicence(final IActivePivotVersion version) throws QueryException {
			return apply(version, query -> SmallCube.execute(version, query));
		}
	}

	/** @return the cube */
	public MultiVersionActivePivot pivot() {
		return (MultiVersionActivePivot) this.manager.getActivePivot(CUBE);
	}
}
