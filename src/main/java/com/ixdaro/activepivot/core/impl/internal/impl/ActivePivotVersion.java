package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.SimpleMeasuresProvider;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.StrictMeasureInitializationExceptionHandler;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesCache;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesCacheStatistics;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.AggregatesContinuousHandlerRegistry;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.QueryPlanMonitoring;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.dimension.impl.SubCubeAxisDimension;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.dimension.impl.SubCubeMeasureDimension;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.AdditionalMeasuresProvider;
import com.ixdaro.activepivot.core.impl.private_.query.drillthrough.DrillthroughSession;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesTimeLimit;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.AggregateProviderStatistics;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatesCacheDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPluginDefinition;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationConverter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughExecutor;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.IActivePivotTransaction;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IDimensionVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderHolderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IPartitioningManager;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialProviderSelector;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesQueries;
import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableCubeVersion;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.query.IFutureQueryResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousHandlerRegistry;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalCubeVersion;
import com.ixdaro.activepivot.core.intf.internal.structure.IMemberPropertyEvaluatorProvider;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.concurrency.internal.impl.ObservabilityCompleter;
import com.ixdaro.tech.core.api.agent.AgentException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.query.IQuery;
import com.ixdaro.tech.core.api.query.QueryException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.security.ISecurityDetails;
import com.ixdaro.tech.core.api.security.ISecurityFacade;
import com.ixdaro.tech.core.internal.metrics.MetricsUtil;
import com.ixdaro.tech.core.internal.monitoring.ITraceableQuery;
import com.ixdaro.tech.core.internal.observability.Observability;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;
import com.ixdaro.tech.mvcc.internal.impl.ABasedVersion;
import com.ixdaro.tech.mvcc.internal.impl.VersionHistory;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.attributes.LongStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.StringStatisticAttribute;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.context.Scope;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

/**
 * Implementation of a version of a {@link IActivePivot}.
 */
