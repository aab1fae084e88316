package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.CachedAggregatesRetrievalCreator;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl.PartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.QueryContext;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.ARetrievalNode;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl.PlanningGraphInitialPlanner;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IJoinMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ILinearPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ICachedAggregates;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IGraphVisitor;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.column.impl.ChunkedColumn;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A directed acyclic graph of {@link ADependencyNode}, where the dependencies between nodes indicate
 * the order in which aggregates are to be computed to answer a query.
 *
 */
public class PlanningGraph {
  private static final Logger LOGGER = Logger.getLogger(PlanningGraph.class.getName());

  public static final int DEFAULT_CHUNK_SIZE = 64;

  private final AtomicInteger lastNodeId = new AtomicInteger(0);

  protected final ActivePivotAggregatesRetriever retriever;

  /** Identifiers of cleansed locations. */
  private final Dictionary<ILocation> cleansedLocations = new Dictionary<>();

  /** Scopes of cleansed locations. */
  private final IColumn<IScopeLocation> scopeLocations =
      new ChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

  // actual Data
  protected final RootNode superRoot;
  /** Map of all leaf nodes, or nodes whose dependencies have been fully retrieved */
  protected final Map<IDependencyKey, ADependencyNode> leafNodes = new HashMap<>();
  /** Map of all inner nodes */
  protected final Map<IDependencyKey, ADependencyNode> intermediateNodes = new HashMap<>();

  protected final IAggregatesCache<ICachedAggregates> aggregatesCache;
  protected final QueryContext queryContext;

  protected Map<String, IAnalysisAggregationProcedure<?>> measureToProcedureMapping;

  @Getter private final QueryConfiguration configuration;

  public PlanningGraph(
      ActivePivotAggregatesRetriever retriever,
      QueryConfiguration configuration,
      IAggregatesCache<ICachedAggregates> aggregatesCache,
      QueryContext queryContext) {
    this.retriever = retriever;
    this.aggregatesCache = aggregatesCache;
    this.queryContext = queryContext;
    this.configuration = configuration;
    this.superRoot = RootNode.superRoot(generateIdForNewNode());
  }

  public static PlanningGraphBuilder builder(ActivePivotAggregatesRetriever retriever) {
    return new PlanningGraphBuilder(retriever);
  }

  /**
   * Generate an ID for a new node.
   *
   * @return new id to assign to the new node
   */
  public int generateIdForNewNode() {
    return this.lastNodeId.getAndIncrement();
  }

  /**
   * Ids come from a counter starting at 0 and are never reused, so this bounds node ids even after
   * nodes are removed. The super-root takes id 0 at construction.
   */
  public int getGraphSizeUpperBound() {
    return this.lastNodeId.get();
  }

  /**
   * @return root nodes of the graph. From there the top nodes can be traversed recursively
   */
  public Collection<ADependencyNode> getRoots() {
    return this.superRoot.getChildren();
  }

  public ActivePivotAggregatesRetriever getRetriever() {
    return retriever;
  }

  /**
   * @return all the leaf nodes of the graph, keyed by their results' description.
   */
  public Map<IDependencyKey, ADependencyNode> getLeafNodes() {
    return leafNodes;
  }

  /**
   * @return all non-leaf nodes, keyed by their results' description.
   */
  public Map<IDependencyKey, ADependencyNode> getIntermediateNodes() {
    return intermediateNodes;
  }

  /**
   * Get the scope for a given scope location.
   *
   * @param locationIndex an index from this graph
   * @return its corresponding scope
   */
  public IScopeLocation getScopeLocation(int locationIndex) {
    return this.scopeLocations.read(locationIndex);
  }

  /**
   * Checks whether a given node of the graph is only a result or if it can be used for another
   * computation.
   *
   * @param node node to check
   * @return <code>true</code> if the node is only a result, <code>false</code> otherwise
   */
  public boolean isTopNode(ADependencyNode node) {
    // The lookup is by key only, so the assertion passes for any node whose key is stored, even if
    // the stored node is a different object.
    assert this.getNode(node.getDependencyKey(), ADependencyNode.class) != null
            : "Node " + node + " does not belong to this graph " + this;
    return node.isTopLevel();
  }

  // Node creation methods -------------------------------------------------------------------------

  // Purely planning nodes

  /**
   * Map a nominal location to a standard cleansed one.
   *
   * @param location Location to translate
   * @param hierarchiesToClean indices of the hierarchies to clean, or {@code null} to clean all of
   *     them
   * @return The scope location of the cleansed location.
   */
  protected IScopeLocation mapAndGetStandardLocation(
      ILocation location, @Nullable Set<Integer> hierarchiesToClean) {
    final ILocation underlyingLocation =
        InternalLocationUtil.cleanseLocation(
            location,
            retriever.getHierarchicalMapping(),
            true,
            hierarchiesToClean == null ? i -> true : hierarchiesToClean::contains,
            false);
    final int locationIndex = mapLocation(underlyingLocation);
    // A negative index means the cleansed location could not be mapped to a scope, and no scope
    // can be returned for it.
    if (locationIndex < 0) {
      throw new IllegalStateException(
          "Invalid underlying location from aggregation node " + underlyingLocation);
    }
    return getScopeLocation(locationIndex);
  }

  /**
   * Adds a new root node to the graph.
   *
   * @param retrieval retrieval to add
   * @return the root node
   */
  public RootNode addRootNode(IAggregatesRetrievalDescription retrieval) {
    RootNode root = RootNode.rootFor(retrieval.getMeasures(), this.generateIdForNewNode());
    this.superRoot.addDependency(root);
    return root;
  }

  /**
   * Create a node which can hold the dependencies who are required both to deal with a primitive
   * measures or a levelwise post processor.
   *
   * @return Planning node
   */
  public PrimitiveAggregationNode.AggregationPlanningNode createAggregationPlanningNode() {
    return new PrimitiveAggregationNode.AggregationPlanningNode(this.generateIdForNewNode());
  }

  /**
   * Maps the provided cleansed {@link ILocation} into an integer that identifies it, and
   * associates it to its scope (using {@link #scopeLocations}), which stores the mapping from the
   * identifier to the location.
   *
   * @param location Location to map
   * @return A value that identifies that location, specific to this {@link PlanningGraph} instance
   */
  public int mapLocation(final ILocation location) {
    return ActivePivotAggregatesRetriever.mapLocation(
        location, retriever.getLocationsToScope(), cleansedLocations, scopeLocations, retriever.getHierarchicalMapping());
  }

