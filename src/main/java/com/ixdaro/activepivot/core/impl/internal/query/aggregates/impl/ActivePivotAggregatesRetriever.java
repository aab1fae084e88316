package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.QueriesResultLimit;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.CellSetWithPlans;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.ScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.ScopedCellSet;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextualCancellableCountedCompleter;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.impl.internal.impl.PointLocationBuilder;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.DatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.EmptyDatabaseNode;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PlanningGraph;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.PlanningGraphBuilder;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.QueryConfiguration;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ExecutionGraphPrinter;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ExecutionPlan;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.QueryPlan;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.RetrievalResultHolder;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.ShardedExecutionPlan;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.internal.query.scheduling.ASubTask;
import com.ixdaro.activepivot.core.impl.internal.query.scheduling.CountedCompleterScheduler;
import com.ixdaro.activepivot.core.impl.internal.query.scheduling.RootSubTask;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.QueryContext;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.ADatabaseRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.DatabaseRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.DatastoreRetrievalResultHolder;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.ExecutionGraphExporter;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.NoOpDatabaseRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.PlanningGraphExecutionPlanner;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.RangeSharingLinearPostProcessorAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.RangeSharingPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesResultLimit;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueryExecution;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueryMonitoring;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMissedPrefetchBehavior;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedCellSet;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialProviderSelector;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IQueryPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrievalGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ITransientCachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.RetrievalException;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.aggregation.internal.tracker.impl.RetrievalResultTracker;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.column.impl.LazyChunkedColumn;
import com.ixdaro.tech.chunks.internal.pool.impl.AtotiPools;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CompleterUtil;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.MultiCancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.records.api.IRecordFormat;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

/**
 * The query planner is responsible for executing requests for aggregates on a cube. The
 * process usually comprises of the sequential invocations of two methods:
 * {@link #prefetch(Collection)} and {@link #completePlanning(CancellableCountedCompleter)}.
 *
 * @see #prefetch(Collection)
 * @see #completePlanning(CancellableCountedCompleter)
 */
public class ActivePivotAggregatesRetriever implements IInternalActivePivotAggreggatesRetriever {

	/** The constant describing the default chunk size. */
	public static final int DEFAULT_CHUNK_SIZE = 1 << 6;

	/** The logger for this class */
	private static final Logger LOGGER = Logger.getLogger(ActivePivotAggregatesRetriever.class.getName());

	/**
	 * Timing statistics
	 */
	protected static class Statistics {

		/**
		 * Total time spent in the various steps of the planning algorithm.
		 */
		long planningDuration = 0;
		/**
		 * Total time spent creating {@link IAggregateProviderExecutionContext}.
		 */
		long execContextCreationDuration = 0;
		/**
		 * Total time spent finalizing the planned retrieval graph.
		 */
		long finalizationDuration = 0;
	}

	/**
	 * The {@link ActivePivotVersion} that will be queried.
	 */
	protected final ActivePivotVersion pivot;
	/**
	 * Contextual information coming from the context at creation time.
	 */
	@Getter
	protected final IContextSnapshot contextValues;
	/**
	 * A cache for a single query.
	 */
	protected final IQueryCache queryCache;
	/**
	 * The default {@link IMeasuresProvider}.
	 */
	@Getter
	protected final IInternalMeasuresProvider defaultMeasuresProvider;
	/**
	 * The {@link IGlobalAggregateProviderVersion} in charge of providing the aggregates.
	 */
	@Getter
	protected final IGlobalAggregateProviderVersion fullProvider;
	/**
	 * The {@link IPartialAggregateProviderVersion partial providers} used by this retriever.
	 */
	protected final Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> partialProviders;
	/**
	 * Selector that associates measure names to their corresponding provider in {@link #partialProviders}.
	 */
	@Getter
	protected final IPartialProviderSelector partialProviderSelector;
	/**
	 * The provider execution context for each provider.
	 *
	 * @see ActivePivotAggregatesRetriever#getOrCreateExecutionContext
	 */
	protected final Map<IGlobalAggregateProviderVersion, Map<ICubeFilter,
	IAggregateProviderExecutionContext>> executionContexts;
	/**
	 * The behavior to adopt if a store fails to contribute while prefetching.
	 */
	@Getter
	protected final IMissedPrefetchBehavior.Behavior missedPrefetchBehavior;
	/**
	 * The identity mapping on partitioning fields.
	 */
	@Getter
	protected final TIntIntMap partitioningFieldsIdentityMapping;
	/**
	 * The execution plans indexed by {@link ExecutionPlanKey}.
	 */
	@Getter
	protected final Map<ExecutionPlanKey, ExecutionPlan> executionPlans = new HashMap<>();
	/**
	 * The execution plans handling top-level retrievals, indexed by measures provider.
	 */
	@Getter
	protected final Map<IMeasuresProvider, ExecutionPlan> topLevelExecutionPlans = new HashMap<>();
	/**
	 * The cache of sharded execution plans indexed by {@link ShardedExecutionPlanKey}.
	 */
	protected final Map<ShardedExecutionPlanKey, ShardedExecutionPlan> shardedExecutionPlans =
			new HashMap<>();
	/**
	 * <code>true</code> if this query plans for a continuous query, <code>false</code> otherwise.
	 */
	@Getter
	protected final boolean isContinuous;
	/**
	 * Flag to know whether the execution plans should be printed at the end of execution.
	 */
	protected final boolean executionPlanPrint;
	/**
	 * Flag to know whether the execution plans and timings should be printed at the end of
	 * execution.
	 */
	protected final boolean executionTimingPrint;
	/**
	 * Flag to know whether the execution should build and export the result query plan
	 */
	protected final boolean queryPlanExport;
	/**
	 * Flag to know whether the query plan & execution timings should be display as a summary.
	 */
	protected final boolean queryPlanSummary;
	/**
	 * The configuration to run the described query
	 */
	@Getter
	protected final QueryConfiguration queryConfiguration;
	/**
	 * Static indication to inform the planner that it is planning upon an empty pivot.
	 */
	protected boolean pivotIsEmpty;
	/**
	 * The root task ready to be executed
	 */
	@Getter
	protected volatile IRootSubTask rootSubTask = null;
	/**
	 * Task completing when execution plan is completely executed.
	 */
	protected volatile ExecutionCompleter executionCompleter = null;
	/**
	 * The name of this retriever
	 */
	@Getter
	protected final String name;
	/**
	 * The limit for range sharing
	 */
	@Getter
	protected final int rangeSharingLimit;
	/**
	 * Statistics for timing
	 */
	protected final Statistics stats = new Statistics();
	/** Map used to ensure the unicity of the scopes during the planning phase. */
	@Getter
	protected final Map<ILocation, IScopeLocation> locationsToScope = new HashMap<>();
	/**
	 * The local planningGraph builder of this retriever
	 */
	private final PlanningGraphBuilder planningGraphBuilder;
	/**
	 * A supplier spawning new {@link IRetrievalResultTracker trackers} from the tracker of this retriever.
	 */
	@Getter
	protected Supplier<IRetrievalResultTracker> trackerSupplier;
	/**
	 * Container for the query plan, to be exported
	 */
	protected IQueryPlan queryPlan;
	/**
	 * Flag to know whether the usages should be verified after the query execution
	 */
	protected final boolean executeChecksOnUsages;

