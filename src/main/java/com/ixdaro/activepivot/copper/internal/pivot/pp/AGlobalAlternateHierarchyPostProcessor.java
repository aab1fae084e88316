/*
 * Aggregates one underlying measure over an alternate hierarchy, where a mapping links source
 * members to target members and subclasses weight each target by an integer consolidation factor.
 * init finds the hierarchy, its alternate mapping and its standard and shared roots, and accepts
 * only double or double vector output. For each requested location, the inner prefetcher
 * classifies the root coordinate into a scope, groups mapped members into prefetch patterns, and
 * caches those patterns in the query cache by alternate path and filter identity. compute then
 * reads each prefetched result, finds the targets of each source coordinate in the request
 * context, and writes or accumulates weighted values at rewritten locations. Standard-scope
 * results are copied through unchanged. retrieveConsolidationFactors lets subclasses load factors
 * from a store, running one list query per filtered member on a fork-join pool.
 */
package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.postprocessing.PrefetchRequest;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisHierarchyBase;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.AxisHierarchyVersion;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.SubCubeAxisHierarchy;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.AlternateMapping;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.AlternateMappingFeeder;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.impl.private_.location.ModifiedLocation;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.api.postprocessing.UnknownUnderlyingMeasureRuntimeException;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeTree;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableForkJoinTask;
import com.ixdaro.tech.concurrency.internal.impl.PendingTaskModerator;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * A global {@link IAdvancedPostProcessor post processor} with some tooling to transmit alternate
 * hierarchy prefetch information to the actual post processors. It mainly consists in an {@link
 * IPrefetcher} computing the necessary prefetches to carry out alternate hierarchy computations.
 *
 * <p>This post processor requires an underlying measure to be defined.
 */
public abstract class AGlobalAlternateHierarchyPostProcessor extends AAdvancedPostProcessor {
  /**
   * Emits only fine-level messages: the chosen scope, how many source members each prefetch
   * covers, and how long computing the prefetches took.
   */
  private static final Logger ALTERNATE_HIERARCHY_LOGGER =
      Logger.getLogger(AGlobalAlternateHierarchyPostProcessor.class.getName());

  /**
   * The prefetcher reports this name, and compute asks the retriever for requests under the same
   * name, so the two must stay identical.
   */
  private static final String PREFETCHER_NAME =
      "Copper" + "." + "ALTERNATE_HIERARCHY_PP" + "." + "Prefetcher";

  /**
   * Ignores its arguments; each TargetScope pairs it with Collection::add so that a target path
   * lands in at most one of the two lists built in computePerMapping.
   */
  private static final BiConsumer<List<Object[]>, Object[]> NO_OP = (targets, path) -> {};

  /** The information about the underlying alternate hierarchy. */
  private IHierarchyInfo hierarchyInfo;
  /** The index of the alternate hierarchy in the locations (its ordinal minus one). */
  private int hierarchyIndex;
  /** The number of levels in the hierarchy. */
  private int levelCount;
  /** The alternate mapping used in the hierarchy. */
  protected AlternateMapping alternateMapping;
  /**
   * Whether the alternate hierarchy is sliced or not. A non slicing hierarchy will have a root
   * level of all, while a slicing hierarchy will not have all level.
   */
  protected boolean slicing;

  /** The tree value of the root of the standard dimension. */
  private Object standardRoot;
  /** The tree value of the root of the shared dimension. */
  private Object sharedRoot;

  /**
   * Constructor.
   *
   * @param name the post processor name
   * @param creationContext the post processor creation context
   */
  protected AGlobalAlternateHierarchyPostProcessor(
      String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  /**
   * Computes the consolidation factor of a target member in the alternate hierarchy.
   *
   * @param alternateHierarchyDepth the ordinal of the deepest level of the read location in the
   *     alternate hierarchy
   * @param targetMemberPath the coordinates of the target member in the location
   * @return the consolidation factor of the target member
   */
  protected abstract int getConsolidationFactor(
      final int alternateHierarchyDepth, final Object[] targetMemberPath);

  /** {@inheritDoc} */
  @Override
  public void init(final Properties properties) throws IxdaRoException {
    // The base initialization runs first; the lookups below read the inherited pivot, outputType
    // and underlyingMeasures state.
    super.init(properties);
    // The "Hierarchy" property must hold a HierarchyIdentifier; any other value type fails the
    // cast before anything else is set.
    IAxisHierarchy hierarchy =
        (IAxisHierarchy)
            HierarchiesUtil.getHierarchy(
                pivot, (HierarchyIdentifier) properties.get("Hierarchy"));

    // Taken before any unwrapping, from the hierarchy as seen by the pivot: ordinal 3 gives
    // location index 2, and setPartitioningLevels adds the 1 back to find the same hierarchy
    // again.
    hierarchyIndex = hierarchy.getOrdinal() - 1;
    // A sub-cube view is replaced by its base hierarchy so that the version and base checks below
    // can reach the alternate mapping and roots.
    if (hierarchy instanceof SubCubeAxisHierarchy subCubeHierarchy) {
      hierarchy = subCubeHierarchy.getBaseHierarchy();
    }

    // Only a versioned hierarchy whose base is an AxisHierarchyBase supplies a mapping; otherwise
    // alternateMapping is null, computePrefetches returns no request and compute writes nothing.
    if (hierarchy instanceof AxisHierarchyVersion hierarchyVersion
        && hierarchyVersion.getBase() instanceof AxisHierarchyBase baseHierarchy) {
      alternateMapping = baseHierarchy.getAlternateMapping();
      standardRoot = baseHierarchy.getStandardRoot();
      sharedRoot = baseHierarchy.getSharedRoot();
    } else {
      alternateMapping = null;
      standardRoot = null;
    }

    hierarchyInfo = hierarchy.getHierarchyInfo();
    levelCount = hierarchy.getLevels().size();
    // A hierarchy without an all member is slicing: its root sits at level 0, otherwise at level 1
    // below the all level; getAlternateScope, the standard path and the query offset all rely on
    // this.
    slicing = !HierarchiesUtil.isAllMember(hierarchy);
    final ContentType outputContentType = ContentType.fromType(outputType);
    // compute reads values with readDouble or readVector and multiplies them by an int factor, so
    // every other output type fails init with the type's name in the message.
    if (outputContentType != ContentType.DOUBLE && outputContentType != ContentType.DOUBLE_ARRAY) {
      throw new UnsupportedOperationException(Types.toString(outputType));
    }
  }

  /**
   * {@inheritDoc}
   *
   * <p><i>O(hierarchy levels)</i>
   *
   * <p>Removes all the post processor underlying hierarchy levels from the partitioning levels.
   */
  @Override
  public void setPartitioningLevels(
      final ILocation location, final Collection<ILevelInfo> partitioningLevels) {
    super.setPartitioningLevels(location, partitioningLevels);
    // compute reads at source coordinates of this hierarchy and writes at different target
    // coordinates, so partitioning on its levels would split the reads from the points they feed.
    partitioningLevels.removeAll(pivot.getHierarchies().get(hierarchyIndex + 1).getLevels());
  }

  /** {@inheritDoc} */
  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties)
      throws PostProcessorInitializationException {
    // The prefetcher constructor throws when no underlying measure is configured, so the check
    // happens here rather than at query time.
    final List<IPrefetcher<?>> prefetchers = new ArrayList<>();
    prefetchers.add(new AlternateHierarchyPrefetcher());
    return prefetchers;
  }