  // Leaf Node creation methods -------------------------------------------------------------------------
  /**
   * Retrieve or create a {@link DatabaseNode} for a given {@link DatabasePrefetchRequest}.
   *
   * <p>Use {@link #updateDatabaseNode(DatabaseNode, DatabasePrefetchRequest)} each time prefetch
   * has been called again to update the measures the prefetch must retrieve.
   *
   * @param databaseRequest The database request that must be accessed first, in order to know
   *     whether the requested aggregates could be fed with the values of a prefetch.
   * @return The existing or new {@link DatabaseNode} for this request.
   */
  public DatabaseNode getOrCreateDatabaseNode(DatabasePrefetchRequest databaseRequest) {
    // Requests that produce the same key share one node. Callers must then merge their measures
    // with updateDatabaseNode.
    IDependencyKey key = DatabaseNode.createKey(databaseRequest);
    return (DatabaseNode) leafNodes.computeIfAbsent(
            key, k -> new DatabaseNode(databaseRequest, this.generateIdForNewNode()));
  }

  /**
   * Updates an existing {@link DatabaseNode} (obtained from
   * {@link #getOrCreateDatabaseNode(DatabasePrefetchRequest)}) with new information from the
   * {@link DatabasePrefetchRequest#measures}.
   *
   * @param databaseNode Existing node to update.
   * @param request The {@link DatabasePrefetchRequest} coming from the procedure using the node.
   */
  public void updateDatabaseNode(final DatabaseNode databaseNode, final DatabasePrefetchRequest request) {
    // The measures are merged into the shared request, and the compiled query is rebuilt so it
    // reads the added measures too.
    databaseNode.request.measures.addAll(request.measures);
    // Update the database request as we continue to collect data in the database for this node.
    databaseNode.updateCompiledQuery(retriever.getActivePivot().retrieveMatchingDatabase().getQueryManager());
  }

  /** @return a leaf node that only triggers computation for pre-processed measures. */
  public EmptyNode getOrCreateEmptyNode(IScopeLocation location, ICubeFilter filter, IMeasureMember measure) {
    int locationIndex = mapLocation(location);
    EmptyDependencyKey key = new EmptyDependencyKey(locationIndex, filter);

    EmptyNode node =
        (EmptyNode) this.leafNodes.computeIfAbsent(
                key, k -> new EmptyNode(location, locationIndex, filter, this.generateIdForNewNode()));
    // Measures accumulate on a shared node, so repeated calls with the same location and filter
    // widen what that one node computes.
    node.measures.add(measure);
    return node;
  }

  /**
   * @return a leaf node that only triggers computation for pre-processed measures on database.
   *     <p>See {@link EmptyDatabaseNode}.
   */
  public ADependencyNode getOrCreateEmptyDatabaseNode(final IJoinMeasure measure) {
    // The key is always the same.
    final EmptyDatabaseDependencyKey key = EmptyDatabaseNode.KEY_INSTANCE;
    final EmptyDatabaseNode node =
        (EmptyDatabaseNode)
            this.leafNodes.computeIfAbsent(key, k -> new EmptyDatabaseNode(this.generateIdForNewNode()));
    node.measures.add(measure);
    return node;
  }

  // Intermediate node creation
  // Non-aggregation post-processor nodes ------------------------------------

  /**
   * Creates a post-processor node and its dependencies.
   *
   * @param parent parent of the node to create
   * @param location the location of the node to create
   * @param filter the filter of the node to create
   * @param measure the underlying measure of the node to create
   * @param postProcessor the post-processor of the node to create
   * @param measuresProvider the provider of measures of the node to create
   * @param prefetcherPlanner the planner of prefetchers
   */
  public PpNode createPpNode(
      ADependencyNode parent,
      IScopeLocation location,
      ICubeFilter filter,
      IPostProcessedMeasure measure,
      IPostProcessor postProcessor,
      IMeasuresProvider measuresProvider,
      PlanningGraphInitialPlanner.PrefetcherPlanner prefetcherPlanner) {
    // The cache is consulted only for nodes directly under a root. Deeper post-processor nodes are
    // always planned in full and may be converted to cached nodes later.
    if (this.getRoots().contains(parent)) {
      int locationIndex = mapLocation(location);
      ICachedAggregates cachedAggregates = getCachedAggregates(location, measure, filter);
      if (cachedAggregates != null) {
        // If the cache hit, there is no need to build the full subtree
        CachedPpNode node =
            new CachedPpNode(
                location,
                locationIndex,
                measure,
                postProcessor,
                measuresProvider,
                filter,
                cachedAggregates,
                this.generateIdForNewNode());
        // A cache hit becomes a leaf with no children, so none of the post-processor's
        // dependencies are planned.
        this.leafNodes.put(node.getDependencyKey(), node);
        return node;
      }
    }
    PpNode node = doCreatePpNode(location, filter, measure, postProcessor, measuresProvider);
    IDependencyKey key = node.getDependencyKey();

    // Registered as an intermediate node until its dependencies are planned
    this.intermediateNodes.put(key, node);

    prefetcherPlanner.plan(node, postProcessor);

    // Only a node that ends up with no children is moved to the leaf map. visitFromLeaves starts
    // only from leaves without children.
    if (node.children.isEmpty()) {
      // no dependency => move the node to the leaf nodes
      this.updateNode(node, node, this.intermediateNodes, this.leafNodes);
    }
    return node;
  }

  /**
   * Overridable method to instantiate a PpNode.
   *
   * @param scope scope
   * @param filter filter
   * @param measure measure
   * @param postProcessor post processor
   * @param measuresProvider measures provider
   * @return a new PpNode.
   */
  protected PpNode doCreatePpNode(
      IScopeLocation scope,
      ICubeFilter filter,
      IPostProcessedMeasure measure,
      IPostProcessor postProcessor,
      IMeasuresProvider measuresProvider) {
    int locationIndex = mapLocation(scope);
    return new PpNode(
        scope,
        locationIndex,
        filter,
        measure,
        postProcessor,
        measuresProvider,
        this.generateIdForNewNode());
  }

