/*
 * Keeps a cube as a chain of immutable ActivePivotVersion snapshots, all built from one
 * ActivePivotBase. The base holds the cube, the description, the version history and the
 * transaction listeners. Commits go through the transactional superclass and the protected hooks
 * overridden here. Those hooks wait for pending listener notifications, replace base under
 * baseWriteLock, and pre-fill the new latest version's aggregates cache from the previous head.
 * One-off queries reach the head version through ActivePivotQueryManager, and continuous queries
 * go through ContinuousQueryManager. The lifecycle is construction, then init (first version at
 * the initial epoch), start, and finally stop, which tears everything down in a fixed order.
 */
package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.observability.CubeLoggerConstants;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesCacheMonitoring;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.CacheFiller;
import com.ixdaro.activepivot.core.impl.internal.structure.PivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.impl.internal.transaction.impl.CompositeActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.MultiVersionCube;
import com.ixdaro.activepivot.core.impl.private_.monitoring.export.IPivotMetricExporter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IBranch;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.activepivot.core.intf.internal.IRebuildable;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.IActivePivotTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.IInternalMultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.internal.cube.IMultiVersionCube;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.query.IQueryCancellationListener;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrievalExporter;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IMissingLocationsSolver;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ICompositeActivePivotTransactionInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.ITransactionListener;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.lock.NonReentrantLock;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQuery;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryListener;
import com.ixdaro.tech.core.api.query.realtime.IContinuousQueryUpdate;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.OperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;
import com.ixdaro.tech.core.internal.time.ITimeSupplier;
import com.ixdaro.tech.core.internal.util.LockUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.api.security.IBranchPermissionsManager;
import com.ixdaro.tech.mvcc.internal.IAdvancedEpochManager;
import com.ixdaro.tech.mvcc.internal.IInternalVersionHistory;
import com.ixdaro.tech.mvcc.internal.impl.ATransactionalMultiVersion;
import com.ixdaro.tech.mvcc.internal.impl.BranchInfo;
import com.ixdaro.tech.mvcc.internal.impl.Epoch;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;
import com.ixdaro.tech.mvcc.internal.structure.impl.VersionRewriteContext;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of a multi-version ActivePivot.
 */