  /**
   * For each prefetch request, reads the aggregates and maps every read point to its targets. A
   * target at least as deep as the query is truncated to the query depth and its value is weighted
   * and accumulated. A shallower target is extended with read coordinates below the source level
   * and written unweighted.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void compute(
      final ILocation location, final IAdvancedAggregatesRetriever retriever)
      throws IxdaRoException {

    // The retriever returns a wildcard collection; the cast through Object narrows it to the
    // context type that AlternateHierarchyPrefetcher attaches to the requests it registers under
    // PREFETCHER_NAME.
    Collection<? extends IPrefetchRequest<AlternateHierarchyPrefetchContext>> requests =
        (Collection<? extends IPrefetchRequest<AlternateHierarchyPrefetchContext>>)
            (Object) retriever.getPrefechRequests(PREFETCHER_NAME);
    // No requests, as with no mapping or a calculated-only scope, leaves every point of the
    // location empty.
    if (requests == null || requests.isEmpty()) {
      return;
    }

    // Depth of the query in the alternate hierarchy, e.g. 3 for the all level plus two levels;
    // every write path is cut or padded to this length.
    final int alternateHierarchyDepth = location.getLevelDepth(hierarchyIndex);

    // One buffer serves every consolidated point: its first alternateHierarchyDepth slots are
    // overwritten and passed to modifyLocation before the next point is handled.
    final Object[] pathBuffer = new Object[alternateHierarchyDepth];

    for (final IPrefetchRequest<AlternateHierarchyPrefetchContext> request : requests) {
      final IAggregatesRetrievalResult result = retriever.retrieveAggregates(request);
      if (result == null || result.isEmpty()) {
        continue;
      }

      // Level of the read location that holds the source member; its coordinate is the key into
      // the target map built by the prefetcher.
      final int sourceMemberLevelOrdinal = request.getContext().sourceMemberLevelOrdinal();

      final Map<Object, List<Object[]>> targetMemberPathsMapping =
          request.getContext().targets().alternateTargets();

      // Standard-scope requests come from the standard pattern or the depth-1 fallback, carry an
      // empty target map and are copied location for location.
      final boolean isInStandardScope = request.getContext().targets().standardInScope();
      if (isInStandardScope) {
        writeStandardValues(result, retriever);
        continue;
      }
      // The prefetcher requested only the first underlying measure, so that is the only column
      // read.
      final int measureId = result.getMeasureId(underlyingMeasures.get(0));

      final int[] measureIds = new int[] {measureId};

      final boolean isArray = ContentType.fromType(outputType).isArray();
      // The callback returns true for every point so that the traversal never stops early.
      result.forEachPoint(
          measureIds,
          (readLocation, readRowId) -> {
            // Prefetch maps are keyed by the last element of each source path, so this coordinate
            // finds that source's targets; a coordinate with no entry produces no write.
            final Object sourceMemberDiscriminator =
                readLocation.getCoordinate(hierarchyIndex, sourceMemberLevelOrdinal);
            for (final Object[] targetMemberPath :
                targetMemberPathsMapping.getOrDefault(
                    sourceMemberDiscriminator, Collections.emptyList())) {
              // Consolidation case. With query depth 2 and target [ALL, A, B], the buffer gets
              // [ALL, A] and the factor comes from getConsolidationFactor(1, target).
              if (targetMemberPath.length >= alternateHierarchyDepth) {
                final int consolidationFactor =
                    getConsolidationFactor(alternateHierarchyDepth - 1, targetMemberPath);
                System.arraycopy(targetMemberPath, 0, pathBuffer, 0, alternateHierarchyDepth);
                final ILocation writeLocation = modifyLocation(readLocation, pathBuffer);
                // Several source points can land on the same target location, so values are added
                // to what is already there rather than replacing it.
                final int writePoint = retriever.addPoint(writeLocation);
                if (isArray) {
                  final IVector vector = result.readVector(readRowId, measureId);
                  IVector consolidatedVector = retriever.readVector(writePoint);
                  // First contribution: the read vector is cloned before scaling so that the read
                  // result's own vector is not modified.
                  if (consolidatedVector == null) {
                    consolidatedVector = vector.cloneOnHeap();
                    consolidatedVector.scale(consolidationFactor);
                    retriever.write(writePoint, consolidatedVector);
                  } else {
                    // A factor of 1 needs only plain vector addition; any other factor adds factor
                    // times each element through applyAsDouble.
                    if (consolidationFactor == 1) {
                      consolidatedVector.plus(vector);
                    } else {
                      consolidatedVector.applyAsDouble(
                          vector, (sum, value) -> sum + consolidationFactor * value);
                    }
                  }
                } else {
                  final double value = result.readDouble(readRowId, measureId);
                  // For example, sources worth 5 and 3 with factors 1 and 2 on one target give
                  // writeDouble(5), then addDouble(6), for a total of 11.
                  final boolean isTargetNull = retriever.isNull(writePoint);
                  if (isTargetNull) {
                    retriever.writeDouble(writePoint, consolidationFactor * value);
                  } else {
                    retriever.addDouble(writePoint, consolidationFactor * value);
                  }
                }
              } else {
                // Drilldown case: the target is shallower than the query. The path takes the
                // target followed by the read coordinates found below the source level, and the
                // value is written without a factor.
                final ILocation writeLocation =
                    modifyLocation(
                        readLocation,
                        extendTargetOnPrefetch(
                            readLocation,
                            sourceMemberLevelOrdinal + 1,
                            targetMemberPath,
                            alternateHierarchyDepth));
                final int writePoint = retriever.addPoint(writeLocation);
                retriever.write(
                    writePoint,
                    isArray
                        ? result.readVector(readRowId, measureId)
                        : result.readDouble(readRowId, measureId));
              }
            }
            return true;
          });
    }
  }

  /**
   * Copies each read point to the same location unchanged, with no factor and no path rewriting.
   */
  private void writeStandardValues(
      final IAggregatesRetrievalResult result, final IAdvancedAggregatesRetriever retriever) {
    final int measureId = result.getMeasureId(underlyingMeasures.get(0));

    final int[] measureIds = new int[] {measureId};

    final boolean isArray = ContentType.fromType(outputType).isArray();
    result.forEachPoint(
        measureIds,
        (readLocation, readRowId) -> {
          retriever.write(
              retriever.addPoint(readLocation),
              isArray
                  ? result.readVector(readRowId, measureId)
                  : result.readDouble(readRowId, measureId));
          return true;
        });
  }