  /**
   * Returns the aggregates with the given identifiers.
   *
   * @param location the location of the node we want the aggregates of
   * @param measure the measure of the node we want the aggregates of
   * @param filter the filter of the node we want the aggregates of
   * @return the aggregates with the given identifiers or <code>null</code> if no valid aggregates
   *     are found.
   */
  public ICachedAggregates getCachedAggregates(
      IScopeLocation location, IMeasureMember measure, ICubeFilter filter) {
    IAggregatesCache<ICachedAggregates> cache = this.aggregatesCache;
    if (cache != null) {
      // The read lock is held across the discarded check, key creation and lookup, so a concurrent
      // discard cannot interleave. It is released on every path, including the return from inside
      // the switch.
      cache.acquireReadLock();
      try {
        if (!cache.isDiscarded()) {
          IAggregatesCache.IAggregatesCacheKey key =
              cache.createCacheKey(
                  location, measure, filter, this.retriever.getContextValues(), this.queryContext);
          ICachedAggregates cachedObject = cache.getValue(key);
          return switch (CachedAggregatesRetrievalCreator.getStatus(this.queryContext, cachedObject)) {
            // A value produced earlier by this same query is not reused; returning null makes the
            // caller compute the aggregate normally.
            case SAME_QUERY -> {
              LOGGER.log(
                  Level.FINE,
                  "The aggregate for measure {0} and location {1} is being computed multiple times in the same query",
                  new Object[] {key.getMeasure().getName(), key.getLocation()});
              yield null;
            }
            case INVALID -> null;
            // Any other status returns the cached value, which may itself be null when the key is
            // absent.
            default -> cachedObject;
          };
        }
      } finally {
        cache.releaseReadLock();
      }
    }
    return null;
  }

  /**
   * Either creates a new PrimitiveNode to be aggregated later on, or updates an existing one by
   * adding a new measure to it.
   *
   * @param location The location in the main queried store we want to access this measure at
   * @param measure The measure to add to this node
   * @param filter The filter to set on the underlying store field when reading
   * @return a new or existing node that contains the described aggregates to be retrieved
   */
  public PrimitiveNode getOrCreatePrimitiveNode(
      IScopeLocation location, ICubeFilter filter, IMeasureMember measure) {
    DependencyKey key = new PrimitiveDependencyKey(mapLocation(location), filter);
    PrimitiveNode node =
        (PrimitiveNode)
            this.getLeafNodes().computeIfAbsent(key, k -> createPrimitiveNode(location, filter));
    // A null measure creates or returns the node without adding anything.
    if (measure != null) {
      node.getMeasures().add(measure);
    }
    return node;
  }

  /**
   * Overridable method to instantiate a PrimitiveNode.
   *
   * @param location location
   * @param filter filter
   * @return a new PrimitiveNode.
   */
  public PrimitiveNode createPrimitiveNode(IScopeLocation location, ICubeFilter filter) {
    final int locId = mapLocation(location);
    return new PrimitiveNode(
        location,
        locId,
        filter,
        InternalLocationUtil.hasAnalysisLevelCoordinates(
                location.getCleansedLocation(), location.getHierarchicalMapping()),
        this.generateIdForNewNode());
  }

  /**
   * Replace a set of primitive nodes from partitioned stores with one unsharded primitive node.
   *
   * @param primitiveNode The primitive node from a partitioned store
   * @param partialProviders The partial aggregate providers that would be unsharded
   * @return A new unsharded node instantiated if needed
   */
  public UnshardedPrimitiveNode getOrCreateUnshardedPrimitiveNode(
      final PrimitiveNode primitiveNode,
      final java.util.Collection<IPartialAggregateProviderVersion> partialProviders) {
    final DependencyKey key =
        new UnshardedPrimitiveDependencyKey(
            primitiveNode.getLocationIndex(), primitiveNode.getFilter());
    // The unsharded node is stored among intermediate nodes because it depends on one sharded node
    // per partial provider. A second call for the same location and filter reuses it and attaches
    // no new shards.
    if (this.getIntermediateNodes().containsKey(key)) {
      return (UnshardedPrimitiveNode) this.getIntermediateNodes().get(key);
    }
    // We didn't have this one already, we need to insert it
    final UnshardedPrimitiveNode mergedNode =
        convertToUnshardedPrimitiveNode(primitiveNode, partialProviders);
    getIntermediateNodes().put(key, mergedNode);
    return mergedNode;
  }

  /**
   * Transform a {@link PrimitiveNode} into an {@link UnshardedPrimitiveNode} with its sharded
   * primitive node dependencies.
   *
   * @param primitiveNode The primitive node to transform
   * @param partialProviders The partial providers we will want to retrieve the partitioning
   *     directly from
   * @return An unsharded primitive node with dependencies to one {@link ShardedPrimitiveNode} for
   *     each partition
   */
  public UnshardedPrimitiveNode convertToUnshardedPrimitiveNode(
          final PrimitiveNode primitiveNode,
          final java.util.Collection<IPartialAggregateProviderVersion> partialProviders) {
    final UnshardedPrimitiveNode mergedNode =
        new UnshardedPrimitiveNode(
            primitiveNode.getScopeLocation(),
            primitiveNode.getLocationIndex(),
            primitiveNode.getFilter(),
            this.generateIdForNewNode());

    // The merged node takes the place of the primitive node for its parents
    updateNode(primitiveNode, mergedNode);
    // Detaches the primitive node from the graph. The sharded nodes built below still read its
    // location, filter and measures from the node object itself.
    replaceParentsAndChildren(primitiveNode, mergedNode);

    for (final IPartialAggregateProviderVersion provider : partialProviders) {
      final ShardedPrimitiveNode shardedNode =
          getOrCreateShardedPrimitiveNode(primitiveNode, provider);
      mergedNode.addDependency(shardedNode);
    }
    return mergedNode;
  }

  /**
   * Returns a new primitive node that correspond to the same parameters except for its relationship
   * with a partial provider.
   *
   * @param primitiveNode The primitive node to shard from the provider
   * @param partialProvider The partitioned provider used to shard the node.
   * @return A new sharded primitive node instantiated if needed
   */
  public ShardedPrimitiveNode getOrCreateShardedPrimitiveNode(
      final PrimitiveNode primitiveNode, final IPartialAggregateProviderVersion partialProvider) {
    final PartialAggregateProviderVersion partialProviderVersion =
        (PartialAggregateProviderVersion) partialProvider;
    // Sharded nodes are told apart by provider name on top of location and filter. Two providers
    // with the same name would therefore share one sharded node.
    final DependencyKey key =
        new ShardedPrimitiveDependencyKey(
            primitiveNode.getLocationIndex(), primitiveNode.getFilter(), partialProviderVersion.getName());
    return (ShardedPrimitiveNode)
        this.getLeafNodes()
            .computeIfAbsent(key, k -> createShardedPrimitiveNode(primitiveNode, partialProviderVersion));
  }