public class MultiVersionActivePivot
	extends ATransactionalMultiVersion<ActivePivotBase, IActivePivotTransaction, ActivePivotVersion>
	implements
		IInternalMultiVersionActivePivot,
		IMonitoredComponent,
		IPivotMetricExporter,
		IPivotMultiVersionTreeRewriting {

	/** Default attributes available on an ActivePivot */
	protected static final List<IProperty> availableAttributes = Arrays
			.asList( //
					new IProperty[] { new Property( "Id" ),
							new Property( "Status" ),
							new Property( "Type" ),
							new Property( "Epoch of latest version", "LatestEpoch" ),
							new Property(
									"Epoch of oldest version",
									"OldestEpoch" ),
							new Property( "Range sharing limit",
									"RangeSharingLimit" ) } );

	/** Default operations available on an ActivePivot */
	protected static final List<IOperationInfo> availableOperations;

	static {

		// The list is built mutably here and wrapped at the end of the block. Each entry gives a
		// monitoring operation's method name, a label, parameter names and types, and a return
		// type. The names match public methods of this class, so the listed signatures must follow
		// those methods if they change.
		final List<IOperationInfo> _availableOperations = new ArrayList<>();
		_availableOperations.add(
				new SimpleCallOperationInfo( "getRunningQueries", "List running queries", String.class ) );
		// Describes killRunningQuery(long, long), which forwards to the query manager without a
		// reason.
		_availableOperations.add(
				new OperationInfo( "killRunningQuery",
						"Kill a running query",
						new String[] { "epochId", "queryId" },
						new Class[] { long.class, long.class },
						null ) );
		// Second killRunningQuery entry, for the overload that also takes a reason String.
		_availableOperations.add(
				new OperationInfo( "killRunningQuery",
						"Kill a running query",
						new String[] { "epochId", "queryId", "reason" },
						new Class[] { long.class, long.class, String.class },
						null ) );
		// Describes the no-argument killEnqueuedQueries; the next entry describes the overload
		// that takes a reason.
		_availableOperations.add( new SimpleCallOperationInfo( "killEnqueuedQueries", "Kill enqueued queries", null ) );
		_availableOperations.add(
				new OperationInfo( "killEnqueuedQueries",
						"Kill enqueued queries",
						new String[] { "reason" },
						new Class[] { String.class },
						null ) );
		// Maps to printHierarchyTransactionTimes(int), which returns the cube's timing text as a
		// String.
		_availableOperations.add(
				new OperationInfo( "printHierarchyTransactionTimes",
						"Print computation times of the K hierarchies for which the value is the highest (0 to desactivate)",
						new String[] { "topK" },
						new Class[] { int.class },
						String.class ) );
		// Maps to setRangeSharingLimit(int), which writes the limit into the aggregate provider's
		// base.
		_availableOperations.add(
				new OperationInfo( "setRangeSharingLimit", "Set the range sharing limit", new String[] { "limit" }, new Class[] { int.class }, null ) );

		// Wrapped so getAvailableOperations can return the same static list to every caller
		// without any of them changing it.
		availableOperations = Collections.unmodifiableList( _availableOperations );
	}

	/**
	 * General logger, used for lock acquisition, cache pre-fill failures, pool quiescence and
	 * gauge closing.
	 */
	private static final Logger LOGGER = MessagesCore.getLogger( MultiVersionActivePivot.class );
	/**
	 * Commit and rollback start messages and their durations go to this logger.
	 */
	private static final Logger TRANSACTION_LOGGER = CubeLoggerConstants.TRANSACTION_LOGGER;

	/** The query manager for this ActivePivot */
	protected final ActivePivotQueryManager queryManager;

	/**
	 * Built after the version history is bound, and handed to every version that createVersion
	 * builds. It owns both the aggregates and the drillthrough continuous query engines.
	 */
	protected final ContinuousQueryManager continuousQueryManager;

	/**
	 * Published as the "AggregatesCache" child in getMonitoredChildren.
	 */
	protected final AggregatesCacheMonitoring aggregatesCacheMonitoring;

	/**
	 * Keyed by gauge name and tags, and filled with computeIfAbsent, so a second initializeMeters
	 * call registers nothing twice. stop closes every AutoCloseable in it and then clears it.
	 */
	protected final Map<MetricsUtil.GaugeInfo, AutoCloseable> registeredGauges = new ConcurrentHashMap<>();

	/**
	 * Lock to protect changes to the managed {@link IActivePivotVersion} instances using this
	 * {@link MultiVersionActivePivot} internal base version.
	 */
	protected final Lock baseWriteLock = new NonReentrantLock();

	/**
	 * Cache properties used to pre fill the query cache.
	 */
	private final AutoFillCacheProperties autoFillCacheProperties = new AutoFillCacheProperties();

	/**
	 * The statistics related to the pivot's queries (continuous or not).
	 *
	 */
	private final ActivePivotStatistics statistics;

	/**
	 * Props used at transaction creation.
	 */
	protected Properties transactionProperties;

	/**
	 * Constructor.
	 *
	 * @param id The id
	 * @param description The description
	 * @param selectionSession the selection session
	 * @param creationContext the creation context
	 * @param partitioningManager the partitioning manager
	 * @param context the context
	 */
	public MultiVersionActivePivot(final String id,
			final IActivePivotDescription description,
			final IPivotSelectionSession selectionSession,
			final CreationContext creationContext,
			final IPartitioningManager partitioningManager,
			final IActivePivotContext context) {
		// Assembles the base from the arguments and hands over to the single-argument constructor,
		// which does all the wiring.
		this( new ActivePivotBase( id, description, context, creationContext, partitioningManager, selectionSession ) );
	}

	/**
	 * Constructor.
	 *
	 * @param base the base {@link ActivePivotBase}
	 */
	public MultiVersionActivePivot(final ActivePivotBase base) {
		// No version exists yet at this point; init later creates the first one and installs it
		// with setLatest.
		super( base, null, null );

		// Binds the base's version history to this instance. Later steps depend on it: the
		// continuous query manager is created from it, and it is registered with the epoch manager
		// below.
		base.initializeVersionHistory( this );

		// Instantiated after the version history is initialized
		this.continuousQueryManager = createContinuousQueriesManager(
				base.getDescription().getAggregatesContinuousQueryEngine() );

		// The statistics read the listener list and the continuous query manager, so both must
		// exist first. The query manager in turn takes the statistics, which fixes the order of
		// these constructions.
		this.statistics = new ActivePivotStatistics(
				this.base.getListenersManager().getListeners(),
				this.continuousQueryManager );
		// Instantiate after the statistics to be able to pass them in arguments
		this.queryManager = new ActivePivotQueryManager(
				this.base.getDescription().getQueryExecutor(),
				this.base.getCreationContext().getClock(),
				this.statistics,
				this::getDistributionNodeName );

		// Cache statistics are retrieved from the base of this cube, just like the cache.
		this.aggregatesCacheMonitoring =
			new AggregatesCacheMonitoring( this, this.base.getAggregatesCacheStatistics() );
		// Registers the history so epochs are tracked. stop releases it by its multi-version id,
		// and rewriteMultiVersion registers the rewritten history again.
		getEpochManager().addOrUpdateVersionHistory( this.base.getVersionHistory() );

		// Runs last because each gauge supplier reads the version history or the continuous query
		// manager built above.
		initializeMeters();
	}

	/**
	 * Creates a {@link ContinuousQueryManager} engine.
	 *
	 * @param continuousQueryEngine the plugin definition
	 * @return the manager
	 */
	protected ContinuousQueryManager createContinuousQueriesManager(
			final IPluginDefinition continuousQueryEngine) {
		// Called from the constructor before statistics and queryManager are assigned. An override
		// must not rely on those fields.
		return new ContinuousQueryManager( continuousQueryEngine, this );
	}

	public Map<Long, ActivePivotQueryManager.QueryExecutionTask<?>> getTopQueries() {
		// A read-only view over the query manager's live map rather than a copy, so its contents
		// change as queries start and finish.
		return Collections.unmodifiableMap( this.queryManager.getTopQueriesFutures() );
	}

	/**
	 * Returns the epoch manager.
	 *
	 * @return the epoch manager
	 */
	protected IAdvancedEpochManager getEpochManager() {
		// Read through the creation context on each call, not cached in a field.
		return this.base.getCreationContext().getEpochManager();
	}

	@Override
	public ActivePivotVersion getHead() throws UnknownBranchException {
		// The branch comes from the context. With no branch there, the master branch name is used.
		final IBranch branch = IBranch.getFromContext( getContext() );
		return this.base.doGetHead( null == branch ? IEpoch.MASTER_BRANCH_NAME : branch.getName() );
	}

	@Override
	public ActivePivotVersion getHead(String branch) throws UnknownBranchException {
		// A null argument falls back to the context's branch. If the context has none either, null
		// is passed on to doGetHead; the no-argument getHead substitutes the master name instead.
		if ( null == branch ) {
			final IBranch b = IBranch.getFromContext( getContext() );
			if ( null != b ) {
				branch = b.getName();
			}
		}
		return this.base.doGetHead( branch );
	}

	@Override
	public Map<String, ? extends IHeadInfo<? extends ActivePivotVersion>> getHeads()
			throws UnknownBranchException {
		return this.base.getHeads();
	}

	/**
	 * Returns the current branches names.
	 *
	 * @return the branches names
	 */
	@Override
	public Set<String> getBranches() {
		// Reduces the history's branch records to their names.
		return BranchInfo.extractBranchNames( this.base.getVersionHistory().getBranches() );
	}

	@Override
	public IInternalVersionHistory<ActivePivotVersion> getVersionHistory() {
		return this.base.getVersionHistory();
	}

	/**
	 * Sets the props for the next transaction of this pivot
	 *
	 * @param properties
	 */
	@Override
	public void setTransactionProperties(Properties properties) {
		// Stored as is and read each time createNewTransaction builds a transaction, so it applies
		// to transactions created after this call.
		this.transactionProperties = properties;
	}

	public IPivotSelectionSession getSelectionSession() {
		return this.base.getSelectionSession();
	}

	@Override
	protected IActivePivotTransaction createNewTransaction() {
		// A new transaction starts from the current latest version and the properties last set by
		// setTransactionProperties.
		return new ActivePivotTransaction( this, this.latest, this.transactionProperties );
	}

	@Override
	protected ActivePivotVersion createVersion(
			IEpoch epoch, @Nullable IActivePivotTransaction transaction) {
		// The transaction argument is not used. The version is built from whatever base and cube
		// most-recent version are current at call time, together with the shared query managers.
		return new ActivePivotVersion( epoch, this.base, this.queryManager, this.continuousQueryManager, getCube().getMostRecentVersion() );
	}

	/**
	 * Destroys / compresses all temporary objects. The caller must ensure the system is in
	 * quiescence before calling this method.
	 *
	 * @param destroyOnly flag indicating if a partial compression should be performed.
	 * @return all the async tasks currently running
	 */
	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// With no cube there is nothing to compress, and an empty task set is returned so callers
		// can still wait on the result.
		final IMultiVersionCube cube = getCube();
		if ( cube != null ) {
			return cube.compress( destroyOnly );
		}
		return TasksPerNumaNode.empty();
	}

	@Override
	protected void beforeTransactionPrepareCommit(
			IActivePivotTransaction transaction, IEpoch epoch) {
		// Blocks until the listeners manager's pending notification action has finished before the
		// superclass prepares the commit.
		this.base.getListenersManager().awaitNotificationAction();
		super.beforeTransactionPrepareCommit( transaction, epoch );
	}

	@Override
	public void rollback() {
		// The level check avoids formatting the message when INFO is disabled.
		if ( TRANSACTION_LOGGER.isLoggable( Level.INFO ) ) {
			TRANSACTION_LOGGER.info( MessageUtil.formMessage(
					"Start current transaction rollback for ActivePivot {0}.",
					this ) );
		}
		final long start = System.nanoTime();
		// Clears the latest version's database versions before the superclass discards the
		// transaction.
		this.latest.setAndMarkDatabaseVersions( null );
		super.rollback();
		// Duration in whole milliseconds, truncated: 3,400,000 ns gives 3 ms.
		final long end = System.nanoTime();
		if ( TRANSACTION_LOGGER.isLoggable( Level.INFO ) ) {
			TRANSACTION_LOGGER.info( MessageUtil.formMessage( "Current transaction successfully rolled backed for ActivePivot {0}. Rollback duration: {1} ms.",
					this,
					TimeUnit.NANOSECONDS.toMillis( end - start ) ) );
		}
	}

	@Override
	public ActivePivotVersion commit(IEpoch epoch) {
		if ( TRANSACTION_LOGGER.isLoggable( Level.INFO ) ) {
			TRANSACTION_LOGGER.info( MessageUtil.formMessage(
					"Start committing transaction for epoch {0} on ActivePivot {1}.",
					epoch,
					this ) );
		}
		final long start = System.nanoTime();
		// The transaction is fetched before committing because its transaction info is passed to
		// onNewVersion after the commit returns.
		final IActivePivotTransaction transaction = getOrCreateTransaction();
		// Validates the database epoch before any commit work, so a failed check leaves the
		// transaction uncommitted.
		assertCanCommitTransaction( epoch );
		// Goes through the overridable commitTransaction rather than calling super.commit
		// directly.
		final ActivePivotVersion version = commitTransaction( epoch );
		// this.base is read after the commit, so it is the base that afterTransactionPrepareCommit
		// installed if the superclass ran that hook during the commit.
		this.base.onNewVersion( version, transaction.getTransactionInfo() );
		final long end = System.nanoTime();
		if ( TRANSACTION_LOGGER.isLoggable( Level.INFO ) ) {
			TRANSACTION_LOGGER.info( MessageUtil.formMessage(
					"Transaction for epoch {0} committed on ActivePivot {1} in {2} ms.",
					epoch,
					this,
					TimeUnit.NANOSECONDS.toMillis( end - start ) ) );
		}
		return version;
	}

	@Override
	protected void afterTransactionPrepareCommit(
			IActivePivotTransaction transaction, IEpoch epoch) {
		// Superclass preparation runs first, and only then is the base replaced.
		super.afterTransactionPrepareCommit( transaction, epoch );

		// The same non-reentrant lock guards the base swap in rewriteMultiVersion, so the two
		// replacements never interleave. Nothing run while holding it may try to take it again.
		LockUtil.acquireLock( this.baseWriteLock, MultiVersionActivePivot.LOGGER );
		try {
			// The base is replaced by one derived from the transaction. Code that captured the old
			// reference earlier keeps using the old base.
			this.base = this.base.createFromTransaction( transaction );
		} finally {
			this.baseWriteLock.unlock();
		}
	}

	protected void assertCanCommitTransaction(IEpoch epoch) {
		// Only checked when assertions are enabled; otherwise a null epoch fails at epoch.getId
		// below.
		assert epoch != null : "Cannot commit at a null epoch";
		final IInternalDatabaseVersion dv = this.latest.retrieveMatchingDatabase();
		// Only checked when a selection session exists; the database epoch must be strictly below
		// the commit epoch. With latest at epoch 5, a database epoch of 7 and a commit epoch of 7,
		// this throws. With latest at epoch 0 it does not throw: matching epochs pass silently,
		// and a database epoch of 8 against a commit epoch of 7 only logs a warning.
		if ( null != this.base.getSelectionSession() && dv.getEpochId() >= epoch.getId() ) {
			// Fails unless the latest version is the initial one, in which case a mismatch is only logged
			final String message = "The version of the database to inject in our previous active pivot version "
					+ "should be strictly below the one of our current commit. "
					+ "transaction's database epoch= " + dv.getEpochId()
					+ ", commit epoch=" + epoch.getId();
			if ( this.latest.getEpochId() != 0L ) {
				throw new IllegalStateException( message );
			} else if ( dv.getEpochId() != epoch.getId() ) {
				MultiVersionActivePivot.TRANSACTION_LOGGER
						.warning( message );
			}
		}
	}

	protected ActivePivotVersion commitTransaction(IEpoch epoch) {
		// Protected seam around the plain superclass commit; commit() calls it, so an override
		// here changes the committing step.
		return super.commit( epoch );
	}

	@Override
	public List<ITransactionListener<? super IActivePivotTransactionInfo>> getListeners() {
		return this.base.getListenersManager().getListeners();
	}

	@Override
	public void awaitNotifications() {
		// Delegates to the most recent version.
		getMostRecentVersion().awaitNotifications();
	}

	@Override
	public void awaitNotifications(long millis) throws TimeoutException {
		// Throws TimeoutException if the most recent version's notifications are not done within
		// the given milliseconds.
		getMostRecentVersion().awaitNotifications( millis );
	}

	@Override
	public String getId() {
		return this.base.getId();
	}

	@Override
	public IAggregatesContinuousQueryEngine getAggregatesContinuousQueryEngine() {
		return this.continuousQueryManager.getAggregatesQueryEngine();
	}

	@Override
	public IDrillthroughContinuousQueryEngine getDrillthroughContinuousQueryEngine() {
		return this.continuousQueryManager.getDrillthroughQueryEngine();
	}

	@Override
	public IMissingLocationsSolver getMissingLocationsSolver() {
		return this.queryManager.getMissingLocationsSolver();
	}

	/**
	 * Asynchronously rebuild the computations.
	 *
	 * @param completer to be used to trigger chained tasks
	 * @return always {@code null}
	 */
	@Override
	public IActivePivotVersion rebuild(CountedCompleter<?> completer) {
		// The pending count is raised before forking, so the caller's completer cannot complete
		// until RebuildAction completes. The method returns null whatever happens.
		completer.addToPendingCount( 1 );
		new RebuildAction( completer ).fork();

		// Counted when the rebuild is requested, not when it finishes.
		MetricsUtil.sendSum("cube.rebuild", Map.of("cube.name", getId()));
		return null;
	}

	/**
	 * Rewrite the cube structure following a DatabaseTransactionResult.
	 *
	 * @param context Contains the DatabaseTransactionResult to compute changes
	 */
	@Override
	public void rewriteMultiVersion(final IPivotMultiVersionRewriteContext context) {

		final BaseRewriteContext baseRewriteContext = context.getBaseRewriteContext();
		final VersionRewriteContext versionRewriteContext = context.getVersionRewriteContext();
		// The cast means only a PivotMultiVersionRewriteContext is accepted; any other
		// implementation throws ClassCastException.
		final StructuralTransactionResult databaseTransactionResult =
				((PivotMultiVersionRewriteContext) context).getDatabaseTransactionResult();

		// Only the base and its version history are changed under the lock; the latest version is
		// updated after it is released.
		LockUtil.acquireLock( this.baseWriteLock, MultiVersionActivePivot.LOGGER );
		try {
			// Captured before the base is rewritten, so the version history update can carry over
			// the previous history.
			final IInternalVersionHistory<ActivePivotVersion> previousHistory =
					this.base.getVersionHistory();
			// Rewrite base
			this.base = baseRewriteContext.updateBase(
					this.base, b -> b.rewriteBase( context ) );
			// Update the version history
			this.base.updateVersionHistory(
					this, context, previousHistory );
		} finally {
			this.baseWriteLock.unlock();
		}

		// Set the new latest version
		this.latest
			.setDatabaseVersion( databaseTransactionResult.getLatestOldVersion( this.latest.getEpoch().getBranch() ) );
		// Before this step the old latest version receives its branch's latest old database
		// version. The rewrite context then maps it to its rewritten counterpart, and the new
		// history is registered again with the epoch manager.
		this.latest = versionRewriteContext.getRewrittenVersion( this.latest );
		// Insert the new epoch in the manager of epoch
		getEpochManager().addOrUpdateVersionHistory( this.base.getVersionHistory() );

		// Counts the rewrite as an added epoch, the same metric init sends for the first version.
		MetricsUtil.sendSum("cube.epoch.added", Map.of("cube.name", getId()));
	}

	@Override
	public String getType() {
		// Fixed type label; the "Type" attribute is listed among availableAttributes.
		return "ActivePivot";
	}

	@Override
	public void init(final Properties props) throws AgentException {
		// Null or empty properties are accepted; any entry is rejected, since configuration
		// belongs in the description.
		if ( props != null && !props.isEmpty() ) {
			throw new AgentException(
					"Passing non-null properties to init method of pivots, schemas and managers is deprecated."
							+ "Add properties to descriptions instead." );
		}
		// The first version becomes latest and is then recorded as the history's first entry.
		setLatest( initFirstVersion() );
		this.base.getVersionHistory().record( this.latest );

		MetricsUtil.sendSum("cube.epoch.added", Map.of("cube.name", getId()));
	}

	@Override
	public Properties getProperties() {
		// Always null; properties passed to init are rejected anyway.
		return null;
	}

	/**
	 * Initializes the cube to manage new epochs and created the first version.
	 *
	 * @return the initial version.
	 */
	protected ActivePivotVersion initFirstVersion() throws AgentException {
		// A one-slot array lets the lambda hand back the version it creates. If transitionState
		// does not run the callback, the slot stays null and null is returned.
		@SuppressWarnings( "unchecked" )
		final ActivePivotVersion[] versionRef = new ActivePivotVersion[1];
		this.base.getStatus().transitionState(
				( from, to ) -> versionRef[0] = doInit(),
				IAgent.State.INIT,
				IAgent.State.NONE );
		return versionRef[0];

	}

	/**
	 * Creates a {@link ActivePivotVersion version} from {@link #base}.
	 *
	 * @return A new version from <code>base</code> at {@link Epoch#INITIAL_EPOCH}.
	 */
	protected ActivePivotVersion doInit() throws AgentException {
		// The cube is initialised at the initial epoch before the first version is created,
		// because createVersion reads the cube's most recent version. Any failure is wrapped in an
		// AgentException carrying the pivot id.
		try {
			//Initialize the internal structure first
			this.base.initializeCube( Epoch.INITIAL_EPOCH );
			// Initialise the first version
			return initializeFirstVersion();
		} catch ( final Exception e ) {
			throw new AgentException(
					e,
					"The ActivePivot s instance {0} was unable to properly initialize itself with the given parameters.",
					getId() );
		}
	}

	private ActivePivotVersion initializeFirstVersion() {
		// Built at the initial epoch without a transaction, and marked as the oldest version in
		// the history.
		final ActivePivotVersion newV = createVersion( Epoch.INITIAL_EPOCH, null );
		newV.markAsOldestVersion();
		return newV;
	}

	@Override
	public boolean isDistributed() {
		// This class always reports a non-distributed cube; getDistributionNodeName likewise
		// returns null.
		return false;
	}

	@Override
	public ICompositeActivePivotTransactionInfo createCompositeTransactionInfo() {
		return new CompositeActivePivotTransactionInfo( this );
	}

	@Override
	public IPrimitiveRetrievalExporter getPrimitiveRetrievalExporter() {
		// Read from the most recent version's query plan monitoring.
		return getMostRecentVersion().getQueryPlanMonitoring().getPrimitiveRetrievalExporter();
	}

	@Override
	public IAgent.State getStatus() {
		return this.base.getStatus().getState();
	}

	@Override
	public void start() throws AgentException {
		// Startup work is done by the base; only the start metric is sent here.
		this.base.start();

		MetricsUtil.sendSum("cube.start", Map.of("cube.name", getId()));
	}

	@Override
	public void stop() throws AgentException {

		try {
			// Waits at most STOP_WAIT_DURATION. A timeout aborts stop as an AgentException before
			// anything is torn down.
			awaitNotifications( PivotMetadata.STOP_WAIT_DURATION );
		} catch ( final TimeoutException e ) {
			throw new AgentException( e );
		}
		// Failure here is only logged, and stopping continues.
		awaitThreadPoolsQuiescence();

		// Every version's cache is discarded, and the method waits for that before closing gauges
		// and stopping the managers.
		discardCacheAndWait();
		closeRegisteredGauges();

		// Continuous queries stop before the base does.
		this.continuousQueryManager.stop();

		this.base.stop();

		// Pairs with the registration made in the constructor.
		getEpochManager().releaseHistory( getVersionHistory().getMultiVersionId() );

		MetricsUtil.sendSum("cube.stop", Map.of("cube.name", getId()));
	}

	private void closeRegisteredGauges() {
		// A failing close is logged at FINE and not rethrown, so the remaining gauges are still
		// closed.
		this.registeredGauges.values().forEach(gauge -> {
			try {
				gauge.close();
				MultiVersionActivePivot.LOGGER.log(Level.FINEST, "Closed schema gauge");
			} catch (final Exception e) {
				MultiVersionActivePivot.LOGGER.log(Level.FINE, "Error while closing schema gauge", e);
			}
		});
		// Cleared so a later initializeMeters would register fresh gauges.
		this.registeredGauges.clear();
	}

	@Override
	public void pause() throws AgentException {
		// Always throws; resume does the same.
		throw new UnsupportedOperationException( getClass().getSimpleName() + " cannot be paused/resumed." );
	}

	@Override
	public void resume() throws AgentException {
		throw new UnsupportedOperationException( getClass().getSimpleName() + " cannot be paused/resumed." );
	}

	@Override
	protected void notifyChangeOfLatest(IActivePivotTransaction transaction,
			ActivePivotVersion currentLatest, ActivePivotVersion newLatest) {
		// We can't prefill cube while doing partial shadow version
		if ( newLatest.getEpoch().isShadow() ) {
			return;
		}
		// Prefill cube with previous head
		final ActivePivotVersion previousHead = this.base.getHead( newLatest );
		if ( previousHead != null ) {
			// Prefill the query cache only if an auto-fill timeout is configured.
			if ( this.autoFillCacheProperties.maxAutoFillDuration().toSeconds() > 0 ) {
				try {
					// Runs synchronously on the thread that changes the latest version, replaying
					// the previous head's aggregates cache into the new version.
					new CacheFiller( newLatest, previousHead.aggregatesCache, this.autoFillCacheProperties )
							.run();
				} catch (final Exception e) {
					// A pre-fill failure is only logged at INFO, so the change of latest version
					// goes ahead.
					LOGGER.log(
							Level.INFO,
							() -> {
								return "An exception occurred while pre-filling the cache: " + e;
							});
				}
			}
			// The previous head's cache is discarded whether or not the pre-fill ran or failed.
			previousHead.discardCache();
		}
	}

	private void discardCacheAndWait() {
		// Starts an asynchronous discard for every version in the history, then waits for them all
		// together.
		final List<CompletableFuture<Void>> futureDiscards = new ArrayList<>();
		this.base.getVersionHistory()
				.forEachVersion( version -> futureDiscards.add( version.discardCacheAsync() ) );
		try {
			CompletableFuture.allOf( futureDiscards.toArray( CompletableFuture[]::new ) ).get();
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before wrapping, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new IxdaRoRuntimeException( e );
		} catch (final ExecutionException e) {
			throw new IxdaRoRuntimeException( e );
		}
	}

	private void awaitThreadPoolsQuiescence() {
		// Each wait lasts up to 2 seconds. Because of the short-circuit, the common pool is not
		// waited on if the mixed-workload pools fail to settle.
		if ( !AtotiPools.awaitMixedWorkloadPoolsQuiescence( 2, TimeUnit.SECONDS ) ||
				!ForkJoinPool.commonPool().awaitQuiescence( 2, TimeUnit.SECONDS ) ) {
			LOGGER.severe( "Some worker threads are still active on ThreadPools while closing a pivot instance. The termination operation may fail." );
		}
	}

	@Override
	public <T> T execute(final IQuery<T> query) throws QueryException {
		// The head is resolved from the context's branch, or master when the context has none.
		final IActivePivotVersion pivot = getHead();
		return pivot.execute( query );
	}

	/**
	 * Returns the cube.
	 *
	 * @return the cube
	 */
	protected IMultiVersionCube getCube() {
		return this.base.getCube();
	}

	@Override
	public List<? extends IMultiVersionHierarchy> getHierarchies() {
		return getCube().getHierarchies();
	}

	@Override
	public IActivePivotDescription getDescription() {
		return this.base.getDescription();
	}

	@Override
	public IActivePivotContext getContext() {
		return this.base.getContext();
	}

	@Override
	public <ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>> IContinuousQuery<ResultT, UpdateT> registerContinuousQuery(
			final String queryName,
			final IQuery<ResultT> query,
			final Properties queryProps,
			final Collection<? extends IContinuousQueryListener<ResultT, UpdateT>> listeners,
			final Predicate<Object> structureEqualityCheck) throws QueryException {
		// Capture the current base before checking the structure equality.
		final ActivePivotBase base = this.base;
		// The predicate checks a local snapshot of base. When it rejects, null is returned and
		// nothing is registered.
		if ( !structureEqualityCheck.test( base ) ) {
			return null;
		}

		return this.continuousQueryManager.registerContinuousQuery( queryName,
				query,
				queryProps,
				listeners,
				this.base.context );
	}

	@Override
	public Set<String> registeredContinuousQueryNames() {
		return this.continuousQueryManager.registeredContinuousQueryNames();
	}

	@Override
	public IContinuousQuery<?, ?> getContinuousQuery(String queryName) {
		return this.continuousQueryManager.getContinuousQuery( queryName );
	}

	@Override
	public void unregisterContinuousQuery(String queryName) {
		this.continuousQueryManager.unregisterContinuousQuery( queryName );
	}

	@Override
	public void unregisterAllContinuousQueries() {
		this.continuousQueryManager.unregisterAllContinuousQueries();
	}

	/**
	 * Check the query execution tasks to detect some expired queries.
	 *
	 * @return the epoch time in milliseconds of next timeout check or empty if there are no query to check
	 */
	protected OptionalLong checkExpiredQueryExecutionTasks() {
		// Empty when no query needs checking; otherwise the epoch milliseconds of the next check.
		return this.queryManager.checkExpiredQueryExecutionTasks();
	}

	/**
	 * Cancels and/or unschedules all the queries that are waiting to be executed
	 *
	 * @param reason The reason why the queries are killed
	 */
	public void killEnqueuedQueries(final String reason) {
		// The message is built lazily, only if INFO is enabled.
		MultiVersionActivePivot.LOGGER.log( Level.INFO, () -> "Cancelling or unscheduling all queries in cube " + getId() );
		this.queryManager.killTopQueries( reason );
	}

	/**
	 * Cancels and/or unschedules all the queries that are waiting to be executed
	 */
	public void killEnqueuedQueries() {
		MultiVersionActivePivot.LOGGER.log( Level.INFO, () -> "Cancelling or unscheduling all queries in cube " + getId() );
		this.queryManager.killTopQueries();
	}

	/**
	 * Block further queries or re-allow queries
	 *
	 * @param allowQueries true to allow, false to block further queries.
	 */
	public void allowQueries(boolean allowQueries) {
		// Passing false blocks further queries; passing true allows them again.
		this.queryManager.allowQueries( allowQueries );
	}

	@Override
	public void cancelUserQueries(final String userName) {
		this.queryManager.cancelUserQueries( userName );
	}

	/**
	 * Returns the list of currently running queries for this pivot.
	 *
	 * @return List of currently running queries for this pivot.
	 */
	public String getRunningQueries() {
		return this.queryManager.getRunningQueries();
	}

	public void addQueryCancellationListener(IQueryCancellationListener listener) {
		this.queryManager.addQueryCancellationListener( listener );
	}

	public void removeQueryCancellationListener(IQueryCancellationListener listener) {
		this.queryManager.removeQueryCancellationListener( listener );
	}

	/**
	 * Returns the list of all currently running queries.
	 */
	public List<RunningQueryInfo> getRunningQueriesDetails() {
		return this.queryManager.getRunningQueriesDetails();
	}

	/**
	 * Cancels an entry
	 */
	public void killRunningQuery(final long epochId,
			final long queryId,
			final String reason) {
		this.queryManager.killRunningQuery( epochId, queryId, reason );
	}

	/**
	 * Cancels an entry
	 */
	public void killRunningQuery(final long epochId, final long queryId) {
		this.queryManager.killRunningQuery( epochId, queryId );
	}

	/**
	 * Cancels all running queries
	 */
	public void killAllRunningQueries() {
		// Same manager call as killEnqueuedQueries(), without the log line.
		this.queryManager.killTopQueries();
	}

	/**
	 * Kills a query based on its ID
	 *
	 * @return the result of the query manager's kill request
	 */
	public boolean killRunningQueryById(long queryId) {
		// Returns whatever the query manager reports for this id.
		return this.queryManager.killRunningQueryById( queryId );
	}

	@Override
	public String toString() {
		// Uses the runtime class name, so an instance with id "Sales" prints
		// "MultiVersionActivePivot [id=Sales]", while a subclass prints its own name.
		final StringBuilder builder = new StringBuilder();
		builder.append( getClass().getSimpleName() );
		builder.append( " [id=" );
		builder.append( getId() );
		builder.append( ']' );
		return builder.toString();
	}

	/**
	 * Enable the full print of query execution planning.
	 */
	public void enableExecutionPlanningPrint() {
		// This and the toggles and getters below act on the query plan monitoring of the base
		// current at call time.
		this.base.getQueryPlanMonitoring().enableExecutionPlanningPrintFull();
	}

	/**
	 * Disable the print of query execution planning.
	 */
	public void disableExecutionPlanningPrint() {
		this.base.getQueryPlanMonitoring().disableExecutionPlanningPrint();
	}

	/**
	 * Enable the full print of query execution timing.
	 */
	public void enableExecutionTimingPrint() {
		this.base.getQueryPlanMonitoring().enableExecutionTimingPrintFull();
	}

	/**
	 * Disable the print of query execution timing.
	 */
	public void disableExecutionTimingPrint() {
		this.base.getQueryPlanMonitoring().disableExecutionTimingPrint();
	}

	/**
	 * Enable the print of query plan summary.
	 */
	public void enableQueryPlanSummary() {
		this.base.getQueryPlanMonitoring().enableQueryPlanSummary();
	}

	/**
	 * Disable the print of query plan summary.
	 */
	public void disableQueryPlanSummary() {
		this.base.getQueryPlanMonitoring().disableQueryPlanSummary();
	}

	/**
	 * Enable detection of cycles in aggregated query plan.
	 */
	public void enableQueryPlanCycleDetection() {
		this.base.getQueryPlanMonitoring().enableQueryPlanCycleDetection();
	}

	/**
	 * Disable detection of cycles in aggregated query plan.
	 */
	public void disableQueryPlanCycleDetection() {
		this.base.getQueryPlanMonitoring().disableQueryPlanCycleDetection();
	}

	/**
	 * Get the status of the print of query plan.
	 */
	public boolean executionPlanPrint() {
		return this.base.getQueryPlanMonitoring().hasExecutionPlanningPrintEnabled();
	}

	/**
	 * Get the status of the print of query execution timing.
	 */
	public boolean executionTimingPrint() {
		return this.base.getQueryPlanMonitoring().hasExecutionTimingPrintEnabled();
	}

	/**
	 * Get the status of the print of query plan summary.
	 */
	public boolean queryPlanSummary() {
		return this.base.getQueryPlanMonitoring().hasQueryPlanSummaryEnabled();
	}

	/**
	 * Get the status of the detection of cycles in aggregated query plan.
	 */
	public boolean detectCyclesInQueryPlan() {
		return this.base.getQueryPlanMonitoring().detectCyclesInQueryPlan();
	}

	@Override
	public long getLastActivityTime() {
		// Reports the current time whenever any continuous query is registered, so such a cube
		// always looks active.
		final ITimeSupplier clock = this.base.getCreationContext().getClock();
		if ( !this.continuousQueryManager.getAggregatesQueryEngine().isEmpty() ) {
			// Registered continuous queries count as ongoing activity.
			return clock.currentTimeMillis();
		} else if (!this.continuousQueryManager.getDrillthroughQueryEngine().isEmpty()) {
			// Registered drillthrough continuous queries also count as ongoing activity.
			return clock.currentTimeMillis();
		} else {
			// With no continuous queries, activity is the start time of the last query.
			return this.queryManager.getLastQueryStartTime();
		}
	}

	@Override
	public int getRunningQueryCount() {
		return this.queryManager.getRunningQueriesCount();
	}

	@Override
	public void initializeMeters() {

		// Each gauge reads its value through a method of this instance, using the cube id as tag.
		registerCurrentEpochGauge();
		registerOldestEpochGauge();
		registerLiveEpochGauge();
		registerContinuousQueryTotalGauge();
	}

	private void registerContinuousQueryTotalGauge() {
		// The same name and cube id give an equal key, so computeIfAbsent registers the gauge at
		// most once.
		final MetricsUtil.GaugeInfo totalContinuousQueriesGauge = new MetricsUtil.GaugeInfo("query.continuous.total", Map.of(
				"cube.name", getId()));
		this.registeredGauges.computeIfAbsent(
				totalContinuousQueriesGauge,
				gaugeInfo -> MetricsUtil.registerGauge(gaugeInfo, this, MultiVersionActivePivot::getTotalContinuousQueries));
	}

	private void registerLiveEpochGauge() {
		final MetricsUtil.GaugeInfo liveEpochGauge = new MetricsUtil.GaugeInfo(
				"cube.epoch.live",
				Map.of("cube.name", getId()));
		// The live-epoch gauge reports the number of epochs in the history not yet released.
		this.registeredGauges.computeIfAbsent(
				liveEpochGauge,
				gaugeInfo -> MetricsUtil
						.registerGauge(gaugeInfo, this, MultiVersionActivePivot::getLiveEpochsCount));
	}

	private void registerCurrentEpochGauge() {
		final MetricsUtil.GaugeInfo gaugeInfo = new MetricsUtil.GaugeInfo(
				"cube.epoch.current",
				Map.of("cube.name", getId()));
		// The lambda ignores its key argument and uses the captured gaugeInfo, which is the same
		// key.
		this.registeredGauges.computeIfAbsent(
				gaugeInfo,
				k -> MetricsUtil
						.registerGauge(gaugeInfo, this, MultiVersionActivePivot::getLatestEpoch));
	}

	private void registerOldestEpochGauge() {
		final MetricsUtil.GaugeInfo gaugeInfo = new MetricsUtil.GaugeInfo(
				"cube.epoch.oldest",
				Map.of("cube.name", getId()));
		// Reports the version history's oldest epoch.
		this.registeredGauges.computeIfAbsent(
				gaugeInfo,
				k -> MetricsUtil
						.registerGauge(gaugeInfo, this, MultiVersionActivePivot::getOldestEpoch));
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return availableAttributes;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public ActivePivotStatistics getStatistics() {
		return this.statistics;
	}

	@Override
	public Map<String, IMonitoredComponent> getMonitoredChildren() {
		// A LinkedHashMap keeps the children in insertion order. AggregateProvider is added only
		// when the base, its cube and its provider all exist.
		final Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
		// Base is read once, so the null checks and the lookup see the same base.
		final ActivePivotBase myBase = this.base;
		if ( null != myBase && null != myBase.cube ) {
			final IMultiVersionAggregateProviderHolder aggregateProviderHolder = myBase.cube
					.getAggregateProvider();
			if ( aggregateProviderHolder != null ) {
				children.put( "AggregateProvider", aggregateProviderHolder );
			}
		}
		children.put( "QueryManager", this.queryManager );
		children.put( "ContinuousQueryEngine", this.continuousQueryManager.getAggregatesQueryEngine() );
		children.put( "AggregatesCache", this.aggregatesCacheMonitoring );
		children.put( "QueryPlan", this.base.getQueryPlanMonitoring() );
		return children;
	}

	/**
	 * Gets the epoch of the current version.
	 *
	 * @return the epoch of the current version
	 */
	public long getLatestEpoch() {
		IActivePivotVersion mostRecentVersion = getMostRecentVersion();
		// Returns 0 before any version exists.
		return null == mostRecentVersion ? 0L : getMostRecentVersion().getEpochId();
	}

	/**
	 * Gets the epoch of the oldest version.
	 *
	 * @return the epoch of the oldest version
	 */
	public long getOldestEpoch() {
		return this.base.getVersionHistory().getOldestEpoch();
	}

	/**
	 * Gets the number of live epochs.
	 *
	 * @return The number of live epochs
	 */
	public long getLiveEpochsCount() {
		// Counts the epochs in the history that have not been released.
		return this.base.getVersionHistory().getNotReleasedEpochs().size();
	}

	/**
	 * Gets the current total number of continuous queries
	 */
	public long getTotalContinuousQueries() {
		return this.continuousQueryManager.getContinuousQueryCount();
	}

	public String printHierarchyTransactionTimes(final int topK) {
		// Requires the cube to be a MultiVersionCube; any other implementation throws
		// ClassCastException.
		return ((MultiVersionCube) this.getCube()).logTimings(topK);
	}

	public int getRangeSharingLimit() {
		// Reaches through the current base's cube to the aggregate provider base, which holds the
		// limit.
		return this.base.getCube().getAggregateProvider().getBase().getRangeSharingLimit();
	}

	public void setRangeSharingLimit(int limit) {
		this.base.getCube().getAggregateProvider().getBase().setRangeSharingLimit( limit );
	}

	@Override
	public IBranchPermissionsManager getBranchPermissionsManager() {
		return this.base.getCreationContext().getBranchPermissionsManager();
	}

	/**
	 * Gets the distribution node name for this class's instances.
	 *
	 * @return The distribution node name of this node or {@code null} if not in a cluster
	 */
	protected @Nullable String getDistributionNodeName() {
		// Null here; the constructor passes this method to the query manager as a supplier.
		return null;
	}


	/**
	 * Forked by rebuild. It holds the base's rebuildLock from computeSafely until it completes,
	 * whether normally or with an exception.
	 */
	protected class RebuildAction extends CancellableCountedCompleter<Void> {

	private static final long serialVersionUID = 1L;

		public RebuildAction(final CountedCompleter<?> completer) {
			super( completer );
		}

		@Override
		protected void computeSafely() throws Throwable {
			final ActivePivotBase base = MultiVersionActivePivot.this.getBase();
			final IMultiVersionAggregateProviderHolder provider = base
					.getCube()
					.getAggregateProvider();
			// Acquired before any rebuild work; released only in the completion callbacks below.
			base.rebuildLock.acquire();
			// Providers that are not IRebuildable are skipped. A non-null result from rebuild is
			// only logged as a warning.
			if ( provider instanceof IRebuildable ) {
				final Object result = ((IRebuildable) provider).rebuild( this );
				if ( result != null ) {
					MultiVersionActivePivot.LOGGER
							.log( Level.WARNING, () -> "Rebuild operation is not supported for the case when CubeVersion"
									+

									"contains directly a " + provider.getClass().getSimpleName() );
				}
			}

			// The continuous query engine is always rebuilt, with this action as its completer,
			// even when the provider was skipped.
			MultiVersionActivePivot.this.continuousQueryManager.getAggregatesQueryEngine().rebuild( this );
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion( caller );
			// The lock is released after the superclass completion handling.
			getBase().rebuildLock.release();
		}

		@Override
		public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
			// On failure the lock is released before delegating, so a failed rebuild never leaves
			// it held.
			getBase().rebuildLock.release();
			return super.onExceptionalCompletion( ex, caller );
		}

	}

	/**
	 * Container for {@link IAggregatesCache} pre filling properties.
	 */
	public record AutoFillCacheProperties(Duration maxAutoFillDuration, int maxParallelQueries) {

		/**
		 * System property for the pre-fill timeout, read as a whole number of seconds.
		 */
		public static final String AUTO_FILL_QUERY_CACHE_TIMEOUT = "ixdaro.cube.query.cache.experimental.autoFillTimeout";
		public static final String AUTO_FILL_QUERY_CACHE_PARALLELISM =
				"ixdaro.cube.query.cache.experimental.autoFillParallelism";

		/**
		 * Constructor extracting property values.
		 */
		public AutoFillCacheProperties() {
			// A timeout property of 30 gives 30 seconds. With the property absent the timeout is
			// Duration.ZERO, which disables pre-filling, and parallelism defaults to -1. A
			// non-numeric value makes parseInt throw, and since this runs in a field initializer,
			// it does so while the pivot is being constructed.
			this(
					Optional.ofNullable( System.getProperty( AUTO_FILL_QUERY_CACHE_TIMEOUT ) )
							.map(Integer::parseInt)
							.map(Duration::ofSeconds)
							.orElse(Duration.ZERO),
					Optional.ofNullable( System.getProperty( AUTO_FILL_QUERY_CACHE_PARALLELISM ) )
							.map(Integer::parseInt)
							.orElse(-1));
		}
	}
}