  private boolean isDrillDownOnSharedMemberEnabled() {
    // Reads the hierarchy property that decides whether members below a shared member may be
    // requested; both getTargetScope and extendTargetOnPrefetch depend on it.
    return AlternateMappingFeeder.isDrillDownOnSharedMemberEnabled(hierarchyInfo);
  }

  /**
   * Builds the write path for a drilldown target. Example: target [ALL, X], read location [ALL,
   * S1, S2, c], source ordinal 2, so the source depth is 3, relativeDepth is 1 and the query depth
   * is 3. The target is copied to length 3, slot 2 gets c, and the result is [ALL, X, c]. Any
   * slots beyond these are filled with "_DATAMEMBER_".
   */
  private Object[] extendTargetOnPrefetch(
      final ILocation prefetchLocation,
      final int sourceSharedMemberDepth,
      final Object[] targetMemberPath,
      final int alternateHierarchyDepth) {
    final int relativeDepth =
        prefetchLocation.getLevelDepth(hierarchyIndex) - sourceSharedMemberDepth;
    final boolean sameDepth = relativeDepth == 0;
    // A read location deeper than the source member means a drilldown below it; without the
    // property enabled this fails and the message names the property to set.
    if (!sameDepth && !isDrillDownOnSharedMemberEnabled()) {
      throw new IxdaRoRuntimeException(
          "The prefetched location "
              + prefetchLocation
              + " implies a drilldown on the shared member "
              + Arrays.toString(targetMemberPath)
              + " but the drilldown on shared members is disabled."
              + " Drilldown on shared members can be enabled by setting the hierarchy property "
              + "ALTERNATE_MAPPING_ENABLE_CHILDREN_ON_SHARED_MEMBERS"
              + " to true.");
    }
    // When the depths match, the target array itself is returned: the first loop has no iterations
    // and the second starts at the array's length.
    final Object[] modifiedSourcePath =
        sameDepth ? targetMemberPath : Arrays.copyOf(targetMemberPath, alternateHierarchyDepth);
    for (int i = 0; i < relativeDepth; i++) {
      modifiedSourcePath[targetMemberPath.length + i] =
          prefetchLocation.getCoordinate(hierarchyIndex, sourceSharedMemberDepth + i);
    }
    for (int i = targetMemberPath.length + relativeDepth; i < modifiedSourcePath.length; i++) {
      modifiedSourcePath[i] = "_DATAMEMBER_";
    }
    return modifiedSourcePath;
  }

  /**
   * Returns retrievalLocation with only the alternate hierarchy's coordinates replaced by the
   * given path; other hierarchies keep their read coordinates.
   */
  private ILocation modifyLocation(final ILocation retrievalLocation, final Object[] sourceMemberPath) {
    return ModifiedLocation.createModifiedLocation(
        retrievalLocation, new int[] {hierarchyIndex}, new Object[][] {sourceMemberPath});
  }

  /**
   * Retrieves consolidation factor from a database.
   *
   * @param levelFields the fields that consist target member paths
   * @param consolidationFactorFields the fields that represent consolidation factors
   * @param storeName the store where factors are located
   * @param alternateMapping the alternate mapping of the related hierarchy
   * @param filter the filter of target members
   * @return list that contains consolidation factors for each defined field: consolidationFactors
   *     x path x value
   */
  protected List<Map<List<Object>, Integer>> retrieveConsolidationFactors(
      final List<String> levelFields,
      final List<String> consolidationFactorFields,
      final String storeName,
      final AlternateMapping alternateMapping,
      final Predicate<IAxisMember> filter) {

    // One map per factor field, pre-sized to the alternate member count; the maps are concurrent
    // because query tasks on several pool threads put into them.
    final Map<List<Object>, Integer>[] retrievedConsolidationFactors =
        new Map[consolidationFactorFields.size()];
    int size = alternateMapping.getAlternateMembersCount();
    for (int i = 0; i < retrievedConsolidationFactors.length; i++) {
      retrievedConsolidationFactors[i] = new ConcurrentHashMap<>(size);
    }

    // Each mapping entry's target members that pass the filter get one query task; the moderator,
    // built with the current pool's parallelism, forks or runs each task, and safeJoinAll waits
    // for all of them before returning.
    Runnable runQueries =
        () -> {
          PendingTaskModerator pendingTaskModerator =
              new PendingTaskModerator(ForkJoinTask.getPool().getParallelism());
          alternateMapping.forEach(
              entry -> {
                for (final IAxisMember member : entry.getValue()) {
                  if (filter.test(member)) {
                    pendingTaskModerator.tryForkOrInvoke(
                        new QueryTargetMemberFactorsTask(
                            Arrays.asList(member.getObjectPath()),
                            levelFields,
                            consolidationFactorFields,
                            storeName,
                            retrievedConsolidationFactors));
                  }
                }
              });
          pendingTaskModerator.safeJoinAll();
        };
    // ForkJoinTask.getPool() inside the block needs a pool thread, so from outside a pool the
    // block is submitted to the common pool and the caller blocks on join.
    if (ForkJoinTask.inForkJoinPool()) {
      runQueries.run();
    } else {
      final ForkJoinTask<?> task = ForkJoinPool.commonPool().submit(runQueries);
      task.join();
    }
    // Entry i of the list belongs to consolidationFactorFields i; a member with no row or a null
    // field simply has no key in that map.
    return Arrays.asList(retrievedConsolidationFactors);
  }

  /**
   * Queries consolidation factors.
   *
   * <p>One instance of the task is linked to only one {@code targetMember}. When this task is run
   * it runs a list query on the store, using {@link #levelFields} and the {@code targetMember} as
   * conditions and reading the {@link #consolidationFactorFields}. The results are stored in the
   * {@code retrievedConsolidationFactors}.
   */
  private class QueryTargetMemberFactorsTask extends CancellableForkJoinTask<Void> {
    /** The target member to query consolidation factor for. */
    private final List<Object> targetMember;