  /**
   * Create a node computing a {@link PrimitiveNode} for a specific partition of its value.
   *
   * @param primitiveNode Base primitive node
   * @param partialProvider Partitioning in use
   * @return A node with the needed partitioning to correctly compute the initial primitive node
   */
  public ShardedPrimitiveNode createShardedPrimitiveNode(
          final PrimitiveNode primitiveNode,
          final PartialAggregateProviderVersion partialProvider) {
    return new ShardedPrimitiveNode(primitiveNode, this.generateIdForNewNode(), partialProvider);
  }

  /**
   * Either creates a new PrimitiveAggregationNode to be aggregated later on, or updates an existing
   * one by adding a new measure to it.
   *
   * @param planLocation The location we want to access this measure at
   * @param measure The measure to add to this nodes
   * @return a new or existing node that contains the described aggregates to be retrieved
   */
  public PrimitiveAggregationNode getOrCreatePrimitiveAggregationNode(
      final IScopeLocation planLocation, final ICubeFilter filter, final IMeasureMember measure) {
    final IDependencyKey key =
        new PrimitiveAggregationDependencyKey(mapLocation(planLocation), filter);
    final PrimitiveAggregationNode node =
        (PrimitiveAggregationNode)
            this.intermediateNodes.computeIfAbsent(
                key, k -> this.createPrimitiveAggregationNode(planLocation, filter));
    // A null measure creates or returns the node without adding anything. Unlike primitive nodes,
    // these are held among intermediate nodes.
    if (measure != null) {
      node.measures.add(measure);
    }
    return node;
  }

  /**
   * Create a new {@link PrimitiveAggregationNode}.
   *
   * @param planLocation location
   * @param filter filter
   * @return a new node of type {@link PrimitiveAggregationNode}
   */
  protected PrimitiveAggregationNode createPrimitiveAggregationNode(
          final IScopeLocation planLocation, final ICubeFilter filter) {
    final IInternalHierarchicalMapping hierarchicalMapping = this.retriever.getHierarchicalMapping();
    // The partition levels are derived from the range coordinates of the plan location under the
    // retriever's hierarchical mapping.
    final int[] rangeLevels =
        LocationUtil.computeRangeCoordsForMapping(planLocation, hierarchicalMapping);
    final java.util.Collection<ILevelInfo> partLevels =
        Arrays.stream(rangeLevels)
            .mapToObj(hierarchicalMapping::getLevelInfo)
            .toList();
    return new PrimitiveAggregationNode(
        planLocation,
        this.mapLocation(planLocation),
        filter,
        InternalLocationUtil.hasAnalysisLevelCoordinates(
            planLocation.getCleansedLocation(), planLocation.getHierarchicalMapping()),
        partLevels,
        this.generateIdForNewNode());
  }

  /**
   * Returns the current map from measures to analysis aggregation procedure.
   *
   * <p>This map is lazily built and cached.
   *
   * @return the map of measure name associated with a {@link IAnalysisAggregationProcedure}
   */
  public Map<String, IAnalysisAggregationProcedure<?>> getMeasureProcedureMapping() {
    Map<String, IAnalysisAggregationProcedure<?>> mapping = this.measureToProcedureMapping;
    if (mapping == null) {
      // not thread-safe: the mapping may be computed multiple times.
      final java.util.Collection<IAnalysisAggregationProcedure<?>> procedures =
          this.retriever.getActivePivot().getAnalysisAggregationProcedures();
      // With no procedures, a shared immutable empty map is cached, so later callers must not try
      // to add to it.
      if (procedures.isEmpty()) {
        mapping = Collections.emptyMap();
      } else {
        mapping = new HashMap<>();
        for (final IAnalysisAggregationProcedure<?> procedure : procedures) {
          for (final IJoinMeasureDescription description :
              procedure.getDescription().getJoinMeasures()) {
            mapping.put(description.getName(), procedure);
          }
        }
      }
      this.measureToProcedureMapping = mapping;
    }
    return mapping;
  }

  /**
   * Get a set of requests to compute this measure joining the base store.
   *
   * @param procedure the procedure to compute the measure.
   * @param prefetchLocation the location to fetch from the database.
   * @param filter the filters to use for the query.
   * @param joinMeasures the measures that should be added to the "main" request.
   * @return the database requests of the procedure, keyed by name.
   */
  public Map<String, DatabasePrefetchRequest> getDatabasePrefetches(
      final IAnalysisAggregationProcedure<?> procedure,
      final ILocation prefetchLocation,
      final AllFilters filter,
      final java.util.Set<IJoinMeasure> joinMeasures) {
    Map<String, DatabasePrefetchRequest> requestMap =
        procedure.getDatabasePrefetches(prefetchLocation, filter.getSecurityAndFilter());

    // With no join measures, the procedure's map is returned as is, and may be null.
    if (joinMeasures.isEmpty()) {
      return requestMap;
    }

    // Join measures are fetched by the "main" request.
    final DatabasePrefetchRequest prefetchForJoinMeasures =
        requestMap != null ? requestMap.get("main") : null;

    if (prefetchForJoinMeasures == null) {
      throw new IllegalStateException(
          procedure + " should have returned a " + DatabasePrefetchRequest.class.getSimpleName());
    }

    // All join measures must target the main request's base store, because they are appended to
    // that single request.
    assert joinMeasures.stream()
            .map(IJoinMeasure::getStore)
            .distinct()
            .allMatch(store -> store.equals(prefetchForJoinMeasures.baseStore))
        : joinMeasures;

    // Copies the map before replacing "main", so the map returned by the procedure itself is left
    // unmodified.
    requestMap = new HashMap<>(requestMap);

    requestMap.put(
        "main",
        prefetchForJoinMeasures.toBuilder().addMeasures(joinMeasures).build());
    return requestMap;
  }

