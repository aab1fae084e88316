package com.ixdaro.activepivot.core.impl.internal.postprocessing;

import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.HierarchyComparator;
import com.ixdaro.activepivot.core.impl.api.contextvalues.QueriesResultLimit;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.api.location.LocationPattern;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cellset.impl.PointListRetrievalResult;
import com.ixdaro.activepivot.core.impl.internal.context.impl.MdxContextUtil;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.FilterVisitHelper;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.impl.PivotUtils;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.LocationBuilder;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.DatabaseConditionCompiler;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesResultLimit;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetchRequest;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyAndLevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.private_.ITopologyChecker;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.tech.aggregation.internal.impl.CountFunction;
import com.ixdaro.tech.aggregation.internal.impl.SingleValueFunction;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptionChecker;
import com.ixdaro.tech.concurrency.api.interrupt.PeriodicInterruptionChecker;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.internal.format.impl.ToStringFormatter;
import com.ixdaro.tech.core.internal.util.StringUtil;
import com.ixdaro.tech.records.api.ICursor;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;

/**
 * This post-processor searches and returns the members of a hierarchy whose label contains a
 * given pattern.
 *
 * <p>The pattern is a plain {@link String} (a sub-string of the member label), not a regular
 * expression. The pattern matching is case-insensitive.
 *
 * <p>This post-processor can be configured with the following properties:</p>
 * <ul>
 * <li>{@code filteredHierarchy}: the hierarchy whose members are searched.</li>
 * <li>{@code pattern}: the searched sub-string.</li>
 * <li>{@code maxNumberOfResults}: the maximum number of returned members, 1000 by default.
 * It must be a strictly positive integer.</li>
 * <li>{@code hierarchiesToExpand}: a ';'-separated list of hierarchies given to the prefetcher
 * to find matches from.</li>
 * </ul>
 * <pre>
 * {@literal
 * <plugin key="MEMBER-LIST-SEARCH">
 *     <post-processor name="ProductListSearch">
 *         <filteredHierarchy>Product</filteredHierarchy>
 *         <maxNumberOfResults>500</maxNumberOfResults>
 *     </post-processor>
 * </plugin>
 * }
 * </pre>
 */