    private final List<String> levelFields;
    private final List<String> consolidationFactorFields;

    private final String storeName;
    /**
     * The final structure that holds factors for a specific {@code targetMember}. Consolidation
     * factors are stored in {@code int} values {@link #consolidationFactorFields} x path x value
     */
    private final Map<List<Object>, Integer>[] retrievedConsolidationFactors;

    /**
     * The interruptor is captured on the submitting thread so that cancelling the surrounding work
     * can also cancel this query.
     */
    private QueryTargetMemberFactorsTask(
        final List<Object> targetMember,
        final List<String> levelFields,
        final List<String> consolidationFactorFields,
        final String storeName,
        final Map<List<Object>, Integer>[] retrievedConsolidationFactors) {
      super(CancellationUtils.getCurrentInterruptor());
      this.targetMember = targetMember;
      this.levelFields = levelFields;
      this.consolidationFactorFields = consolidationFactorFields;
      this.storeName = storeName;
      this.retrievedConsolidationFactors = retrievedConsolidationFactors;
    }

    /**
     * The task produces no value; its results go only into the shared factor maps.
     */
    @Override
    public Void getRawResult() {
      return null;
    }

    @Override
    protected void setRawResult(final Void value) {}

    /**
     * Returns true when the query ran, whether or not a row matched, and false when any exception
     * was thrown during the query or the read.
     */
    @Override
    protected boolean executeTask() {

      // Non-slicing paths start with the all member, which has no store field, so it is skipped.
      // [ALL, A, B] with level fields [f1, f2] gives the condition f1 == A and f2 == B.
      final int offset = slicing ? 0 : 1;

      final ICondition condition =
          BaseConditions.and(
              IntStream.range(offset, targetMember.size())
                  .mapToObj(
                      i ->
                          BaseConditions.equal(
                              FieldPath.of(levelFields.get(i - offset)), targetMember.get(i)))
                  .toArray(ICondition[]::new));

      // The database version matching the cube's current version, so the factors read agree with
      // the cube state being queried.
      final IDatabaseVersion databaseVersion = getDatabaseVersionOutsideQuery();
      final IPreparedListQuery query =
          databaseVersion
              .getQueryManager()
              .listQuery()
              .forTable(storeName)
              .withCondition(condition)
              .withTableFields(consolidationFactorFields)
              .compile();
      final IRecordReader recordReader;
      try (final ICursor result =
          databaseVersion
              .getQueryRunner()
              .listQuery(query)
              .withoutParameters()
              .runCurrentThread()) {
        // Only the first matching row is read; a member with no row leaves every map without an
        // entry for it.
        if (!result.next()) {
          // no data for target member
          return true;
        }
        recordReader = result.getRecord();
        // Column i of the record lines up with consolidationFactorFields i and with map i; null
        // columns are skipped and never stored as zero.
        for (int i = 0; i < recordReader.size(); i++) {
          if (!recordReader.isNull(i)) {
            retrievedConsolidationFactors[i].put(targetMember, recordReader.readInt(i));
          }
        }
      } catch (final Exception e) {
        // Any failure ends the task with false, leaving whatever factors were already put for this
        // member.
        return false;
      }
      return true;
    }

    /**
     * Gets current database version.
     *
     * @return current database version
     */
    private IDatabaseVersion getDatabaseVersionOutsideQuery() {
      // Casts the cube to its versioned type to reach the matching database version.
      return ((ActivePivotVersion) getActivePivot()).retrieveMatchingDatabase();
    }
  }