  /**
   * Merges two nodes created for the same location and filters into one.
   *
   * <p>All dependents of the basicNode will become dependent of the aggregationNode, then the
   * basicNode is removed.
   *
   * @param basicNode PrimitiveNode to aggregate.
   * @param aggregationNode PrimitiveAggregationNode to aggregate.
   */
  public void mergeNodesIfNeeded(PrimitiveNode basicNode, PrimitiveAggregationNode aggregationNode) {
    // Transfer measures from basic aggregation node to new node
    aggregationNode.measures.addAll(basicNode.measures);
    // Measures are added both to the aggregation node and to its retrieval node, so the retrieval
    // fetches everything the basic node used to provide.
    aggregationNode.getRetrievalNode().measures.addAll(basicNode.measures);

    // Copies the parents because rewiring changes basicNode.parents while iterating. A parent that
    // is the aggregation node itself is skipped, so it never becomes its own dependency.
    final List<ADependencyNode> parents = new ArrayList<>(basicNode.parents);
    // First, update for all others:
    parents.forEach(
        parent -> {
          if (parent != aggregationNode) {
            parent.addDependency(aggregationNode);
            parent.removeDependency(basicNode);
          }
        });
    // Second, remove the basic node if it no longer belongs to the graph.
    if (!basicNode.belongsToGraph()) {
      basicNode.recursivelyRemoveFromGraph(this);
    }
  }

  /**
   * Checks if range sharing can be used to compute the given node.
   *
   * @param node Node to check
   * @return <code>true</code>
   */
  public boolean canUseRangeSharing(final PrimitiveNode node) {
    return true;
  }

  /**
   * Checks if range sharing can be used to compute the given node.
   *
   * @param node Node to check
   * @return <code>true</code>
   */
  public boolean canUseRangeSharing(final PpNode node) {
    return true;
  }

  public boolean canBeRangeSharedFrom(final PrimitiveNode node) {
    return node.analysisCoords
        != InternalLocationUtil.HasAnalysisLevelCoordinatesResult.DEEP;
  }

  public boolean canBeRangeSharedFrom(final PpNode node) {
    final IPostProcessor postProcessor = node.getPostProcessor();
    final var location = node.getScopeLocation();
    // Only linear post-processors at locations with no analysis-level coordinates can be computed
    // from covering locations.
    return postProcessor instanceof ILinearPostProcessor
        && InternalLocationUtil.hasAnalysisLevelCoordinates(location, location.getHierarchicalMapping())
            == InternalLocationUtil.HasAnalysisLevelCoordinatesResult.NO;
  }

  /**
   * Convert the provided {@link PpNode} into a {@link SharingPpNode} that can compute it from the
   * provided node. The original node will then disappear from the execution graph.
   *
   * @param ppNode PpNode to convert
   * @param coveringLocations Nodes from which to populate the sharing node's children.
   * @return the converted PpNode, or null if no node has been created.
   */
  public SharingPpNode convertToRangeSharing(
      final PpNode ppNode, Collection<? extends IScopeLocation> coveringLocations) {
    // The sharing node already has an id when conversion fails, so failed conversions still raise
    // the graph size upper bound.
    final SharingPpNode sharingPpNode = new SharingPpNode(ppNode, this.generateIdForNewNode());

    final boolean converted =
        convertToRangeSharing(
            ppNode,
            sharingPpNode,
            coveringLocations,
            loc -> {
              return this.getPostProcessorNode(
                  mapLocation(loc),
                  ppNode.getFilter(),
                  ppNode.measure,
                  ppNode.measuresProvider);
            });

    return converted ? sharingPpNode : null;
  }

  /**
   * Convert a {@link PrimitiveNode} to another node that depends on it to be computed, using range
   * sharing. The original node will then disappear from the execution graph.
   *
   * @param node node to convert
   * @param coveringLocations locations of the primitive nodes that may cover the node
   * @return new node or null if no node has been created.
   */
  public SharingPrimitiveNode convertToRangeSharing(
      final PrimitiveNode node,
      final java.util.Collection<? extends IScopeLocation> coveringLocations) {
    final IInternalHierarchicalMapping hierarchicalMapping = this.retriever.getHierarchicalMapping();
    final int[] rangeLevels =
        LocationUtil.computeRangeCoordsForMapping(node.getScopeLocation(), hierarchicalMapping);
    final java.util.Collection<ILevelInfo> partLevels =
        Arrays.stream(rangeLevels)
            .mapToObj(hierarchicalMapping::getLevelInfo)
            .toList();
    final SharingPrimitiveNode sharingNode =
        new SharingPrimitiveNode(node, partLevels, this.generateIdForNewNode());

    final boolean converted =
        this.convertToRangeSharing(
            node,
            sharingNode,
            coveringLocations,
            (loc) -> {
              PrimitiveNode n =
                  this.getPrimitiveNode(mapLocation(loc), node.getFilter(), node.measures);
              // A covering primitive node must already hold every measure of the node being
              // converted. It must also not have deep analysis-level coordinates, which
              // canBeRangeSharedFrom rejects.
              return n != null && this.canBeRangeSharedFrom(n) ? n : null;
            });
    return converted ? sharingNode : null;
  }

  /**
   * Convert a node to another node that can use the retrieval node, using range sharing. The
   * original node will then disappear from the execution graph.
   *
   * @param <NodeT> ARetrievalNode subtype
   * @param node the input node (used to give the resulting sharing node the same parents)
   * @param sharingNode sharing node replacing the input node
   * @param coveringLocations Nodes from which to populate the sharing node's children.
   * @param nodeProvider function to obtain an existing covering node from a covering location.
   * @return <code>true</code> if the node has been converted, <code>false</code> otherwise.
   */
  protected <NodeT extends ARetrievalNode> boolean convertToRangeSharing(
      NodeT node,
      NodeT sharingNode,
      java.util.Collection<? extends IScopeLocation> coveringLocations,
      Function<IScopeLocation, NodeT> nodeProvider) {
    // Locations for which the provider returns null are skipped. The conversion happens only if at
    // least one covering node exists; otherwise the original node stays and the sharing node is
    // discarded unattached.
    boolean isCovered = false;
    for (IScopeLocation coveringLoc : coveringLocations) {
      NodeT coveringNode = nodeProvider.apply(coveringLoc);
      if (coveringNode != null) {
        isCovered = true;
        sharingNode.addDependency(coveringNode);
      }
    }
    if (!isCovered) {
      return false;
    }
    assert !sharingNode.children.isEmpty();

    // Transfer all parents and children from the original node
    updateNode(node, sharingNode);
    replaceParentsAndChildren(node, sharingNode);

    return true;
  }