public class MemberListSearchPostProcessor extends AMemberListSearchPostProcessor implements
    IDistributedPostProcessor, ITopologyChecker {

  /**
   * The key identifying the {@link MemberListSearchPostProcessor} in plugins configuration file.
   */
  public static final String PLUGIN_KEY = "MEMBER-LIST-SEARCH";

  /** Id of the prefetcher used by this plugin. */
  static final String PREFETCHER_NAME = "MEMBER_LIST_FILTER_PREFETCHER";

  /** Id of the shared cache entry containing the cube formatter. */
  static final String CUBE_FORMATTER_CACHED_ENTRY =
      "ixdaro.internal.filtering-pp-formatters";

  /** Default formatter used when no formatter is defined for the level. */
  static final IFormatter DEFAULT_FORMATTER = ToStringFormatter.INSTANCE;

  /**
   * Default transform procedure to use when reducing the result of a prefetch query to find all
   * matching {@link ILocation locations}.
   */
  private static final ITransformProcedure UNDERLYING_MEASURE_PRESENCE_TRANSFORM =
      new UnderlyingMeasurePresenceTransform();

  /** Whether this post-processor is partitioned on hierarchy members or on range. */
  protected boolean isPartitionedOnRangeLevels = DEFAULT_PARTITIONING_ON_RANGE_LEVELS;

  /** The {@link ILevelInfo levels} of the filtered hierarchy. */
  protected List<ILevelInfo> levelInfos;

  /** The depth of each analysis {@link IHierarchy} of the {@link IActivePivot}. */
  protected TIntIntMap analysisHierarchyDepths;

  /**
   * Constructor.
   *
   * @param name name of the PostProcessor.
   * @param creationContext context of the post processor.
   */
  public MemberListSearchPostProcessor(String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    this.properties = properties;

    // Read first because setPartitioningLevels consults it for every distributed query.
    isPartitionedOnRangeLevels = IPostProcessor.isPartitionedOnRangeLevelsFromProperties(properties);

    filteredHierarchyInfo = initializeFilteringHierarchy();

    levelInfos = HierarchiesUtil.getHierarchy(getActivePivot(), filteredHierarchyInfo).getLevels();

    pattern = initializePattern(properties);

    analysisHierarchyDepths =
        PivotUtils.collectAnalysisHierarchyDepths((IActivePivotVersion) pivot);

    maxNumberOfResults = initializeResultLimit(properties);

    hierarchiesToExpand = initializeHierarchyToExpand(properties);

    // The parent init runs last, after every field it or initializePrefetchers may read
    // (hierarchy, depths, limit, hierarchies to expand) has been set above.
    super.init(properties);
  }

  private List<IHierarchyInfo> initializeHierarchyToExpand(Properties properties) {
    final String hierarchies = properties.getProperty("hierarchiesToExpand");
    if (hierarchies != null) {
      // Each ';'-separated entry must name an existing hierarchy of the pivot, otherwise the
      // lookup fails during init.
      return Arrays.stream(
          StringUtil.splitAndUnescape(hierarchies, ';', '/'))
          .map(description -> HierarchiesUtil.getHierarchy(pivot,
              HierarchyIdentifier.fromDescription(description)).getHierarchyInfo())
          .toList();
    }
    return List.of();
  }

  private int initializeResultLimit(Properties properties)
      throws PostProcessorInitializationException {
    int maxNumberOfResults =
        Integer.parseInt(properties.getProperty("maxNumberOfResults", "1000"));
    // Zero and negative limits are rejected here; a non-integer value fails earlier, in
    // Integer.parseInt, with a NumberFormatException.
    if (maxNumberOfResults <= 0) {
      throw new PostProcessorInitializationException("The maxNumberOfResults property is provided with a value that is not a strictly positive integer."
          + " Please modify the provided value.");
    }
    // The cube-wide query result limit is lifted, so only maxNumberOfResults bounds what this
    // post-processor writes.
    pivot.getContext().set(IQueriesResultLimit.class, QueriesResultLimit.withoutLimit());
    return maxNumberOfResults;
  }

  private String initializePattern(Properties properties) {
    // Lowercased once here so that match only has to lowercase the formatted label. An absent
    // property gives the empty pattern, which matches every member.
    return properties.getProperty("pattern", "").toLowerCase();
  }

  private IHierarchyInfo initializeFilteringHierarchy() {
    return getHierarchyAssociatedWithProperty("filteredHierarchy").getHierarchyInfo();
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(Properties properties)
      throws PostProcessorInitializationException {
    if (underlyingMeasures.isEmpty()) {
      return Collections.emptyList();
    }

    return List.of(
        new MemberListFilterPrefetcher(pivot, underlyingMeasures, filteredHierarchyInfo,
            analysisHierarchyDepths, hierarchiesToExpand));
  }

  @Override
  public void compute(ILocation location, IAdvancedAggregatesRetriever retriever)
      throws IxdaRoException {
    // Without underlying measures the members come straight from the hierarchy (or from the
    // database for a virtual one), with no prefetch at all.
    if (underlyingMeasures.isEmpty()) {
      if (!filteredHierarchyInfo.isVirtual()) {
        searchAndWriteResult(location, retriever);
      } else {
        searchVirtualAndWriteResult(location, retriever);
      }
    } else {
      final Collection<? extends IPrefetchRequest<?>> requests =
          retriever.getPrefechRequests(PREFETCHER_NAME);

      // No prefetch request for this location means the prefetcher produced nothing, so the
      // location is expanded directly instead.
      if (!requests.isEmpty()) {
        // We have a prefetch request, so we retrieve, reduce and output its results
        final TreeSet<IPointLocation> orderedMatchingLocations =
            new LimitedTreeSet<>(maxNumberOfResults,
                new HierarchyComparator(filteredHierarchyInfo, levelInfos));
        requests.forEach(request ->
            reducePrefetchResultAndWriteResult(location, orderedMatchingLocations, retriever.retrieveAggregates(request)));
        final Iterator<IPointLocation> iterator = orderedMatchingLocations.iterator();
        final AtomicInteger count = new AtomicInteger();
        // The counter is tested before next() is called, so at most maxNumberOfResults points are
        // written even if the set holds more. With a limit of 3, indexes 0, 1 and 2 write and 3
        // stops.
        final IntPredicate continueFunction = i -> i < maxNumberOfResults && iterator.hasNext();
        while (continueFunction.test(count.getAndIncrement())) {
          retriever.write(iterator.next(), 1);
        }
      } else {
        expandAnalysisLevelsAndWriteResult(location, retriever);
      }
    }
  }

  private void reducePrefetchResultAndWriteResult(ILocation location, TreeSet<IPointLocation> orderedMatchingLocations, IIterableAggregatesRetrievalResult result) {
    // The points are filtered on the pattern after the reduction
    final IFormatter formatter = getLevelFormatter(LocationUtil.getDepth(location, filteredHierarchyInfo) - 1);
    // Consolidate the matching results of the prefetch request in the ordered set
    final IMeasureMember measureToReduce = getMeasuresProvider().getMeasure(getName());
    final int[] underlyingMeasuresId = new int[underlyingMeasures.size()];
    for(int i = 0 ; i < underlyingMeasuresId.length; i++){
      underlyingMeasuresId[i] = result.getMeasureId(underlyingMeasures.get(i));
    }
    // Reduce to assert that we get only one instance of a specific point inside the method
    final PointListRetrievalResult reducedData = (PointListRetrievalResult) result.reduce(location, measureToReduce, underlyingMeasuresId, new CountFunction(), UNDERLYING_MEASURE_PRESENCE_TRANSFORM);
    reducedData.forEachPoint(underlyingMeasuresId, (pointReader, rowId) -> {
        if (match(pointReader, formatter)) {
          // An immutable copy is stored because the point reader is reused for the next point.
          orderedMatchingLocations.add(pointReader.asImmutable());
        }
        return true;
    });
  }

  protected void expandAnalysisLevelsAndWriteResult(ILocation location, IAdvancedAggregatesRetriever retriever) {
    final int depth = analysisHierarchyDepths.get(filteredHierarchyInfo.getOrdinal() - 1);
    // We copy the location here and clear the filtered hierarchy coordinates up to the analysis depth so that we can expand it
    final Object[][] copyLoc = location.arrayCopy();
    // Coordinates are indexed by ordinal minus one. Levels 0 to the analysis depth are cleared
    // inclusively, so the expander enumerates every member of those levels.
    for(int i = 0; i <= depth; i++){
      copyLoc[filteredHierarchyInfo.getOrdinal() - 1][i] = null;
    }
    final LocationPattern locationPattern = new LocationPattern(new Location(copyLoc));
    final InternalLocationUtil.Expander expander = new InternalLocationUtil.Expander(getActivePivot(), locationPattern);
    final IFormatter formatter = getLevelFormatter(LocationUtil.getDepth(location, filteredHierarchyInfo) - 1);
    // Interruption is checked periodically (every 127 calls) rather than on each expanded
    // location.
    final IInterruptionChecker interruptionChecker = new PeriodicInterruptionChecker(127);
    final AtomicInteger resultCount = new AtomicInteger();
    // Only matches inside the queried scope count towards the limit.
    while (resultCount.get() < maxNumberOfResults && expander.hasNext()) {
      interruptionChecker.checkInterruption();
      final ILocation expandedLocation = expander.next();
      if(match(expandedLocation, formatter)){
        if(LocationUtil.belongsToScope(location, expandedLocation)){
          retriever.write(expandedLocation, 1);
          resultCount.incrementAndGet();
        }
      }
    }
  }

  private void searchAndWriteResult(ILocation location, IAdvancedAggregatesRetriever retriever) {
    // Without underlying measures only the filtered hierarchy may carry a range. Any other
    // non-measure hierarchy with a range is rejected, because members are read from the filtered
    // hierarchy alone.
    if(LocationUtil.isRange(
        location,
        pivot.getHierarchies().stream()
            .filter(h -> !HierarchiesUtil.isMeasureHierarchy(h)) // exclude measure hierarchy
            .map(IHierarchy::getHierarchyInfo)
            .filter(hierarchyInfo -> !hierarchyInfo.equals(filteredHierarchyInfo))
            .toArray(IHierarchyInfo[]::new))){
      throw new UnsupportedOperationException("This PostProcessor should not be called on a range location "
          + "other than the filtered Hierarchy if no underlying measure is provided.");
    }
    final IAxisHierarchy hier = (IAxisHierarchy) HierarchiesUtil.getHierarchy(pivot, filteredHierarchyInfo);
    // Depth minus one is the index of the deepest expressed level. For example, a location at
    // depth 2 searches the members of level 1.
    final int searchDepth = LocationUtil.getDepth(location, filteredHierarchyInfo) - 1;
    final Iterator<? extends IMember> iterator = hier.membersIterator(searchDepth);
    writeMatchingMembersFromIterator(retriever, location, iterator, searchDepth);
  }

  private void writeMatchingMembersFromIterator(IAdvancedAggregatesRetriever retriever, ILocation queriedScopeLocation, Iterator<? extends IMember> iterator, int depth) {
    final AtomicInteger resultMemberCount = new AtomicInteger();
    final IntPredicate continueFunction = i -> i < maxNumberOfResults && iterator.hasNext();
    final boolean isRangeOnFilter = LocationUtil.isRange(queriedScopeLocation, filteredHierarchyInfo.getOrdinal() - 1);
    // A point location on the filtered hierarchy designates a single member, so only that member
    // is tested and the iterator is ignored.
    if(!isRangeOnFilter){ // There is no range in the location, there is only one location to consider
      final IFormatter levelFormatter = getLevelFormatter(depth);
      if(match(queriedScopeLocation, levelFormatter)){
        assert !queriedScopeLocation.isRange();
        retriever.write(queriedScopeLocation, 1);
      }
      // If not, nothing will be matched from the iterator
      return;
    }
    // From here on the filtered hierarchy has a range; the iteration stops after
    // maxNumberOfResults matching members inside the queried scope have been written.
    final IFormatter levelFormatter = getLevelFormatter(depth);
    final int hierarchyIdx = filteredHierarchyInfo.getOrdinal() - 1;
    final IPointLocationBuilder locationBuilder = retriever.createPointLocationBuilder();
    while (continueFunction.test(resultMemberCount.get())) {
      if (writeMatchingMemberFromIterator(retriever, queriedScopeLocation, (IAxisMember) iterator.next(), levelFormatter, locationBuilder, hierarchyIdx)) {
        resultMemberCount.incrementAndGet();
      }
    }
  }

  private boolean writeMatchingMemberFromIterator(IAdvancedAggregatesRetriever retriever, ILocation queriedScopeLocation, IAxisMember newMember, IFormatter levelFormatter, IPointLocationBuilder locationBuilder, int hierarchyIdx) {
    final Object discriminator = newMember.getDiscriminator();
    if(match(discriminator, levelFormatter)){
      final Object[] path = newMember.getObjectPath();
      for(int i = 0; i < path.length; i++) {
        // A negative index means the level is not a range coordinate in the builder, so the
        // builder keeps the queried value there.
        final int expressedPosition = locationBuilder.getRangeCoordIndex(hierarchyIdx, i);
        if(expressedPosition >= 0) { // only update the requested locations
          locationBuilder.setCoordinate(expressedPosition, path[i]);
        }
      }
      // buildWithoutReset keeps the shared builder's other coordinates, so the next member only
      // overwrites the range positions.
      final IPointLocationReader location = locationBuilder.buildWithoutReset();
      // Members outside the queried scope are skipped without being written.
      if(!LocationUtil.belongsToScope(queriedScopeLocation, location)){
        return false;
      }
      retriever.write(location, 1);
      return true;
    }
    return false;
  }

  private boolean match(ILocation location, IFormatter formatter) {
    // An empty pattern matches every location, so no coordinate is read or formatted.
    if(pattern.isEmpty()){
      return true;
    }

    final int hierarchyIndex = filteredHierarchyInfo.getOrdinal() - 1;
    // The value is taken at the deepest level expressed on the filtered hierarchy.
    final int levelIndex = location.getLevelDepth(hierarchyIndex) - 1;
    final Object value = location.getCoordinate(hierarchyIndex, levelIndex);
    assert value != null;
    return match(value, formatter);
  }

  private boolean match(Object value, IFormatter formatter) {
    if(pattern.isEmpty()){
      return true;
    }

    // Filter on pattern
    final String testValue = formatter.format(value);
    // Both sides are lowercase, which makes this a case-insensitive substring test. For example,
    // "Apple Pie" matches the pattern "pie".
    return testValue.toLowerCase().contains(pattern);
  }

  // ---- Transform procedure

  private static final class UnderlyingMeasurePresenceTransform implements ITransformProcedure {
    @Override
    public int getTransformedType() {
      return Types.TYPE_LONG;
    }

    @Override
    public void doTransform(IPointLocationReader pointReader, int rowId,
        IRecordReader underlyingValues, IWritableCell resultCell) {
      // Only the presence of a point matters, so every point gets the constant 1.
      resultCell.writeLong(1);
    }
  }

  // ---- Virtual hierarchy search
  private void searchVirtualAndWriteResult(final ILocation location, IAdvancedAggregatesRetriever retriever) {
    // The all member is matched through its fixed label "AllMember" rather than through a level
    // formatter.
    final boolean allMemberMatchesPattern = "AllMember".toLowerCase().contains(pattern);

    try {
      int queriesSearchDepth = LocationUtil.getDepth(location, filteredHierarchyInfo) - 1;

      // Depth 0 is the all-member level, so only the all member can be returned, and no database
      // query is needed.
      if (queriesSearchDepth == 0) {
        if(pattern.isEmpty() || allMemberMatchesPattern){
          final ILocation modifiedLocation = LocationUtil.createModifiedLocation(location, filteredHierarchyInfo.getOrdinal() - 1, LocationUtil.ALLMEMBER_PATH);
          // Written only when the range of the queried location includes the all member.
          if(LocationUtil.belongsToScope(location, modifiedLocation)){ // check that [all] is included inside the range
            retriever.write(modifiedLocation, 1);
          }
        }
        return;
      }

      DistinctQuery query = generateDatabaseQueryForVirtualHierarchy(location);

      final IDatabaseVersion database = getDatabaseVersion();
      writeMatchingMembersFromQueryCursor(location, retriever, database, query);

    } catch (Exception e) {
      // Checked exceptions from the query are rethrown unchecked.
      throw new IxdaRoRuntimeException(e);
    }
  }

  /**
   * <p>Let h be a filtered hierarchy, d the search depth and p the search pattern. </p>
   * <p>This method returns a distinctQuery of the form : </p>
   * <pre>
   *  SELECT [layer1, layer_2, ..., layer_d]
   *  FROM storeName
   *  WHERE filter AND (pattern_1 OR pattern_2 OR ... OR pattern_d)</pre>
   *  <p>Where :</p>
   *  <ul>
   *    <li>layer_i = name of the ith layer field of the virtual hierarchy h</li>
   *    <li>filter = the condition built from the cube filter when it restricts h</li>
   *    <li>pattern_i = Condition.containsIgnoreCase(layer{i}, p)</li>
   *  </ul>
   *
   * @param location : targeted queried location
   * @return query to write the matching members found in the virtual hierarchy
   */
  private DistinctQuery generateDatabaseQueryForVirtualHierarchy(final ILocation location) {
    // We take a selection pointing at a IxdaRo database
    final ISelection selection = PivotUtils.extractSelection(pivot);
    // Layers start at 1 because level 0 is the all member, which has no field in the selection.
    // For example, at depth 2 the fields of levels 1 and 2 are selected.
    final int queriesSearchDepth = LocationUtil.getDepth(location, filteredHierarchyInfo) - 1;

    // Get the fields in the selection corresponding to the target levels of the hierarchy
    final List<AliasedField> selectionFields = IntStream.rangeClosed(1, queriesSearchDepth)
        .mapToObj(levelInfos::get)
        .map(ILevelInfo::getSelectionField)
        .map(selection::findFieldByAlias)
        .toList();

    // Get the filtering condition, if also done on this virtual hierarchy
    final ICubeFilter filter = CubeFilter.getSecurityAndFilter(pivot.getContext());
    final ICondition filterAsCondition;
    // The cube filter only adds a condition when it restricts this hierarchy; otherwise the WHERE
    // clause is just the pattern condition.
    if (!filter.isHierarchyRestricted(filteredHierarchyInfo.getIdentifier())) {
      filterAsCondition = BaseConditions.TRUE;
    } else {
      filterAsCondition = buildConditionBasedOnCubeFilter(filter, queriesSearchDepth);
    }

    // Get the pattern filtering condition
    final ICondition patternAsCondition = getPatternAsCondition(queriesSearchDepth);

    // Create the where clause by composing the filtering condition and the pattern condition
    final List<ICondition> conditions = new ArrayList<>();
    conditions.add(filterAsCondition);
    conditions.add(patternAsCondition);

    // Create the query
    final IDatabaseVersion database = getDatabaseVersion();
    return database.getQueryManager()
        .distinctQuery()
        .forTable(selection.getBaseStore())
        .withCondition(BaseConditions.and(conditions))
        .withAliasedFields(selectionFields)
        .toQuery();
  }

  /**
   * <p>Let h be a filtered hierarchy</p>
   * <p>Return the pattern filtering condition , that is to say the combination of conditions
   * pattern_1 OR pattern_2 OR ... where pattern_i =
   * Condition.containsIgnoreCase(layer_i, pattern)</p>
   * @param queriesSearchDepth : depth of the targeted queried location in the hierarchy h
   * @return the pattern filtering condition
   */
  private ICondition getPatternAsCondition(int queriesSearchDepth) {
    final ISelection selection = PivotUtils.extractSelection(pivot);

    final ICondition patternAsCondition;
    // An empty pattern adds no restriction on the layers.
    if (pattern.isEmpty()) {
      patternAsCondition = BaseConditions.TRUE;
    } else {
      final List<ICondition> patternConditions = new ArrayList<>();
      // Construct the where part
      for (int j = 1; j <= queriesSearchDepth; j++) {
        // A row is kept if any selected layer contains the pattern, ignoring case.
        patternConditions.add(
            BaseConditions.containsIgnoreCase(selection.findFieldByAlias(levelInfos.get(j).getSelectionField()).getFieldPath(), pattern));
      }
      patternAsCondition = BaseConditions.or(patternConditions);
    }

    return patternAsCondition;
  }

  private void writeMatchingMembersFromQueryCursor(final ILocation location,
      IAdvancedAggregatesRetriever retriever, IDatabaseVersion database, DistinctQuery query) {
    // The builder starts from the queried location, so the coordinates of the other hierarchies
    // are kept for every row.
    final ILocationBuilder locationBuilder = LocationBuilder.createLocationBuilder(location, ILocationBuilder.OperationFlag.MODIFY);
    // The TreeSet orders the results by hierarchy order and merges duplicate locations, so the
    // limit below keeps the first members in that order.
    final TreeSet<ILocation> orderedMatchingLocations = new TreeSet<>(
        new HierarchyComparator(filteredHierarchyInfo, levelInfos));

    // Run the query on the database
    try (ICursor queryResult = database.getQueryRunner()
        .distinctQuery(query)
        .run()) {
      while (queryResult.next()) {
        final IRecordReader queryResultRecord = queryResult.getRecord();
        // Level 0 is reset to the all member for each row, and query field i fills level i + 1 of
        // the filtered hierarchy.
        locationBuilder.setCoordinate(filteredHierarchyInfo.getOrdinal() - 1, 0,
            "AllMember");
        for (int i = 0; i < query.getFields().size(); i++) {
          final Object coordinate = queryResultRecord.read(i);
          locationBuilder.setCoordinate(filteredHierarchyInfo.getOrdinal() - 1, i + 1, coordinate);
        }
        // Locations are collected whether or not the filtered hierarchy carries a range; with a
        // point location only that point can belong to the scope.
        final ILocation builtLocation = locationBuilder.build();
        if (LocationUtil.belongsToScope(location, builtLocation)) {
          orderedMatchingLocations.add(builtLocation);
        }
      }
    }

    final Iterator<ILocation> iterator = orderedMatchingLocations.iterator();
    final AtomicInteger count = new AtomicInteger();
    // hasNext is evaluated first, so the counter only advances when there is an element to write.
    while (iterator.hasNext() && count.getAndIncrement() < maxNumberOfResults) {
      retriever.write(iterator.next(), 1);
    }
  }

  /**
   * <p>Let h be a filtered hierarchy and d the search depth ({@code searchDepth}).</p>
   * <p>Constructs the condition that gathers the UnderlyingSubCube.</p>
   * <p>When the cube filter has no underlying subcube, the condition is always true. Otherwise the
   * cube filters of the context are compiled into a database condition on the layers 1 to d of h,
   * with the hierarchical mapping restricted to h down to depth d.</p>
   * @param cubeFilter : filter from the context of the query.
   * @param searchDepth : depth of the queried location in the hierarchy h.
   * @return The UnderlyingSubCube condition.
   */
  private ICondition buildConditionBasedOnCubeFilter(ICubeFilter cubeFilter,
      int searchDepth) {
    final ISubCubeProperties underlyingSubCube =
        CubeFilter.getUnderlyingSubCube(cubeFilter);

    // With no underlying subcube the cube filter contributes no restriction.
    if (null == underlyingSubCube) {
      return BaseConditions.TRUE;
    }

    // We take a selection pointing at a IxdaRo database
    final ISelection selection = PivotUtils.extractSelection(pivot);

    // Get the fields in the selection corresponding to the target levels of the hierarchy
    final AliasedField[] selectionFields = IntStream.rangeClosed(1, searchDepth)
        .mapToObj(levelInfos::get)
        .map(ILevelInfo::getSelectionField)
        .map(selection::findFieldByAlias)
        .toArray(AliasedField[]::new);
    // The hierarchical mapping is narrowed to the filtered hierarchy down to the search depth,
    // matching the fields passed to the condition compiler.
    final Map<String, Map<String, Integer>> restrictedLevels = Map
        .of(filteredHierarchyInfo.getDimensionInfo().getName(),
            Map.of(filteredHierarchyInfo.getName(), searchDepth));

    final IInternalHierarchicalMapping restrictMapping = ((IInternalHierarchicalMapping) pivot.getHierarchicalMapping()).restrictMapping(restrictedLevels);

    return FilterVisitHelper.visit(CubeFilterUtil.getAll(getContext()),
        List.of(HierarchiesUtil.getHierarchy(getActivePivot(), filteredHierarchyInfo)),
        restrictMapping, new DatabaseConditionCompiler(selectionFields, true));
  }

  /**
   * Returns the formatter for the level at given depth in the filtered Hierarchy.
   *
   * @param levelIndex The index of the level in the hierarchy.
   * @return The corresponding formatter.
   */
  protected IFormatter getLevelFormatter(int levelIndex) {
    IQueryCache queryCache = getContext().get(IQueryCache.class);
    // The cube formatter is built once per query and shared through the query cache under a fixed
    // key, so every call in the same query reuses it.
    Object cachedEntry = queryCache.computeIfAbsent(CUBE_FORMATTER_CACHED_ENTRY,
        k -> {
          // Create the cube formatter once and share it through the query cache
          final IActivePivot pivot = getActivePivot();
          return MdxContextUtil.createCubeFormatter(pivot,
              pivot.getContext().get(IMdxContext.class));
        });
    ICubeFormatter cubeFormatter = (ICubeFormatter) cachedEntry;
    final IFormatter formatter =
        cubeFormatter.getLevelFormatter(levelInfos.get(levelIndex).getIdentifier());
    // Levels without a formatter fall back to toString formatting.
    return formatter != null ? formatter : DEFAULT_FORMATTER;
  }

  // -- Distribution methods
  @Override
  public boolean canBeDistributed(ILocation location, Collection<ILevelInfo> distributingLevels) {
    // Every location may be distributed; the partial results are merged in reduce.
    return true;
  }

  @Override
  public void setPartitioningLevels(ILocation location,
      Collection<ILevelInfo> partitioningLevels) {

    // Only range levels become partitioning levels; otherwise the collection is left untouched.
    if (isPartitionedOnRangeLevels) {
      LocationUtil.computeRangeLevels(location,
          getActivePivot().getHierarchies(),
          () -> partitioningLevels);
    }
  }

  @Override
  public void reduce(ILocation location, List<IAggregatesRetrievalResult> partialResults,
      IPostProcessedRetrievalResultWriter writer) {
    // With no partial result, nothing is written.
    if (partialResults == null || partialResults.isEmpty()) {
      return;
    }
    // All the partial contributions are kept as filtered results
    writer.aggregateAndContribute(new SingleValueFunction(), Types.TYPE_INT,
        partialResults);
  }

  // -- State info

  @Override
  public boolean isCompatibleWith(List<? extends IHierarchyAndLevelInfo> info) {
    // Hierarchies are compared by their description strings, not by info instances.
    String filteredHierarchyDesc = filteredHierarchyInfo.getIdentifier().toDescription();
    return info.stream()
        .map(IHierarchyAndLevelInfo::getHierarchyInfo)
        .anyMatch(hierarchyInfo ->
            hierarchyInfo.getIdentifier().toDescription().equals(filteredHierarchyDesc));
  }

  // -- Misc

  @Override
  public String toString() {
    return name
        + ": filteredHierarchy: [" + filteredHierarchyInfo
        + "], pattern: [" + pattern + "]].";
  }

  /** Utility class that keep only {@link #sizeLimit} elements in the set. This is made by comparing the element with the last one in the set. */
  @EqualsAndHashCode(callSuper = true)
  private static class LimitedTreeSet<K> extends TreeSet<K> {

    private final int sizeLimit;

    private LimitedTreeSet(final int sizeLimit,
        final Comparator<? super K> comparator) {
      super(comparator);
      this.sizeLimit = sizeLimit;
    }

    @Override
    public boolean add(final K key) {
      // The set grows until it holds more than sizeLimit elements; after that, each add inserts
      // and then drops the greatest element. With a limit of 1000 it keeps up to 1001 elements,
      // and compute writes only the first 1000.
      if (size() > sizeLimit) {
        super.add(key);
        final K last = last();
        // Add the element, then drop the last one of the set
        remove(last);
        // Identity comparison: false means the added element was itself the greatest and was
        // dropped again.
        return last != key; // will return false when both are the same element
      } else {
        return super.add(key);
      }
    }
  }
}
