package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.CubeInfoBuilder;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.impl.FeedHolderFactory;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.observability.TelemetryExporter;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesCacheStatistics;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.QueryPlanMonitoring;
import com.ixdaro.activepivot.core.impl.internal.structure.PivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.AggregationHierarchyCreationContext;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.CubeBase;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.MultiVersionCube;
import com.ixdaro.activepivot.core.impl.private_.impl.DimensionsFactory;
import com.ixdaro.activepivot.core.intf.api.InvalidLicenseException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IAsOfEpoch;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IBranch;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocationConverterFactory;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAggregationHierarchyCreationContext;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.IActivePivotTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.IMultiVersionCube;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionAggregateProviderHolder;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.source.ISelectionMapping;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.agent.AgentState;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;
import com.ixdaro.tech.core.internal.graph.IDirectedGraphVisitor;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraph;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraphVisitOrganizer;
import com.ixdaro.tech.core.internal.graph.impl.VisitException;
import com.ixdaro.tech.core.internal.time.ITimeSupplier;
import com.ixdaro.tech.core.internal.util.ListUtil;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainDictionaryProvider;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.api.IEpochManager;
import com.ixdaro.tech.mvcc.api.IHeadInfo;
import com.ixdaro.tech.mvcc.api.exceptions.AbandonedEpochException;
import com.ixdaro.tech.mvcc.api.exceptions.UnknownBranchException;
import com.ixdaro.tech.mvcc.internal.IInternalVersionHistory;
import com.ixdaro.tech.mvcc.internal.impl.HeadInfo;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;
import com.ixdaro.tech.mvcc.internal.structure.impl.VersionRewriteContext;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * Everything an ActivePivot needs to be functional. Most importantly, the full cube definition and its creation context. It owns most of the versioned
 * associated structures. {@link ActivePivotBase#rewriteBase(IPivotMultiVersionRewriteContext)} constructs a new one from a rewrite context.
 * <p>
 * This class has very specific requirements from its users :
 * <ul>
 * <li>Never use a method if this instance has been rewritten. Always use the new one. (So basically do not call methods
 * on the instance you work on after having created its successor)</li>
 * <li>May be replaced by one of its successors by the time the methods are called.</li>
 * <li>Should be forgotten whenever someone else than the users having a reference on it forget their own reference on
 * it.</li>
 * </ul>
 */
public class ActivePivotBase implements IInternalMemoryMonitored, IPivotBaseTreeRewriting<ActivePivotBase> {

	/** Some metadata about the object */
	protected final PivotMetadata metadata;
	/** Context with shared data. */
	@Getter
	protected final IActivePivotContext context;
	/** The current state of the PivotBase. */
	@Getter
	protected final AgentState status;
	/** Context specifying how it was created */
	@Getter
	private final CreationContext creationContext;
	/** Semaphore used to prevent rebuild concurrent with rebuild or rollback. */
	protected final Semaphore rebuildLock;
	@Getter
	private final IPartitioningManager partitioningManager;
	@Getter
	private final IPivotSelectionSession selectionSession;
	@Getter
	private final QueryPlanMonitoring queryPlanMonitoring;
	@Getter
	private final AggregatesCacheStatistics aggregatesCacheStatistics;
	@Getter
	private final ActivePivotListenersManager listenersManager;
	/** The real cube containing the dimensions, storage and other structures. Replaced when there are structural changes. */
	protected volatile MultiVersionCube cube;
	/** Factory for hold containers. */
	@Getter
	protected volatile FeedHolderFactory feedHolderFactory;
	/**
	 * Creates ILocationConverter (transforms a {@link ILocation} into a {@link IPointLocation} (composed of dictionarized ordinals) and vice versa.
	 */
	protected final ILocationConverterFactory locationConverterFactory = new LocationConverterFactory();
	/** The version history. */
	@Getter
	public IInternalVersionHistory<ActivePivotVersion> versionHistory;
	/** Registry of the aggregation procedures. */
	private volatile List<? extends AnalysisProcedureConfiguration> aggregationProceduresRegistry;
	/** Lock to protect {@link #versionHistory} from being accessed while we are updating it. */
	protected ReentrantReadWriteLock versionHistoryLock;
	/** The metrics exporter. */
	@Getter
	private final TelemetryExporter telemetryExporter;
	/** Default tags of the exported metrics. */
	protected final ConcurrentMap<String, String> telemetryDefaultTags;

	/**
	 * Create a new base.
	 */
	public ActivePivotBase(
			final String id,
			final IActivePivotDescription desc,
			final IActivePivotContext context,
			final CreationContext creationContext,
			final IPartitioningManager partitioningManager,
			final IPivotSelectionSession selectionSession) {
		this(
				id,
				desc,
				context,
				new AgentState(),
				creationContext,
				partitioningManager,
				selectionSession,
				new QueryPlanMonitoring(id, isPrimitiveRetrievalExporterEnabled(desc)),
				new AggregatesCacheStatistics(),
				new ActivePivotListenersManager(id),
				null,
				new ReentrantReadWriteLock()
		);
	}

	protected ActivePivotBase(
			final String id,
			final IActivePivotDescription desc,
			final IActivePivotContext context,
			final AgentState status,
			final CreationContext creationContext,
			final IPartitioningManager partitioningManager,
			final IPivotSelectionSession selectionSession,
			final QueryPlanMonitoring queryPlanMonitoring,
			final AggregatesCacheStatistics aggregatesCacheStatistics,
			final ActivePivotListenersManager listenersManager,
			final MultiVersionCube cube,
			final ReentrantReadWriteLock versionHistoryLock) {
		this.metadata = new PivotMetadata(id, desc);
		this.context = context;
		this.status = status;
		this.creationContext = creationContext;
		// Each base gets its own semaphore with one permit, so rebuilds are serialised only per
		// base instance. The version history lock, by contrast, is shared across successors.
		this.rebuildLock = new Semaphore(1);
		this.partitioningManager = partitioningManager;
		this.selectionSession = selectionSession;
		this.queryPlanMonitoring = queryPlanMonitoring;
		this.aggregatesCacheStatistics = aggregatesCacheStatistics;
		this.listenersManager = listenersManager;
		this.versionHistoryLock = versionHistoryLock;
		this.setCubeAndDependencies(cube);
		// The cube name tag is read lazily through the supplier, so tags added to this map later
		// are also exported.
		this.telemetryDefaultTags = new ConcurrentHashMap<>(Map.of("cube.name", this.getId()));
		this.telemetryExporter = new TelemetryExporter(() -> telemetryDefaultTags);
	}

	/**
	 * Initialize the version history for the cube.
	 *
	 * @param mvPivot the cube for which to initialize the version history
	 */
	protected void initializeVersionHistory(final MultiVersionActivePivot mvPivot) {
		this.versionHistory = getCreationContext().getEpochManager().createVersionHistory(mvPivot, this.createLifecycleHandler());
	}

	protected IEpochManager.IVersionLifecycleHandler<ActivePivotVersion> createLifecycleHandler() {
		return new ActivePivotVersionLifecycleHandler();
	}

	/**
	 * Returns whether the export of primitive data retrieval metrics is enabled for the pivot described in the description {@code pivotDescription}
	 *
	 * @param pivotDescription the pivot description
	 * @return {@code true} if the exporter is enabled, {@code false} otherwise
	 */
	private static boolean isPrimitiveRetrievalExporterEnabled(IActivePivotDescription pivotDescription) {
		// All three conditions must hold for the exporter to be on: the optimizer feature is not
		// disabled, the cube is not distributed, and the aiOptimizerEnabled provider property is
		// set (default false).
		return !FeatureFlagUtils.Features.AGGREGATE_PROVIDER_OPTIMIZER.isDisabled() &&
				!(pivotDescription instanceof IDistributedActivePivotDescription) &&
				PropertiesUtil.getBooleanProperty(
						pivotDescription.getAggregateProvider().getProperties(),
						"aiOptimizerEnabled",
						false
				);
	}

	/**
	 * Set the cube and all the direct object that depends on it.
	 *
	 * @param multiVersionCube the cube
	 */
	private void setCubeAndDependencies(final MultiVersionCube multiVersionCube) {
		this.cube = multiVersionCube;
		// A null cube is allowed, as with spawnEmpty before initializeCube. In that case
		// feedHolderFactory and the registry keep their defaults, null for a newly constructed
		// base, until a cube is set.
		if (multiVersionCube != null) {
			this.feedHolderFactory = createFeedHoldFactory(
					multiVersionCube,
					multiVersionCube.getAggregateProvider(),
					this.selectionSession,
					this.getDictionaryProvider()
			);
			this.aggregationProceduresRegistry = createAggregationProcedureRegistry(
					multiVersionCube.getMetadata(),
					this.getDescription().getAggregationProcedures()
			);
		}
	}

	public String getId() {
		return this.metadata.getId();
	}

	public IActivePivotDescription getDescription() {
		return this.metadata.getDescription();
	}

	@Override
	public String toString() {
		return "ActivePivot NEXT [" + this.getId() + "]";
	}

	/**
	 * Returns the aggregate provider holder factory for an {@link IActivePivotDescription}.
	 *
	 * @return the aggregate provider holder factory.
	 */
	protected IAggregateProviderHolderFactory createAggregateProviderHolderFactory() {
		return new AggregateProviderHolderFactory(
				this.getId(),
				this.getDictionaryProvider(),
				this.context,
				getDescription().getAggregateProvider(),
				this.selectionSession,
				this.partitioningManager
		);
	}

	public final IDomainDictionaryProvider getDictionaryProvider() {
		// Each pivot gets its own dictionary domain, keyed by "PIVOT" and the pivot id, so pivots
		// with different ids do not share dictionaries.
		return this.creationContext.getDictionaryProvider()
				.getOrCreateDictionaryDomain(
						IApplicationDictionaryProvider.createSpecificDomainName(
								"PIVOT",
								this.getId()
						)
				);
	}

	public ITimeSupplier getClock() {
		return this.creationContext.getClock();
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector blockIdsCollector) {
		return this.cube.getMemoryStatistic(blockIdsCollector);
	}

	/**
	 * Start the active pivot.
	 *
	 * @throws AgentException if something goes wrong
	 */
	public void start() throws AgentException {
		// Starting is only allowed from INIT. doStart runs before the state becomes STARTED, so a
		// license failure leaves the state unchanged.
		this.status.transitionState(
				(oldState, newState) -> doStart(),
				IAgent.State.STARTED,
				IAgent.State.INIT
		);
	}

	/**
	 * Stop the active pivot.
	 *
	 * @throws AgentException if something goes wrong
	 */
	public void stop() throws AgentException {
		// Stopping is allowed from INIT or STARTED.
		this.status.transitionState(
				(oldState, newState) -> doStop(),
				IAgent.State.STOPPED,
				IAgent.State.INIT,
				IAgent.State.STARTED
		);
	}

	/**
	 * Actually start this ActivePivot.
	 * Called before the state changed to {@link IAgent.State#STARTED}.
	 *
	 * @throws AgentException if something goes wrong
	 */
	protected void doStart() throws AgentException {
		assertValidLicense();
		InternalLocationUtil.updateCubeStructure(this.cube.getMetadata());
	}

	/**
	 * Stop this ActivePivot.
	 * Called before the state changed to {@link IAgent.State#STOPPED}.
	 */
	protected void doStop() {
		// doStop assumes a cube is set; a base with a null cube would fail when the aggregate
		// provider is stopped.
		this.queryPlanMonitoring.close();
		this.cube.getAggregateProvider().stop();
		InternalLocationUtil.removeCubeStructure(this.getId());
	}

	/**
	 * Return the underlying pivot structure.
	 *
	 * @return the underlying pivot structure
	 */
	public MultiVersionCube getCube() {
		return this.cube;
	}

	/**
	 * Creates a new feed hold factory. The selection session can be null, in which case a factory for tests is created. Otherwise, the factory
	 * maps the views of the selection session to the hierarchies and providers of the cube.
	 *
	 * @param mvCube             the cube
	 * @param aggregateProvider  the aggregate provider
	 * @param selectionSession   the selection session
	 * @param dictionaryProvider the dictionary provider
	 * @return the newly created feed hold factory
	 */
	public FeedHolderFactory createFeedHoldFactory(
			final IMultiVersionCube mvCube,
			final IMultiVersionAggregateProviderHolder aggregateProvider,
			final IPivotSelectionSession selectionSession,
			final IDomainDictionaryProvider dictionaryProvider) {
		final List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions = mvCube.getDimensions();
		// A null selection session selects the test factory, which has no view mappings.
		if (null == selectionSession) {
			return FeedHolderFactory.forTests(mvDimensions, aggregateProvider, dictionaryProvider);
		}

		final ISelectionMapping mapping = selectionSession.getSelectionMapping();

		final Map<StreamingViewId, Collection<HierarchyIdentifier>> feedToHierMapping = mvDimensions.stream()
				.flatMap(dimension -> dimension.getHierarchies().stream())
				// Measure hierarchy is managed differently
				.filter(hier -> !HierarchiesUtil.isMeasureHierarchy(hier))
				.map(hierarchy -> hierarchy.getHierarchyInfo().getIdentifier())
				.reduce(
						new HashMap<>(),
						(result, identifier) -> {
							final StreamingViewId hierarchyViewId =
									mapping.getHierarchyViewId(this.getId(), identifier);
							// Hierarchies with no view id are skipped. Several hierarchies sharing
							// one view are grouped under that view.
							if (null != hierarchyViewId) {
								result.computeIfAbsent(hierarchyViewId, (k) -> new ArrayList<>())
										.add(identifier);
							}
							return result;
						},
						StreamUtil.noParallelReduction()
				);

		final Map<ProviderCoordinate, StreamingViewId> providerToFeedMapping = mapping
				.getPartialProviderSelections()
				.keySet()
				.stream()
				.collect(Collectors.toMap(
						k -> k,
						mapping::getPartialProviderViewId
				));

		return new FeedHolderFactory(
				aggregateProvider,
				mapping.getFactViewId(this.getId()),
				feedToHierMapping,
				providerToFeedMapping,
				mapping,
				selectionSession.getCubeStreamedView(),
				dictionaryProvider
		);
	}

	/**
	 * Creates the registry of analysis aggregation procedures.
	 * <p/>
	 * This algorithm tries to order the procedures so when an axis A depends on axis B, the axis B is calculated before axis A.
	 * We detect this by looking at the underlying hierarchies of the hierarchies of the axis, and by checking which axis weight these. If the axis B is a
	 * dependency of A, we know that the axis B is a direct parent of the axis A. Thus A is correctly sorted.
	 *
	 * @param cubeMetadata the cube metadata.
	 * @param procedures   the raw procedures to sort.
	 * @return the ordered list of {@link AnalysisProcedureConfiguration}.
	 */
	private List<AnalysisProcedureConfiguration> createAggregationProcedureRegistry(
			final CubeInfo cubeMetadata,
			final Collection<IAnalysisAggregationProcedureDescription> procedures) {

		if (!procedures.isEmpty()) {
			final Collection<AnalysisProcedureConfiguration> axes = new ArrayList<>();

			for (final IAnalysisAggregationProcedureDescription procedure : procedures) {
				final IAnalysisAggregationProcedure.IFactory<?> factory = IAnalysisAggregationProcedure.IFactory.getFactory(
						procedure.getPluginKey());

				final int[] hierarchyOrdinals = procedure.getHandledHierarchies()
						.stream()
						.map(cubeMetadata::getHierarchy)
						.mapToInt(IHierarchyInfo::getOrdinal)
						.toArray();

				axes.add(new AnalysisProcedureConfiguration(procedure, factory, hierarchyOrdinals));
			}

			return orderAggregationProcedures(axes);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Order the procedures so when an axis A depends (connected with an edge) on an axis B, the axis B is calculated before A.
	 * If there is a circular dependency between the procedures, an {@link IllegalStateException} is thrown.
	 *
	 * @param unsortedProcedures to sort
	 * @return the list sorted
	 */
	private static List<AnalysisProcedureConfiguration> orderAggregationProcedures(Collection<AnalysisProcedureConfiguration> unsortedProcedures) {
		// Zero or one procedure cannot have an ordering constraint, so the graph is skipped. A
		// List input is returned as is, without copying.
		if (unsortedProcedures.size() <= 1) {
			return unsortedProcedures instanceof List ? (List<AnalysisProcedureConfiguration>) unsortedProcedures : new ArrayList<>(unsortedProcedures);
		}
		final DirectedGraph<AnalysisProcedureConfiguration, Void, Object> graph = new DirectedGraph<>();
		// Compute the mapping so we can go from a hierarchy directly to the procedure handling it
		final Map<HierarchyIdentifier, AnalysisProcedureConfiguration> hierarchyMapping = unsortedProcedures.stream()
				.map(procedure -> procedure.description.getHandledHierarchies()
						.stream()
						.collect(Collectors.toMap(Function.identity(), __ -> procedure))
				)
				.reduce(
						new HashMap<>(),
						(m1, m2) -> {
							m1.putAll(m2);
							return m1;
						}
				);

		unsortedProcedures.forEach(procedure -> graph.setNode(procedure, null));

		// For each procedure, look at the underlying level identifiers and set the related procedure as a dependency
		unsortedProcedures.forEach(procedure -> procedure.description.getUnderlyingLevels()
				.stream()
				.map(LevelIdentifier::getHierarchy)
				.forEach(h -> {
					// Underlying levels whose hierarchy no procedure handles give null here and
					// add no edge. A procedure that depends only on plain hierarchies is therefore
					// a root of the graph.
					final AnalysisProcedureConfiguration dependency = hierarchyMapping.get(h);
					if (dependency != null) {
						// Edge direction is procedure to dependency, so a procedure points at the
						// procedure that owns a hierarchy it reads. The visit below must emit
						// dependencies before dependents for the registry order to hold.
						graph.setEdge(procedure, dependency, h);
					}
				})
		);
		// The cycle check must come before the visit: a cycle such as A reading B's hierarchy
		// while B reads A's would leave no valid order. The failure surfaces as an
		// IllegalStateException when the cube is set, not at query time.
		if (!graph.isAcyclic()) {
			throw new IllegalStateException("There is a circular dependency between the aggregation procedures of this application.");
		}

		try {
			final List<AnalysisProcedureConfiguration> orderedProceduresList = new ArrayList<>();
			// The INDIRECT visit walks the acyclic graph so that each procedure is appended only
			// after the procedures it depends on. Example: if A reads levels of a hierarchy
			// handled by B, the list comes out as [B, A], and
			// createAggregationProceduresForVersion creates B first.
			new DirectedGraphVisitOrganizer()
					.accept(graph,
							(t, u) -> orderedProceduresList.add(t),
							IDirectedGraphVisitor.VisitDirection.INDIRECT);
			return orderedProceduresList;
		} catch (final VisitException e) {
			throw new IxdaRoRuntimeException(e);
		}
	}

	/**
	 * Creates the aggregation procedures related to this pivot. Each time a new version is published, new aggregation procedures must be created as these
	 * from older version can be already "closed".
	 *
	 * @param pivotVersion version of the pivot for which we want to perform an aggregation.
	 * @return array of aggregation procedures initialized to work on the version provided.
	 */
	List<IAnalysisAggregationProcedure<?>> createAggregationProceduresForVersion(IActivePivotVersion pivotVersion) {
		// A null registry means no cube has been set yet. Both a null and an empty registry yield
		// an empty list rather than an error.
		if (this.aggregationProceduresRegistry != null && !this.aggregationProceduresRegistry.isEmpty()) {
			final IAggregationHierarchyCreationContext aggregationHierarchyCreationContext =
					new AggregationHierarchyCreationContext(pivotVersion);
			final List<? extends IHierarchy> hierarchies = pivotVersion.getHierarchies();
			final List<IAnalysisAggregationProcedure<?>> aggregationProcedures = new ArrayList<>(this.aggregationProceduresRegistry.size());

			Collection<IHierarchy> handledHierarchies;
			for (final AnalysisProcedureConfiguration configuration : this.aggregationProceduresRegistry) {
				// Ordinals were resolved against the cube metadata when the registry was built, so
				// they index directly into this version's hierarchy list. This assumes the version
				// lists hierarchies in ordinal order.
				if (configuration.hierarchyOrdinals.length > 0) {
					handledHierarchies = new ArrayList<>(configuration.hierarchyOrdinals.length);

					for (final int index : configuration.hierarchyOrdinals) {
						handledHierarchies.add(hierarchies.get(index));
					}
				} else {
					handledHierarchies = Collections.emptyList();
				}

				aggregationProcedures.add(configuration.factory.create(
						configuration.description,
						handledHierarchies,
						aggregationHierarchyCreationContext
				));
			}
			return aggregationProcedures;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * This method must not be called if we try to rewrite a base.
	 *
	 * @return Return a new empty base (its aggregate provider and its storages are empty) that replace this base.
	 */
	protected ActivePivotBase spawnEmpty() {
		final ActivePivotBase base = new ActivePivotBase(
				getId(),
				getDescription(),
				context,
				this.status,
				this.creationContext,
				this.partitioningManager,
				this.selectionSession,
				this.queryPlanMonitoring,
				this.aggregatesCacheStatistics,
				this.listenersManager,
				null,
				versionHistoryLock
		);
		// initializeCube throws if a cube is already set, which is why the base is built with a
		// null cube and the cube is created afterwards. The empty cube starts at the epoch of the
		// current most recent version, so versions stay monotonic.
		base.initializeCube(cube.getMostRecentVersion().getEpoch());
		return base;
	}

	/**
	 * Rewrite the base and all its dependencies.
	 *
	 * @param context A rewrite context.
	 * @return A new base that was rewritten in this context.
	 */
	@Override
	public ActivePivotBase rewriteBase(final IPivotMultiVersionRewriteContext context) {
		// The cube is rewritten in place before the new base is built around the same cube
		// instance. The new base's constructor then rebuilds the feed holder factory and the
		// procedure registry from the rewritten cube and the new description.
		this.cube.rewriteMultiVersion(context);
		final PivotMultiVersionRewriteContext activePivotVersionRewriteContext = PivotMultiVersionRewriteContext.cast(context);
		final BaseRewriteContext baseRewriteContext = activePivotVersionRewriteContext.getBaseRewriteContext();
		return new ActivePivotBase(
				this.getId(),
				activePivotVersionRewriteContext.getNewActivePivotDescription(),
				baseRewriteContext.getNextBase(this.context),
				this.status,
				this.creationContext,
				this.partitioningManager,
				this.selectionSession,
				this.queryPlanMonitoring,
				this.aggregatesCacheStatistics,
				this.listenersManager,
				this.cube, versionHistoryLock
		);
	}

	/**
	 * Creates a new base which is equivalent to the current base, but with a new {@link IPivotSelectionSession} in order to span on another cube selection.
	 * <p>
	 *
	 * @param newSession the new selection session
	 * @return the clone base
	 */
	public ActivePivotBase spawnWithNewSelectionSession(
			final IPivotSelectionSession newSession) {
		return new ActivePivotBase(
				getId(),
				getDescription(),
				this.context,
				this.status,
				this.creationContext,
				this.partitioningManager,
				newSession,
				this.queryPlanMonitoring,
				this.aggregatesCacheStatistics,
				this.listenersManager,
				this.cube, versionHistoryLock
		);
	}

	/**
	 * Rewrite the version history. And instantiate it if necessary.
	 *
	 * @param mvPivot               the cube for which to update the version history
	 * @param rewriteContext        the rewrite context to apply
	 * @param previousVersionHistory the previous version history
	 */
	public void updateVersionHistory(
			final MultiVersionActivePivot mvPivot,
			final IPivotMultiVersionRewriteContext rewriteContext,
			final IInternalVersionHistory<ActivePivotVersion> previousVersionHistory) {
		final VersionRewriteContext versionRewriteContext = rewriteContext.getVersionRewriteContext();
		final StructuralTransactionResult databaseTransactionResult = ((PivotMultiVersionRewriteContext) rewriteContext).getDatabaseTransactionResult();
		// The write lock is held while the history is recreated, filled and committed. Readers
		// such as getHead and doGetHead then never see the fresh, still-empty history between
		// initializeVersionHistory and the record calls.
		this.versionHistoryLock.writeLock().lock();
		try {
			this.initializeVersionHistory(mvPivot);

			final List<VersionPair> versionPairs = rewriteVersions(versionRewriteContext, previousVersionHistory);

			// Every rewritten version is recorded before any is committed, so that a commit always
			// finds the later versions already present in the history.
			versionPairs.forEach(p -> this.versionHistory.record(p.newVersion()));

			// Now that all the newer versions have been recorded, we can commit them all
			versionPairs.forEach(p -> {
				final ActivePivotVersion version = p.newVersion();
				this.versionHistory.onCommit(version.getEpoch());
			});

			assignDatabaseVersionsToNewVersions(databaseTransactionResult, versionPairs);
		} finally {
			this.versionHistoryLock.writeLock().unlock();
		}
	}

	/**
	 * Rewrite the non-released versions.
	 *
	 * @return a list of the new versions (and the associated old version)
	 */
	private static List<VersionPair> rewriteVersions(
			final VersionRewriteContext versionRewriteContext,
			final IInternalVersionHistory<ActivePivotVersion> previousVersionHistory) {
		final ActivePivotVersion[] nonReleasedVersions = previousVersionHistory.getNonReleasedVersions().toArray(ActivePivotVersion[]::new);
		final VersionPair[] versionPairs = new VersionPair[nonReleasedVersions.length];
		// Index i of the result always pairs with index i of the non-released versions, whatever
		// the loop direction. So the list keeps the previous history's order, and its last element
		// is treated as the head by assignDatabaseVersionsToNewVersions.
		for (int i = nonReleasedVersions.length - 1; i >= 0; i--) {
			final ActivePivotVersion oldVersion = nonReleasedVersions[i];
			final ActivePivotVersion newVersion = versionRewriteContext.getRewrittenVersion(oldVersion);
			versionPairs[i] = new VersionPair(oldVersion, newVersion);
		}
		return Arrays.asList(versionPairs);
	}

	/**
	 * The new Database Version corresponding to the rewritten base's heads has already been rewritten.
	 * Set the pivot versions database version accordingly. The one of the head is already set since it is in the rewrite context.
	 *
	 * @param databaseTransactionResult the result of the structural transaction performed on the database
	 * @param versionPairs              the new and old versions pivot
	 */
	private static void assignDatabaseVersionsToNewVersions(
			final StructuralTransactionResult databaseTransactionResult,
			final List<VersionPair> versionPairs) {
		// The last pair is skipped because its new version already got its database version
		// through the rewrite context. Only the older non-released versions are mapped from their
		// old database version to the rewritten one. An empty list of pairs would depend on what
		// ListUtil.getLast returns for it.
		final VersionPair latestPair = ListUtil.getLast(versionPairs);
		versionPairs.stream().filter(pair -> pair != latestPair).forEach(
				(versionPair) -> {
					final IInternalDatabaseVersion newDatabaseVersion = databaseTransactionResult.getNewVersion(
							versionPair.oldVersion().databaseVersion
					);
					versionPair.newVersion().setDatabaseVersion(newDatabaseVersion);
				}
		);
	}

	@Nullable
	protected ActivePivotVersion getHead(final ActivePivotVersion version) {
		this.versionHistoryLock.readLock().lock();
		// An unknown branch yields null rather than an exception, hence the Nullable return.
		try {
			return this.getVersionHistory().getHead(version.getEpoch().getBranch());
		} catch (UnknownBranchException e) {
			return null;
		} finally {
			this.versionHistoryLock.readLock().unlock();
		}
	}

	/**
	 * @param theBranch Branch of the head to get. Cannot be null if several branches exists.
	 * @return The most recent version, unless {@linkplain IAsOfEpoch asOfEpoch} is used to control data availability.
	 * @throws UnknownBranchException If trying to get the head of an unknown branch.
	 */
	protected ActivePivotVersion doGetHead(final String theBranch) throws UnknownBranchException {
		// A null branch falls back to the master branch only when the epoch dimension is disabled.
		// With epochs enabled, null is passed through, and the history has to resolve it; this is
		// why the branch may only be null when there is a single branch.
		final String branch = null == theBranch && !this.getDescription().getEpochDimensionDescription().isEnabled() ? IEpoch.MASTER_BRANCH_NAME : theBranch;
		this.versionHistoryLock.readLock().lock();
		try {
			final IAsOfEpoch asOfEpoch = this.getContext().get(IAsOfEpoch.class);
			if (asOfEpoch != null) {
				final ActivePivotVersion v = this.getVersionHistory().getVersion(branch, asOfEpoch.getEpoch());
				// A strict as-of request fails unless the version found has exactly the requested
				// epoch. A lenient one accepts the version the history returns for that epoch.
				// Example: with a request for epoch 5 that resolves to version 3, strict mode
				// throws and lenient mode returns version 3.
				if (asOfEpoch.isStrict() && v.getEpochId() != asOfEpoch.getEpoch()) {
					throw AbandonedEpochException.noEpoch(asOfEpoch.getEpoch(), v.getEpoch());
				}
				return v;
			} else {
				return this.getVersionHistory().getHead(branch);
			}
		} finally {
			this.versionHistoryLock.readLock().unlock();
		}
	}

	/**
	 * If epochs are not activated, then returns the non shadow head for the branch {@link IEpoch#MASTER_BRANCH_NAME}.
	 * See {@link #doGetHead(String)} for details.
	 *
	 * @return The heads, one per branch. In case using the {@link IAsOfEpoch} only the branch for which the epoch end up has a head.
	 */
	public Map<String, ? extends IHeadInfo<? extends ActivePivotVersion>> getHeads() throws UnknownBranchException {
		String branch = null;
		// While the IBranch has priority over the asOf epoch
		final IBranch b = IBranch.getFromContext(this.getContext());
		if (null != b) {
			branch = b.getName();
		}
		if (null == branch && !this.getDescription().getEpochDimensionDescription().isEnabled()) {
			branch = IEpoch.MASTER_BRANCH_NAME;
		}
		if (null != branch) {
			final ActivePivotVersion v = this.doGetHead(branch);
			return Collections.singletonMap(branch, new HeadInfo<>(v, this.getVersionHistory().getParentBranch(branch)));
		}

		final IAsOfEpoch asOfEpoch = this.getContext().get(IAsOfEpoch.class);
		if (null != asOfEpoch && asOfEpoch.getEpoch() != null) {
			final long epochId = asOfEpoch.getEpoch();
			final Map<String, IHeadInfo<? extends ActivePivotVersion>> visibleHeads = new HashMap<>();
			// Take heads where date<=asOfDate
			this.versionHistoryLock.readLock().lock();
			try {
				for (final IHeadInfo<ActivePivotVersion> head : this.getVersionHistory().getHeads().values()) {
					// Only heads whose epoch id is at or below the as-of epoch are kept. Example:
					// with heads at epochs 4 and 9 and an as-of epoch of 6, only the branch whose
					// head is at epoch 4 is returned.
					if (head.getVersion().getEpochId() <= epochId) {
						visibleHeads.put(head.getBranch(), head);
					}
				}
			} finally {
				this.versionHistoryLock.readLock().unlock();
			}
			// If no head is old enough, the method falls back to a single head from
			// doGetHead(null) rather than returning an empty map. The fallback runs outside the
			// read lock, because doGetHead takes the lock itself.
			if (visibleHeads.isEmpty()) {
				// None available, get the one for the latest available date
				final ActivePivotVersion uniqueHead = this.doGetHead(null);
				branch = uniqueHead.getEpoch().getBranch();
				return Collections.singletonMap(branch, new HeadInfo<>(uniqueHead, this.getVersionHistory().getParentBranch(branch)));
			}
			return visibleHeads;
		} else {
			this.versionHistoryLock.readLock().lock();
			try {
				// No IAsOfEpoch or non select epoch => the exact heads
				return this.versionHistory.getHeads();
			} finally {
				this.versionHistoryLock.readLock().unlock();
			}
		}
	}

	/**
	 * Callback executed when a new non-empty version has been published.
	 *
	 * @param newActivePivotVersion published active pivot version
	 * @param info                  general information about transaction which created the new version
	 */
	public void onNewVersion(
			final ActivePivotVersion newActivePivotVersion,
			final IActivePivotTransactionInfo info) {
		// The version is recorded before the heads are read, so that the heads map below already
		// reflects it for non-shadow epochs.
		this.versionHistory.record(newActivePivotVersion);

		final String branch = newActivePivotVersion.getEpoch().getBranch();
		Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;
		this.versionHistoryLock.readLock().lock();
		try {
			heads = this.versionHistory.getHeads();
		} finally {
			this.versionHistoryLock.readLock().unlock();
		}
		// A shadow epoch does not become the branch head in the history, yet listeners must see
		// it. The shadow version is therefore put in a copy of the heads map, keeping the parent
		// branch of the existing head. This assumes the branch already has a head, since hInfo is
		// dereferenced without a null check.
		if (newActivePivotVersion.getEpoch().isShadow()) {
			final IHeadInfo<? extends IActivePivotVersion> hInfo = heads.get(branch);
			final Map<String, IHeadInfo<? extends IActivePivotVersion>> fixedHeads = new HashMap<>(heads);
			fixedHeads.put(branch, new HeadInfo<>(newActivePivotVersion, hInfo.getParentBranch()));
			heads = fixedHeads;
		}
		info.setHeads(branch, heads);

		// Notify all listeners
		this.listenersManager.notifyListeners(info);
		this.versionHistory.onCommit(newActivePivotVersion.getEpoch());
	}

	/**
	 * Create a new base from a transaction.
	 *
	 * @param transaction the transaction
	 * @return the newly created base
	 */
	public ActivePivotBase createFromTransaction(final IActivePivotTransaction transaction) {
		// The new base comes from the transaction and only inherits this base's version history
		// reference. Callers must switch to the returned base afterwards, since this one is
		// superseded.
		final ActivePivotTransaction t = (ActivePivotTransaction) transaction;
		final ActivePivotBase baseCopy = t.base;
		baseCopy.versionHistory = this.versionHistory;
		return baseCopy;
	}

	/**
	 * Create a Multi-version cube of the active pivot, as well as the content provider.
	 *
	 * @param mvDimensions                 the new hierarchies of the pivot
	 * @param aggregateProviderHolder      the aggregation providers
	 * @return the multi-version cube associated to this multi-version pivot.
	 */
	protected MultiVersionCube createCube(List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions,
			IMultiVersionAggregateProviderHolder aggregateProviderHolder) {
		return (MultiVersionCube) Registry.create(IMultiVersionCube.class, getId(), mvDimensions, aggregateProviderHolder);
	}

	public DimensionsFactory createDimensionsFactory(IActivePivotDescription desc, CubeInfo cubeInfo,
			IPivotSelectionSession sSession) {
		return new DimensionsFactory(

				this.getId(),
				desc,
				sSession,
				this.getDictionaryProvider(),
				cubeInfo
		);
	}

	/**
	 * Checks if the license is valid.
	 *
	 * @throws InvalidLicenseException if the license is invalid.
	 */
	private void assertValidLicense() throws InvalidLicenseException {
		if (!metadata.isLicenseValid()) {
			throw new InvalidLicenseException(
					"Atoti cannot perform the operation because its license is not valid.");
		}
	}

	/**
	 * Certifies that an operation that is lightly protected can execute.
	 *
	 * @throws AgentException if something goes wrong
	 */
	void canExecuteQuery() throws AgentException {
		assertValidLicense();
		// The license is checked before the state, so an invalid license is reported even on a
		// started cube.
		status.assertState(IAgent.State.STARTED);
	}

	/**
	 * Creates an MVCube and an initial version
	 */
	protected void initializeCube(IEpoch initialEpoch) {
		// A base gets its cube either from the constructor or from this method, never from both.
		// Calling this method twice, or on a base built with a cube, is rejected.
		if (cube != null) {
			throw new IllegalStateException();
		}
		var description = getDescription();
		var cubeInfo = CubeInfoBuilder.createCubeInfo(getId(), description, this.selectionSession);

		var dimensionFactory = createDimensionsFactory(description,
				cubeInfo,
				this.selectionSession);

		var aggregateProviderHolderFactory = createAggregateProviderHolderFactory();
		List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> mvDimensions =
				dimensionFactory.createDimensions(initialEpoch);
		List<IMultiVersionHierarchy> hierarchies = InternalHierarchiesUtil.extractMvHierarchies(mvDimensions);
		IMultiVersionAggregateProviderHolder apHolder =
				aggregateProviderHolderFactory.createAggregateProviderHolder(hierarchies);
		// The cube starts at the epoch of the aggregate provider holder's most recent version, not
		// at initialEpoch directly, so that the cube and the provider agree on their starting
		// version.
		var newCube =
				new MultiVersionCube(new CubeBase(cubeInfo, mvDimensions, apHolder), apHolder.getMostRecentVersion().getEpoch());
		setCubeAndDependencies(newCube);
	}

	/**
	 * Small helper class to contain an {@link IAnalysisAggregationProcedure} description, initialization factory and linked hierarchy ordinals.
	 */
	protected static class AnalysisProcedureConfiguration {

		/** Description of the procedure. */
		public final IAnalysisAggregationProcedureDescription description;
		/** Initializer of the procedure. */
		public final IAnalysisAggregationProcedure.IFactory<?> factory;
		/** Ordinal of the hierarchies managed by the procedure. */
		public final int[] hierarchyOrdinals;

		/**
		 * Initialize the new object.
		 *
		 * @param description      description of the procedure
		 * @param factory          factory of the procedure
		 * @param hierarchyOrdinal the hierarchy ordinal, if any
		 */
		public AnalysisProcedureConfiguration(
				final IAnalysisAggregationProcedureDescription description,
				final IAnalysisAggregationProcedure.IFactory<?> factory,
				final int[] hierarchyOrdinal) {
			this.description = description;
			this.factory = factory;
			this.hierarchyOrdinals = hierarchyOrdinal;
		}
	}

	public static class ActivePivotVersionLifecycleHandler implements IEpochManager.IVersionLifecycleHandler<ActivePivotVersion> {
		@Override
		public void afterRelease(final ActivePivotVersion releasedVersion) {
			releasedVersion.afterRelease();
		}

		@Override
		public void onDiscard(final ActivePivotVersion discardedVersion) {
			discardedVersion.onDiscard();
		}
	}

	/**
	 * Pair linking the {@link #oldVersion} to their {@link #newVersion} equivalent
	 */
	private record VersionPair(ActivePivotVersion oldVersion,
							   ActivePivotVersion newVersion) {
	}
}