  /**
   * Replace the given post processor node with a cached one
   *
   * @param node pp node to replace
   * @param cacheEntry cached aggregates to use
   * @return the CachedPpNode that replaces the original node.
   */
  public CachedPpNode convertToCache(final PpNode node, final ICachedAggregates cacheEntry) {
    final CachedPpNode cachedNode =
        new CachedPpNode(
            node.getScopeLocation(),
            node.getLocationIndex(),
            node.measure,
            node.postProcessor,
            node.measuresProvider,
            node.getFilter(),
            cacheEntry,
            this.generateIdForNewNode());
    updateNode(node, cachedNode);
    replaceParentsAndChildren(node, cachedNode);
    return cachedNode;
  }

  /**
   * Replace the given primitive aggregation node with a cached one
   *
   * @param node node to replace
   * @param entries cached entries to use
   * @return the CachedPrimitiveAggregationNode that replaces the original node.
   */
  public CachedPrimitiveAggregationNode convertToCache(
      PrimitiveAggregationNode node, Map<IMeasureMember, ICachedAggregates> entries) {
    final CachedPrimitiveAggregationNode cachedNode =
        new CachedPrimitiveAggregationNode(node, entries, this.generateIdForNewNode());
    updateNode(node, cachedNode);
    replaceParentsAndChildren(node, cachedNode);
    return cachedNode;
  }

  /**
   * Replace the given {@link PrimitiveNode} with a {@link CachedPrimitiveNode}.
   *
   * @param node node to replace
   * @param entries measure to cached aggregates map
   * @return the CachedPrimitiveNode that replaces the original node.
   */
  public CachedPrimitiveNode convertToCache(
      final PrimitiveNode node, final Map<IMeasureMember, ICachedAggregates> entries) {
    final CachedPrimitiveNode cachedNode =
        new CachedPrimitiveNode(node, entries, this.generateIdForNewNode());
    updateNode(node, cachedNode);
    replaceParentsAndChildren(node, cachedNode);
    return cachedNode;
  }

  /**
   * Re-wire all parents of a node to its replacement, and removes it from the graph. When the method
   * returns, the original node is detached.
   *
   * @param originalNode Node to drop
   * @param replacingNode Node that will replace the original node
   */
  protected void replaceParentsAndChildren(
      final ADependencyNode originalNode, final ADependencyNode replacingNode) {
    // Transfer all parents from the original node
    final Collection<ADependencyNode> initialParents = new ArrayList<>(originalNode.parents);
    // Iterates over a copy because addDependency and removeDependency change originalNode.parents
    // during the loop. Adding the replacement before removing the original keeps each parent
    // linked to one of the two at every step.
    for (final ADependencyNode parent : initialParents) {
      // Make the parent depend on the replacing node
      parent.addDependency(replacingNode);
      // Remove it from the children of the parent node
      parent.removeDependency(originalNode);
    }
    // Runs only after every parent has been rewired, so the original node has no parents left when
    // it is removed along with its now-unreferenced dependencies.
    originalNode.recursivelyRemoveFromGraph(this);
  }

  // Access to generic node of the graph
  /**
   * Retrieves a node corresponding to the given identifier.
   *
   * @param key Identifier to search for
   * @param nodeClass Class of the expected node
   * @return the corresponding node, or null if none exists
   * @throws IllegalStateException if a node which is not of the requested class matches the key
   * @param <N> Class of the expected node
   */
  @SuppressWarnings("unchecked")
  public <N> N getNode(final IDependencyKey key, final Class<? extends N> nodeClass)
      throws IllegalStateException {
    final Map<IDependencyKey, ADependencyNode> first;
    final Map<IDependencyKey, ADependencyNode> second;
    // Probes the smaller map first, so a key absent from that map costs one lookup in each. Leaf
    // and intermediate maps are expected to be disjoint, so the order only affects cost, not which
    // node is returned.
    if (this.leafNodes.size() < this.intermediateNodes.size()) {
      first = this.leafNodes;
      second = this.intermediateNodes;
    } else {
      first = this.intermediateNodes;
      second = this.leafNodes;
    }

    ADependencyNode node;
    if ((node = first.get(key)) == null) {
      node = second.get(key);
    }

    if (node != null && !nodeClass.isInstance(node)) {
      throw new IllegalStateException(
          "Incompatible node type stored with the key: " + key + ", node: " + node);
    }

    return (N) node;
  }

  /**
   * Retrieves a node corresponding to the given identifier.
   *
   * @param key Identifier to search for
   * @param nodeClass Class of the expected node
   * @return the corresponding node, or null if none exists
   * @throws IllegalStateException if a node which is not of the requested class matches the key
   * @param <N> Class of the expected node
   */
  @SuppressWarnings("unchecked")
  public <N> N getNode(
      final IDependencyKey key,
      final Map<? extends IDependencyKey, ? extends ADependencyNode> container,
      final Class<? extends N> nodeClass)
      throws IllegalStateException {

    final ADependencyNode node = container.get(key);

    if (node != null && !nodeClass.isInstance(node)) {
      throw new IllegalStateException("Incompatible node type stored with the key: " + node);
    }

    return (N) node;
  }

  /**
   * Retrieves the key corresponding to the node with the given identifier.
   *
   * @param nodeIdentifier node identifier
   * @return the key of the node with the given identifier.
   */
  IDependencyKey getNodeKey(int nodeIdentifier) throws IllegalStateException {
    return Stream.concat(
            this.getLeafNodes().values().stream(),
            Stream.concat(this.getIntermediateNodes().values().stream(), this.getRoots().stream()))
        .filter(node -> node.getNodeIdentifier() == nodeIdentifier)
        .map(ADependencyNode::getDependencyKey)
        .findFirst()
        .orElseThrow(
            () ->
                new IllegalStateException(
                    "Trying to retrieve a node by its identifier, but no node of the planning graph has such an"
                        + " identifier."));
  }

  /**
   * @param locationIndex the index of the location to aggregate
   * @param filter filters to apply
   * @return The {@link EmptyNode} for the given location and filter, or null if it does not exist
   * @throws IllegalStateException if an incompatible node exists in the graph with the same
   *     identifier
   */
  public EmptyNode getEmptyNode(final int locationIndex, final ICubeFilter filter)
      throws IllegalStateException {
    return this.getNode(new EmptyDependencyKey(locationIndex, filter), this.leafNodes, EmptyNode.class);
  }