  /**
   * A prefetcher for the alternate hierarchy. Used to compute the necessary prefetches for a given
   * location.
   */
  protected class AlternateHierarchyPrefetcher
      implements IPrefetcher<AlternateHierarchyPrefetchContext> {

    /** Measure used for the aggregation of the shared on standard values. */
    protected final IMeasureMember aggregationMeasure;

    /** Constructs a new instance of this prefetcher. */
    protected AlternateHierarchyPrefetcher() {
      // Every request built below asks for the first underlying measure only, so an empty list
      // fails when the prefetcher is built.
      if (underlyingMeasures == null || underlyingMeasures.isEmpty()) {
        throw new IxdaRoRuntimeException(
            "The list of underlying measures does not contains any entries");
      }
      this.aggregationMeasure =
          getMeasureMember(underlyingMeasures.get(0), measuresProvider);
    }

    @Override
    public Collection<? extends IPrefetchRequest<AlternateHierarchyPrefetchContext>>
        computePrefetches(final ILocation location, final ICubeFilter queryFilter) {
      // With no mapping, init found no alternate base, and there is nothing to translate between
      // source and target members.
      if (alternateMapping == null) {
        // Nothing to prefetch
        return Collections.emptyList();
      }
      // The full computation runs unless the query stops at the all level of a non-slicing
      // hierarchy (depth 1); in that case the single request at the end is used.
      if (slicing || location.getLevelDepth(hierarchyIndex) != 1) {
        final long startTime = System.currentTimeMillis();

        // The sub-cube restriction that the query filter places on this hierarchy, or null when
        // there is no filter.
        final ISubCubeTree subCubTree =
            queryFilter == null
                ? null
                : CubeFilterUtil.getSubCubeTree(
                    CubeFilter.getUnderlyingSubCube(queryFilter),
                    hierarchyInfo.getDimensionInfo().getName(),
                    hierarchyInfo.getName());

        // Target paths are checked against the restriction; without one, every target is granted.
        final Predicate<Object[]> grantedPredicate =
            subCubTree == null
                ? __ -> true
                : path -> subCubTree.canAccessMemberPath(Arrays.asList(path));

        final Object[] alternateHierarchyPath = getAlternateHierarchyPath(location);

        // The key holds only the alternate path and the filter's identity; other hierarchies'
        // coordinates are applied later by getPrefetchLocation, so cached patterns serve any
        // location sharing that path and filter.
        final PrefetchCacheKey prefetchCacheKey =
            new PrefetchCacheKey(hierarchyIndex, alternateHierarchyPath, queryFilter);
        final IQueryCache queryCache = getQueryCache();
        // Patterns are computed only on a cache miss; a cached list is reused as is.
        @SuppressWarnings("unchecked")
        final List<PrefetchPattern> prefetchPatterns = (List<PrefetchPattern>)
            queryCache.computeIfAbsent(
                prefetchCacheKey, key -> computePrefetchPatterns(location, grantedPredicate));

        // Targets were already checked against the restriction, so source reads drop this
        // hierarchy's restriction; standard-scope requests keep the original filter.
        final ICubeFilter prefetchFilter =
            subCubTree == null
                ? queryFilter
                : queryFilter.edit().clear(hierarchyInfo.getIdentifier()).build();

        // Each pattern becomes a request at the current location with its alternate coordinates
        // replaced, carrying the pattern's context for compute.
        final List<PrefetchRequest<AlternateHierarchyPrefetchContext>> prefetchRequests =
            prefetchPatterns.stream()
                .map(
                    pattern ->
                        new PrefetchRequest<>(
                            pattern.getPrefetchLocation(location),
                            pattern.standardScope() ? queryFilter : prefetchFilter,
                            List.of(aggregationMeasure),
                            pattern.context()))
                .toList();

        // Elapsed wall time covers the cache lookup and, on a miss, the pattern computation.
        final long duration = System.currentTimeMillis() - startTime;
        ALTERNATE_HIERARCHY_LOGGER.fine(
            () ->
                "The computation of the prefetches for the location "
                    + location
                    + " took "
                    + duration
                    + "ms.");
        return prefetchRequests;
      }

      // Depth-1 fallback: one standard-scope request on the location itself, so compute copies the
      // values unchanged.
      return List.of(
          new PrefetchRequest<>(
              location,
              queryFilter,
              List.of(aggregationMeasure),
              new AlternateHierarchyPrefetchContext(
                  0, new AlternatePrefetchTarget(Collections.emptyMap(), true))));
    }

    /**
     * Copies the location's alternate coordinates from level 0 up to its depth; the array is used
     * by value in the cache key.
     */
    private Object[] getAlternateHierarchyPath(ILocation location) {
      final int alternateHierarchyIndex = hierarchyIndex;
      Object[] path = new Object[location.getLevelDepth(alternateHierarchyIndex)];

      for (int levelIndex = 0; levelIndex < path.length; levelIndex++) {
        path[levelIndex] = location.getCoordinate(alternateHierarchyIndex, levelIndex);
      }

      return path;
    }

    /**
     * STANDARD_ONLY yields one standard pattern and CALCULATED_ONLY none. The two shared scopes
     * walk the whole mapping, build consolidation and drilldown patterns, and STANDARD_AND_SHARED
     * adds the standard pattern as well.
     */
    private List<PrefetchPattern> computePrefetchPatterns(
        ILocation location, Predicate<Object[]> grantedPredicate) {
      final AlternateScope alternateScope = getAlternateScope(location);

      switch (alternateScope) {
        case STANDARD_ONLY:
          ALTERNATE_HIERARCHY_LOGGER.fine(
              () -> "Execution on the standard members only for location : " + location + ".");
          return computePrefetchPatternsForStandardMembers(location);
        case CALCULATED_ONLY:
          return Collections.emptyList();
        default:
          ALTERNATE_HIERARCHY_LOGGER.fine("Execution on the alternate members.");

          final List<IPair<Object[], List<Object[]>>> mappingInConsolidationScope =
              new ArrayList<>();
          final List<IPair<Object[], List<Object[]>>> mappingInDrilldownScope = new ArrayList<>();

          // Each entry maps one source member to its set of targets; computePerMapping splits
          // those targets into the two lists.
          alternateMapping.forEach(
              entry ->
                  computePerMapping(
                      entry.getKey(),
                      entry.getValue(),
                      location,
                      grantedPredicate,
                      mappingInConsolidationScope,
                      mappingInDrilldownScope));
          List<PrefetchPattern> prefetchPatterns = new ArrayList<>();
          if (!mappingInConsolidationScope.isEmpty()) {
            prefetchPatterns.addAll(computePrefetchPatternsForConsolidation(mappingInConsolidationScope));
          }
          if (!mappingInDrilldownScope.isEmpty()) {
            prefetchPatterns.addAll(computePrefetchPatternsForDrilldownOnSharedMember(location, mappingInDrilldownScope));
          }
          switch (alternateScope) {
            case SHARED_ONLY:
              break;
            case STANDARD_AND_SHARED:
              prefetchPatterns.addAll(computePrefetchPatternsForStandardMembers(location));
              break;
            default:
              throw new IxdaRoRuntimeException("Unknown alternate scope: " + alternateScope);
          }
          return prefetchPatterns;
      }
    }

    /**
     * Looks at the root coordinate: level 0 if slicing, level 1 otherwise. null means any root, so
     * both scopes apply. A collection is checked for each root; e.g. {standardRoot} gives
     * STANDARD_ONLY. A single value must equal a root, and anything else is calculated.
     */
    private AlternateScope getAlternateScope(final ILocation location) {
      final Object alternateHierarchyRoot = location.getCoordinate(hierarchyIndex, slicing ? 0 : 1);
      if (alternateHierarchyRoot == null) {
        return AlternateScope.STANDARD_AND_SHARED;
      }
      if (alternateHierarchyRoot instanceof Collection<?>) {
        Collection<?> rangeRoot = (Collection<?>) alternateHierarchyRoot;
        boolean standardScope = rangeRoot.contains(standardRoot);
        boolean sharedScope = rangeRoot.contains(sharedRoot);
        if(sharedScope && standardScope) {
          return  AlternateScope.STANDARD_AND_SHARED;
        }
        if (standardScope) {
          return AlternateScope.STANDARD_ONLY;
        }
        if (sharedScope) {
          return AlternateScope.SHARED_ONLY;
        }
        return AlternateScope.CALCULATED_ONLY;
      }

      if (alternateHierarchyRoot.equals(standardRoot)) {
        return AlternateScope.STANDARD_ONLY;
      }
      if (alternateHierarchyRoot.equals(sharedRoot)) {
        return AlternateScope.SHARED_ONLY;
      }
      return AlternateScope.CALCULATED_ONLY;
    }

    /**
     * Builds one pattern whose path is the location's alternate path with the root slot set to
     * standardRoot. Its source ordinal is the deepest level and its target map is empty, so
     * compute copies values.
     */
    private List<PrefetchPattern> computePrefetchPatternsForStandardMembers(final ILocation location) {
      List<PrefetchPattern> prefetchPatterns = new ArrayList<>();
      final int alternateHierarchyIndex = hierarchyIndex;
      final Object[] standardPath = new Object[location.getLevelDepth(alternateHierarchyIndex)];
      final int rootIndex = slicing ? 0 : 1;
      for (int levelIndex = 0; levelIndex < standardPath.length; levelIndex++) {
        if (levelIndex == rootIndex) {
          standardPath[levelIndex] = standardRoot;
        } else {
          standardPath[levelIndex] = location.getCoordinate(alternateHierarchyIndex, levelIndex);
        }
      }
      final ILocation locationRestrictedToStandard =
          LocationUtil.createModifiedLocation(location, alternateHierarchyIndex, standardPath);
      prefetchPatterns.add(new PrefetchPattern(hierarchyIndex, standardPath, new AlternateHierarchyPrefetchContext(
          locationRestrictedToStandard.getLevelDepth(alternateHierarchyIndex) - 1,
          new AlternatePrefetchTarget(Collections.emptyMap(), true))));
      return prefetchPatterns;
    }
    /**
     * Classifies each target of one source, drops consolidation targets whose factor is 0, and
     * adds the source with its kept targets to the matching list. The source path is fetched at
     * most once.
     */
    private void computePerMapping(
        final IAxisMember key,
        final Set<IAxisMember> value,
        final ILocation location,
        final Predicate<Object[]> grantedPredicate,
        final List<IPair<Object[], List<Object[]>>> mappingInConsolidationScope,
        final List<IPair<Object[], List<Object[]>>> mappingInDrilldownScope) {
      final List<Object[]> targetPathInConsolidationScope = new ArrayList<>();
      final List<Object[]> targetPathInDrilldownScope = new ArrayList<>();
      for (final IAxisMember targetMember : value) {
        final Object[] targetPath = targetMember.getObjectPath();
        final TargetScope targetScope = getTargetScope(location, targetPath, grantedPredicate);
        targetScope.getConsolidationUpdate().accept(targetPathInConsolidationScope, targetPath);
        targetScope
            .getDrilldownOnSharedMemberUpdate()
            .accept(targetPathInDrilldownScope, targetPath);
      }
      final List<Object[]> filteredTargetPathInConsolidationScope =
          filterTargetWithNullConsolidationFactor(targetPathInConsolidationScope, location);
      Object[] sourcePath = null;
      if (!filteredTargetPathInConsolidationScope.isEmpty()) {
        sourcePath = key.getObjectPath();
        mappingInConsolidationScope.add(
            new Pair<>(sourcePath, filteredTargetPathInConsolidationScope));
      }
      if (!targetPathInDrilldownScope.isEmpty()) {
        if(sourcePath == null) {
          sourcePath = key.getObjectPath();
        }
        mappingInDrilldownScope.add(new Pair<>(sourcePath, targetPathInDrilldownScope));
      }
    }

    /**
     * A target is out of scope when a shared leading coordinate falls outside the location or the
     * restriction denies it. If the query is deeper than the target, it is a drilldown when the
     * property allows it and out of scope otherwise. For example, with query depth 3, a target of
     * length 2 is a drilldown, while length 3 or 4 is consolidation.
     */
    private TargetScope getTargetScope(
        ILocation retrievalLocation, final Object[] targetMemberPath, Predicate<Object[]> grantedPredicate) {
      int n =
          Math.min(targetMemberPath.length, retrievalLocation.getLevelDepth(hierarchyIndex));
      for (int i = 0; i < n; i++) {
        if (!LocationUtil.doesCoordinateBelongToScope(
            retrievalLocation.getCoordinate(hierarchyIndex, i), targetMemberPath[i])) {
          return TargetScope.OUT_OF_SCOPE;
        }
      }
      if(!grantedPredicate.test(targetMemberPath)) {
        return TargetScope.OUT_OF_SCOPE;
      }
      if(retrievalLocation.getLevelDepth(hierarchyIndex) > targetMemberPath.length) {
        return isDrillDownOnSharedMemberEnabled() ? TargetScope.DRILLDOWN_SCOPE: TargetScope.OUT_OF_SCOPE;
      }
      return TargetScope.CONSOLIDATION_SCOPE;
    }

    /**
     * Factors are asked at the query's deepest ordinal, the same argument compute later passes, so
     * a target excluded here is never written.
     */
    final List<Object[]> filterTargetWithNullConsolidationFactor(
        final List<Object[]> targetPaths, final ILocation location) {
      final int alternateHierarchyDepth = location.getLevelDepth(hierarchyIndex);
      return targetPaths.stream()
          .filter(
              target ->
                  getConsolidationFactor(alternateHierarchyDepth - 1, target) != 0)
          .collect(Collectors.toList());
    }

    /**
     * Groups drilldown targets by source ordinal and extended path depth; each group gives one
     * pattern whose path covers all its sources.
     */
    private List<PrefetchPattern> computePrefetchPatternsForDrilldownOnSharedMember(final ILocation location, final List<IPair<Object[], List<Object[]>>> mappingInDrilldownScope) {
      List<PrefetchPattern> prefetchPatterns = new ArrayList<>();

      final Map<DrilldownPrefetchScope, Object[]> pathToPrefetchPerScope = new HashMap<>();
      final Map<DrilldownPrefetchScope, Map<Object, List<Object[]>>> prefetchMappingPerScope =
          new HashMap<>();
      for (final IPair<Object[], List<Object[]>> pair : mappingInDrilldownScope) {
        final Object[] sourceMemberPath = pair.getLeft();
        for (final Object[] targetInDrilldownScope : pair.getRight()) {
          updatePrefetchMappingPerScope(location, targetInDrilldownScope, sourceMemberPath, pathToPrefetchPerScope, prefetchMappingPerScope);
        }
      }
      for(Map.Entry<DrilldownPrefetchScope, Object[]> entry: pathToPrefetchPerScope.entrySet()) {
        DrilldownPrefetchScope drilldownScope = entry.getKey();
        logPrefetchSize(drilldownScope.sourceSharedMemberOrdinal(), entry.getValue());
        prefetchPatterns.add(new PrefetchPattern(hierarchyIndex, entry.getValue(), new AlternateHierarchyPrefetchContext(drilldownScope.sourceSharedMemberOrdinal(), new AlternatePrefetchTarget(prefetchMappingPerScope.get(drilldownScope), false))));
      }

      return prefetchPatterns;
    }

    /**
     * Merges one source into its group's prefetch path. Leading slots where sources differ become
     * null, and the source slot becomes a set of discriminators. Example: [ALL, S, a] then [ALL,
     * T, b] gives [ALL, null, {a, b}]. Targets are then listed under their source's discriminator.
     */
    private void updatePrefetchMappingPerScope(final ILocation location, final Object[] targetInDrilldownScope, final Object[] sourceMemberPath, final Map<DrilldownPrefetchScope, Object[]> pathToPrefetchPerScope, final Map<DrilldownPrefetchScope, Map<Object, List<Object[]>>> prefetchMappingPerScope) {
      final Object[] extendedSource =
          extendSourcePath(location, sourceMemberPath, targetInDrilldownScope);
      int sourceSharedMemberOrdinal = sourceMemberPath.length - 1;
      int alternateHierarchyDepth = extendedSource.length;
      DrilldownPrefetchScope drilldownScope = new DrilldownPrefetchScope(sourceSharedMemberOrdinal, alternateHierarchyDepth);
      Object sourceMemberDiscriminator = sourceMemberPath[sourceSharedMemberOrdinal];
      if (!pathToPrefetchPerScope.containsKey(drilldownScope)) {
        pathToPrefetchPerScope.put(drilldownScope, extendedSource);
        prefetchMappingPerScope.put(drilldownScope, new HashMap<>());
      } else {
        Object[] pathToPrefetch = pathToPrefetchPerScope.get(drilldownScope);
        for (int i = 0; i < sourceMemberPath.length - 1; i++) {
          if (!Objects.equals(sourceMemberPath[i], pathToPrefetch[i])) {
            pathToPrefetch[i] = null;
          }
        }
        if (pathToPrefetch[sourceSharedMemberOrdinal] instanceof Collection) {
          ((Collection) pathToPrefetch[sourceSharedMemberOrdinal]).add(sourceMemberDiscriminator);
        } else if (!Objects.equals(
            pathToPrefetch[sourceSharedMemberOrdinal], sourceMemberDiscriminator)) {
          final Set<Object> sourceMemberDiscriminators = new HashSet<>();
          sourceMemberDiscriminators.add(pathToPrefetch[sourceSharedMemberOrdinal]);
          sourceMemberDiscriminators.add(sourceMemberDiscriminator);
          pathToPrefetch[sourceSharedMemberOrdinal] = sourceMemberDiscriminators;
        }
      }
      prefetchMappingPerScope
          .get(drilldownScope)
          .computeIfAbsent(sourceMemberDiscriminator, __ -> new ArrayList<>())
          .add(targetInDrilldownScope);
    }


    /**
     * Groups consolidation sources by the ordinal of their deepest level, giving at most
     * levelCount patterns, each holding a merged path and a discriminator-to-targets map.
     */
    private List<PrefetchPattern> computePrefetchPatternsForConsolidation(
        final List<IPair<Object[], List<Object[]>>> mappingInConsolidationScope) {
      final Object[][] pathToPrefetchPerOrdinal = new Object[levelCount][];
      final Map<Object, List<Object[]>>[] prefetchMappingPerOrdinal = new Map[levelCount];

      List<PrefetchPattern> prefetchPatterns = new ArrayList<>();

      for (final IPair<Object[], List<Object[]>> pair : mappingInConsolidationScope) {
        updatePathToPrefetchPerOrdinal(pair, pathToPrefetchPerOrdinal, prefetchMappingPerOrdinal);
      }
      for (int i = 0; i < levelCount; i++) {
        if (prefetchMappingPerOrdinal[i] != null) {
          logPrefetchSize(i, pathToPrefetchPerOrdinal[i]);
          prefetchPatterns.add(new PrefetchPattern(hierarchyIndex, pathToPrefetchPerOrdinal[i], new AlternateHierarchyPrefetchContext(i, new AlternatePrefetchTarget(prefetchMappingPerOrdinal[i], false))));
        }
      }
      return prefetchPatterns;
    }

    /**
     * Same merge as for drilldown, keyed by ordinal. The first path is copied because later merges
     * write null and sets into it. Targets are keyed by the last path element only, so sources
     * with equal last elements share one list.
     */
    private static void updatePathToPrefetchPerOrdinal(
        final IPair<Object[], List<Object[]>> pair,
        final Object[][] pathToPrefetchPerOrdinal,
        final Map<Object, List<Object[]>>[] prefetchMappingPerOrdinal) {
      final Object[] sourceMemberPath = pair.getLeft();
      final List<Object[]> targetsInConsolidationScope = pair.getRight();
      final int sourceMemberOrdinal = sourceMemberPath.length - 1;
      Object sourceMemberDiscriminator = sourceMemberPath[sourceMemberOrdinal];
      if (pathToPrefetchPerOrdinal[sourceMemberOrdinal] == null) {
        pathToPrefetchPerOrdinal[sourceMemberOrdinal] =
            Arrays.copyOf(sourceMemberPath, sourceMemberPath.length);
        prefetchMappingPerOrdinal[sourceMemberOrdinal] = new HashMap<>();
      } else {
        Object[] pathToPrefetch = pathToPrefetchPerOrdinal[sourceMemberOrdinal];
        for (int i = 0; i < sourceMemberPath.length - 1; i++) {
          if (!Objects.equals(sourceMemberPath[i], pathToPrefetch[i])) {
            pathToPrefetch[i] = null;
          }
        }
        if (pathToPrefetch[sourceMemberOrdinal] instanceof Collection) {
          ((Collection) pathToPrefetch[sourceMemberOrdinal]).add(sourceMemberDiscriminator);
        } else if (!Objects.equals(
            pathToPrefetch[sourceMemberOrdinal], sourceMemberDiscriminator)) {
          final Set<Object> sourceMemberDiscriminators = new HashSet<>();
          sourceMemberDiscriminators.add(pathToPrefetch[sourceMemberOrdinal]);
          sourceMemberDiscriminators.add(sourceMemberDiscriminator);
          pathToPrefetch[sourceMemberOrdinal] = sourceMemberDiscriminators;
        }
      }
      prefetchMappingPerOrdinal[sourceMemberOrdinal]
          .computeIfAbsent(sourceMemberDiscriminator, __ -> new ArrayList<>())
          .addAll(targetsInConsolidationScope);
    }

    /**
     * Counts the set in the last path slot, or 1 when it holds a single value; only logged at fine
     * level.
     */
    private static void logPrefetchSize(final int ordinal, final Object[] pathToPrefetch) {
      int numberToLog;
      if (pathToPrefetch[pathToPrefetch.length - 1] instanceof Collection<?>) {
        final Collection<?> collection = (Collection<?>) pathToPrefetch[pathToPrefetch.length - 1];
        numberToLog = collection.size();
      } else {
        numberToLog = 1;
      }
      ALTERNATE_HIERARCHY_LOGGER.fine(
          () -> "Level " + ordinal + " : " + numberToLog + " source members retrieved");
    }

    /**
     * Extends the source member path with the coordinates of the retrieval location that lie
     * below the depth of the target member, within the number of levels of the hierarchy.
     *
     * @param retrievalLocation the location to retrieve
     * @param sourceMemberPath the source member of interest
     * @param targetMemberPath the target member of interest
     * @return sourceMemberPath extended to fit the scope of retrievalLocation, or sourceMemberPath
     *     itself if there is nothing to extend
     */
    private Object[] extendSourcePath(
        final ILocation retrievalLocation,
        final Object[] sourceMemberPath,
        final Object[] targetMemberPath) {
      // Example: query depth 4, target length 2, source length 2, 5 levels: min(2, 3) = 2, so the
      // location's coordinates at levels 2 and 3 are appended. A negative result returns the
      // source path unchanged.
      int relativeDepth = retrievalLocation.getLevelDepth(hierarchyIndex) - targetMemberPath.length;
      int depthLimitIncrease = levelCount - sourceMemberPath.length;
      relativeDepth = Math.min(relativeDepth, depthLimitIncrease);
      if(relativeDepth < 0) {
        return sourceMemberPath;
      }
      Object[] modifiedSourcePath =
          relativeDepth == 0
              ? sourceMemberPath
              : Arrays.copyOf(sourceMemberPath, sourceMemberPath.length + relativeDepth);
      for (int i = 0; i < relativeDepth; i++) {
        modifiedSourcePath[sourceMemberPath.length + i] =
            retrievalLocation.getCoordinate(hierarchyIndex, targetMemberPath.length + i);
      }
      return modifiedSourcePath;
    }

    @Override
    public String getName() {
      return PREFETCHER_NAME;
    }

    /**
     * Fails with the list of available measure names when the underlying measure is not known to
     * the provider.
     */
    private IMeasureMember getMeasureMember(
        final String measureName, final IMeasuresProvider measuresProvider) {
      IMeasureMember measure = measuresProvider.getMeasure(measureName);
      if (measure == null) {
        throw new UnknownUnderlyingMeasureRuntimeException(
            measureName,
            "Unknown prefetched measure: '"
                + measureName
                + "'. Available measures are: "
                + measuresProvider.getAllMeasureNames());
      }
      return measure;
    }
  }