public class ActivePivotVersion
    extends ABasedVersion<ActivePivotVersion, ActivePivotBase, IActivePivotTransaction>
    implements IInternalActivePivotVersion, ISquashableVersion<ActivePivotVersion> {

  private static final Logger LOGGER = MessagesQueries.getLogger(ActivePivotVersion.class);

  /** The dimensions for the subcube. */
  protected final List<ISubCubeDimension<? extends IHierarchy>> subCubeDimensions;

  /** The measures provider. */
  protected final IInternalMeasuresProvider measuresProvider;

  /** The registered measures providers. */
  protected final ConcurrentMap<IRegisteredGetAggregatesContinuousQuery, IMeasuresProvider>
      registeredMeasuresProviders = new ConcurrentHashMap<>();
  /** The cube to query. */
  protected final @Getter ISquashableCubeVersion cube;

  /** handler registry */
  protected final IAggregatesContinuousHandlerRegistry handlerRegistry;

  /** The aggregates cache (if enabled). */
  protected IAggregatesCache<ICachedAggregates> aggregatesCache;

  /** The pending notification actions, {@code null} once all of them have completed. */
  protected List<ForkJoinTask<?>> notificationActions;

  /** The hierarchies to use for the subCube. */
  protected List<? extends IHierarchy> subCubeHierarchies;

  /**
   * The version of the database used by this version.
   */
  protected volatile IInternalDatabaseVersion databaseVersion;

  /**
   * The class encapsulating all the logic of converting a {@link ILocation}
   * expressed in an ascendant dimension version to a {@link ILocation}
   * expressed in this dimension.
   */
  protected final ILocationConverter locationConverter;

  protected volatile boolean isDiscarded = false;

  /** The list of aggregation procedure for this version. */
  protected final List<IAnalysisAggregationProcedure<?>> aggregationProcedures;

  /** Executor of queries, allowing query execution */
  private final ActivePivotQueryManager queryManager;

  /** continuous query executor */
  private final ContinuousQueryManager continuousQueryManager;

  @Getter
  private final IDrillthroughExecutor drillthroughExecutor;

  @Getter
  private final QueryPlanMonitoring queryPlanMonitoring;

  /**
   * Constructor.
   *
   * @param epoch The epoch of the version
   * @param base The {@link ActivePivotBase} holding shared {@link ActivePivot} data
   * @param queryManager the query executor
   * @param continuousQueryManager the executor for continuous queries
   * @param cube The {@link ICubeVersion} of this version.
   */
  public ActivePivotVersion(
      IEpoch epoch,
      ActivePivotBase base,
      ActivePivotQueryManager queryManager,
      ContinuousQueryManager continuousQueryManager,
      ISquashableCubeVersion cube) {
    super(epoch, base);
    // The pivot version and its cube version must share one epoch id; a mismatch would let queries
    // read cube data from another epoch, so construction fails fast.
    if (epoch.getId() != cube.getEpochId()) {
      throw new IllegalStateException(
          "Pivot epoch=" + epoch.getId() + ", cube epoch=" + cube.getEpochId() + ".");
    }
    this.cube = cube;
    this.queryManager = queryManager;
    this.continuousQueryManager = continuousQueryManager;
    // Dimensions are built before hierarchies and the drillthrough executor, which both read the
    // subcube view of this version.
    this.subCubeDimensions = createSubcubeDimensions();
    this.subCubeHierarchies =
        Collections.unmodifiableList(InternalHierarchiesUtil.extractHierarchies(this.subCubeDimensions));
    this.drillthroughExecutor = createDrillthroughExecutor();
    this.notificationActions = new CopyOnWriteArrayList<>();
    IAggregatesContinuousQueryEngine continuousQueryEngine = continuousQueryManager.getAggregatesQueryEngine();
    try {
      // A version needs continuous query engine's registered queries to create its measures provider
      // (through here), and needs measures providers to create continuous query engine's dependency
      // graph (through handlerRegistry).
      this.measuresProvider = initializeMeasures();
      // Runs after initializeMeasures because the query-specific providers wrap
      // this.measuresProvider; reversing the two would wrap a null provider.
      createRegisteredQueriesMeasuresProviders(continuousQueryEngine.getAllRegisteredQueries());
    } catch (PostProcessorInitializationException ex) {
      // Measure initialization failures are checked exceptions; they are rethrown unchecked so the
      // constructor and rewrite keep a plain signature.
      throw new IxdaRoRuntimeException(ex);
    }
    // Built only after the measures providers exist, because the registry derives the continuous
    // query dependency graph from them.
    this.handlerRegistry =
        new AggregatesContinuousHandlerRegistry(this, continuousQueryEngine);
    // Must follow the handler registry assignment: createAggregatesCache reads
    // this.handlerRegistry.getHandlersDependencies().
    createAggregatesCacheIfNeeded(base.getAggregatesCacheStatistics(), continuousQueryEngine);
    // Created late because the factory receives this partly built version and may read its
    // dimensions and measures.
    this.locationConverter =
        this.base.locationConverterFactory.createLocationConverter(this);
    this.aggregationProcedures = createAggregationProcedures();
    this.queryPlanMonitoring = base.getQueryPlanMonitoring();
  }

  /**
   * Initializes a new {@link SimpleMeasuresProvider} using the measure members extracted from the
   * cube version and initializes the contributing measures and post processors.
   *
   * @return The initialized {@link IInternalMeasuresProvider}.
   * @throws PostProcessorInitializationException in case of a failure during the initialization.
   */
  protected SimpleMeasuresProvider initializeMeasures()
      throws PostProcessorInitializationException {
    SimpleMeasuresProvider simpleMeasuresProvider = new SimpleMeasuresProvider();

    // The first hierarchy of the cube is always the measure hierarchy, matching the
    // first-dimension rule in createSubcubeDimensions.
    IMeasureHierarchyVersion measureHier = (IMeasureHierarchyVersion) this.cube.getHierarchies().getFirst();
    // The strict handler makes any measure that fails to initialize abort the whole version rather
    // than leaving it out.
    MeasuresUtil.initMeasures(
        measureHier.retrieveMembers(),
        this,
        simpleMeasuresProvider,
        StrictMeasureInitializationExceptionHandler.INSTANCE);

    return simpleMeasuresProvider;
  }

  protected List<IAnalysisAggregationProcedure<?>> createAggregationProcedures() {
    return base.createAggregationProceduresForVersion(this);
  }

  protected void createRegisteredQueriesMeasuresProviders(Collection<IRegisteredGetAggregatesContinuousQuery> queries) {
    for (final IRegisteredGetAggregatesContinuousQuery registeredQuery : queries) {
      final Collection<IMeasureMemberDescription> additionalMeasures =
          registeredQuery.getContinuousQuery().getUnderlyingQuery().getAdditionalMeasures();
      //Create a measure provider only if some additional measures are specified
      if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
        getOrCreateMeasuresProvider(registeredQuery);
      }
    }
  }

  /**
   * This method will create an {@link IAggregatesCache} if the version doesn't belong to a shadow
   * epoch, the cache is enabled in the description and the branch of the version is allowed.
   *
   * @param aggregatesCacheStatistics The statistics of the aggregates cache
   * @param cqEngine the engine managing continuous queries
   */
  public void createAggregatesCacheIfNeeded(
      final AggregatesCacheStatistics aggregatesCacheStatistics,
      final IAggregatesContinuousQueryEngine cqEngine) {
    IEpoch epoch = this.epoch;
    // Shadow epoch => No aggregates cache
    if (epoch.isShadow()) {
      return;
    }

    final IAggregatesCacheDescription cacheDescription =
        this.base.getDescription().getAggregatesCacheDescription();

    // The aggregates cache is not enabled in the description
    if (cacheDescription.getSize() < 0) {
      return;
    }

    // The aggregates cache is not enabled for this branch
    // - the allowed branches array is not empty
    final String[] allowedBranches = cacheDescription.getBranches();
    // A null or empty branch list means every branch may use the cache; otherwise the epoch's
    // branch must appear in it.
    if (allowedBranches != null && allowedBranches.length > 0) {
      // - the allowed branches array does not contain the branch of the epoch
      if (ArrayUtil.indexOf(allowedBranches, epoch.getBranch()) < 0) {
        return;
      }
    }

    // When any check above returns early, aggregatesCache stays null and getAggregatesCache
    // returns null.
    this.aggregatesCache = createAggregatesCache(
        cacheDescription,
        cqEngine,
        aggregatesCacheStatistics);
  }

  /**
   * Create an aggregates cache.
   *
   * @param cacheDescription the description of the cache to create
   * @param cqEngine the engine managing continuous queries
   * @param statistics aggregates cache statistics
   * @return the aggregates cache
   */
  protected AggregatesCache<ICachedAggregates> createAggregatesCache(
      final IAggregatesCacheDescription cacheDescription,
      final IAggregatesContinuousQueryEngine cqEngine,
      final AggregatesCacheStatistics statistics) {
    return AggregatesCache.createPivotCache(
        MeasuresUtil.getMeasureMembers(this.getHierarchies()).values(),
        this.handlerRegistry.getHandlersDependencies(),
        cqEngine.getStreams(),
        cacheDescription,
        statistics,
        true);
  }

  /**
   * Creates the subcube dimensions from the cube dimensions.
   *
   * <p>The dimensions will be wrapped inside an {@link SubCubeAxisDimension} for
   * the most of the dimensions.<br>
   * The first dimension will be wrapped inside a {@link SubCubeMeasureDimension}.
   *
   * @return The dimensions for this cube.
   */
  protected List<ISubCubeDimension<? extends IHierarchy>> createSubcubeDimensions() {
    return createSubcubeDimensions(this.cube, this.base.context);
  }

  /**
   * Creates the subcube dimensions from the cube dimensions.
   *
   * <p>The dimensions will be wrapped inside an {@link SubCubeAxisDimension} for
   * the most of the dimensions.<br>
   * The first dimension will be wrapped inside a {@link SubCubeMeasureDimension}.
   *
   * @param cube The cube version at which the dimensions are taken.
   * @param context The active pivot context in which the subcube dimensions should
   *                be created.
   * @return The dimensions for this cube.
   */
  protected static List<ISubCubeDimension<? extends IHierarchy>> createSubcubeDimensions(
      final ISquashableCubeVersion cube,
      final IActivePivotContext context) {
    final List<IDimensionVersion<? extends IHierarchyVersion>> cubeDimensions =
        cube.getDimensions();

    final int numDimensions = cubeDimensions.size();
    final List<ISubCubeDimension<? extends IHierarchy>> dimensions =
        new ArrayList<>(numDimensions);

    // The first dimension is the measures one.
    dimensions.add(
        new SubCubeMeasureDimension(
            context,
            (IDimension<? extends IMeasureHierarchy>) cubeDimensions.getFirst()));

    // The remaining dimensions are axis one.
    for (int d = 1; d < numDimensions; d++) {
      dimensions.add(
          new SubCubeAxisDimension(
              context,
              (IDimension<? extends IAxisHierarchy>) cubeDimensions.get(d)));
    }

    // The list is read-only so callers of getDimensions cannot reorder or change the subcube
    // layout.
    return Collections.unmodifiableList(dimensions);
  }

  protected IDrillthroughExecutor createDrillthroughExecutor() {
    final IPluginDefinition baseDrillthroughExecutor =
        this.base.getDescription().getDrillthroughExecutor();
    return IDrillthroughExecutor.create(
        baseDrillthroughExecutor.getPluginKey(),
        new DrillthroughSession(
            this,
            this.base.getSelectionSession(),
            baseDrillthroughExecutor.getProperties()));
  }

  public IPartitioningManager getPartitioningManager() {
    return this.base.getPartitioningManager();
  }

  /**
   * Closes the cache of this version and removes this field cache.
   *
   * @return a future that will complete once the discard is complete fully.
   */
  CompletableFuture<Void> discardCacheAsync() {
    // The field is read once into a local so the null check and the discard act on the same cache
    // instance.
    final IAggregatesCache<?> cache = this.aggregatesCache;
    if (cache != null) {
      final CompletableFuture<Void> futureDiscard = cache.discardAsync();
      // The field is cleared only after the asynchronous discard completes, so the cache stays
      // reachable until then.
      return futureDiscard.thenRunAsync(() -> this.aggregatesCache = null);
    }
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Closes the cache of this version and removes this field cache.
   */
  protected void discardCache() {
    final IAggregatesCache<?> cache = this.aggregatesCache;
    if (cache != null) {
      cache.discard();
      this.aggregatesCache = null;
    }
  }

  @Override
  public IActivePivotAggregatesRetriever createAggregatesRetriever(
      final Collection<String> filteringMeasures) {
    return createAggregatesRetriever(filteringMeasures, this.measuresProvider);
  }

  @Override
  public IActivePivotAggregatesRetriever createAggregatesRetriever(
      final Collection<String> filteringMeasures,
      final Collection<IMeasureMemberDescription> additionalMeasures) {
    final IMeasuresProvider adaptedMeasuresProvider;
    // A null or empty collection reuses the version's shared provider instead of building a
    // wrapper.
    if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
      adaptedMeasuresProvider = createMeasuresProvider(additionalMeasures);
    } else {
      adaptedMeasuresProvider = this.measuresProvider;
    }
    return createAggregatesRetriever(filteringMeasures, adaptedMeasuresProvider);
  }

  @Override
  public IActivePivotAggregatesRetriever createAggregatesRetriever(
      final Collection<String> filteringMeasures,
      final IMeasuresProvider measuresProvider) {
    final IContextSnapshot contextSnapshot =
        computeContextSnapshot(filteringMeasures, measuresProvider);
    return createAggregatesRetriever(measuresProvider, contextSnapshot);
  }

  @Override
  public IActivePivotAggregatesRetriever createAggregatesRetriever(
      final IMeasuresProvider measuresProvider,
      final IContextSnapshot contextSnapshot) {
    return new ActivePivotAggregatesRetriever(
        "Standard aggregates retriever on cube " + this.getId(),
        this,
        contextSnapshot,
        measuresProvider);
  }

  protected IContextSnapshot computeContextSnapshot(
      final Collection<String> filteringMeasures,
      final IMeasuresProvider measuresProvider) {
    final IActivePivotContext pivotContext = this.getContext();
    return pivotContext
        .computeMeasureFilteredContext(filteringMeasures, measuresProvider, this.aggregationProcedures);
  }

  @Override
  public IMeasuresProvider createMeasuresProvider(
      Collection<IMeasureMemberDescription> additionalMeasures) {
    // A null name marks a provider built for one request and not bound to a registered continuous
    // query.
    return createMeasuresProvider(null, additionalMeasures);
  }

  /**
   * Intern method for creating a measure provider from the current measure providers by adding query-specific measures.
   *
   * @param providerName the name of the provider, {@code null} if the provider is no dedicated for a query, not {@code null} otherwise.
   * @param additionalMeasures the additional query-specific measures to wrap with the current measure providers.
   * @return a new measure provider for the given query measures.
   */
  protected IMeasuresProvider createMeasuresProvider(final String providerName, final Collection<IMeasureMemberDescription> additionalMeasures) {
    AdditionalMeasuresProvider adaptedMeasuresProvider = new AdditionalMeasuresProvider(this.measuresProvider, additionalMeasures, providerName);
    try {
      adaptedMeasuresProvider.initAdditionalMeasures(this);
      return adaptedMeasuresProvider;
    } catch (PostProcessorInitializationException ex) {
      throw new IxdaRoRuntimeException(ex);
    }
  }

  @Override
  public IInternalHierarchicalMapping getHierarchicalMapping() {
    return this.getAggregateProviderHolder().getHierarchicalMapping();
  }

  @Override
  public boolean isCoveredByPartialAggregateProvider(
      final ILocation location,
      final Collection<String> measures) {
    final IInternalMeasuresProvider measuresProvider = this.getMeasuresProvider();
    // Duplicate names are dropped first; an unknown name throws NotFoundException instead of being
    // ignored.
    final List<IMeasureMember> measureMembers = measures.stream()
        .distinct()
        .map(name -> {
          final IMeasureMember measure = measuresProvider.getMeasure(name);
          if (measure == null) {
            throw new NotFoundException(name);
          }
          return measure;
        })
        .toList();

    final IAggregateProviderHolderVersion holder = this.getAggregateProviderHolder();
    final Collection<IPartialAggregateProviderVersion> partialAggregateProviders =
        holder.getPartialProvidersMap().values();
    final IPartialProviderSelector providerSelector = holder.getPartialProviderSelector();
    // The location counts as covered when the selector picks any partial provider with no filter
    // applied.
    return null != providerSelector.select(partialAggregateProviders,
        location,
        CubeFilterUtil.noFilter(),
        measureMembers,
        this.getHierarchies());
  }

  @Override
  public IMeasuresProvider getOrCreateMeasuresProvider(final IRegisteredGetAggregatesContinuousQuery registeredQuery) {
    // Callers must only ask for a provider when the query has additional measures;
    // createRegisteredQueriesMeasuresProviders checks this before calling.
    assert registeredQuery.getContinuousQuery().getUnderlyingQuery().getAdditionalMeasures() != null
        && !registeredQuery.getContinuousQuery().getUnderlyingQuery().getAdditionalMeasures().isEmpty():
        "Should not create measures provider for query without additional measures";
    // computeIfAbsent builds at most one provider per registered query, even when called
    // concurrently.
    return  this.registeredMeasuresProviders.computeIfAbsent(registeredQuery,
        this::createMeasureProvider);
  }

  protected IMeasuresProvider createMeasureProvider(final IRegisteredGetAggregatesContinuousQuery query) {
    final Collection<IMeasureMemberDescription> additionalMeasures = query.getContinuousQuery().getUnderlyingQuery().getAdditionalMeasures();
    return createMeasuresProvider("Query-specific: " + query.getContinuousQuery().getName(), additionalMeasures);
  }

  @Override
  public IMeasuresProvider getRegisteredMeasuresProvider(final IRegisteredGetAggregatesContinuousQuery registeredQuery) {
    return this.registeredMeasuresProviders.get(registeredQuery);
  }

  @Override
  public boolean unregisterMeasuresProvider(final IRegisteredGetAggregatesContinuousQuery registeredQuery) {
    // Returns false when no provider was registered for the query, e.g. one without additional
    // measures.
    IMeasuresProvider provider = this.registeredMeasuresProviders.remove(registeredQuery);
    return provider != null;
  }

  @Override
  public IInternalActivePivotAggreggatesRetriever createContinuousAggregatesRetriever(
      final IMeasuresProvider measuresProvider,
      final IContextSnapshot snapshot,
      final Object event) {
    return new ActivePivotAggregatesRetriever(
        "Continuous aggregates retriever on cube " + this.getId(),
        this,
        snapshot,
        measuresProvider,
        true);
  }

  /**
   * Adds a notification action to the notifications set.
   *
   * @param action the action to add.
   */
  public void addNotificationAction(final ForkJoinTask<?> action) {
    // A null list means every pending action already completed; adding later is rejected because
    // waiters may already have returned.
    final List<ForkJoinTask<?>> actions = this.notificationActions;
    if (actions == null) {
      throw new IllegalStateException(
          "Notifications have already been completed. Cannot add new notifications");
    }
    actions.add(action);
  }

  /**
   * Removes a notification action from the notifications set.<br>
   *
   * @param action the action that has been completed.
   */
  public void notificationActionCompleted(final ForkJoinTask<?> action) {
    final List<ForkJoinTask<?>> actions = this.notificationActions;
    if (actions == null) {
      throw new IllegalStateException(
          "Notifications have already been completed. Cannot add new notifications");
    }
    // Completing an action that is not in the list, including completing it twice, is an error.
    if (!actions.remove(action)) {
      throw new IllegalStateException(
          "A notification task has been completed multiple times: " + action);
    }
    // When the last action completes the list is replaced by null, which closes the set for good.
    if (actions.isEmpty()) {
      this.notificationActions = null;
    }
  }

  @Override
  public void awaitNotifications() {
    List<ForkJoinTask<?>> actions;
    // The field is read again on each pass because actions may be added while earlier ones are
    // joined; the loop ends when it becomes null or empty.
    while ((actions = this.notificationActions) != null && !actions.isEmpty()) {
      for (final ForkJoinTask<?> t : actions) {
        t.join();
      }
    }
  }

  @Override
  public void awaitNotifications(final long millis) throws TimeoutException {
    long start = System.nanoTime();
    long remaining = millis;
    List<ForkJoinTask<?>> actions;

    // Uses the same re-reading loop as awaitNotifications, but each get shares one overall time
    // budget.
    while ((actions = this.notificationActions) != null && !actions.isEmpty()) {
      for (final ForkJoinTask<?> t : actions) {
        try {
          t.get(remaining, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
          throw new RuntimeException("Could not await notifications, pending task failed.", e);
        } catch (InterruptedException e) {
          // Ignored, the remaining time is checked below
        }
        long now = System.nanoTime();
        // Elapsed nanoseconds are turned into milliseconds, e.g. millis 500 with 120,000,000 ns
        // elapsed leaves 380 ms.
        remaining = millis - (now - start) / 1000000;
        // The budget is checked only after a task returns or is interrupted, so a timeout surfaces
        // on the next check.
        if (remaining < 0) {
          throw new TimeoutException("Await notifications timeout after action + " + t
              + ",  actions are " + actions);
        }
      }
    }
  }

  @Override
  public boolean areNotificationsDone() {
    List<ForkJoinTask<?>> actions = this.notificationActions;
    return actions == null || actions.isEmpty();
  }

  @Override
  public String getId() {
    return this.base.getId();
  }

  @Override
  public List<? extends IDimension<? extends IHierarchy>> getDimensions() {
    return this.subCubeDimensions;
  }

  @Override
  public List<? extends IHierarchy> getHierarchies() {
    return this.subCubeHierarchies;
  }

  @Override
  public List<IAnalysisAggregationProcedure<?>> getAnalysisAggregationProcedures() {
    return this.aggregationProcedures;
  }

  @Override
  public boolean isEmpty(final boolean warnIfEmpty) {
    // Stops at the first empty hierarchy, so at most one warning is logged per call.
    for (final IHierarchy hier : this.subCubeHierarchies) {
      if (hier.isEmpty()) {
        if (warnIfEmpty) {
          LOGGER.warning(emptyHierarchyMessage(hier));
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public IInternalMeasuresProvider getMeasuresProvider() {
    return this.measuresProvider;
  }

  @Override
  public IAggregatesContinuousHandlerRegistry getHandlerRegistry() {
    return this.handlerRegistry;
  }

  @Override
  public IAggregateProviderHolderVersion getAggregateProviderHolder() {
    return this.cube.getAggregateProviderHolder();
  }

  @Override
  public IAggregateProviderVersion getAggregateProvider(final String providerName) {
    final ProviderCoordinate coordinate = ProviderCoordinate.at(getId(), providerName);
    return this.cube.getAggregateProviderHolder().getAggregateProvider(coordinate);
  }

  @Override
  public IAggregatesCache<ICachedAggregates> getAggregatesCache() {
    return this.aggregatesCache;
  }

  @Override
  public IActivePivotDescription getDescription() {
    return this.base.getDescription();
  }

  @Override
  public IActivePivotContext getContext() {
    return this.base.context;
  }

  /**
   * Message to use when a hierarchy is empty
   *
   * @param hier the empty hierarchy
   * @return a message describing the issue
   */
  protected String emptyHierarchyMessage(final IHierarchy hier) {
    return String.format("pivot=%s, epoch=%d, branch=%s: Hierarchy %s from dimension %s is empty. "
            + "Queries against this version could return nothing.",
        getId(),
        getEpochId(),
        getEpoch().getBranch(),
        hier.getName(),
        hier.getHierarchyInfo().getDimensionInfo().getName());
  }

  /**
   * Retrieves the database version matching this pivot.
   *
   * <p>If no database version is attached to this version, the
   * {@link IActivePivotSelectionSession} of the pivot is used to find the matching database.</p>
   *
   * @return The internal database version matching this cube version or {@code null} if no matching database was found
   */
  public IInternalDatabaseVersion retrieveMatchingDatabase() {
    ActivePivotBase base = this.base;
    // With no selection session there is no database to match and null is returned.
    if (base.getSelectionSession() == null) {
      return null;
    }

    // Read with volatile semantics so an attachment made by another thread is seen.
    IInternalDatabaseVersion targetVersion = getDatabaseVersion(this);
    if (targetVersion == null) {
      // Retrieve from the selection session
      targetVersion = base.getSelectionSession().getInternalDatabase()
          .getVersionAccessor()
          .getHead(getEpoch().getBranch());

      // Prefer a database version attached in the meantime
      final IInternalDatabaseVersion attachedVersion = ActivePivotVersion.getDatabaseVersion(this);
      if (attachedVersion != null) {
        targetVersion = attachedVersion;
      }
    }

    return targetVersion;
  }

  /**
   * Sets the specified database version to this epoch.<br>
   * Except for epoch 0, the new version gets marked and the previous one unmarked.
   *
   * @param dv the database version to attach
   */
  protected void setAndMarkDatabaseVersions(final IInternalDatabaseVersion dv) {
    final IInternalDatabaseVersion prev = setDatabaseVersion(dv);
    // Epoch 0 is neither marked nor unmarked; any other epoch marks the new version and unmarks
    // the previous one.
    if (getEpochId() != 0L) {
      if (VersionHistory.shouldUseMarking(dv)) {
        dv.mark();
      }
      unmarkDatabaseVersion(prev);
    }
  }

  /**
   * Unmarks the specified database version.
   *
   * @param databaseVersion the database version to unmark
   */
  private void unmarkDatabaseVersion(final IInternalDatabaseVersion databaseVersion) {
    if (VersionHistory.shouldUseMarking(databaseVersion)) {
      databaseVersion.unmark();
    }
  }

  /**
   * Assigns the specified database version to this epoch.
   *
   * @param dv the database version to attach
   * @return the prior database version.
   */
  protected IInternalDatabaseVersion setDatabaseVersion(final IInternalDatabaseVersion dv) {
    // Only a database version from this version's branch, or null, may be attached.
    assert null == dv || getEpoch().getBranch().equals(dv.getEpoch().getBranch()) :
        getEpoch().getBranch() + " != " + dv.getEpoch().getBranch();
    final IInternalDatabaseVersion prev = this.databaseVersion;
    this.databaseVersion = dv;
    return prev;
  }

  public void afterRelease() {
    // Releases the mark this version holds on its database version before dropping the cache.
    unmarkDatabaseVersion(databaseVersion);
    discardCache();
    TechLoggerConstants.MVCC_LOGGER.log(Level.FINE, "Releasing {0}", this);

    getBase().getTelemetryExporter().incrementCounter("cube.epoch.released");
  }

  public void onDiscard() {
    // Detaches the database version without unmarking it; unmarking happens in afterRelease.
    setDatabaseVersion(null);
    TechLoggerConstants.MVCC_LOGGER.log(Level.FINE, "Discarding {0}", this);

    getBase().getTelemetryExporter().incrementCounter("cube.epoch.deleted");
  }

  @Override
  public <ResultT> ResultT execute(final IQuery<ResultT> query) throws QueryException {
    final long startTime = System.nanoTime();
    ResultT result;
    if (query instanceof ITraceableQuery) {
      final ISecurityDetails securityDetails = Registry.create(ISecurityFacade.class)
          .snapshotSecurityDetails();
      final Map<String, String> attributes = new HashMap<>();
      // Collected before the query runs so the span carries cube, epoch and query attributes from
      // the start.
      collectSpanAttributes(query, attributes::put);

      result = Observability.executeWithSpan(
          () -> this.queryManager.execute(query, this),
          securityDetails,
          "Execute synchronous query",
          attributes
      );
    } else {
      result = this.queryManager.execute(query, this);
    }
    // Metrics are sent only when execution returns normally, so the success tag is always true.
    sendQueryMetrics(query, startTime);
    return result;
  }

  private <ResultT> void sendQueryMetrics(final IQuery<ResultT> query, final long startTime) {
    // Nanoseconds are truncated to whole milliseconds, e.g. 2,700,000 ns gives 2 ms.
    final long queryTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
    final Map<String, String> tags = Map.of(
        "type", "cube",
        "subtype", query.getType(),
        "success", "true",
        "cube.name", getId()
    );
    MetricsUtil.sendHistogram("query.time", tags, queryTime);
    MetricsUtil.sendSum("query.hit", tags);
  }

  @Override
  public <ResultT> CompletionStage<ResultT> executeAsync(IQuery<ResultT> query)
      throws QueryException {
    if (query instanceof ITraceableQuery) {
      // The span current at call time is ended too when the future completes, on success or
      // failure.
      final Span previous_span = Span.current();
      final Span span = Observability.getSpanBuilder("Async query executor").startSpan();
      addAttributesToQuerySpan(query, span);
      try (final Scope ignored = span.makeCurrent()) {
        return this.queryManager.executeAsync(query, this)
            .whenComplete((result, throwable) -> {
              if (throwable != null) {
                span.setStatus(StatusCode.ERROR, throwable.getMessage()).recordException(throwable)
                    .end();
                previous_span.end();
                // The failure is rethrown wrapped, so stages chained on the returned future see it
                // as the cause.
                throw new IxdaRoRuntimeException(throwable);
              } else {
                span.end();
                previous_span.end();
              }
            });
      } catch (Throwable t) {
        // Handles failures raised while starting the query; the span is closed here because
        // whenComplete will never run.
        span.setStatus(StatusCode.ERROR, t.getMessage()).recordException(t).end();
        throw t;
      }
    } else {
      logNoSpanCreation(query);
      return this.queryManager.executeAsync(query, this);
    }
  }

  @Override
  public <ResultT> IFutureQueryResult<ResultT> executeAsync(CountedCompleter<?> completer,
      IQuery<ResultT> query) throws QueryException {
    if (query instanceof ITraceableQuery) {
      final Span span = Observability.getSpanBuilder("Async query executor").startSpan();
      addAttributesToQuerySpan(query, span);
      // The span is tied to the completer, so it is ended when the wrapped completer finishes.
      return ObservabilityCompleter.wrap(span, completer,
          spanCompleter -> this.queryManager.executeAsync(spanCompleter, query, this));
    } else {
      logNoSpanCreation(query);
      return this.queryManager.executeAsync(completer, query, this);
    }
  }

  @Override
  public AggregateProviderStatistics getAggregateProviderStatistics(String providerName) {
    IAggregateProviderVersion provider = getAggregateProvider(providerName);
    return new AggregateProviderStatistics(provider.getCardinality(), provider.getType());
  }

  @Override
  public Collection<String> getPartialAggregateProviderNames() {
    return getAggregateProviderHolder()
        .getPartialProvidersMap()
        .keySet()
        .stream()
        .map(IPartialAggregateProvider::getName)
        .toList();
  }

  public int getQueriesTimeLimit() {
    IQueriesTimeLimit queryTimeLimit = IQueriesTimeLimit.getFromContext(getContext());
    // Without a time limit in the context, queries default to 30 seconds.
    return queryTimeLimit != null ? queryTimeLimit.getTimeLimitInSeconds() : 30;
  }

  @Override
  public ILocationConverter getLocationConverter() {
    return this.locationConverter;
  }

  /**
   * Applies the <strong>"squash"</strong> operation for this version and some of its ancestors.
   *
   * @param versionBefore Defines the <b>oldest</b> version to keep, may be {@code null}.
   * @param forcefullyDiscardedVersions Versions between {@code this} and {@code versionBefore},
   *                                    marked as discarded.
   */
  @Override
  public void squash(@Nullable final ActivePivotVersion versionBefore,
      Set<ActivePivotVersion> forcefullyDiscardedVersions) {
    // The rebuild lock of the base is held while squashing the cube.
    final Semaphore lock = base.rebuildLock;
    try {
      // Squashing holds the base rebuild lock so it cannot run alongside a rebuild of the same
      // base.
      lock.acquire();
    } catch (InterruptedException e) {
      throw new IxdaRoRuntimeException(e);
    }
    try {
      // A null versionBefore is passed on as a null cube, giving the cube squash no oldest version
      // to keep.
      ISquashableCubeVersion cubeBefore = versionBefore == null ? null : versionBefore.cube;
      final Set<ISquashableCubeVersion> discardedCubes = new HashSet<>(
          forcefullyDiscardedVersions.size());
      for (final ActivePivotVersion apv : forcefullyDiscardedVersions) {
        // Versions are marked as discarded before their cubes are squashed.
        apv.markAsDiscarded();
        discardedCubes.add(apv.cube);
      }
      cube.squash(cubeBefore, discardedCubes);
    } finally {
      lock.release();
    }
  }

  @Override
  public void markAsDiscarded() {
    this.isDiscarded = true;
  }

  public boolean isDiscarded() {
    return this.isDiscarded;
  }

  public boolean isDistributed() {
    return false;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append(getClass().getSimpleName());
    builder.append(" [id=");
    builder.append(getId());
    builder.append(", epoch=");
    builder.append(this.epoch);
    // The branch is printed only when it differs from the master branch.
    if (!(this.epoch.getBranch().equals(IEpoch.MASTER_BRANCH_NAME))) {
      builder.append(", branch=").append(this.epoch.getBranch());
    }
    builder.append(']');
    return builder.toString();
  }

  /**
   * Field offset used for the volatile read in getDatabaseVersion; the field name must match the
   * declared field.
   */
  private static final long DATABASE_VERSION_OFFSET =
      UnsafeUtil.getFieldOffset(ActivePivotVersion.class, "databaseVersion");

  protected static IInternalDatabaseVersion getDatabaseVersion(ActivePivotVersion version) {
    return (IInternalDatabaseVersion) UnsafeUtil.getObjectVolatile(
        version,
        DATABASE_VERSION_OFFSET);
  }

  @Override
  public Object getStructureEqualityProxy() {
    return this.base;
  }

  @Override
  public void canExecuteQuery() throws AgentException {
    this.base.canExecuteQuery();
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    AMemoryStatistic memoryStatistic = this.cube.getMemoryStatistic(blockIdsCollector);
    Map<String, IStatisticAttribute> attributes = memoryStatistic.getAttributes();
    // putIfAbsent keeps any id, epoch or branch attribute the cube statistic already set.
    attributes.putIfAbsent("id", new StringStatisticAttribute(this.getId()));
    attributes.putIfAbsent("epoch", new LongStatisticAttribute(this.getEpochId()));
    attributes.putIfAbsent("branch", new StringStatisticAttribute(this.getEpoch().getBranch()));
    return memoryStatistic;
  }

  @Override
  public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
    baseConsumer.accept(this.base);
    baseConsumer.accept(getContext());
    ((IInternalCubeVersion) this.cube).registerUnderlyingBases(baseConsumer);
  }

  @Override
  public ActivePivotVersion rewrite(
      final IEpoch newEpoch,
      final IVersionTreeRewriting.IVersionRewriteContext rewriteContext) {
    // The rewritten version is built from the rewritten base and cube but reuses this version's
    // query managers.
    final ActivePivotBase newBase = rewriteContext.getRewrittenBase(this.getBase());
    final IInternalCubeVersion newCube =
        rewriteContext.getRewrittenVersion((IInternalCubeVersion) this.cube);

    return new ActivePivotVersion(
        newEpoch,
        newBase,
        this.queryManager,
        this.continuousQueryManager,
        newCube);
  }

  @Override
  public IMemberPropertyEvaluatorProvider getMemberPropertyEvaluatorProvider() {
    // The matching database is looked up on each call, so a later attachment is picked up.
    return hierarchy -> hierarchy.getMemberPropertyEvaluator(retrieveMatchingDatabase());
  }

  private void collectSpanAttributes(IQuery<?> query, BiConsumer<String, String> tagCollector) {
    tagCollector.accept("cube.name", getId());
    tagCollector.accept(
        "cube.epoch.current", String.valueOf(this.epoch));
    tagCollector.accept("operation", Observability.OperationType.QUERY.name());
    query.collectAdditionalSpanAttributes(tagCollector);
  }

  private <ResultT> void addAttributesToQuerySpan(IQuery<ResultT> query, Span span) {
    final ISecurityDetails securityDetails = Registry.create(ISecurityFacade.class)
        .snapshotSecurityDetails();
    Observability.decorateSpanWithUsername(span, securityDetails);
    collectSpanAttributes(query, span::setAttribute);
  }

  private static <ResultT> void logNoSpanCreation(IQuery<ResultT> query) {
    if (LOGGER.isLoggable(Level.FINE)) {
      LOGGER.fine("The execution of the query " + query + " of type : "
          + query.getType() + "will not be traced");
    }
  }
}