  /**
   * @param locationIndex location to aggregate
   * @param filter filters to apply
   * @param measure the measure to aggregate
   * @param measuresProvider the postProcessor used to aggregate
   * @return The {@link PpNode} for the just described node, or null if it does not exist
   * @throws IllegalStateException if an incompatible node exists in the graph with the same
   *     identifier
   */
  public PpNode getPostProcessorNode(
      final int locationIndex,
      final ICubeFilter filter,
      final IPostProcessedMeasure measure,
      final IMeasuresProvider measuresProvider)
      throws IllegalArgumentException {
    final PpDependencyKey key =
        new PpDependencyKey(locationIndex, filter, measure, measuresProvider);
    return this.getNode(key, PpNode.class);
  }

  /**
   * @param locationIndex the index of the location to aggregate
   * @param filter filters to apply
   * @param measures the measures to aggregate
   * @return The {@link PrimitiveNode} aggregating the given location, or null if it does not exist
   * @throws IllegalStateException if an incompatible node exists in the graph with the same
   *     identifier
   */
  protected PrimitiveNode getPrimitiveNode(
          final int locationIndex,
          final ICubeFilter filter,
          final Collection<? extends IMeasureMember> measures) {
    PrimitiveDependencyKey key = new PrimitiveDependencyKey(locationIndex, filter);
    final PrimitiveNode node = this.getNode(key, PrimitiveNode.class);
    // A primitive node that exists but lacks any of the requested measures is reported as absent.
    // An empty measure collection matches any existing node.
    return (node != null && node.measures.containsAll(measures)) ? node : null;
  }

  /**
   * Replace a node by a given one. All indexes for the key and hashes are updated accordingly.
   *
   * @param existingNode Original node (will be replaced)
   * @param newNode Node to use instead.
   */
  protected void updateNode(final ADependencyNode existingNode, final ADependencyNode newNode) {
    // Each node reports which of this graph's maps holds it, so replacing a leaf by an
    // intermediate node, or the reverse, moves it between maps.
    this.updateNode(existingNode, newNode, existingNode.getHoldingMap(this), newNode.getHoldingMap(this));
  }

  /**
   * Replace a node by a given one. All indexes for the key and hashes are updated accordingly.
   *
   * @param existingNode Original node (will be replaced)
   * @param newNode Node to use instead.
   * @param sourceMap Container of the existing node
   * @param targetMap Container of the new node (may be the same container as existing node)
   */
  protected void updateNode(
      final ADependencyNode existingNode,
      final ADependencyNode newNode,
      final Map<IDependencyKey, ADependencyNode> sourceMap,
      final Map<IDependencyKey, ADependencyNode> targetMap) {
    // When both maps are the same, the new node must carry the existing node's key. The put must
    // then displace exactly the existing node, otherwise some other node was silently overwritten
    // and the graph indexes are inconsistent.
    if (sourceMap == targetMap) {
      // Same container: the new node is expected to have the same key as the existing one
      final IDependencyKey key = newNode.getDependencyKey();
      final ADependencyNode storedNode = sourceMap.put(key, newNode);
      // For bad insertion detection
      if (storedNode != existingNode) {
        throw new IllegalStateException(
            "Replaced node is not the expected one. Expecting "
                + existingNode
                + " but found "
                + storedNode
                + " at key "
                + key);
      }
    } else {
      // Across maps, the existing node is removed under its own key first, and the new key must be
      // free in the target map. A non-null previous value there means two nodes would share one
      // key, so this throws rather than drop one of them.
      final IDependencyKey previousKey = existingNode.getDependencyKey();
      final ADependencyNode removedNode = sourceMap.remove(previousKey);
      if (removedNode != existingNode) {
        throw new IllegalStateException(
            "Cannot remove the existing node from its map. Found "
                + removedNode
                + " instead of "
                + existingNode
                + " for key "
                + previousKey);
      }
      final IDependencyKey newKey = newNode.getDependencyKey();
      final ADependencyNode storedNode = targetMap.put(newKey, newNode);

      // For bad insertion detection
      if (storedNode != null) {
        throw new IllegalStateException(
            "Bad insertion of new node "
                + newNode
                + ", as the key "
                + newKey
                + " was already used to store "
                + storedNode);
      }
    }
  }

  /**
   * Uses the given visitor to visit all root nodes in the graph and all their set of dependencies.
   *
   * @param visitor visitor to visit the graph with.
   * @param ctxArgs additional args for visitor context creation
   * @throws RuntimeException any exception thrown by the visitor methods when visiting
   */
  public <C extends IGraphVisitor.IVisitorContext<ADependencyNode>>
      void visitFromRoots(
          final IPlanningGraphVisitor<C> visitor, final Object... ctxArgs) {
    Collection<? extends ADependencyNode> nodes = this.getRoots();
    // A visitor that may change the graph gets a snapshot of the start nodes, so adding or
    // removing nodes does not break the iteration.
    if (visitor.canModifyGraph()) {
      nodes = new ArrayList<>(nodes);
    }

    C ctx = visitor.createContext(ctxArgs);

    for (ADependencyNode node : nodes) {
      visitor.visitDepthFirst(ctx, node);
    }
  }

  /**
   * Uses the given visitor to visit all given root nodes in the graph and their set of dependencies.
   *
   * @param rootNodes root nodes to visit from
   * @param visitor visitor to visit the graph with.
   * @param ctxArgs additional args for visitor context creation (on top of root node)
   * @throws RuntimeException any exception thrown by the visitor methods when visiting
   */
  public <C extends IGraphVisitor.IVisitorContext<ADependencyNode>>
      void visitFromRoots(
          final java.util.Collection<? extends ADependencyNode> rootNodes,
          final IPlanningGraphVisitor<C> visitor, final Object... ctxArgs) {
    for (ADependencyNode node : rootNodes) {
      // Each root gets its own context, built from the shared arguments with the root appended as
      // the last argument. For example, arguments (a, b) become (a, b, root).
      Object[] newCtxArgs = Arrays.copyOf(ctxArgs, ctxArgs.length + 1);
      newCtxArgs[ctxArgs.length] = node;
      C ctx = visitor.createContext(newCtxArgs);
      visitor.visitDepthFirst(ctx, node);
    }
  }

