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
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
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
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeTree;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.IListQueryBuilder;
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

import lombok.Generated;

/**
 * Base class for alternate hierarchies post-processors.
 */
public abstract class AAlternateHierarchyPostProcessor extends AAdvancedPostProcessor {

  private static final Logger ALTERNATE_HIERARCHY_LOGGER =
      Logger.getLogger(AAlternateHierarchyPostProcessor.class.getName());

  /** Property key of the hierarchy information. */
  public static final String HIERARCHY = "Hierarchy";

  /** Property key of the name of the hierarchy table in the store. */
  public static final String HIERARCHY_TABLE = "HierarchyTable";

  /** Property key of the names of the fields associated with each level of the hierarchy table. */
  public static final String LEVEL_FIELDS = "LevelFields";

  /** The name of the prefetcher. */
  private static final String PREFETCHER_NAME = "Copper.ALTERNATE_HIERARCHY_PP.Prefetcher";

  /**
   * Property key of the names of the fields containing the consolidation factors in the hierarchy
   * table.
   */
  public static final String CONSOLIDATION_FACTOR_FIELDS = "ConsolidationFactorFields";

  private static final BiConsumer<List<Object[]>, Object[]> NO_OP =
      (targets, targetPath) -> {
        /* Nothing to do */
      };

  /** The hierarchy info associated to the alternate hierarchy. */
  private IHierarchyInfo hierarchyInfo;

  /** The ordinal of the alternate hierarchy. */
  private int hierarchyIndex;

  /** The count of levels of the alternate hierarchy. */
  private int levelCount;

  /** The association between the alternate members and their target members. */
  protected AlternateMapping alternateMapping;

  /** Flag notifying whether the hierarchy is slicing, that is has no all member. */
  protected boolean slicing;

  /** The standard root of the local or shared hierarchy. */
  private Object standardRoot;

  protected AAlternateHierarchyPostProcessor(
      final String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  /**
   * Returns the consolidation factor corresponding to the target member path located in
   * consolidation scope.
   *
   * @param level the ordinal of the deepest level of the alternate hierarchy in the location
   * @param targetMemberPath the full path of the target member
   * @return the consolidation factor
   */
  protected abstract int getConsolidationFactor(final int level, final Object[] targetMemberPath);

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    super.init(properties);
    IAxisHierarchy hierarchy =
        (IAxisHierarchy)
            HierarchiesUtil.getHierarchy(
                pivot, (HierarchyIdentifier) properties.get(HIERARCHY));
    this.hierarchyIndex = hierarchy.getOrdinal() - 1;
    if (hierarchy instanceof SubCubeAxisHierarchy subCubeHierarchy) {
      hierarchy = subCubeHierarchy.getBaseHierarchy();
    }
    if (hierarchy instanceof AxisHierarchyVersion hierarchyVersion
        && hierarchyVersion.getBase() instanceof final AxisHierarchyBase baseHierarchy) {
      this.alternateMapping = baseHierarchy.getAlternateMapping();
      this.standardRoot = baseHierarchy.getStandardRoot();
    } else {
      this.alternateMapping = null;
      this.standardRoot = null;
    }
    this.hierarchyInfo = hierarchy.getHierarchyInfo();
    this.levelCount = hierarchy.getLevels().size();
    this.slicing = !HierarchiesUtil.isAllMember(hierarchy);
    final ContentType outputContentType = ContentType.fromType(this.outputType);
    if (outputContentType != ContentType.DOUBLE && outputContentType != ContentType.DOUBLE_ARRAY) {
      throw new UnsupportedOperationException(Types.toString(this.outputType));
    }
  }

  /**
   * Returns {@code true} if the specified location only matches standard members of the alternate
   * hierarchy of the post-processor, {@code false} if it matches at least one alternate member.
   *
   * <p>If consolidation is used, a location such as ([Standard]) or (Tree) is on standard members
   * only. On the other hand, if no consolidation is used, ([Standard], Elm) is only on standard
   * members while ([All]) or (Tree) is not.
   *
   * @param location the location of the post-processor is executed
   * @return whether the location matches only standard members of the hierarchy
   */
  private boolean isOnlyOnStandardMember(final ILocation location) {
    final int levelIndex = slicing ? 0 : 1;
    if (location.getLevelDepth(hierarchyIndex) > levelIndex) {
      final Object roots = location.getCoordinate(hierarchyIndex, levelIndex);
      if (roots == null) {
        return false;
      } else if (roots instanceof Collection<?> rootDiscriminators) {
        return rootDiscriminators.size() == 1 && rootDiscriminators.contains(standardRoot);
      } else {
        return standardRoot.equals(roots);
      }
    } else {
      return true;
    }
  }