	/**
	 * Dictionary of the database requests
	 */
	protected final IWritableDictionary<DatabasePrefetchRequest> databaseRequests =
			new Dictionary<>();
	/**
	 * List of all Database Retrievals
	 */
	protected final IColumn<ADatabaseRetrieval[]> databaseRetrievals =
			new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);
	/**
	 * List of all partitioned database results
	 */
	protected final IColumn<DatastoreRetrievalResultHolder> databaseResults =
			new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

	protected final Map<String, Integer> maxStorePartitionIds = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param name the name of the Retriever
	 * @param pivot pivot to retrieve the aggregates from.
	 * @param contextSnapshot a snapshot of the current thread's context, to be applied when performing planning
	 *        actions (see	{@link ActivePivotAggregatesRetriever#ensureContext()}).
	 * @param measuresProvider the measures provider describing the output cellset.
	 */
	public ActivePivotAggregatesRetriever(
			final String name,
			final ActivePivotVersion pivot,
			final IContextSnapshot contextSnapshot,
			IMeasuresProvider measuresProvider) {

		this(name, pivot, contextSnapshot, measuresProvider, false);
	}

	/**
	 * Constructor.
	 *
	 * @param name the name of the Retriever
	 * @param pivot pivot to retrieve the aggregates from.
	 * @param contextSnapshot a snapshot of the current thread's context, to be applied when performing planning
	 *        actions (see	{@link ActivePivotAggregatesRetriever#ensureContext()}).
	 * @param measuresProvider the measures provider describing the output cellset.
	 * @param isContinuous <code>true</code> if this query plans for a continuous query, <code>false</code> otherwise.
	 */
	public ActivePivotAggregatesRetriever(
			final String name,
			final ActivePivotVersion pivot,
			final IContextSnapshot contextSnapshot,
			final IMeasuresProvider measuresProvider,
			final boolean isContinuous
	) {

		this.name = name;
		this.pivot = pivot;
		this.contextValues = contextSnapshot;
		this.queryCache = pivot.getContext().get(IQueryCache.class);
		this.defaultMeasuresProvider = (IInternalMeasuresProvider) measuresProvider;
		this.isContinuous = isContinuous;

		// sets the empty flag
		this.pivotIsEmpty = this.pivot.isEmpty(true);

		this.executeChecksOnUsages = PropertyRegistry.getBoolean(
				IxdaRoProperty.QUERY_EXECUTION_USAGE_CHECKS,
				false
		);

		// creates the result tracker from the configured limits
		final IQueriesResultLimit resultLimit = ContextUtils.tryGetContext(this.pivot.getContext(), IQueriesResultLimit.class);

		final IRetrievalResultTracker tracker = ActivePivotAggregatesRetriever.createResultTracker(resultLimit == null ? QueriesResultLimit.defaultLimit() : resultLimit);

		// Every retrieval gets its own tracker spawned from this one, so the limits apply across
		// the whole query.
		this.trackerSupplier = tracker::spawn;

		final IQueryMonitoring queryMonitoring = ContextUtils.tryGetContext(this.pivot.getContext(), IQueryMonitoring.class);

		// the query planner debug flags : gets their values from the context if present
		// or fall back to the values stored at pivot.

		final QueryPlanMonitoring pivotMonitoring = pivot.getQueryPlanMonitoring();

		this.executionPlanPrint = getQueryMonitoringFlag(
				queryMonitoring,
				"executionPlanPrint",
				IQueryMonitoring::executionPlanPrint,
				pivotMonitoring.hasExecutionPlanningPrintEnabled()
		);

		this.executionTimingPrint = getQueryMonitoringFlag(
				queryMonitoring,
				"executionTimingPrint",
				IQueryMonitoring::executionTimingPrint,
				pivotMonitoring.hasExecutionTimingPrintEnabled()
		);

		// Unlike the other flags, plan export has no pivot-level fallback. It is false unless the
		// query monitoring context requests it.
		this.queryPlanExport = null != queryMonitoring && queryMonitoring.queryPlanExport();

		this.queryPlanSummary = getQueryMonitoringFlag(
				queryMonitoring,
				"queryPlanSummary",
				IQueryMonitoring::queryPlanSummary,
				pivotMonitoring.hasQueryPlanSummaryEnabled()
		);

		final PrimitiveRetrievalExporter primitiveRetrievalExchanger =
				pivotMonitoring.getPrimitiveRetrievalExporter();

		final boolean detectCycle = getQueryMonitoringFlag(
				queryMonitoring,
				"queryPlanCycleDetection",
				IQueryMonitoring::queryPlanCycleDetection,
				pivotMonitoring.detectCyclesInQueryPlan()
		);

		this.queryConfiguration =
				QueryConfiguration.builder()
						.cycleDetectionEnabled(detectCycle)
						.primitiveRetrievalExporter(primitiveRetrievalExchanger)
						.build();

		this.rangeSharingLimit = getRangeSharingLimit(pivot);

		// creates the required providers
		final IAggregateProviderHolderVersion aggregateProviderHolder = pivot.getAggregateProviderHolder();
		this.fullProvider = aggregateProviderHolder.getFallbackProvider();
		this.partialProviders = resolvePartialProviders(pivot);
		this.partialProviderSelector = aggregateProviderHolder.getPartialProviderSelector();
		// This holds one slot per partial provider plus one for the full provider.
		this.executionContexts = new HashMap<>(1 + this.partialProviders.size());
		this.partitioningFieldsIdentityMapping = createIdentityMapping();

		// A behavior found in the context is stored in the query cache. Other retrievers of the
		// same query then reuse it without another context lookup.
		IMissedPrefetchBehavior behaviorValue = (IMissedPrefetchBehavior) this.queryCache.get(IMissedPrefetchBehavior.class);
		if (behaviorValue == null) {
			behaviorValue = ContextUtils.tryGetContext(this.pivot.getContext(), IMissedPrefetchBehavior.class);
			if (behaviorValue != null) {
				this.queryCache.put(IMissedPrefetchBehavior.class, behaviorValue);
			}
		}
		this.missedPrefetchBehavior = behaviorValue != null ? behaviorValue.getBehavior() : IMissedPrefetchBehavior.DEFAULT_BEHAVIOR;
		// This comes last because the builder receives this retriever and may read the fields set
		// above.
		this.planningGraphBuilder = createPlanningGraphBuilder();
	}

	private static boolean getQueryMonitoringFlag(
			final IQueryMonitoring queryMonitoring,
			final String key,
			final Function<IQueryMonitoring, Boolean> extractor,
			final boolean fallback
	) {
		// The context value wins only when it holds the key explicitly. Otherwise the pivot's
		// monitoring setting applies, and a null context also falls back.
		return Optional.ofNullable(queryMonitoring)
				.filter(qm -> qm.containsKey(key))
				.map(extractor)
				.orElse(fallback);
	}

	private static Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> resolvePartialProviders(final ActivePivotVersion pivot) {
		// Check if the query should bypass the partial providers
		final IQueryExecution queryExecution = ContextUtils.tryGetContext(pivot.getContext(), IQueryExecution.class);
		// Skipping non-JIT providers is only accepted when the fallback provider is itself
		// just-in-time. With no partial providers, every measure then goes to that provider.
		if (queryExecution != null && Boolean.TRUE.equals(queryExecution.skipNonJitProviders())) {
			final String fallbackProviderType = pivot.getAggregateProviderHolder().getFallbackProvider().getType();
			if (!fallbackProviderType.equals("JUST_IN_TIME")) {
				throw new IllegalStateException(
						"Cannot enable bypassing of non-JIT aggregate providers because the global aggregate provider is of type " + fallbackProviderType + " instead of JUST_IN_TIME.");
			} else {
				return Map.of();
			}
		} else {
			return pivot.getAggregateProviderHolder().getPartialProvidersMap();
		}
	}

	private int getRangeSharingLimit(final ActivePivotVersion pivot) {
		// This reads contextValues, so the limit must be computed after the snapshot field is
		// assigned in the constructor.
		final IQueryExecution optimizationsContext = ContextUtils.tryGetContext(getContextValues(), IQueryExecution.class);

		final Boolean rangeSharingEnabled = optimizationsContext == null ? null : optimizationsContext.isRangeSharingEnabled();
		final int aggregateProviderRangeSharingLimit = pivot.getBase().getCube().getAggregateProvider().getBase().getRangeSharingLimit();

		// A null context value means the aggregate provider's own limit applies, and a limit of 0
		// disables range sharing.
		if (rangeSharingEnabled == null) {
			// not set in the context: the aggregate provider decides
			return aggregateProviderRangeSharingLimit;
		} else if (!rangeSharingEnabled) {
			// range sharing explicitly disabled
			return 0;
		} else if (aggregateProviderRangeSharingLimit == 0) {
			// enabled in the context but no limit configured on the aggregate provider
			return 1_000_000;
		} else {
			return aggregateProviderRangeSharingLimit;
		}
	}

	/**
	 * @return a new instance of {@link PlanningGraphBuilder}.
	 */
	protected PlanningGraphBuilder createPlanningGraphBuilder() {
		return new PlanningGraphBuilder(this);
	}

	/**
	 * Method that creates a tracker from its configuration.
	 *
	 * @param configuration the config of the query to track
	 * @return a tracker with the given configuration
	 */
	public static IRetrievalResultTracker createResultTracker(final IQueriesResultLimit configuration) {
		// Missing limits default to 100,000 intermediate and 1,000,000 transient results. The
		// tracker starts with a shared counter at zero.
		final int intermediateLimit = configuration.getIntermediateLimit() == null ? 100000 : configuration.getIntermediateLimit().intValue();
		final long transientLimit = configuration.getTransientLimit() == null ? 1000000L : configuration.getTransientLimit().longValue();
		return new RetrievalResultTracker(intermediateLimit, transientLimit, 0, new AtomicLong(0));
	}

	/**
	 * Retrieves the cellset with the given locations and measures via a future object.
	 *
	 * @param completer the completer to use
	 * @param locations the locations
	 * @param measures the measures of interest
	 *
	 * @return the future
	 */
	@Override
	public Future<ICellSet> retrieveAggregatesAsync(
			final CountedCompleter<?> completer,
			final Collection<ILocation> locations,
			final Collection<String> measures) {
		final RetrieveAggregatesTask retrievalTask =
				new RetrieveAggregatesTask(completer, extractValidLocations(locations, getHierarchicalMapping()), measures);
		// The caller's completer is kept pending until this task finishes, and the task is
		// computed on the calling thread.
		completer.addToPendingCount(1);
		retrievalTask.compute();
		return retrievalTask;
	}

	@Override
	public IInternalScopedAggregatesRetrievalResult getResults(final IMeasuresProvider measuresProvider, final Collection<? extends IAggregatesRetrievalDescription> retrievals) {
		return getScopedResults(retrievals, (IInternalMeasuresProvider) measuresProvider, PartitioningSnapshot.NONE, 0, null);
	}

	/**
	 * Gets all retrievals as a {@link ScopedAggregatesRetrievalResult}.
	 *
	 * @param retrievalDescriptions the raw descriptions of retrieval dispatched by partitioning and cube filter criteria.
	 * @param measuresProvider the measures provider to use
	 * @param partitioning the partitioning for which the retrievals should be performed.
	 * @param partition the partition to evaluate.
	 * @param missingRetrievals an empty list if missing retrievals should be returned <code>null</code> otherwise.
	 * @return the retrieval object.
	 */
	public ScopedAggregatesRetrievalResult getScopedResults(
			final Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions,
			final IInternalMeasuresProvider measuresProvider,
			IPartitioningSnapshot partitioning,
			int partition,
			final List<IAggregatesRetrievalDescription> missingRetrievals) {
		return ScopedAggregatesRetrievalResult.getResults(retrievalDescriptions, filter -> location -> measures -> {
			// Missing measures are collected only when the caller asked for missing retrievals.
			// Each location's gaps become one description to replay later.
			final List<IMeasureMember> missingMeasures = missingRetrievals != null ?
					new ArrayList<>() :
					null;
			final IInternalAggregatesRetrievalResult locResult =
					getResult(location, measures, filter, measuresProvider, partitioning, partition, missingMeasures);
			if (missingMeasures != null && !missingMeasures.isEmpty()) {
				missingRetrievals.add(new AggregatesRetrievalDescription(location, filter, missingMeasures));
			}
			return locResult;
		});
	}

	public IInternalAggregatesRetrievalResult getResult(
			final ILocation location,
			final Collection<? extends IMeasureMember> measures,
			final ICubeFilter filter,
			final IInternalMeasuresProvider measuresProvider,
			final IPartitioningSnapshot partitioning,
			final int partition,
			final List<IMeasureMember> missingMeasures) {
		Map<ExecutionPlan, Collection<? extends IMeasureMember>> plans = getExecutionPlans(partitioning, measures, filter, measuresProvider);
		IInternalAggregatesRetrievalResult fullResult = null;

		for (Map.Entry<ExecutionPlan, Collection<? extends IMeasureMember>> entry : plans.entrySet()) {
			final ExecutionPlan plan = entry.getKey();
			final Collection<? extends IMeasureMember> planMeasures = entry.getValue();

			// Measures without a plan are reported as missing when a list is given, and skipped
			// otherwise.
			if (plan == null) {
				if (missingMeasures != null) {
					missingMeasures.addAll(planMeasures);
				}
			} else {

				final IInternalAggregatesRetrievalResult planResult = plan.getFullResult(location, partition, planMeasures, missingMeasures);

				if (planResult != null) {
					if (fullResult == null) {
						// Each plan's part is restricted to its own measures before merging, so
						// measures from different plans do not overlap.
						fullResult = planResult.restrictToMeasures(planMeasures);
					} else {
						fullResult = fullResult.mergeByCopying(planResult.restrictToMeasures(planMeasures));
					}
				}
			}
		}

		// Null means no plan produced anything for this location. It is not an empty result.
		if (fullResult == null) {
			return null;
		}
		return fullResult.restrictToMeasures(measures);
	}

	@Override
	public ICellSet retrieveAggregates(
			final Collection<ILocation> locations,
			final Collection<String> measures) throws RetrievalException {

		final RetrieveAggregatesTask retrievalTask = new RetrieveAggregatesTask(null, extractValidLocations(locations, getHierarchicalMapping()), measures);
		// Inside a fork-join pool the task runs directly. Otherwise it is submitted to the common
		// pool and awaited.
		if (ForkJoinTask.inForkJoinPool()) {
			return retrievalTask.invoke();
		} else {
			return AtotiPools.commonPool().invoke(retrievalTask);
		}
	}

	/**
	 * Fills the partitioning prefetcher with the information pertaining to the given locations and measures. This
	 * results in the update of the underlying {@link PlanningGraph} via the associated {@link PlanningGraphBuilder}.
	 *
	 * @param retrievalDescriptions The {@link IAggregatesRetrievalDescription grouped aggregates retrieval request} to prefetch.
	 * @param measuresProvider measures
	 */
	@Override
	public void prefetch(
			final IInternalMeasuresProvider measuresProvider,
			final Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions) {

		// check if pivot is empty
		if (pivotIsEmpty) {
			return;
		}

		// invalid request
		if (retrievalDescriptions == null || retrievalDescriptions.isEmpty()) {
			return;
		}

		final long start = System.nanoTime();
		this.planningGraphBuilder.performInitialPlanning(retrievalDescriptions, measuresProvider);
		this.stats.planningDuration += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
	}

	/**
	 * Fills the partitioning prefetcher with the information pertaining to the given locations and
	 * measures. This results in the update of the underlying {@link PlanningGraph} via the associated
	 * {@link PlanningGraphBuilder}. These aggregates will be retrieved with
	 * {@link #defaultMeasuresProvider default Measures Provider}.
	 *
	 * @param retrievalDescriptions The {@link IAggregatesRetrievalDescription grouped aggregates retrieval request} to
	 *        prefetch.
	 */
	public void prefetch(final Collection<? extends IAggregatesRetrievalDescription> retrievalDescriptions) {
		prefetch(this.defaultMeasuresProvider, retrievalDescriptions);
	}

	/**
	 * Fills the partitioning prefetcher with the information pertaining to the given locations and
	 * measures. This results in the update of the underlying {@link PlanningGraph} via the associated
	 * {@link PlanningGraphBuilder}.
	 *
	 * @param locations The locations to prefetch
	 * @param measures The measure members to prefetch for the given locations
	 * @param filter The cube filter to apply on core queried data
	 * @return the corresponding grouped aggregates retrieval request
	 */
	public Set<IAggregatesRetrievalDescription> prefetch(
			final Collection<ILocation> locations,
			final Collection<String> measures,
			final ICubeFilter filter) {

		final Set<IAggregatesRetrievalDescription> retrievals = AggregatesRetrievalDescription.toRetrievalsDescription(
				locations,
				measures,
				this.defaultMeasuresProvider,
				filter);
		this.prefetch(retrievals);
		return retrievals;
	}

	/**
	 * @return a new instance of {@link PlanningGraph} linked to this instance.
	 */
	public PlanningGraph createGraph() {
		// Continuous queries bypass the shared aggregates cache.
		IAggregatesCache<ICachedAggregates> aggregatesCache = isContinuous ? null : pivot.getAggregatesCache();
		final QueryContext queryContext = QueryContext.getOrCreateQueryContext(pivot.getContext(), aggregatesCache);
		return new PlanningGraph(
				this,
				this.queryConfiguration,
				aggregatesCache,
				queryContext);
	}

	/**
	 * Creates an identity mapping for field id.
	 *
	 * @return the mapping.
	 */
	protected TIntIntMap createIdentityMapping() {
		final TIntIntMap identity = new QIntIntHashMap();
		// Every field of the dictionarized query result format maps to itself. Partitions are then
		// translated without renaming fields.
		final IRecordFormat format = getActivePivot().getBase().getSelectionSession().getCubeStreamedView().getQueryResultFormat().getDictionarizedRecordFormat();
		for (final String fieldName : format.getFieldNames()) {
			final int fieldIndex = format.getFieldIndex(fieldName);
			identity.put(fieldIndex, fieldIndex);
		}
		return identity;
	}

	/**
	 * Gets or create the {@link IAggregateProviderExecutionContext}.
	 *
	 * @param provider the {@link IGlobalAggregateProviderVersion} concerned.
	 * @param filter the cube filter considered.
	 * @param pivotContext the active pivot context.
	 * @param root the root task for the query.
	 * @return the {@link IAggregateProviderExecutionContext}.
	 */
	public IAggregateProviderExecutionContext getOrCreateExecutionContext(
			final IGlobalAggregateProviderVersion provider,
			final ICubeFilter filter,
			final IActivePivotContext pivotContext,
			final IRootSubTask root) {

		// Contexts are cached per provider and per filter. The inner map is created on first use
		// so the put below always finds it.
		IAggregateProviderExecutionContext execContext =
				this.executionContexts.computeIfAbsent(provider,
						k -> new HashMap<>()).get(filter);

		if (execContext == null) {
			// Execution contexts may only be created during planning. Once executeAll has set
			// executionCompleter, a missing context is an error.
			if (this.executionCompleter != null) {
				throw new IllegalStateException("Cannot create an execution context outside of planning");
			}

			final long start = System.nanoTime();
			execContext = provider.createExecutionContext(root, filter, pivotContext);
			this.stats.execContextCreationDuration += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

			this.executionContexts.get(provider).put(filter, execContext);
		}
		return execContext;
	}

	/**
	 * Gets or create the {@link ExecutionPlan}.
	 *
	 * @param partitioning the partitioning considered.
	 * @param filter the cube filter considered.
	 * @param measuresProvider the measures provider considered.
	 * @return the {@link ExecutionPlan}.
	 */
	public ExecutionPlan getOrCreateExecutionPlan(
			final IPartitioningSnapshot partitioning,
			final ICubeFilter filter,
			final IInternalMeasuresProvider measuresProvider) {
		return getOrCreateExecutionPlan(partitioning, filter, measuresProvider, false);
	}

	/**
	 * Gets or create the {@link ExecutionPlan}.
	 *
	 * @param partitioning the partitioning considered.
	 * @param filter the cube filter considered.
	 * @param measuresProvider the measures provider considered.
	 * @param topLevel does the {@link ExecutionPlan} handles top-level request.
	 * @return the {@link ExecutionPlan}.
	 */
	@Override
	public ExecutionPlan getOrCreateExecutionPlan(
			final IPartitioningSnapshot partitioning,
			final ICubeFilter filter,
			final IInternalMeasuresProvider measuresProvider,
			final boolean topLevel) {
		// Plans are unique per partitioning, filter and measures provider. A null partitioning
		// counts as NONE, so both resolve to the same plan.
		final ExecutionPlanKey planKey = new ExecutionPlanKey(partitioning, filter, measuresProvider);
		final ExecutionPlan foundPlan = this.executionPlans.computeIfAbsent(planKey,
				k -> new ExecutionPlan(this, k.partitioning, k.filter, k.measuresProvider));
		// A plan marked top-level replaces any earlier top-level plan for the same measures
		// provider. Only these plans feed getTopLevelRetrievals and the retrieval count.
		if (topLevel) {
			this.topLevelExecutionPlans.put(measuresProvider, foundPlan);
		}
		return foundPlan;
	}

	/**
	 * Gets or create the {@link ShardedExecutionPlan}.
	 *
	 * @param partitioning the partitioning considered.
	 * @param filter the cube filter considered.
	 * @param providerName the name of the provider being sharded.
	 * @param measuresProvider the measures provider considered.
	 * @return the {@link ShardedExecutionPlan}.
	 */
	public ShardedExecutionPlan getOrCreateShardedExecutionPlan(
			final IPartitioningSnapshot partitioning,
			final ICubeFilter filter,
			final String providerName,
			final IInternalMeasuresProvider measuresProvider) {
		final ExecutionPlanKey planKey = new ExecutionPlanKey(partitioning, filter, measuresProvider);
		final ShardedExecutionPlanKey shardedPlanKey = new ShardedExecutionPlanKey(planKey, providerName);
		// A sharded plan wraps the non-top-level execution plan with the same key and is created
		// only once per provider name.
		return this.shardedExecutionPlans.computeIfAbsent(shardedPlanKey,
				k -> new ShardedExecutionPlan(this.getOrCreateExecutionPlan(partitioning, filter, measuresProvider)));
	}

	record ShardedExecutionPlanKey(ExecutionPlanKey executionPlanKey, String providerName){}

	/**
	 * Gets the {@link ExecutionPlan}.
	 *
	 * @param partitioning the partitioning considered.
	 * @param filter the cube filter considered.
	 * @param measuresProvider the measures provider considered.
	 * @return the {@link ExecutionPlan}.
	 */
	public ExecutionPlan getExecutionPlan(
			final IPartitioningSnapshot partitioning,
			final ICubeFilter filter, IMeasuresProvider measuresProvider) {
		return this.executionPlans.get(new ExecutionPlanKey(partitioning, filter, measuresProvider));
	}

	/**
	 * @param partitioning the partitioning considered.
	 * @param measures the measures used
	 * @param filter the cube filter considered.
	 * @param measuresProvider the measures provider from which the execution plans should be
	 * 	derived.
	 * @return the execution plans along with their corresponding measures.
	 */
	public Map<ExecutionPlan, Collection<? extends IMeasureMember>> getExecutionPlans(IPartitioningSnapshot partitioning, Collection<? extends IMeasureMember> measures, ICubeFilter filter, IInternalMeasuresProvider measuresProvider) {
		Collection<IMeasureMember> sharedMeasures = new HashSet<>();
		Collection<IMeasureMember> additionalMeasures = new HashSet<>();

		for (IMeasureMember measure : measures) {
			// Additional measures belong to the given provider. All others are planned on its
			// underlying provider, so a request may span two plans.
			boolean additional = measuresProvider.isAdditionalMeasure(measure.getName());

			if (additional) {
				additionalMeasures.add(measure);
			} else {
				sharedMeasures.add(measure);
			}
		}
		Map<ExecutionPlan, Collection<? extends IMeasureMember>> result = new HashMap<>();

		if (!sharedMeasures.isEmpty()) {
			// shared measures are planned with the underlying measures provider
			result.put(getExecutionPlan(partitioning, filter, measuresProvider.getUnderlying()), sharedMeasures);
		}

		if (!additionalMeasures.isEmpty()) {
			result.put(getExecutionPlan(partitioning, filter, measuresProvider), additionalMeasures);
		}

		return result;
	}

	@Override
	public IContextSnapshot ensureContext() {
		// applies the captured context values and returns the previous ones
		final IContext contextToSet = this.pivot.getContext();
		// The captured values are applied and the query cache is pinned. The previous snapshot is
		// returned so restoreContext can undo this.
		final IContextSnapshot oldContext = contextToSet.apply(this.contextValues);
		contextToSet.set(IQueryCache.class, this.queryCache);
		contextToSet.restrictToLocalAccess();
		return oldContext;
	}

	@Override
	public void restoreContext(final IContextSnapshot previousContext) {
		this.pivot.getContext().restore(previousContext);
	}

	/**
	 * @return the locations mapping where the aggregates are stored
	 */
	public IInternalHierarchicalMapping getHierarchicalMapping() {
		return this.fullProvider.getHierarchicalMapping();
	}

	@Override
	public IInternalMeasuresProvider getMeasuresProvider() {
		return this.defaultMeasuresProvider;
	}

	/**
	 * Returns the number of retrievals planned for DB first queries
	 *
	 * @return the number of retrievals planned for DB first queries
	 */
	public int getNumPlannedDatabaseRetrievals() {
		int nbDatabaseRetrievals = 0;
		// Slots are counted up to capacity, and unused slots read as null.
		for (int i = 0; i < databaseRetrievals.getCapacity(); i++) {
			if (databaseRetrievals.read(i) != null) {
				nbDatabaseRetrievals++;
			}
		}
		return nbDatabaseRetrievals;
	}

	/**
	 * Returns the number of planned retrievals.
	 *
	 * @return the number of planned retrievals
	 */
	@Override
	public int getNumPlannedRetrievals() {
		int numPlanned = 0;
		for (ExecutionPlan topPlan : this.topLevelExecutionPlans.values()) {
			numPlanned += topPlan.getNumPlannedRetrievals();
		}
		return numPlanned + getNumPlannedDatabaseRetrievals();
	}

	/**
	 * Extracts the valid locations from the given list.
	 *
	 * @param locations List of {@link ILocation}.
	 * @param mapping Hierarchical mapping used.
	 * @return The list of valid locations.
	 */
	protected Collection<ILocation> extractValidLocations(final Collection<ILocation> locations, final IHierarchicalMapping mapping) {
		Collection<ILocation> invalidLocations = null;
		// The invalid set is only allocated when needed, so the usual all-valid case returns the
		// input collection itself.
		for (final ILocation loc : locations) {
			if (!LocationUtil.isValid(loc, mapping)) {
				if (invalidLocations == null) {
					invalidLocations = new HashSet<>();
				}
				invalidLocations.add(loc);
			}
		}
		if (invalidLocations == null) {
			return locations;
		} else {
			final Collection<ILocation> validLocations = new HashSet<>(locations);
			validLocations.removeAll(invalidLocations);
			return validLocations;
		}
	}

	@Override
	public void completePlanning(final IRootSubTask root) {
		// Finalizing creates execution plans, so a non-empty map means planning already ran.
		// Planning twice would wire retrievals a second time.
		if (!this.executionPlans.isEmpty()) {
			throw new IllegalStateException("The planning has already been finalized");
		}

		this.rootSubTask = root;
		doCompletePlanning(root.getCompleter(), new ISubTask[] { this.rootSubTask });
	}

	@Override
	@SuppressWarnings("unchecked")
	public void completePlanning(CancellableCountedCompleter<?> completer) {
		completePlanning(new RootSubTask(completer));
	}

	@Override
	public void executeAll() {
		final List<IAggregatesRetrieval> topLevelRetrievals = getTopLevelRetrievals();

		if (LOGGER.isLoggable(Level.FINEST)) {
			final Collection<MultiCancellableCountedCompleter<?>> toSumUp = new ArrayList<>();

			for (final IAggregatesRetrieval ret : topLevelRetrievals) {
				if (ret instanceof MultiCancellableCountedCompleter<?> aar) {
					toSumUp.add(aar);
					addTaskDescendantsToList(aar, toSumUp);
				}
			}
			LOGGER.finest("ActivePivotAggregatesRetriever.executeAllPlanned(): \n" + CompleterUtil.getSummary(toSumUp));
		}

		try {
			// A missing root means completePlanning was not called. The failure goes through the
			// catch below to the root completer.
			if (this.rootSubTask == null) {
				throw new IllegalStateException("The planning has not been finalized yet. Cannot execute the planned retrievals.");
			}
			this.executionCompleter = new ExecutionCompleter(this.rootSubTask, topLevelRetrievals, this.pivot.getContext());
			this.executionCompleter.compute();
			this.executionCompleter.checkInterruption();
		} catch (Throwable e) {
			LOGGER.log(Level.WARNING, "Unexpected exception when starting the execution of the planned retrievals", e);
			this.rootSubTask.getCompleter().completeExceptionally(e);
		}
	}

	protected List<IAggregatesRetrieval> getTopLevelRetrievals() {
		List<IAggregatesRetrieval> topRetrievals = null;

		for (ExecutionPlan topPlan : this.topLevelExecutionPlans.values()) {
			if (topRetrievals == null) {
				// The first plan's list is reused and later lists are appended to it.
				topRetrievals = topPlan.getTopLevelRetrievals();
			} else {
				topRetrievals.addAll(topPlan.getTopLevelRetrievals());
			}
		}
		return topRetrievals != null ? topRetrievals : Collections.emptyList();
	}

	@Override
	public void getRetrievals(final Collection<ILocation> requestedLocations, final Collection<IMeasureMember> requestedMeasureMembers, final IInternalMeasuresProvider measuresProvider, final ICubeFilter filter, final Set<IAggregatesRetrieval> retrievals) {

		final Map<ExecutionPlan, Collection<? extends IMeasureMember>> plans = getExecutionPlans(PartitioningSnapshot.NONE, requestedMeasureMembers, filter, measuresProvider);

		for (Map.Entry<ExecutionPlan, Collection<? extends IMeasureMember>> entry : plans.entrySet()) {
			final ExecutionPlan plan = entry.getKey();

			if (plan != null) {
				final Collection<? extends IMeasureMember> planMeasures = entry.getValue();
				for (final ILocation location : requestedLocations) {
					plan.getRetrievals(location, planMeasures, retrievals);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	protected void addTaskDescendantsToList(
			final MultiCancellableCountedCompleter<?> task,
			final Collection<MultiCancellableCountedCompleter<?>> descendantsList) {
		task.getChildren().forEach(child -> {
			if (child instanceof MultiCancellableCountedCompleter) {
				descendantsList.add((MultiCancellableCountedCompleter<?>) child);
				addTaskDescendantsToList((MultiCancellableCountedCompleter<?>) child, descendantsList);
			}
		});
	}

	/**
	 * @param rootCompleter the completer to complete in case of failure
	 * @param parents the parents for the retrievals
	 */
	protected void doCompletePlanning(
			CancellableCountedCompleter<?> rootCompleter,
			final ISubTask<?>[] parents) {

		if (this.pivotIsEmpty) {
			return;
		}

		final long start = System.nanoTime();

		try {
			finalizePlanningGraph();

			createExecutionGraph(parents);

			checkExecutionGraphWithAsserts();

			this.stats.finalizationDuration += TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
		} catch (Throwable t) {
			LOGGER.log(Level.WARNING, "Unexpected exception when finalizing planning of retrievals", t);
			// Without a completer the failure is rethrown. Otherwise it is routed to the root
			// completer so waiting tasks fail instead of hanging.
			if (rootCompleter == null) {
				throw new IxdaRoRuntimeException("Could not find a root completer to cancel", t);
			} else {
				rootCompleter.completeExceptionally(t);
			}
		}
	}

	protected void finalizePlanningGraph() {
		this.planningGraphBuilder.completePlanning();
	}

	public void createExecutionGraph(final ISubTask<?>[] parents) {
		// creates the execution graph from the planning graph
		new PlanningGraphExecutionPlanner(this).planExecution(this.planningGraphBuilder.getGraph(), parents);

		for (final ExecutionPlan plan : this.executionPlans.values()) {
			plan.finalizePlanning();
		}

		// Top-level results must outlive execution since they are read afterwards, so usage-based
		// discarding is turned off for them.
		for (final IAggregatesRetrieval topAggregateRetrieval : getTopLevelRetrievals()) {
			topAggregateRetrieval.disableDiscarding();
		}
	}

	protected void checkExecutionGraphWithAsserts() {
		boolean assertEnabled = false;
		// The assignment inside assert runs only when assertions are enabled, so these graph
		// checks cost nothing in normal runs.
		assert assertEnabled = true;
		if (assertEnabled) {
			checkExecutionGraph();
		}
	}

	protected void checkExecutionGraph() {
		checkRetrievals(this);
	}

	protected void checkRetrievals(final ActivePivotAggregatesRetriever retriever) {
		retriever.executionPlans.values().forEach(plan -> {
			plan.getPostProcessedRetrievals().forEach(retrievalColumn -> {
				checkRetrievalFilters(plan, retrievalColumn);
			});

			checkRetrievalFilters(plan, plan.getAggregationRetrievals());
			checkRetrievalFilters(plan, plan.getPrimitiveRetrievals());
		});
	}

	protected void checkRetrievalFilters(
			final IExecutionPlan plan,
			final IColumn<? extends IAggregatesRetrieval[]> retrievalColumn) {
		final int max = retrievalColumn.getCapacity();
		for (int i = 0; i < max; i += 1) {
			final IAggregatesRetrieval[] retrievals = retrievalColumn.read(i);
			if (retrievals != null) {
				for (final IAggregatesRetrieval retrieval : retrievals) {
					if (retrieval != null) {
						checkRetrievalFilter(plan, retrieval);
					}
				}
			}
		}
	}

	protected void checkRetrievalFilter(final IExecutionPlan plan, final IAggregatesRetrieval retrieval) {
		// Every retrieval must carry its plan's filter, and a present result must carry the
		// retrieval's filter.
		if (!retrieval.getFilter().equals(plan.getFilter())) {
			throw new AssertionError("Invalid filter in retrieval: " + retrieval + "/plan: " + plan);
		}
		final IInternalAggregatesRetrievalResult result = retrieval.getResult();
		if (result != null && !result.getFilter().equals(retrieval.getFilter())) {
			throw new AssertionError("Invalid filter in result: " + result + "/retrieval: " + retrieval);
		}
	}

	/**
	 * Performs all the missing aggregates retrieval present in throwing mode and modifies the result provided.
	 *
	 * @param resultWithMissingRetrievals the result to incorporate the new values to.
	 * @param missingRetrievals the missing values.
	 * @param measuresProvider the measures provider to use when performing the retrieval.
	 * @param partitioning the expected partitioning of the final results.
	 * @param partition the expected partition of the final results.
	 */
	public void performMissingRetrievals(
			final ScopedAggregatesRetrievalResult resultWithMissingRetrievals,
			final List<IAggregatesRetrievalDescription> missingRetrievals,
			final IInternalMeasuresProvider measuresProvider,
			final IPartitioningSnapshot partitioning,
			final int partition) {
		for (final IAggregatesRetrievalDescription retr : missingRetrievals) {
			performMissingRetrieval(resultWithMissingRetrievals, retr, measuresProvider, partitioning, partition);
		}
	}

	/**
	 * Performs the missing retrieval and modifies the result provided.
	 *
	 * @param resultWithMissingRetrievals the result to situate the new values in.
	 * @param missingRetrieval the retrieval that was missing.
	 * @param measuresProvider the measures provider to use when performing the retrieval.
	 * @param partitioning the partitioning of the final result.
	 * @param partition the partition of the final result.
	 */
	protected void performMissingRetrieval(
			final ScopedAggregatesRetrievalResult resultWithMissingRetrievals,
			final IAggregatesRetrievalDescription missingRetrieval,
			final IInternalMeasuresProvider measuresProvider,
			final IPartitioningSnapshot partitioning,
			final int partition) {
		// The replay uses a fresh retriever so its planning starts empty. This one's plans are
		// already finalized, and completePlanning refuses to run twice.
		final ActivePivotAggregatesRetriever retriever =
				// a new retriever is used so that the planning starts from an initial state
				(ActivePivotAggregatesRetriever) this.pivot.createAggregatesRetriever(this.defaultMeasuresProvider, this.contextValues);
		final CompletionSync parent = new CompletionSync();
		retriever.prefetch(measuresProvider, Collections.singleton(missingRetrieval));

		final ExecutionPlan plan = retriever.getOrCreateExecutionPlan(partitioning, missingRetrieval.getFilter(), measuresProvider, true);
		final RootSubTask root = new RootSubTask(parent);
		// Every partition of the top-level plan gets the same root, so all partitions complete the
		// one CompletionSync.
		RootSubTask[] roots = new RootSubTask[plan.getMaxNumPartitions()];
		for (int p = 0; p < plan.getMaxNumPartitions(); p++) {
			roots[p] = root;
		}
		retriever.rootSubTask = root;
		retriever.doCompletePlanning(parent, roots);

		retriever.executeAll();
		// This blocks until the replayed retrieval completes, so the result read below is filled
		// in.
		parent.invoke();
		final IAggregatesRetrievalResult retrievalResult = retriever.getResult(missingRetrieval.getLocation(), missingRetrieval.getMeasures(), missingRetrieval.getFilter(), measuresProvider, partitioning, partition, null);
		resultWithMissingRetrievals.incorporateResult(retrievalResult);
	}

	@Override
	public <C extends IGraphVisitor.IVisitorContext<IRetrieval>> void visitFromRoots(
			IRetrievalGraphVisitor<C> visitor,
			final Object... ctxArgs) {
		// make sure we're not changing the top-level retrievals list while trying to print/export execution plan
		final ExecutionCompleter currentExecutionCompleter = executionCompleter;
		final List<? extends IAggregatesRetrieval> topRetrievals = currentExecutionCompleter != null ? currentExecutionCompleter.topLevelRetrievals : getTopLevelRetrievals();
		visitFromRoots(topRetrievals, visitor, ctxArgs);
	}

	protected <C extends IGraphVisitor.IVisitorContext<IRetrieval>> void visitFromRoots(
			final List<? extends IRetrieval> topLevelRetrievals,
			final IRetrievalGraphVisitor<C> visitor,
			final Object... ctxArgs) {
		final C ctx = visitor.createContext(ctxArgs);

		for (final IRetrieval retr : topLevelRetrievals) {
			visitor.visitDepthFirst(ctx, retr);
		}
	}

	@Override
	public void appendCurrentPlan(final StringBuilder sb, final int indentation, final boolean printTimings) {
		// make sure we're not changing the top-level retrievals list while trying to print execution plan
		final ExecutionCompleter currentExecutionCompleter = executionCompleter;
		if (currentExecutionCompleter != null) {
			ExecutionGraphPrinter.printCurrentPlan(this, sb, indentation, currentExecutionCompleter.topLevelRetrievals, printTimings, currentExecutionCompleter.startTime, 0, false, this.queryPlanSummary);
		} else {
			ExecutionGraphPrinter.printCurrentPlan(this, sb, indentation, getTopLevelRetrievals(), printTimings, 0, 0, false, this.queryPlanSummary);
		}
	}

	/**
	 * Builds the underlying query plan
	 *
	 * @param executionStartTime the start time of the execution
	 * @param executionEndTime the end time of the execution
	 */
	protected void buildCurrentPlan(long executionStartTime, long executionEndTime) {
		queryPlan = ExecutionGraphExporter.buildCurrentPlan(
				this,
				new QueryPlan(this, getGlobalTiming(executionStartTime, executionEndTime), pivot),
				executionStartTime,
				this.queryPlanSummary);
	}

	/**
	 * Returns the queryPlan associated to this execution
	 *
	 * @return the query plan, or {@code null} if it was not built
	 */
	@Override
	public IQueryPlan getQueryPlan() {
		return queryPlan;
	}

	@Override
	public List<IQueryPlan> getUnderlyingQueryPlans() {
		if (queryPlan == null) {
			return Collections.emptyList();
		} else {
			return Collections.singletonList(queryPlan);
		}
	}

	@Override
	public boolean queryPlanExport() {
		return this.queryPlanExport;
	}

	@Override
	public boolean needsResultSizes() {
		return this.queryPlanExport || this.executionTimingPrint;
	}

	/**
	 * builds the global Timing related to this retriever
	 *
	 * @param executionStartTime the start time of the execution
	 * @param executionEndTime the end time of the execution
	 * @return a map of times with a value for each {@link IQueryPlan.GlobalTimings}
	 */
	public Map<IQueryPlan.GlobalTimings, Long> getGlobalTiming(long executionStartTime, long executionEndTime) {
		final EnumMap<IQueryPlan.GlobalTimings, Long> globalTimings =
				new EnumMap<>(IQueryPlan.GlobalTimings.class);
		globalTimings.put(IQueryPlan.GlobalTimings.PLANNING, this.stats.planningDuration);
		globalTimings.put(IQueryPlan.GlobalTimings.CONTEXT, this.stats.execContextCreationDuration);
		globalTimings.put(IQueryPlan.GlobalTimings.FINALIZATION, this.stats.finalizationDuration);
		globalTimings.put(
				IQueryPlan.GlobalTimings.EXECUTION,
				TimeUnit.NANOSECONDS.toMillis(executionEndTime - executionStartTime)
		);
		return globalTimings;
	}

	/**
	 * Prints the planning graph to the logger.
	 *
	 * @param topLevelRetrievals list of top-level retrievals contributing to this plan
	 * @param printTimings <code>true</code> to print the timings, <code>false</code> otherwise.
	 * @param executionStartTime the start time of the execution.
	 * @param executionEndTime the end time of the execution.
	 */
	protected String printCurrentPlan(
			final List<IAggregatesRetrieval> topLevelRetrievals,
			final boolean printTimings,
			final long executionStartTime,
			final long executionEndTime) {
		return ExecutionGraphPrinter.printCurrentPlan(this, new StringBuilder(), 0, topLevelRetrievals, printTimings, executionStartTime, executionEndTime, true, this.queryPlanSummary).toString();
	}

	@Override
	public ActivePivotVersion getActivePivot() {
		return this.pivot;
	}

	@Override
	public Map<IPartialAggregateProvider, IPartialAggregateProviderVersion> getPartialProviders() {
		return this.partialProviders;
	}

	public PlanningGraph getPlanningGraph() {
		return this.planningGraphBuilder.getGraph();
	}

	/**
	 * @return a printable linked to the current result holders.
	 */
	public String printResultHolders() {
		final StringBuilder sb = new StringBuilder();
		this.executionPlans.forEach((key, execPlan) -> {
			sb.append("Execution Plan : "
							+ key.partitioning + " - CubeFilter : " + CubeFilterUtil.getPrettyString(key.filter)
							+ " - MeasuresProvider : " + key.measuresProvider)
					.append(System.lineSeparator()).append("----------------------------------------------------------------").append(System.lineSeparator());
			execPlan.appendPrintableResultHolders(sb);
			sb.append(System.lineSeparator());
		});
		return sb.toString();
	}

	public long getPlanningDuration() {
		return stats.planningDuration;
	}

	public long getExecContextCreationDuration() {
		return stats.execContextCreationDuration;
	}

	public long getFinalizationDuration() {
		return stats.finalizationDuration;
	}

	/**
	 * Reads an atomic reference holding a partitioned database result for given {@code request} on the partition
	 * {@code partition}.
	 *
	 * @param request the database request
	 * @param partition the partition
	 * @return a reference to the partitioned result for the given request
	 */
	public AtomicReference<IDatabaseRetrievalResult> readPartitionedDatabaseResults(DatabasePrefetchRequest request, int partition) {
		// The request must already be mapped. Its dictionary position indexes the result column,
		// and the partition indexes the holder's per-partition references.
		return databaseResults.read(databaseRequests.getPosition(request)).getResults()[partition];
	}

	/**
	 * Writes the partitioned database result associated to {@code request} in partition {@code partition}.
	 *
	 * @param request the database request
	 * @param partition the partition
	 * @param result the result to write
	 */
	public void writePartitionedDatabaseResults(
			DatabasePrefetchRequest request,
			int partition,
			IDatabaseRetrievalResult result) {
		final DatastoreRetrievalResultHolder holder = getDatabaseResultsHolder(request);
		// Writing is allowed only for a known request and a partition inside the holder's range.
		// The usages array length serves as the partition count.
		if (holder != null && holder.getUsages().length > partition) {
			holder.getResults()[partition].set(result);
		} else {
			throw new IllegalStateException("Cannot write into result holders");
		}
	}

	/**
	 * Reads the partitioned usages associated to a database {@code request}.
	 *
	 * @param request the database request
	 * @return the usages of each partition for the {@code request}.
	 */
	public Map<IMeasureMember, AtomicInteger>[] readPartitionedDatabaseUsages(DatabasePrefetchRequest request) {
		return databaseResults.read(databaseRequests.getPosition(request)).getUsages();
	}

	/**
	 * Writes the database usages associated to a partitioned {@code request}.
	 *
	 * @param request the database request
	 * @param partition the partition
	 * @param usages the usages to write
	 */
	public void writePartitionedDatabaseUsages(
			DatabasePrefetchRequest request,
			int partition,
			Map<IMeasureMember, AtomicInteger> usages) {
		final DatastoreRetrievalResultHolder holder = getDatabaseResultsHolder(request);
		if (holder != null && holder.getUsages().length > partition) {
			holder.getUsages()[partition] = usages;
		} else {
			throw new IllegalStateException("Cannot write into result holders");
		}
	}

	/**
	 * Drops the given measures from the given database request, decrements the usages and eventually drops the result
	 * for the partition {@code partition}.
	 *
	 * @param requestedMeasures the measures to drop
	 * @param request the database request
	 * @param partition the partition
	 */
	public void safelyDiscardDatabaseResult(
			Collection<? extends IMeasureMember> requestedMeasures,
			DatabasePrefetchRequest request,
			int partition) {
		// Usages and results are tracked per partition. Each measure's counter counts the
		// consumers still waiting for it in this partition.
		final Map<IMeasureMember, AtomicInteger> usages = readPartitionedDatabaseUsages(request)[partition];
		final IDatabaseRetrievalResult result = readPartitionedDatabaseResults(request, partition).get();
		// A usage is only discarded after the result was written. A missing result here means the
		// counters and results are out of step.
		if (null == result) {
			throw new IllegalStateException("The result of the partitioned Database request : " + request + "is unexpectedly null on the partition :" + partition);
		}
		for (final IMeasureMember measure : requestedMeasures) {
			assert usages.get(measure) != null : measure;
			usages.computeIfPresent(
					measure,
					(m, val) -> {
						// The counter must never go below zero. Decrementing from zero means more
						// discards than registered dependencies.
						if (val.get() == 0) {
							throw new IllegalStateException(" Trying to decrement the usage of a measure that has no pending usages : [measure=" + measure + ", partition=" + partition + "]");
						}
						val.decrementAndGet();
						return val;
					}
			);
			// When the last consumer of a measure is gone, that measure is removed from the
			// partition result. The whole holder entry may then be freed.
			if (usages.get(measure).get() == 0) {
				result.removeMeasure(measure, partition);
				dropResultIfEmpty(request, partition);
			}
		}
	}

	/**
	 * If there are no more pending retrievals and no more remaining results then the usages and the result are dropped
	 *
	 * @param request the database request
	 * @param partitionId the partition
	 */
	protected void dropResultIfEmpty(DatabasePrefetchRequest request, int partitionId) {
		final Map<IMeasureMember, AtomicInteger> usages = readPartitionedDatabaseUsages(request)[partitionId];
		// A null usage map means this partition was already dropped, so a repeated call does
		// nothing.
		if (usages == null) {
			return;
		}
		IDatabaseRetrievalResult result = readPartitionedDatabaseResults(request, partitionId).get();
		if (result == null) {
			assert readPartitionedDatabaseUsages(request)[partitionId] == null;
			return;
		}
		// The per-partition entry is freed only when every measure counter is zero and the result
		// holds nothing more. Both slots are then reset to null.
		final boolean noRemainingPlannedUsages = usages.values().stream().allMatch(usage -> usage.get() == 0);
		final boolean currentResultEmpty = result.isEmpty();
		if (noRemainingPlannedUsages && currentResultEmpty) {
			writePartitionedDatabaseUsages(request, partitionId, null);
			writePartitionedDatabaseResults(request, partitionId, null);
		}
	}

	/**
	 * Increments the amount in the holder of a database prefetch.
	 */
	public void incrementDependencyInDatabaseHolders(ADatabaseRetrieval retrieval, int partition) {
		for (final IAggregatedMeasure measure : retrieval.getMeasures()) {
			// A measure seen for the first time starts at one usage. Later registrations add one
			// each, matching the decrements in safelyDiscardDatabaseResult.
			readPartitionedDatabaseUsages(retrieval.getRequest())[partition].compute(measure, (m, val) -> {
				if (val == null) {
					return new AtomicInteger(1);
				}
				val.incrementAndGet();
				return val;
			});
		}
	}

	/**
	 * Retrieves the root completer or throws an exception if none are found
	 *
	 * @param completers to search for root
	 * @return the root completer associated to @completers
	 */
	protected ISubTask<?> getRootCompleterOrThrow(final ISubTask<?>[] completers) {
		return Stream.of(completers)
				.filter(Objects::nonNull)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("No root for this"))
				.getRootParent();
	}

	/**
	 * Gets the retrievals for the given graph node. It the retrievals do not exist they are created.
	 *
	 * @param parents the current parents of the retrievals to create (parents of the root).
	 * @param request the request on the database to provide.
	 * @param node the node representing the database request.
	 * @param parentPartitioning the partitioning on the provided retrievals (previously created).
	 * @param middlePartitioning the partitioning at the middle of the database request and the parent retrievals (where
	 * 	the filters change)
	 *
	 * @see ActivePivotAggregatesRetriever#registerRetrievals
	 */
	public void contributeDatabaseRetrieval(
			final ISubTask<?>[] parents,
			final DatabasePrefetchRequest request,
			final DatabaseNode node,
			final IPartitioningSnapshot parentPartitioning,
			final IPartitioningSnapshot middlePartitioning) {

		final ADatabaseRetrieval[] retrievals;

		// A request already mapped in the dictionary reuses its retrievals. Only the parent wiring
		// below is repeated, so one database query serves every node that asks for the same
		// request.
		final int pos = this.databaseRequests.getPosition(request);

		if (pos < 0) {
			// Partition ids run from 0 to the maximum id, so the array size is max plus one. For
			// example, a maximum partition id of 7 gives 8 retrievals.
			final int partitioningSize = middlePartitioning.getMaxPartitionId() + 1;
			retrievals = new DatabaseRetrieval[partitioningSize];

			// The new request's position also indexes databaseRetrievals and databaseResults. Both
			// columns are grown to that position before being written.
			final int newPos = this.databaseRequests.map(request);

			this.databaseRetrievals.ensureCapacity(newPos + 1);
			this.databaseResults.ensureCapacity(newPos + 1);

			final ISubTask<?> root = getRootCompleterOrThrow(parents);

			final IInternalDatabaseVersion databaseVersion = (IInternalDatabaseVersion) QueryCache.retrieveDatabaseVersion(getActivePivot().getContext());

			// All partition retrievals of one request share these flags and the array itself, so
			// they can coordinate one execution of the compiled query.
			final AtomicBoolean executionFlag = new AtomicBoolean(false);
			final AtomicBoolean stoppedFlag = new AtomicBoolean(false);

			// This maps each partition of the database request partitioning to the matching
			// partition of the node's partitioning. The mapping is built once per request and
			// shared by all its retrievals.
			final TIntIntMap partitionMapping = computeStorePartitionMapping(node, databaseVersion);

			for (int i = 0; i < partitioningSize; i += 1) {
				retrievals[i] = new DatabaseRetrieval(
						root,
						i,
						this,
						request,
						databaseVersion,
						node.getCompiledQuery(),
						retrievals,
						executionFlag,
						stoppedFlag,
						partitionMapping,
						trackerSupplier
				);
				// Each partition prefers the completion pool chosen by the node's NUMA selector
				// for that partition index.
				retrievals[i].setPreferredCompletionPoolId(INumaNodeSelector.getPoolId(node.getNumaNodeSelector(), i));
			}
			this.databaseRetrievals.write(newPos, retrievals);
			this.databaseResults.write(newPos, new DatastoreRetrievalResultHolder(partitioningSize));
		} else {
			retrievals = this.databaseRetrievals.read(pos);
		}

		registerRetrievals(parents, retrievals, parentPartitioning, middlePartitioning);
	}

	private TIntIntMap computeStorePartitionMapping(final DatabaseNode node, final IInternalDatabaseVersion databaseVersion) {
		final IPartitioningSnapshot databaseRetrievalPartitioning = node.getRequestPartitioning(databaseVersion);
		IPartitioningSnapshot middlePartitioning = node.getPartitioning();
		TIntIntMap mapping = new QIntIntHashMap();
		int partitioningSize = databaseRetrievalPartitioning.getMaxPartitionId() + 1;
		// Every request partition id from 0 to the maximum is mapped. The target partition is
		// computed by the node's algorithm from the request algorithm and the store field mapping.
		for (int id = 0; id < partitioningSize; id += 1) {
			int correspondingId = middlePartitioning.getAlgorithm().getPartitionId(
					databaseRetrievalPartitioning.getAlgorithm(),
					node.getStoreFieldMapping(),
					id
			);
			mapping.put(id, correspondingId);
		}
		return mapping;
	}

	/**
	 * Registers the given retrievals in the parents.
	 *
	 * @param parentRetrievals parent to register
	 * @param retrievals the retrievals to register.
	 * @param parentPartitioning the partitioning of the parents.
	 * @param middlePartitioning the partitioning of the retrievals.
	 */
	protected void registerRetrievals(
			final ISubTask<?>[] parentRetrievals,
			final ADatabaseRetrieval[] retrievals,
			final IPartitioningSnapshot parentPartitioning,
			final IPartitioningSnapshot middlePartitioning) {
		int partitioningSize = parentPartitioning.getMaxPartitionId() + 1;
		for (int i = 0; i < partitioningSize; i += 1) {
			// Parents are indexed by parent partition. A null entry means that partition takes no
			// part and gets no dependency.
			final ISubTask<?> parent = parentRetrievals[i];
			if (parent != null) {
				// The parent partition id is translated into the partition of the database
				// retrievals through the identity mapping on partitioning fields. Each parent is
				// wired to exactly the one retrieval serving its partition, and that retrieval's
				// usage count is raised first.
				final int underlyingId = middlePartitioning.getAlgorithm().getPartitionId(
						parentPartitioning.getAlgorithm(),
						this.partitioningFieldsIdentityMapping,
						i
				);
				final ADatabaseRetrieval retrieval = retrievals[underlyingId];
				// The usage must be counted before the parent link is added so the result cannot
				// be discarded between the two steps.
				incrementDependencyInDatabaseHolders(retrieval, underlyingId);
				retrieval.addParentRetrieval(parent);
			}
		}
	}

	/**
	 * Retrieves the database results holder associated to {@code request}
	 *
	 * @param request the database request
	 * @return the database result holder associated to the request or {@code null} if does not exist
	 */
	protected DatastoreRetrievalResultHolder getDatabaseResultsHolder(final DatabasePrefetchRequest request) {
		final int requestId = this.databaseRequests.getPosition(request);
		// Unknown requests have a negative position and yield null instead of reading the column.
		return requestId >= 0
				? this.databaseResults.read(requestId)
				: null;
	}

	/**
	 * Contributes a no-op database retrieval, holding an empty result for each partition.
	 *
	 * @param parents the current parents of the retrievals to create (parents of the root).
	 * @param node the node representing the database request.
	 * @param parentPartitioning the partitioning on the provided retrievals (previously created).
	 */
	public void contributeEmptyDatabaseRetrieval(final ISubTask<?>[] parents, final EmptyDatabaseNode node, final IPartitioningSnapshot parentPartitioning) {
		// The no-op request is a single shared key, so empty database nodes are contributed once
		// per retriever. Later calls leave the existing entries untouched.
		final int pos = this.databaseRequests.getPosition(NoOpDatabaseRetrieval.NOOP_REQUEST);
		if (pos < 0) {
			int partitioningSize = parentPartitioning.getMaxPartitionId() + 1;
			final ADatabaseRetrieval[] retrievals = new ADatabaseRetrieval[partitioningSize];

			final int newPos = this.databaseRequests.map(NoOpDatabaseRetrieval.NOOP_REQUEST);

			this.databaseRetrievals.ensureCapacity(newPos + 1);
			this.databaseResults.ensureCapacity(newPos + 1);

			final ISubTask<?> root = getRootCompleterOrThrow(parents);

			final AtomicBoolean executionFlag = new AtomicBoolean(false);
			final AtomicBoolean stoppedFlag = new AtomicBoolean(false);

			this.databaseRetrievals.write(newPos, retrievals);
			this.databaseResults.write(newPos, new DatastoreRetrievalResultHolder(partitioningSize));
			for (int i = 0; i < partitioningSize; i += 1) {
				if (root != null) {
					retrievals[i] = new NoOpDatabaseRetrieval(root, i, this, node, retrievals, executionFlag, stoppedFlag);
					// Each partition starts with an empty result and one usage, so consumers find
					// a result ready without any database access.
					this.writePartitionedDatabaseResults(NoOpDatabaseRetrieval.NOOP_REQUEST, i, DatastoreRetrievalResultHolder.createEmptyResult());
					this.incrementDependencyInDatabaseHolders(retrievals[i], i);
				}
			}
		}
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " : " + this.getName();
	}

	public void verifyUsagesAfterExecution() {
		final List<Exception> errors = new ArrayList<>();
		final PlanningGraph graph = this.getPlanningGraph();
		this.executionPlans.forEach((key, plan) -> {
			// The plan is locked while its usage maps are walked.
			synchronized (plan) {
				verifyPlan(errors, graph, key, plan);
			}
		});

		// All violations are collected and logged first, and only then is one exception thrown, so
		// a single run reports every bad counter.
		if (!errors.isEmpty()) {
			LOGGER.severe("At least one exception was encountered when verifying the usages after completion of the query : ");
			errors.forEach(e -> LOGGER.severe(e.getMessage()));
			throw new IllegalStateException("At least one usage was in an unexpected state.");
		}
	}

	private void verifyPlan(
			final List<Exception> errors,
			final PlanningGraph graph,
			final ExecutionPlanKey key,
			final ExecutionPlan plan) {
		final IColumn<IScopeLocation> locations = plan.getScopeLocations();
		for (int i = 0; i < locations.getCapacity(); i += 1) {
			final RetrievalResultHolder resultHolder = plan.getResultHolder(locations.read(i));
			if (resultHolder != null) {
				for (int j = 0; j < resultHolder.getUsages().length; j += 1) {
					final IScopeLocation scopeLocation = plan.getScopeLocations().read(i);
					if (resultHolder.getUsages()[j] != null) {
						final int partition = j;
						resultHolder.getUsages()[j].forEach((measure, usage) -> {
							try {
								// Top-level measures must keep at least one usage after execution
								// because their results are still read when the cell set is built.
								if (graph.isInTopNodes(scopeLocation, key.filter, key.partitioning, measure)) {
									if (usage.get() < 1) {
										throw new IllegalStateException("Unexpected state of the usages map after query execution for the following top-Level measure: "
												+ " MEASURE : " + measure.getName() + " - PARTIT : " + key.partitioning
												+ " - LOCATION : " + scopeLocation
												+ " - USAGE (Expected >=1) : " + usage
										);
									}
								} else if (!(usage.get() == 0 || isMeasureMergedWithTopNode(plan, key, scopeLocation, measure))) {
									// non-zero usage on an intermediate node that is not merged with a top node
									verifyIntermediateNode(key, scopeLocation, partition, measure, usage);
								}
							} catch (IllegalStateException e) {
								errors.add(e);
							}
						});
					}
				}
			}
		}
	}

	private void verifyIntermediateNode(
			final ExecutionPlanKey key,
			final IScopeLocation scopeLocation,
			final int partition,
			final IMeasureMember measure,
			final AtomicInteger usage) {
		boolean error;
		final List<IAggregatesRetrieval> matchingRangeSharingSources = getExecutionPlans().values().stream()
				.flatMap(plans -> plans.getAllRetrievals().stream())
				.filter(retrieval -> retrieval instanceof RangeSharingPrimitiveAggregatesRetrieval || retrieval instanceof RangeSharingLinearPostProcessorAggregatesRetrieval)
				.flatMap(rs -> rs.getSubtaskRetrievals().stream())
				.filter(ret -> ret.getLocation().equals(scopeLocation) && ret.getFilter().equals(key.filter))
				.collect(Collectors.toList());

		// Range sharing retrievals read their sources without going through the usual usage
		// discards, so leftover usages on their sources only produce a warning.
		if (!matchingRangeSharingSources.isEmpty()) {
			error = false; // the location is a source of a range sharing retrieval
		} else {

			// If not used by a range sharing, may be used by a cache node, in which case a usage of 1 is tolerated
			List<IAggregatesRetrieval> cacheRetrievals = getExecutionPlans().values().stream()
					.flatMap(plans -> plans.getAllRetrievals().stream())
					.filter(ITransientCachedAggregates.class::isInstance)
					.filter(ret -> ret.getLocation().equals(scopeLocation) && ret.getFilter().equals(key.filter))
					.toList();

			if (!cacheRetrievals.isEmpty()) {
				// A transient cached aggregate keeps one usage for itself, so a count of 1 is
				// accepted there and only counts above 1 are errors.
				error = usage.get() > 1;
			} else {
				// With neither range sharing nor cache involved, any leftover usage is an error.
				error = usage.get() != 0;
			}
		}

		if (error) {
			throw new IllegalStateException("Unexpected state of the usages map after query execution for the following Non top-Level measure: "
					+ "MEASURE : " + measure.getName() + " - PARTIT : " + key.partitioning + "@ part" + partition
					+ " - FILTER : " + key.filter + " - LOCATION : " + scopeLocation + " - USAGE (Expected 0) : " + usage
			);
		} else {
			LOGGER.warning(() -> "Unexpected state of the usages map after query execution for the following Non top-Level measure: "
					+ "MEASURE : " + measure.getName() + " - PARTIT : " + key.partitioning + "@ part" + partition
					+ " - FILTER : " + key.filter + " - LOCATION : " + scopeLocation + " - USAGE (Expected 0) : " + usage
			);
		}
	}

	/**
	 * Checks if the provided measure corresponds to a top-Level measure for the provided scope, filter and partitioning
	 * as merged measure.
	 **/
	protected boolean isMeasureMergedWithTopNode(
			ExecutionPlan plan,
			ExecutionPlanKey key,
			IScopeLocation scopeLocation,
			IMeasureMember measure) {
		// A one-element array lets the lambda below set the flag, since a captured local must be
		// effectively final.
		boolean[] isActuallyTopNode = {false};
		// the measure is considered merged if another plan has the same usage for it at this location
		// and the measure is a top node of that other plan
		this.executionPlans.entrySet().stream()
				.filter(entry -> !entry.getKey().equals(key) && entry.getValue().getResultHolder(scopeLocation) != null)
				.forEach(entry -> {
					ConcurrentMap<IMeasureMember, AtomicInteger>[] otherUsages = entry.getValue().getResultHolder(scopeLocation).getUsages();
					ConcurrentMap<IMeasureMember, AtomicInteger>[] curUsages = plan.getResultHolder(scopeLocation).getUsages();
					for (Map<IMeasureMember, AtomicInteger> otherUsage : otherUsages) {
						for (Map<IMeasureMember, AtomicInteger> curUsage : curUsages) {
							if (otherUsage != null && curUsage != null) {
								AtomicInteger otherAtomicUsage = otherUsage.get(measure);
								AtomicInteger curAtomicUsage = curUsage.get(measure);
								if (otherAtomicUsage != null
										&& otherAtomicUsage.get() == curAtomicUsage.get()
										&& plan.getRetriever().getPlanningGraph().isInTopNodes(scopeLocation, entry.getKey().filter, entry.getKey().partitioning, measure)
								) {
									isActuallyTopNode[0] = true;
								}
							}
						}
					}
				});
		return isActuallyTopNode[0];
	}

	/**
	 * Maps the provided location to its id.
	 *
	 * @param location the location to map.
	 * @param locationsToScope the locations to scope mapping to use.
	 * @param locations the dictionary to map clean location to their ids.
	 * @param scopeLocations the dictionary to map ids to their corresponding associated in-scope location.
	 * @param mapping the hierarchical mapping used to transform the provided location into an in-scope version.
	 *
	 * @return the id or {@code -1} if the location is not in scope.
	 */
	public static int mapLocation(
			ILocation location,
			Map<ILocation, IScopeLocation> locationsToScope,
			IWritableDictionary<ILocation> locations,
			IColumn<IScopeLocation> scopeLocations,
			IInternalHierarchicalMapping mapping
	) {
		// Scope locations are already cleansed, so they skip the cleansing step that plain
		// locations go through.
		if (location instanceof IScopeLocation scopeLocation) {
			return mapScopeLocation(scopeLocation, locationsToScope, locations, scopeLocations);
		} else {
			return mapPlainLocation(location, locationsToScope, locations, scopeLocations, mapping);
		}
	}

	protected static int mapPlainLocation(
			final ILocation location,
			final Map<ILocation, IScopeLocation> locationsToScope,
			final IWritableDictionary<ILocation> locations,
			final IColumn<IScopeLocation> scopeLocations,
			final IInternalHierarchicalMapping mapping) {
		// The scope is computed once per raw location and memoized in locationsToScope. Repeated
		// lookups of equal locations therefore share one IScopeLocation instance for the whole
		// planning.
		final IScopeLocation scope = locationsToScope.computeIfAbsent(location, loc -> {
			// cleanses the location against the hierarchical mapping
			final ILocation cleansedLoc = InternalLocationUtil.cleanseLocation(loc, mapping, false);

			final IPointLocationBuilder builder = PointLocationBuilder.createBuilderFromCleansedLocation(cleansedLoc, mapping, mapping.getCoordinateCount());

			return builder == null ? ScopeLocation.NULL : new ScopeLocation(location, cleansedLoc, mapping, builder);
		});

		return mapScopeLocation(scope, locationsToScope, locations, scopeLocations);
	}

	public static int mapScopeLocation(
			final IScopeLocation scope,
			final Map<ILocation, IScopeLocation> locationsToScope,
			final IWritableDictionary<ILocation> locations,
			final IColumn<IScopeLocation> scopeLocations) {

		// Returning -1 is the out-of-scope marker shared with getLocationId. Callers must test for
		// it before using the id as an index.
		if (scope.getPointLocationPattern() == null) {
			LOGGER.log(Level.FINEST, () -> "The scope " + scope.getScope() + " is not valid, thus, won't be planned.");

			// the scope is not in the cube's scope
			return -1;
		}

		// associate without verifying the validity.
		locationsToScope.put(scope.getCleansedLocation(), scope);

		// The dictionary size is read before mapping. A returned id at or above the old size
		// therefore means the cleansed location was just added. For example, with 4 entries, a new
		// location gets id 4 and its scope is written at slot 4.
		int numLocs = locations.size();
		final int locId = locations.map(scope.getCleansedLocation());
		if (locId >= numLocs) {
			scopeLocations.ensureCapacity(locId + 1);
			scopeLocations.write(locId, scope);
		} else {
			// An existing id must already have its scope written. An empty slot means the
			// dictionary and the scope column have gone out of step, so planning stops here
			// instead of returning an id with no scope.
			if (scopeLocations.isNull(locId)) {
				throw new IllegalStateException();
			}
		}

		return locId;
	}

	/**
	 * Similar to {@link #mapLocation}, but will NOT create the id if it is not already created.
	 */
	public static int getLocationId(
			final ILocation location,
			final Map<ILocation, IScopeLocation> locationsToScope,
			final IDictionary<ILocation> locations) {
		if (location instanceof IScopeLocation scopeLocation) {
			return getScopeLocationId(scopeLocation, locations);
		} else {
			return getPlainLocationId(location, locationsToScope, locations);
		}
	}

	/**
	 * Similar to {@link #mapLocation}, but will NOT create the id if it is not already created.
	 */
	public static int getScopeLocationId(
			final IScopeLocation scope,
			final IDictionary<ILocation> locations) {
		final ILocation cleansedLoc = scope.getCleansedLocation();
		// A scope without a cleansed location has no id. Like an unknown location, it yields -1
		// and never creates an entry.
		return cleansedLoc != null ?
				locations.getPosition(cleansedLoc) : -1;
	}

	protected static int getPlainLocationId(
			final ILocation location,
			final Map<ILocation, IScopeLocation> locationsToScope,
			final IDictionary<ILocation> locations) {
		// Only raw locations already seen by mapLocation are known here. Anything else returns -1
		// without touching the dictionary.
		final IScopeLocation scope = locationsToScope.get(location);
		if (scope == null) {
			return -1;
		}
		return ActivePivotAggregatesRetriever.getScopeLocationId(scope, locations);
	}

	protected class RetrieveAggregatesTask extends ARetrieveAggregatesAction<ICellSet> {

		private static final long serialVersionUID = 60113L;
		protected final Collection<ILocation> cleanLocations;
		protected final Collection<String> measures;

		public RetrieveAggregatesTask(
				final CountedCompleter<?> completer,
				final Collection<ILocation> locations,
				final Collection<String> measures) {

			super(completer, ActivePivotAggregatesRetriever.this, new HashSet<>());

			this.cleanLocations = locations.stream()
					.map(location -> InternalLocationUtil.getCleansedLocation(
							location,
							ActivePivotAggregatesRetriever.this.getHierarchicalMapping())
					)
					.collect(Collectors.toSet());

			// An empty or null measure list defaults to the contributors.COUNT measure.
			if (measures == null || measures.isEmpty()) {
				this.measures = Collections.singleton("contributors.COUNT");
			} else {
				this.measures = measures;
			}
			final Set<IAggregatesRetrievalDescription> retrievals = (Set) this.retrievals;
			AggregatesRetrievalDescription.toRetrievalsDescription(
					this.cleanLocations,
					this.measures,
					ActivePivotAggregatesRetriever.this.defaultMeasuresProvider,
					retrievals,
					CubeFilter.getFromContext(ActivePivotAggregatesRetriever.this.pivot.getContext()));
		}

		@Override
		protected ICellSet computeResult(final IInternalActivePivotAggreggatesRetriever retriever) {
			return retriever.queryPlanExport()
					? new CellSetWithPlans(createUnderlyingResult(retriever), retriever.getUnderlyingQueryPlans())
					: createUnderlyingResult(retriever);
		}

		protected ICellSet createUnderlyingResult(final IInternalActivePivotAggreggatesRetriever retriever) {

			final IScopedAggregatesRetrievalResult rawResult = retriever.getResults(retriever.getMeasuresProvider(), this.retrievals);

			if (rawResult != null) {
				// create cellset
				final IMeasuresProvider restrictedMeasuresProvider = retriever.getMeasuresProvider().restrict(this.measures);
				final IScopedCellSet scopedCs = rawResult.toCellSet(restrictedMeasuresProvider);
				return scopedCs.getPartialCellSet(this.cleanLocations, this.measures);
			} else {
				return new ScopedCellSet();
			}
		}
	}

	/**
	 * A {@link CountedCompleter} that completes once the planning graph has finished its execution.
	 */
	protected class ExecutionCompleter extends ContextualCancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 60114L;

		/** List of the top-level retrieval for query execution */
		protected final List<IAggregatesRetrieval> topLevelRetrievals;

		/** timings determining the beginning of execution */
		protected long startTime = 0;
		/**
		 * The sub task registered as parent of the top-level retrievals, completing this completer
		 */
		protected final transient ISubTask<Void> dependencySubTaskCompleter;

		/**
		 * Constructor.
		 *
		 * @param rootSubTask the root of this planned query.
		 * @param topLevelRetrievals the top-level retrievals. They are the top of the plan. They will inject the values
		 * 	upward.
		 * @param context the pivot context.
		 */
		protected ExecutionCompleter(
				final IRootSubTask rootSubTask,
				final List<IAggregatesRetrieval> topLevelRetrievals,
				final IActivePivotContext context) {
			super(rootSubTask.getCompleter(), context);
			this.topLevelRetrievals = topLevelRetrievals;

			// completes this completer once the top-level retrievals are done
			this.dependencySubTaskCompleter = new ASubTask<Void>(rootSubTask) {

				@Override
				public void complete() {
					ExecutionCompleter.this.tryComplete();
				}
			};

			// keeps this completer pending until the dependency sub task completes
			addToPendingCount(1);
			addChild(rootSubTask.getCompleter(), this);
		}

		@Override
		protected void computeSafely() throws Throwable {
			this.startTime = System.nanoTime();

			// Parents must be attached before plans execute, or early completions would be missed.
			for (final IAggregatesRetrieval topRetr : this.topLevelRetrievals) {
				topRetr.addParentRetrieval(this.dependencySubTaskCompleter);
			}

			final ActivePivotAggregatesRetriever retriever = ActivePivotAggregatesRetriever.this;

			final Level logLevel = retriever.executionPlanPrint ? Level.INFO : Level.OFF;

			if (!Level.OFF.equals(logLevel) && LOGGER.isLoggable(logLevel)) {
				LOGGER.log(logLevel, ActivePivotAggregatesRetriever.this.printCurrentPlan(this.topLevelRetrievals, false, 0, 0));
			}

			// Sharded plans start before regular plans. The root is submitted last, after
			// everything is wired.
			for (ShardedExecutionPlan plan : retriever.shardedExecutionPlans.values()) {
				plan.executeAll();
			}

			for (ExecutionPlan plan : retriever.executionPlans.values()) {
				plan.executeAll();
			}

			// Continuous queries may skip the full fork.
			boolean forceFullFork = !retriever.isContinuous();

			CountedCompleterScheduler.submit(ActivePivotAggregatesRetriever.this.rootSubTask, forceFullFork);
		}

		@Override
		protected void onCancelledComputation(final Throwable t) {
			super.onCancelledComputation(t);
			getCompleter().completeExceptionally(t);
		}

		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			final ExecutionCompleter currentExecutionCompleter = ActivePivotAggregatesRetriever.this.executionCompleter;
			// The start time is read from the current completer field, set in executeAll.
			final long currentStartTime = currentExecutionCompleter.startTime;
			final long endTime = System.nanoTime();

			if (ActivePivotAggregatesRetriever.this.executeChecksOnUsages) {
				verifyUsagesAfterExecution();
			}

			if (ActivePivotAggregatesRetriever.this.queryPlanExport) {
				buildCurrentPlan(currentStartTime, endTime);
			}

			final Level logLevel = ActivePivotAggregatesRetriever.this.executionTimingPrint ?
					Level.INFO : Level.OFF;
			if (!Level.OFF.equals(logLevel) && LOGGER.isLoggable(logLevel)) {
				LOGGER.log(logLevel, ActivePivotAggregatesRetriever.this.printCurrentPlan(this.topLevelRetrievals, true, currentStartTime, endTime));
			}

			checkExecutionGraphWithAsserts();
		}
	}

	/**
	 * Represents the identifier for an execution plan.
	 *
	 * @see ActivePivotAggregatesRetriever#executionPlans
	 */
	public static class ExecutionPlanKey {

		/** The partitioning. */
		@Getter
		protected final IPartitioningSnapshot partitioning;

		/** The cube filter. */
		@Getter
		protected final ICubeFilter filter;

		protected final IMeasuresProvider measuresProvider;

		/**
		 * Constructor.
		 *
		 * @param partitioning the partitioning.
		 * @param filter the filter.
		 * @param measuresProvider the measures provider.
		 */
		public ExecutionPlanKey(
				final IPartitioningSnapshot partitioning,
				final ICubeFilter filter,
				final IMeasuresProvider measuresProvider) {
			// A null partitioning is stored as NONE, which matches plan lookups made with either
			// value.
			this.partitioning = partitioning != null ? partitioning : PartitioningSnapshot.NONE;
			this.filter = filter;
			this.measuresProvider = measuresProvider;
		}

		/**
		 * Equality and hash both use filter, partitioning and measures provider, so keys built
		 * from equal parts find the same plan.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (this.filter == null ? 0 : this.filter.hashCode());
			result = prime * result + (this.partitioning == null ? 0 : this.partitioning.hashCode());
			result = prime * result + (this.measuresProvider == null ? 0 : this.measuresProvider.hashCode());
			return result;
		}

		@Override
		public String toString() {
			return "ExecutionPlanKey{" +
					"partitioning=" + this.partitioning +
					", filter=" + this.filter +
					", measuresProvider=" + this.measuresProvider +
					'}';
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final ExecutionPlanKey other = (ExecutionPlanKey) obj;
			if (this.filter == null) {
				if (other.filter != null) {
					return false;
				}
			} else if (!this.filter.equals(other.filter)) {
				return false;
			}
			if (this.partitioning == null) {
				if (other.partitioning != null) {
					return false;
				}
			} else if (!this.partitioning.equals(other.partitioning)) {
				return false;
			}
			if (this.measuresProvider == null) {
				return other.measuresProvider == null;
			} else return this.measuresProvider.equals(other.measuresProvider);
		}
	}
}