  /**
   * Uses the given visitor to visit the graph from the leaf nodes without dependencies up to the
   * top.
   *
   * @param visitor visitor to visit the graph with.
   * @param ctxArgs additional args for visitor context creation
   * @throws RuntimeException any exception thrown by the visitor methods when visiting
   */
  public <C extends IGraphVisitor.IVisitorContext<ADependencyNode>>
      void visitFromLeaves(
          final IPlanningGraphVisitor<C> visitor, final Object... ctxArgs) {
    Collection<? extends ADependencyNode> nodes = this.leafNodes.values();
    if (visitor.canModifyGraph()) {
      nodes = new ArrayList<>(nodes);
    }

    C ctx = visitor.createContext(ctxArgs);

    for (ADependencyNode node : nodes) {
      // Only leaves with no children start a traversal. Leaf-map entries that do have children,
      // such as sharding results, are reached while walking up from their own children.
      if (node.children.isEmpty()) {
        visitor.visitDepthFirst(ctx, node);
      }
    }
  }

  /**
   * Checks that a set of identifiers for an aggregate request is really fed in the graph as a
   * root.
   *
   * @param location location
   * @param filter filter
   * @param partitioning partitioning
   * @param measure measure to compute
   * @return True if the request has a corresponding root in the graph, false otherwise
   */
  public boolean isInTopNodes(
          final IScopeLocation location,
          final ICubeFilter filter,
          final IPartitioningSnapshot partitioning,
          final IMeasureMember measure) {

    Collection<PlanningGraphUtils.AggregatesRetrievalKey> topNodes =
        PlanningGraphUtils.getTopNodesAsRetrievalKeys(this.retriever);

    // The location's position in this graph's dictionary must match the top-node key's index. A
    // location never mapped here yields a position that matches no key.
    final int locationIndex = this.cleansedLocations.getPosition(location.getCleansedLocation());
    return topNodes.stream()
        .anyMatch(
            key ->
                key.getMeasureName().equals(measure.getName())
                    && key.getCubeFilter().equals(filter)
                    && key.getLocationIndex() == locationIndex
                    && key.getPartitioning().equals(partitioning));
  }

  // Planning utils / subclasses
  /** A key of an {@link ADependencyNode}. */
  public interface IDependencyKey {}

  /** Key used for {@link EmptyNode}. */
  @EqualsAndHashCode(callSuper = true, cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
  static class EmptyDependencyKey extends DependencyKey {
    public EmptyDependencyKey(int locationIndex, ICubeFilter filter) {
      super(locationIndex, filter);
    }
  }

  /**
   * Key of an {@link ADependencyNode} of the graph.
   *
   * <p>It is made of:
   *
   * <ul>
   *   <li>The location which we are aggregating to (aka the aggregates scope).
   *   <li>The set of filters where the aggregates are performed.
   * </ul>
   */
  @RequiredArgsConstructor
  @EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
  public static class DependencyKey implements IDependencyKey {
    public final int locationIndex;
    public final ICubeFilter filter;

    @Override
    public String toString() {
      return this.getClass().getSimpleName()
          + "[locationIndex="
          + locationIndex
          + ", filter="
          + filter
          + "]";
    }
  }

  /** Key used for the {@link PrimitiveNode}. */
  @EqualsAndHashCode(callSuper = true, cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
  public static class PrimitiveDependencyKey extends DependencyKey {
    public PrimitiveDependencyKey(int locationIndex, ICubeFilter filter) {
      super(locationIndex, filter);
    }
  }

  /** Key used for the {@link PrimitiveAggregationNode}. */
  @EqualsAndHashCode(callSuper = true, cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
  public static class PrimitiveAggregationDependencyKey extends PrimitiveDependencyKey {
    public static PrimitiveAggregationDependencyKey createFrom(final PrimitiveDependencyKey key) {
      return new PrimitiveAggregationDependencyKey(key.locationIndex, key.filter);
    }

    public PrimitiveAggregationDependencyKey(int locationIndex, ICubeFilter filter) {
      super(locationIndex, filter);
    }
  }

  /** Key used for the {@link ShardedPrimitiveNode}. */
  @EqualsAndHashCode(callSuper = true, cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
  public static class ShardedPrimitiveDependencyKey extends PrimitiveDependencyKey {
    private final String providerName;

    public ShardedPrimitiveDependencyKey(int locationIndex, ICubeFilter filter, String providerName) {
      super(locationIndex, filter);
      this.providerName = providerName;
    }
  }

  /** Key used for the {@link UnshardedPrimitiveNode}. */
  @EqualsAndHashCode(callSuper = true, cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
  public static class UnshardedPrimitiveDependencyKey extends PrimitiveDependencyKey {
    public UnshardedPrimitiveDependencyKey(int locationIndex, ICubeFilter filter) {
      super(locationIndex, filter);
    }
  }

  /** Key used for the {@link PpNode}. */
  @EqualsAndHashCode(callSuper = true, cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
  public static class PpDependencyKey extends DependencyKey {
    private final IPostProcessedMeasure measure;
    private final IMeasuresProvider measuresProvider;

    public PpDependencyKey(
        int scopeLocation,
        ICubeFilter filter,
        IPostProcessedMeasure measure,
        IMeasuresProvider measuresProvider) {
      super(scopeLocation, filter);
      this.measure = measure;
      this.measuresProvider = measuresProvider;
    }

    @Override
    public String toString() {
      return this.getClass().getSimpleName()
          + "[measure="
          + measure
          + ", "
          + "location="
          + locationIndex
          + ", filter="
          + filter
          + ", measuresProvider="
          + measuresProvider
          + "]";
    }
  }

  /** Database prefetch aggregates retrieval. */
  @EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
  static class DatabaseDependencyKey implements IDependencyKey {
    public final String store;
    public final Set<FieldPath> fields;
    public final ICondition condition;

    public DatabaseDependencyKey(String store, Set<FieldPath> fields, ICondition condition) {
      this.store = store;
      this.fields = fields;
      this.condition = condition;
    }

    @Override
    public String toString() {
      return getClass().getSimpleName()
          + "{"
          + "store='"
          + store
          + '\''
          + ", fields="
          + fields
          + ", condition="
          + condition
          + '}';
    }
  }

  /**
   * key of {@link EmptyDatabaseNode}.
   *
   * <p>Contains no data to be retrieved.
   */
  static class EmptyDatabaseDependencyKey implements IDependencyKey {}
}