  /**
   * A record that describes the information related to the prefetch requests for a given prefetch
   * location.
   *
   * @param sourceMemberLevelOrdinal the ordinal of the level of the source members
   * @param targets the mapping between the source members and their corresponding target members.
   */
  private record AlternateHierarchyPrefetchContext(
      int sourceMemberLevelOrdinal, AlternatePrefetchTarget targets) {}

  /**
   * A wrapper containing the target members for a prefetch requests.
   *
   * @param alternateTargets mapping between the source members and their corresponding target
   *     members.
   */
  private record AlternatePrefetchTarget(
      Map<Object, List<Object[]>> alternateTargets, boolean standardInScope) {}
  /**
   * A wrapper containing the information of a prefetch
   *
   * @param alternateHierarchyIndex the index of the alternate hierarchy in the location
   * @param alternateHierarchyPath source path in the alternate hierarchy
   * @param context sourceMemberLevelOrdinal, the ordinal of the level of the source members. targets
   *     the mapping between the source members and their corresponding target members.
   */
  private record PrefetchPattern(
      int alternateHierarchyIndex,
       Object[] alternateHierarchyPath,
       AlternateHierarchyPrefetchContext context) {
    /**
     * True for standard-scope patterns, which keep the query's original filter in
     * computePrefetches.
     */
    public boolean standardScope() {
      return context.targets().standardInScope();
    }

    /**
     * Applies the cached alternate path to whichever location is being prefetched, leaving its
     * other coordinates as they are.
     */
    public ILocation getPrefetchLocation(final ILocation location) {
      return LocationUtil.createModifiedLocation(location, alternateHierarchyIndex, alternateHierarchyPath);
    }
  }