  @Override
  public void setPartitioningLevels(
      final ILocation location, final Collection<ILevelInfo> partitioningLevels) {
    super.setPartitioningLevels(location, partitioningLevels);
    partitioningLevels.removeAll(
        ((IHierarchy)
                this.pivot
                    .getHierarchies()
                    .get(
                        this.hierarchyIndex + 1))
            .getLevels());
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties)
      throws PostProcessorInitializationException {
    final List<IPrefetcher<?>> prefetchers = new ArrayList<>();
    prefetchers.add(new AlternateHierarchyPrefetcher());
    return prefetchers;
  }

  @Override
  public void compute(final ILocation location, final IAdvancedAggregatesRetriever retriever)
      throws IxdaRoException {
    final Collection<? extends IPrefetchRequest<AlternateHierarchyPrefetchContext>> requests =
        retriever.getPrefechRequests(PREFETCHER_NAME);
    if (requests == null || requests.isEmpty()) {
      // Nothing to do
      return;
    }
    final int alternateHierarchyDepth = location.getLevelDepth(this.hierarchyIndex);
    final Object[] pathBuffer = new Object[alternateHierarchyDepth];
    for (final IPrefetchRequest<AlternateHierarchyPrefetchContext> request : requests) {
      final IAggregatesRetrievalResult result = retriever.retrieveAggregates(request);
      if (result == null || result.isEmpty()) {
        // Nothing retrieved for this request
        continue;
      }
      final int sourceMemberLevelOrdinal = request.getContext().sourceMemberLevelOrdinal();
      final Map<Object, List<Object[]>> targetMemberPathsMapping =
          request.getContext().targets();

      // Get the measure ID of the first underlying measure
      final int measureId = result.getMeasureId(this.underlyingMeasures.get(0));
      final int[] measureIds = new int[] { measureId };
      final boolean isArray = ContentType.fromType(this.outputType).isArray();

      result.forEachPoint(
          measureIds,
          (readLocation, readRowId) -> {
            final Object sourceMemberDiscriminator =
                readLocation.getCoordinate(this.hierarchyIndex, sourceMemberLevelOrdinal);
            for (final Object[] targetMemberPath :
                targetMemberPathsMapping.getOrDefault(
                    sourceMemberDiscriminator, Collections.emptyList())) {
              if (targetMemberPath.length >= alternateHierarchyDepth) {
                final int consolidationFactor =
                    getConsolidationFactor(alternateHierarchyDepth - 1, targetMemberPath);

                System.arraycopy(targetMemberPath, 0, pathBuffer, 0, alternateHierarchyDepth);
                final ILocation writeLocation = modifyLocation(readLocation, pathBuffer);
                final int writePoint = retriever.addPoint(writeLocation);
                if (isArray) {
                  final IVector vector = result.readVector(readRowId, measureId);
                  IVector consolidatedVector = retriever.readVector(writePoint);
                  if (consolidatedVector == null) {
                    consolidatedVector = vector.cloneOnHeap();
                    consolidatedVector.scale(consolidationFactor);
                    retriever.write(writePoint, consolidatedVector);
                  } else if (consolidationFactor == 1) {
                    consolidatedVector.plus(vector);
                  } else {
                    consolidatedVector.applyAsDouble(
                        vector, (sum, vectorValue) -> sum + consolidationFactor * vectorValue);
                  }
                } else {
                  final double value = result.readDouble(readRowId, measureId);
                  if (retriever.isNull(writePoint)) {
                    retriever.writeDouble(writePoint, consolidationFactor * value);
                  } else {
                    retriever.addDouble(writePoint, consolidationFactor * value);
                  }
                }
              } else {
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

  /** Returns {@code true} if drilldown on shared members is enabled on the hierarchy. */
  private boolean isDrillDownOnSharedMemberEnabled() {
    return AlternateMappingFeeder.isDrillDownOnSharedMemberEnabled(this.hierarchyInfo);
  }

  /**
   * Expand the target member on the prefetched points.
   *
   * <p>The target member may not be defined at the same depth as the location of the prefetched
   * point.
   *
   * <p>If the prefetched point is located below the depth of the target member, the target member
   * is extended with the discriminators of these levels and with data member coordinates to fill
   * any deeper unspecified level. This expanded path is used to access the correct point in the
   * cache of aggregates.
   *
   * <p>If the depths are the same, then the target member is not modified. If the depths differ
   * and the drilldown on shared members is disabled, an {@link IxdaRoRuntimeException} is
   * thrown.
   *
   * @param prefetchLocation the location of the prefetched point
   * @param sourceSharedMemberDepth the ordinal of the level to check in the prefetched location
   * @param targetMemberPath the targeted member in the alternate hierarchy, associated to the
   *     source member depth
   * @param alternateHierarchyDepth the number of specified levels in the alternate hierarchy
   * @return the modified coordinates of the source member, or the source member if no modification
   *     was needed
   */
  private Object[] extendTargetOnPrefetch(
      final ILocation prefetchLocation,
      final int sourceSharedMemberDepth,
      final Object[] targetMemberPath,
      final int alternateHierarchyDepth) {
    final int relativeDepth =
        prefetchLocation.getLevelDepth(this.hierarchyIndex) - sourceSharedMemberDepth;
    final boolean sameDepth = relativeDepth == 0;
    if (!sameDepth && !isDrillDownOnSharedMemberEnabled()) {
      throw new IxdaRoRuntimeException(
          "The prefetched location "
              + prefetchLocation
              + " implies a drilldown on the shared member "
              + Arrays.toString(targetMemberPath)
              + " but the drilldown on shared members is disabled."
              + " Drilldown on shared members can be enabled "
              + "by setting the hierarchy property ALTERNATE_MAPPING_ENABLE_CHILDREN_ON_SHARED_MEMBERS "
              + "to true.");
    }

    final Object[] modifiedSourcePath;
    if (sameDepth) {
      // The source member is unchanged in this case.
      modifiedSourcePath = targetMemberPath;
    } else {
      modifiedSourcePath = Arrays.copyOf(targetMemberPath, alternateHierarchyDepth);
      for (int i = 0; i < relativeDepth; i++) {
        modifiedSourcePath[targetMemberPath.length + i] =
            prefetchLocation.getCoordinate(this.hierarchyIndex, sourceSharedMemberDepth + i);
      }
      for (int i = targetMemberPath.length + relativeDepth; i < modifiedSourcePath.length; i++) {
        modifiedSourcePath[i] = "_DATAMEMBER_";
      }
    }
    return modifiedSourcePath;
  }

  /**
   * Replaces the alternate members in the location of the prefetch by their associated sources.
   *
   * @param retrievalLocation the location of the prefetched cell
   * @param sourceMemberPath the associated location in the source registry of the alternate
   *     hierarchy
   * @return the location in the prefetched cube
   */
  private ILocation modifyLocation(
      final ILocation retrievalLocation, final Object[] sourceMemberPath) {
    return ModifiedLocation.createModifiedLocation(
        retrievalLocation,
        new int[] {this.hierarchyIndex},
        new Object[][] {sourceMemberPath});
  }

  /**
   * Retrieves all the consolidation factors in the alternate hierarchy store.
   *
   * @param levelFields the fields associated with each level of the hierarchy table
   * @param consolidationFactorFields name of the fields containing the consolidation factors in the
   *     hierarchy table
   * @param storeName the name of the hierarchy table
   * @param alternateMapping alternate mapping to limit the scope
   * @param filter predicate to filter on the current member scope
   * @return the consolidation factors of all the alternate hierarchies
   */
  protected List<Map<List<Object>, Integer>> retrieveConsolidationFactors(
      final List<String> levelFields,
      final List<String> consolidationFactorFields,
      final String storeName,
      final AlternateMapping alternateMapping,
      final Predicate<IAxisMember> filter) {
    @SuppressWarnings("unchecked")
    final Map<List<Object>, Integer>[] retrievedConsolidationFactors =
        new Map[consolidationFactorFields.size()];

    final int size = alternateMapping.getAlternateMembersCount();
    for (int i = 0; i < retrievedConsolidationFactors.length; i++) {
      retrievedConsolidationFactors[i] = new ConcurrentHashMap<>(size);
    }

    final Runnable runQueries =
        () -> {
          final PendingTaskModerator pendingTaskModerator =
              new PendingTaskModerator(ForkJoinTask.getPool().getParallelism());
          alternateMapping.forEach(
              entry ->
                  entry.getValue().stream()
                      .filter(filter)
                      .forEach(
                          member -> {
                            pendingTaskModerator.tryForkOrInvoke(
                                new QueryTargetMemberFactorsTask(
                                    Arrays.asList(member.getObjectPath()),
                                    levelFields,
                                    consolidationFactorFields,
                                    storeName,
                                    retrievedConsolidationFactors));
                          }));
          pendingTaskModerator.safeJoinAll();
        };

    if (ForkJoinTask.inForkJoinPool()) {
      runQueries.run();
    } else {
      final ForkJoinTask<?> task = ForkJoinPool.commonPool().submit(runQueries);
      task.join();
    }

    return Arrays.asList(retrievedConsolidationFactors);
  }

  /**
   * Task of queries retrieving the consolidation factors to define the target members factor.
   */
  private class QueryTargetMemberFactorsTask extends CancellableForkJoinTask<Void> {

    /** The target member whose factors are retrieved. */
    private final List<Object> targetMember;

    /** The fields associated with each level of the hierarchy table. */
    private final List<String> levelFields;

    /** The fields containing the consolidation factors in the hierarchy table. */
    private final List<String> consolidationFactorFields;

    /** The name of the hierarchy table. */
    private final String storeName;

    /** The multi map of consolidation factors to fill. */
    private final Map<List<Object>, Integer>[] retrievedConsolidationFactors;

    /**
     * Constructor.
     *
     * @param targetMember the target member whose factors are retrieved
     * @param levelFields the fields associated with each level of the hierarchy table
     * @param consolidationFactorFields name of the fields containing the consolidation factors in
     *     the hierarchy table
     * @param storeName the name of the hierarchy table
     * @param retrievedConsolidationFactors multi map of consolidation factors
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

    @Override
    public Void getRawResult() {
      return null;
    }

    @Override
    protected void setRawResult(final Void value) {
      // Nothing to do
    }

    @Override
    protected boolean executeTask() {
      final int offset = AAlternateHierarchyPostProcessor.this.slicing ? 0 : 1;
      final ICondition condition =
          BaseConditions.and(
              IntStream.range(offset, this.targetMember.size())
                  .mapToObj(
                      i ->
                          BaseConditions.equal(
                              FieldPath.of(this.levelFields.get(i - offset)),
                              this.targetMember.get(i)))
                  .toArray(ICondition[]::new));
      final IDatabaseVersion databaseVersion = getDatabaseVersionOutsideQuery();
      final IPreparedListQuery query =
          databaseVersion
              .getQueryManager()
              .listQuery()
              .forTable(this.storeName)
              .withCondition(condition)
              .withTableFields(this.consolidationFactorFields)
              .compile();

      final IRecordReader recordReader;
      try (final ICursor result =
          databaseVersion.getQueryRunner().listQuery(query).withoutParameters().runCurrentThread()) {
        if (!result.next()) {
          // No factors to read
          return true;
        }
        recordReader = result.getRecord();
        for (int i = 0; i < recordReader.size(); i++) {
          if (!recordReader.isNull(i)) {
            this.retrievedConsolidationFactors[i].put(this.targetMember, recordReader.readInt(i));
          }
        }
      } catch (final Exception e) {
        return false;
      }
      return true;
    }

    private IDatabaseVersion getDatabaseVersionOutsideQuery() {
      return ((ActivePivotVersion) getActivePivot()).retrieveMatchingDatabase();
    }
  }

  /**
   * Prefetcher of the source members mapped to the alternate members of the location.
   */
  protected class AlternateHierarchyPrefetcher
      implements IPrefetcher<AlternateHierarchyPrefetchContext> {

    /** The measure to prefetch. */
    protected final IMeasureMember aggregationMeasure;

    protected AlternateHierarchyPrefetcher() {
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
      if (alternateMapping == null) {
        // Nothing to do since there is no alternate hierarchy attached
        return Collections.emptyList();
      }

      if (!slicing && location.getLevelDepth(hierarchyIndex) == 1) {
        // Nothing to do too since the execution is only on one alternate member that is a direct
        // child of the slicing member
        return Collections.emptyList();
      }

      if (isOnlyOnStandardMember(location)) {
        // Nothing to do since the execution is only on the standard members.
        ALTERNATE_HIERARCHY_LOGGER.fine(() -> "Execution on the standard members for location : " + location + ". No prefetch needed. {}");
        return Collections.emptyList();
      }

      // Otherwise: this post processor is executed on the alternate members.

      ALTERNATE_HIERARCHY_LOGGER.fine("Execution on the alternate members.");
      final long startTime = System.currentTimeMillis();

      // Security
      final ISubCubeTree subCubTree =
          queryFilter == null
              ? null
              : CubeFilterUtil.getSubCubeTree(
                  CubeFilter.getUnderlyingSubCube(queryFilter),
                  AAlternateHierarchyPostProcessor.this.hierarchyInfo
                      .getDimensionInfo()
                      .getName(),
                  AAlternateHierarchyPostProcessor.this.hierarchyInfo.getName());

      final Predicate<Object[]> grantedPredicate =
          subCubTree == null ? __ -> true : path -> subCubTree.canAccessMemberPath(Arrays.asList(path));

      final ICubeFilter prefetchFilter =
          subCubTree == null
              ? queryFilter
              : queryFilter
              .edit()
              .clear(AAlternateHierarchyPostProcessor.this.hierarchyInfo.getIdentifier())
              .build();

      final List<IPair<Object[], List<Object[]>>> mappingInConsolidationScope = new ArrayList<>();
      final List<IPair<Object[], List<Object[]>>> mappingInDrilldownScope = new ArrayList<>();
      alternateMapping.forEach(
          (entry) -> computePerMapping(entry.getKey(), entry.getValue(), location, grantedPredicate, mappingInConsolidationScope, mappingInDrilldownScope));

      final List<IPrefetchRequest<AlternateHierarchyPrefetchContext>> requests = new ArrayList<>();
      if (!mappingInConsolidationScope.isEmpty()) {
        requests.addAll(computePrefetchesForConsolidation(location, prefetchFilter, mappingInConsolidationScope));
      }
      if (!mappingInDrilldownScope.isEmpty()) {
        requests.addAll(computePrefetchesForDrilldownOnSharedMember(location, prefetchFilter, mappingInDrilldownScope));
      }
      final long duration = System.currentTimeMillis() - startTime;
      ALTERNATE_HIERARCHY_LOGGER.fine(() -> "The computation of the prefetches for the location " + location + " took " + duration + "ms.");
      return requests;
    }

    private void computePerMapping(IAxisMember key, Set<IAxisMember> value, ILocation location, Predicate<Object[]> grantedPredicate, List<IPair<Object[], List<Object[]>>> mappingInConsolidationScope, List<IPair<Object[], List<Object[]>>> mappingInDrilldownScope) {
      final List<Object[]> targetPathInConsolidationScope = new ArrayList<>();
      final List<Object[]> targetPathInDrilldownScope = new ArrayList<>();
      for (final IAxisMember targetMember : value) {
        final Object[] targetPath = targetMember.getObjectPath();
        final TargetScope targetScope = getTargetScope(location, targetPath, grantedPredicate);
        targetScope.getConsolidationUpdate().accept(targetPathInConsolidationScope, targetPath);
        targetScope.getDrilldownOnSharedMemberUpdate().accept(targetPathInDrilldownScope, targetPath);
      }
      final List<Object[]> filteredTargetPathInConsolidationScope =
          filterTargetWithNullConsolidationFactor(targetPathInConsolidationScope, location);
      if (!filteredTargetPathInConsolidationScope.isEmpty()) {
        mappingInConsolidationScope.add(
            new Pair<>(key.getObjectPath(), filteredTargetPathInConsolidationScope));
      }
      if (!targetPathInDrilldownScope.isEmpty()) {
        mappingInDrilldownScope.add(new Pair<>(key.getObjectPath(), targetPathInDrilldownScope));
      }
    }

    /**
     * Determines whether the member path is out of scope relative to the specified location or
     * whether it defines a drilldown on a shared member.
     *
     * @param retrievalLocation the location for the post processor
     * @param targetMemberPath the target member path of the alternate mapping entry
     * @param grantedPredicate the predicate of the granted members
     * @return whether it is out of scope or defines a drilldown on a shared member
     */
    private TargetScope getTargetScope(
        final ILocation retrievalLocation,
        final Object[] targetMemberPath,
        final Predicate<Object[]> grantedPredicate) {
      // Finds whether the member defines a drilldown on a shared member
      final int n =
          Math.min(targetMemberPath.length, retrievalLocation.getLevelDepth(hierarchyIndex));
      for (int i = 0; i < n; i++) {
        if (!LocationUtil.doesCoordinateBelongToScope(
            retrievalLocation.getCoordinate(hierarchyIndex, i), targetMemberPath[i])) {
          return TargetScope.OUT_OF_SCOPE;
        }
      }

      if (!grantedPredicate.test(targetMemberPath)) {
        return TargetScope.OUT_OF_SCOPE;
      }

      if (retrievalLocation.getLevelDepth(hierarchyIndex) > targetMemberPath.length) {
        return isDrillDownOnSharedMemberEnabled()
            ? TargetScope.DRILLDOWN_SCOPE
            : TargetScope.OUT_OF_SCOPE;
      }

      // The path belongs to the consolidation scope
      return TargetScope.CONSOLIDATION_SCOPE;
    }

    /**
     * Filters the target members with a null consolidation factor for the given location. A member
     * with a null consolidation factor has no impact on the calculation result, and therefore there
     * is no need to calculate the result for it.
     *
     * @param targetPaths a collection of all targets of the alternate mapping for a single source
     *     member in the consolidation scope.
     * @param location the retrieval location of the post-processor
     * @return the sub list of targets with non null consolidation factors
     */
    final List<Object[]> filterTargetWithNullConsolidationFactor(
        final List<Object[]> targetPaths, final ILocation location) {
      final int alternateHierarchyDepth = location.getLevelDepth(hierarchyIndex);
      return targetPaths.stream()
          .filter(
              target ->
                  (AAlternateHierarchyPostProcessor.this
                          .getConsolidationFactor(alternateHierarchyDepth - 1, target)
                      != 0))
          .collect(Collectors.toList());
    }

    /**
     * Calculates the prefetch requests for the drilldown on shared member scope.
     *
     * @param location the initial location
     * @param prefetchFilter the query filter
     * @param mappingInDrilldownScope the association between the source member paths and their
     *     target paths in drilldown scope
     * @return the prefetch requests for the drilldown on shared member scope
     */
    private List<IPrefetchRequest<AlternateHierarchyPrefetchContext>>
        computePrefetchesForDrilldownOnSharedMember(
        final ILocation location,
        final ICubeFilter prefetchFilter,
        final List<IPair<Object[], List<Object[]>>> mappingInDrilldownScope) {
      final List<IPrefetchRequest<AlternateHierarchyPrefetchContext>> requests = new ArrayList<>();

      final Map<DrilldownPrefetchScope, Object[]> pathToPrefetchPerScope = new HashMap<>();
      final Map<DrilldownPrefetchScope, Map<Object, List<Object[]>>> prefetchMappingPerScope =
          new HashMap<>();

      for (final IPair<Object[], List<Object[]>> pair : mappingInDrilldownScope) {
        final Object[] sourceMemberPath = pair.getLeft();
        for (final Object[] targetInDrilldownScope : pair.getRight()) {
          updatePrefetchMappingPerScope(
              location,
              targetInDrilldownScope,
              sourceMemberPath,
              pathToPrefetchPerScope,
              prefetchMappingPerScope);
        }
      }

      for (final Map.Entry<DrilldownPrefetchScope, Object[]> entry :
          pathToPrefetchPerScope.entrySet()) {
        final DrilldownPrefetchScope drilldownScope = entry.getKey();
        logPrefetchSize(drilldownScope.sourceSharedMemberOrdinal(), entry.getValue());
        requests.add(
            new PrefetchRequest(
                modifyLocation(location, entry.getValue()),
                prefetchFilter,
                List.of(this.aggregationMeasure),
                new AlternateHierarchyPrefetchContext(
                    drilldownScope.sourceSharedMemberOrdinal(),
                    prefetchMappingPerScope.get(drilldownScope))));
      }
      return requests;
    }

    /**
     * Updates for a single source member in drilldown scope, that is not as deep as the alternate
     * hierarchy, the prefetch information, that is the mapping between the source and target
     * members and the source path to prefetch in a multi dimensional query.
     *
     * @param location the location used to calculate the result
     * @param targetInDrilldownScope the path of a target member within the drilldown scope
     * @param sourceMemberPath the path of the source member
     * @param pathToPrefetchPerScope map from a scope description (the position of the source member
     *     and its depth) to the source path to prefetch
     * @param prefetchMappingPerScope map from a scope description (the position of the source
     *     member and its depth) to the source to target information of prefetch
     */
    private void updatePrefetchMappingPerScope(
        final ILocation location,
        final Object[] targetInDrilldownScope,
        final Object[] sourceMemberPath,
        final Map<DrilldownPrefetchScope, Object[]> pathToPrefetchPerScope,
        final Map<DrilldownPrefetchScope, Map<Object, List<Object[]>>> prefetchMappingPerScope) {
      // Extends the source path with the members of the location not covered by the source path
      // but covered by the target path
      final Object[] extendedSource =
          extendSourcePath(location, sourceMemberPath, targetInDrilldownScope);

      final int sourceSharedMemberOrdinal = sourceMemberPath.length - 1;
      final int alternateHierarchyDepth = extendedSource.length;

      final DrilldownPrefetchScope drilldownScope =
          new DrilldownPrefetchScope(sourceSharedMemberOrdinal, alternateHierarchyDepth);

      final Object sourceMemberDiscriminator = sourceMemberPath[sourceSharedMemberOrdinal];
      if (!pathToPrefetchPerScope.containsKey(drilldownScope)) {
        pathToPrefetchPerScope.put(drilldownScope, extendedSource);
        prefetchMappingPerScope.put(drilldownScope, new HashMap<>());
      } else {
        final Object[] pathToPrefetch = pathToPrefetchPerScope.get(drilldownScope);
        // Update the path to prefetch
        for (int i = 0; i < sourceMemberPath.length - 1; i++) {
          if (!Objects.equals(sourceMemberPath[i], pathToPrefetch[i])) {
            // The source paths are differently specified, a wildcard is needed
            pathToPrefetch[i] = null;
          }
        }
        if (pathToPrefetch[sourceSharedMemberOrdinal]
            instanceof final Collection<?> sourceMemberDiscriminators) {
          ((Collection<Object>) sourceMemberDiscriminators).add(sourceMemberDiscriminator);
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

    private List<IPrefetchRequest<AlternateHierarchyPrefetchContext>>
        computePrefetchesForConsolidation(
            final ILocation location,
            final ICubeFilter prefetchFilter,
            final List<IPair<Object[], List<Object[]>>> mappingInConsolidationScope) {
      // Allows to prefetch points with only one request per alternate level
      final Object[][] pathToPrefetchPerOrdinal = new Object[levelCount][];
      final Map<Object, List<Object[]>>[] prefetchMappingPerOrdinal = new Map[levelCount];

      final List<IPrefetchRequest<AlternateHierarchyPrefetchContext>> requests = new ArrayList<>();
      for (final IPair<Object[], List<Object[]>> pair : mappingInConsolidationScope) {
        updatePathToPrefetchPerOrdinal(pair, pathToPrefetchPerOrdinal, prefetchMappingPerOrdinal);
      }

      for (int i = 0; i < levelCount; i++) {
        if (prefetchMappingPerOrdinal[i] != null) {
          logPrefetchSize(i, pathToPrefetchPerOrdinal[i]);
          requests.add(
              new PrefetchRequest(
                  modifyLocation(location, pathToPrefetchPerOrdinal[i]),
                  prefetchFilter,
                  List.of(this.aggregationMeasure),
                  new AlternateHierarchyPrefetchContext(i, prefetchMappingPerOrdinal[i])));
        }
      }
      return requests;
    }

    /**
     * Updates a single source member in consolidation scope the prefetch information.
     *
     * <p>That is the mapping between the source and target members and the source path to prefetch
     * in a multidimensional query.
     *
     * @param pair a pair associating a source member to a list of targets in the consolidation
     *     scope
     * @param pathToPrefetchPerOrdinal array that associates to a source member ordinal a source
     *     path to prefetch
     * @param prefetchMappingPerOrdinal array that associates to a source member ordinal the
     *     source-to-target mapping to update
     */
    private static void updatePathToPrefetchPerOrdinal(
        final IPair<Object[], List<Object[]>> pair,
        final Object[][] pathToPrefetchPerOrdinal,
        final Map<Object, List<Object[]>>[] prefetchMappingPerOrdinal) {
      final Object[] sourceMemberPath = pair.getLeft();
      final List<Object[]> targetsInConsolidationScope = pair.getRight();

      final int sourceMemberOrdinal = sourceMemberPath.length - 1;

      final Object sourceMemberDiscriminator = sourceMemberPath[sourceMemberOrdinal];
      if (pathToPrefetchPerOrdinal[sourceMemberOrdinal] == null) {
        pathToPrefetchPerOrdinal[sourceMemberOrdinal] =
            Arrays.copyOf(sourceMemberPath, sourceMemberPath.length);
        prefetchMappingPerOrdinal[sourceMemberOrdinal] = new HashMap<>();
      } else {
        final Object[] pathToPrefetch = pathToPrefetchPerOrdinal[sourceMemberOrdinal];
        // Update the path to prefetch
        for (int i = 0; i < sourceMemberPath.length - 1; i++) {
          if (!Objects.equals(sourceMemberPath[i], pathToPrefetch[i])) {
            // The source paths are differently specified, a wildcard is needed
            pathToPrefetch[i] = null;
          }
        }
        if (pathToPrefetch[sourceMemberOrdinal]
            instanceof final Collection<?> sourceMemberDiscriminators) {
          ((Collection<Object>) sourceMemberDiscriminators).add(sourceMemberDiscriminator);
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

    private static void logPrefetchSize(final int ordinal, final Object[] pathToPrefetch) {
      final int numberToLog;
      if (pathToPrefetch[pathToPrefetch.length - 1] instanceof Collection<?> collection) {
        numberToLog = collection.size();
      } else {
        numberToLog = 1;
      }
      ALTERNATE_HIERARCHY_LOGGER.fine(() -> "Level " + ordinal + " : " + numberToLog + " source members retrieved");
    }

    /**
     * Extends a source path in alternate hierarchy of depth lower than the retrieval location so
     * that the modified location matches at least as many levels as the initial location. This
     * modified path is used to build prefetches that retrieve enough data to compute the result in
     * the retrieval location.
     *
     * @param retrievalLocation the location used to calculate the result
     * @param sourceMemberPath the path to extend
     * @param targetMemberPath the path of a target member
     * @return the extended path or the initial path if no modification is needed
     */
    private Object[] extendSourcePath(
        final ILocation retrievalLocation,
        final Object[] sourceMemberPath,
        final Object[] targetMemberPath) {
      final int relativeDepth =
          Math.min(
              retrievalLocation.getLevelDepth(hierarchyIndex) - targetMemberPath.length,
              levelCount - sourceMemberPath.length);
      if (relativeDepth < 0) {
        return sourceMemberPath;
      }
      final Object[] modifiedSourcePath =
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

    private IMeasureMember getMeasureMember(
        final String measureName, final IMeasuresProvider measuresProvider) {
      final IMeasureMember measure = measuresProvider.getMeasure(measureName);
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
   * Context for executing the post-processor once the prefetch is done.
   *
   * @param sourceMemberLevelOrdinal the level ordinal of the prefetched source members
   * @param targets association between a source member discriminator and its list of associated
   *     target members
   */
  private record AlternateHierarchyPrefetchContext(
      int sourceMemberLevelOrdinal, Map<Object, List<Object[]>> targets) {}

  /**
   * Defines the scope of prefetch for a source member in this post-processor.
   *
   * @param sourceSharedMemberOrdinal the level ordinal of the source member
   * @param alternateHierarchyDepth the depth of the extended source path to prefetch
   */
  private record DrilldownPrefetchScope(int sourceSharedMemberOrdinal, int alternateHierarchyDepth) {}

  /** Describes the scope of a given alternate mapping target. */
  private enum TargetScope {
    OUT_OF_SCOPE(NO_OP, NO_OP),
    DRILLDOWN_SCOPE(NO_OP, Collection::add),
    CONSOLIDATION_SCOPE(Collection::add, NO_OP);

    private final BiConsumer<List<Object[]>, Object[]> consolidationUpdate;
    private final BiConsumer<List<Object[]>, Object[]> drilldownOnSharedMemberUpdate;

    TargetScope(
        final BiConsumer<List<Object[]>, Object[]> consolidationUpdate,
        final BiConsumer<List<Object[]>, Object[]> drilldownOnSharedMemberUpdate) {
      this.consolidationUpdate = consolidationUpdate;
      this.drilldownOnSharedMemberUpdate = drilldownOnSharedMemberUpdate;
    }

    @Generated
    public BiConsumer<List<Object[]>, Object[]> getConsolidationUpdate() {
      return consolidationUpdate;
    }

    @Generated
    public BiConsumer<List<Object[]>, Object[]> getDrilldownOnSharedMemberUpdate() {
      return drilldownOnSharedMemberUpdate;
    }
  }
}