  /**
   * A record for the cache key specific to the alternate hierarchy.
   *
   * @param alternateHierarchyDepth the index of the alternate hierarchy in the location
   * @param alternateHierarchyPath the path that specify alternate hierarchy and source member
   * @param cubeFilter the filter on read location
   */
  private record PrefetchCacheKey(
      int alternateHierarchyDepth,  Object[] alternateHierarchyPath, ICubeFilter cubeFilter) {

    /**
     * A record's default equality would compare the path array by reference. Here the path is
     * compared by content and the filter by identity, matching identityHashCode below, so an equal
     * but distinct filter instance is a different key.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj instanceof PrefetchCacheKey other) {
        return alternateHierarchyDepth == other.alternateHierarchyDepth
            && Arrays.equals(alternateHierarchyPath, other.alternateHierarchyPath)
            && cubeFilter == other.cubeFilter;
      }
      return false;
    }

    @Override
    public int hashCode() {
      int result = Integer.hashCode(alternateHierarchyDepth);
      result = 31 * result + Arrays.hashCode(alternateHierarchyPath);
      result = 31 * result + System.identityHashCode(cubeFilter);
      return result;
    }
  }

  /** An enumeration describing the alternate member scope for a prefetch request. */
  private enum AlternateScope {
    /**
     * The post processor computation should compute the standard members only (no use of the
     * alternate mapping).
     */
    STANDARD_ONLY,
    /** The post processor computation should compute the shared members only. */
    SHARED_ONLY,

    /** The post processor computation should compute the shared and standard member */
    STANDARD_AND_SHARED,
    /**
     * The post processor computation should compute the calculated members. This can be immediately
     * shortcut by skipping the computation (leaving every value null).
     */
    CALCULATED_ONLY;
  }

  /**
   * Tells computePerMapping which list a target path goes to: consolidation, drilldown or neither.
   * Each constant adds to at most one list.
   */
  private enum TargetScope {
    /** The target member is out of the read location scope */
    OUT_OF_SCOPE(NO_OP, NO_OP),
    /**
     * The target member is not out of the location scope and the target member depth is less the
     * read location depth.
     */
    DRILLDOWN_SCOPE(NO_OP, Collection::add),
    /**
     * The target member is not out of the location scope and the target member depth is greater or
     * equal the read location depth.
     */
    CONSOLIDATION_SCOPE(Collection::add, NO_OP);

    /**
     * The Lombok getters are what computePerMapping calls to apply each constant's pair of
     * updates.
     */
    @Getter private final BiConsumer<List<Object[]>, Object[]> consolidationUpdate;
    @Getter private final BiConsumer<List<Object[]>, Object[]> drilldownOnSharedMemberUpdate;

    TargetScope(
        final BiConsumer<List<Object[]>, Object[]> consolidationUpdate,
        final BiConsumer<List<Object[]>, Object[]> drilldownOnSharedMemberUpdate) {
      this.consolidationUpdate = consolidationUpdate;
      this.drilldownOnSharedMemberUpdate = drilldownOnSharedMemberUpdate;
    }
  }

  /**
   * Drilldown targets with the same source ordinal and the same extended path length share one
   * prefetch; record equality compares both ints.
   */
  private record DrilldownPrefetchScope(
      int sourceSharedMemberOrdinal, int alternateHierarchyDepth) {}
}
