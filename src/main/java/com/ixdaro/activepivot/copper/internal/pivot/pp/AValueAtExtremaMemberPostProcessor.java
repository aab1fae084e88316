package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.internal.measure.window.FirstLastMeasureBuilder;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.ALocationShiftPostProcessor;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationExpansionProcedure;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * Returns the value at the first or last member of the shifting level.
 */
public abstract class AValueAtExtremaMemberPostProcessor extends ALocationShiftPostProcessor
    implements IDistributedPostProcessor {

  /** Key of the {@link #getProperties() post-processor's properties} to get its position. */
  public static final String POSITION_KEY = "positionKey";

  /**
   * Key of the {@link #getProperties() post-processor's properties} to get the level that will be
   * shifted on.
   */
  public static final String SHIFTING_LEVEL_PROPERTY = "ShiftingLevel";

  /** Whether the post-processor is partitioned on range levels. */
  protected boolean isPartitionedOnRangeLevels = DEFAULT_PARTITIONING_ON_RANGE_LEVELS;
  /** The index of the hierarchy accepting shifts. */
  protected int shiftingHierarchyIndex;
  /** The index of the level accepting shifts. */
  protected int shiftingLevelIndex;

  /** Whether to get the first member of the scope on the accepting level, as opposed to the last. */
  protected boolean first;

  /**
   * Constructor.
   *
   * @param name the name of the instance
   * @param creationContext the {@link IPostProcessorCreationContext}
   */
  protected AValueAtExtremaMemberPostProcessor(
      final String name,
      final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    // get shifting level: "l@h"
    final ILevelInfo shiftingLevel = this.initializeShiftingLevel(properties);
    // Hierarchy ordinals are stored minus one, which matches the index used with
    // getHierarchies().get(index + 1) and the point-location coordinates elsewhere in this class.
    this.shiftingHierarchyIndex = shiftingLevel.getHierarchyInfo().getOrdinal() - 1;
    // The level ordinal is stored plus one; registerAnalysisLevelsToExpand subtracts one before
    // comparing, so a shifting level of ordinal 2 keeps levels with ordinal below 2.
    this.shiftingLevelIndex = shiftingLevel.getOrdinal() + 1;

    // get first or last
    this.first = this.initializeFirstOrLast(properties);

    // The shifting level and position are read before the super initialisation, so they are
    // already set for anything it calls back, such as registerAnalysisLevelsToExpand.
    super.init(properties);
    // partitioning on range levels
    this.isPartitionedOnRangeLevels =
        IPostProcessor.isPartitionedOnRangeLevelsFromProperties(properties);
  }

  /**
   * Initializes the {@link #SHIFTING_LEVEL_PROPERTY shifting level} the measure can shift on.
   *
   * @param properties the {@link IPostProcessor#getProperties() post-processor's properties}
   * @return the shifting level
   * @throws PostProcessorInitializationException if the shifting level is not defined in the
   *         properties
   */
  protected final ILevelInfo initializeShiftingLevel(Properties properties)
      throws PostProcessorInitializationException {
    // The value has the form "level@hierarchy" and is resolved by getLevel.
    final String shiftingLevel = properties.getProperty(SHIFTING_LEVEL_PROPERTY);

    if (null == shiftingLevel) {
      throw new PostProcessorInitializationException(
          "Property "
              + SHIFTING_LEVEL_PROPERTY
              + " is not defined in the post-processor: "
              + this.getName()
              + ", but is required for a measure of type: "
              + this.getClass().getSimpleName()
              + '.');
    }

    return this.getLevel(shiftingLevel);
  }

  @Override
  public boolean canBeDistributed(
      final ILocation location,
      final Collection<ILevelInfo> distributingLevels) {
    // This post-processor is never distributed.
    return false;
  }

  /**
   * Initializes the position of the evaluation.
   *
   * @param properties the {@link IPostProcessor#getProperties() post-processor's properties}
   * @return {@code true} if the scope should be evaluated with the first member, {@code false}
   *         otherwise
   */
  private boolean initializeFirstOrLast(final Properties properties) {
    final FirstLastMeasureBuilder.Position position = (FirstLastMeasureBuilder.Position)
        (properties.get(POSITION_KEY));
    // A missing POSITION_KEY gives a null position, and switching on a null enum throws
    // NullPointerException before any case is tried.
    return switch (position) {
      case FIRST -> true;
      case LAST -> false;
      // A value that is not a Position fails earlier, at the cast, with ClassCastException.
      default -> throw new IllegalArgumentException("Unknown position " + position);
    };
  }

  @Override
  protected final boolean supportsAnalysisLevels() {
    return true;
  }

  @Override
  protected final TIntIntMap registerAnalysisLevelsToExpand(final Properties properties)
      throws PostProcessorInitializationException {
    // This bound keeps only the levels above the shifting level.
    final int shiftingLevelOrdinal = this.shiftingLevelIndex - 1;
    final List<LevelIdentifier> analysisLevels;
    {
      final IHierarchy shiftingHierarchy =
          this.getActivePivot().getHierarchies().get(this.shiftingHierarchyIndex + 1);

      // The ALL level is dropped because it has a single member and gives nothing to expand.
      analysisLevels = shiftingHierarchy.getLevels().stream()
          .filter(level -> level.getOrdinal() < shiftingLevelOrdinal)
          .filter(level -> level.getClassificationType() != ILevelInfo.ClassificationType.ALL)
          .map(ILevelInfo::getIdentifier)
          .toList();
    }

    final TIntIntMap result;
    {
      // A clone is used so that the caller's properties keep their own "analysisLevels" entry, or
      // none, for the second registration below.
      final Properties clone = (Properties) properties.clone();
      clone.put("analysisLevels", analysisLevels);

      // Expand the levels of the shifting hierarchy above the shifting level.
      result = super.registerAnalysisLevelsToExpand(clone);

      // Also expand the analysis levels explicitly set in the properties, if any.
      if (properties.containsKey("analysisLevels")) {
        // On a shared level key, the mapping from the explicit analysis levels replaces the one
        // computed for the shifting hierarchy.
        result.putAll(super.registerAnalysisLevelsToExpand(properties));
      }
    }

    return result;
  }

  /**
   * Name of the helper prefetcher.
   */
  private static final String POST_PROCESSOR_HELPER_NAME = "HelperPrefetcher";

  @Override
  protected IIterableAggregatesRetrievalResult computeUnderlyingAtEvaluationLocation(
      ILocation location,
      IAdvancedAggregatesRetriever retriever, String prefetcherName) {
    // The prefetcher name passed in is ignored; the helper prefetcher is always the one read.
    return retrieveNamedPrefetchAggregatesWithAnalysisLevels(
        location, POST_PROCESSOR_HELPER_NAME, retriever);
  }

  @Override
  public final void compute(final ILocation location, final IAdvancedAggregatesRetriever retriever)
      throws IxdaRoException {
    // Compute if and only if location is not a range.
    // If it is a range, delegating to the super implementation.
    if (location.isRange()) {
      // Range locations go through the super implementation, which expands them and calls back
      // here with point locations.
      super.compute(location, retriever);
      return;
    }

    // Else, have access to the result of the prefetcher query by using a LocationShiftPrefetcher
    final IAggregatesRetrievalResult whatIsRead = retriever
        .retrieveAggregates("LocationShiftPrefetcher");

    // When nothing was prefetched, the location is left unwritten rather than given a null value.
    if (whatIsRead == null || whatIsRead.isEmpty()) {
      return;
    }
    final ILocation shiftedLocation = this.shiftLocation(location);
    assert !shiftedLocation.isRange() : "Shifting a point location always results in a point "
        + "location.";
    // Only the first underlying measure is read; getRow on the shifted location gives the row
    // holding the value at the extreme member.
    final Object shiftedValue = whatIsRead.read(
        whatIsRead.getRow(shiftedLocation),
        whatIsRead.getMeasureId(this.underlyingMeasures.get(0)));

    retriever.write(location, shiftedValue);
  }

  @Override
  public final void reduce(
      final ILocation location,
      final List<IAggregatesRetrievalResult> partialResults,
      final IPostProcessedRetrievalResultWriter writer) {
    // Each partial result is passed on unchanged, since the post-processor is never distributed
    // and does not merge values.
    writer.contributeAll(partialResults);
  }

  /**
   * Prefetcher of the underlying measures at the evaluation locations, used as input for the
   * results of this post-processor.
   */
  private final class ValueAtExtremaHelperPrefetcher
      extends UnderlyingMeasuresPrefetcher {
    public ValueAtExtremaHelperPrefetcher(
        final IMeasuresProvider measuresProvider,
        final String... underlyingMeasures) {
      super(POST_PROCESSOR_HELPER_NAME, measuresProvider, underlyingMeasures);
    }

    @Override
    public Collection<ILocation> computeLocations(final ILocation location) {
      // restrict the analysis levels of the location before computing the locations
      final ILocation restricted = restrictLocationAnalysisLevels(location);
      // Analysis levels are restricted first so that the prefetch runs on the restricted location
      // and not on every added analysis coordinate.
      return super.computeLocations(restricted);
    }

    @Override
    protected ICubeFilter computeFilter(final ICubeFilter queryFilter) {
      // remove the analysis levels from the filter computed by the super implementation
      final ICubeFilter withAnalysisLevels = super.computeFilter(queryFilter);
      // The analysis levels are taken out of the filter so that the query filter does not hide the
      // members the shift reads.
      return removeAnalysisLevelsFromFilter(withAnalysisLevels);
    }
  }

  @Override
  protected final IPrefetcher<?> createHelperPrefetcher() {
    return new ValueAtExtremaHelperPrefetcher(this.getMeasuresProvider(), this.helperMeasures);
  }

  @Override
  protected final ILocationExpansionProcedure getExpansionProcedure(
      final ILocation queryLocation,
      final ILocation restrictedLocation) {
    // Without a range on the shifting hierarchy there is nothing to expand, and null means no
    // expansion.
    if (!LocationUtil.isRange(queryLocation, new int[] {this.shiftingHierarchyIndex})) {
      return null;
    }
    final IAxisHierarchy shiftingHierarchy =
        (IAxisHierarchy) this.getActivePivot().getHierarchies().get(this.shiftingHierarchyIndex + 1);

    final List<ILevelInfo> shiftingHierarchyLevels = shiftingHierarchy.getLevels();
    final IHierarchyInfo shiftingHierarchyInfo = shiftingHierarchy.getHierarchyInfo();
    final int ordinalOfDeepestLevelInRestrictedLocation =
        LocationUtil.getDepth(restrictedLocation, shiftingHierarchyInfo);
    final int ordinalOfDeepestLevelInQueriedLocation =
        LocationUtil.getDepth(queryLocation, shiftingHierarchyInfo);

    // Only levels from the restricted depth down to just above the queried depth are kept, and of
    // those only the ones where the query holds a range member.
    final List<ILevelInfo> levelsToExpand = shiftingHierarchyLevels
        .stream()
        .dropWhile(levelInfo -> levelInfo.getOrdinal() < ordinalOfDeepestLevelInRestrictedLocation)
        .takeWhile(levelInfo -> levelInfo.getOrdinal() < ordinalOfDeepestLevelInQueriedLocation)
        .filter(levelInfo -> LocationUtil
            .isRangeMember(queryLocation.getCoordinate(
                this.shiftingHierarchyIndex,
                levelInfo.getOrdinal())))
        .collect(Collectors.toList());
    // The iterator built from this reads the last of these levels, so the list must not be empty.
    return new ValueAtFirstLastMemberExpansionProcedure(levelsToExpand, shiftingHierarchy);
  }

  /**
   * Expands the range levels of the shifting hierarchy, replicating the location for each member
   * of the hierarchy below the location's path, skipping the unknown member.
   */
  @RequiredArgsConstructor
  private static class ValueAtFirstLastMemberExpansionProcedure implements
      ILocationExpansionProcedure {

    /** The levels on which the expansion must be done. They must all belong to one hierarchy. */
    private final List<ILevelInfo> levelsToExpand;
    /** The hierarchy the levels belong to. */
    private final IAxisHierarchy shiftingHierarchy;

    @Override
    public List<ILevelInfo> getExpansionLevels() {
      return this.levelsToExpand;
    }

    @Override
    public IExpansionIterator createIterator(final ILocation scope) {
      return new ValueAtFirstLastMemberExpansionIterator(this.levelsToExpand, this.shiftingHierarchy);
    }

    /**
     * Iterator of
     * {@link com.ixdaro.activepivot.copper.internal.pivot.pp.AValueAtExtremaMemberPostProcessor.ValueAtFirstLastMemberExpansionProcedure}.
     */
    private static class ValueAtFirstLastMemberExpansionIterator
        implements IExpansionIterator {

      /** The ordinals of the levels to expand. */
      private final TIntArrayList expandLevels = new TIntArrayList();
      /** The path of the default member. */
      private final Object[] defaultMember;
      /** The hierarchy storing the levels. */
      private final IAxisHierarchy shiftingHierarchy;
      /** The index in the pivot configuration of {@link #shiftingHierarchy}. */
      private final int hierarchyIndex;

      /** The members visible in the hierarchy. */
      private Iterator<? extends IAxisMember> membersIterator;
      /** The path of the current member of the hierarchy, may be a real member or the default one. */
      private Object[] nextMemberPath;

      /** Whether another location has been created. */
      private boolean hasNext = true;

      /**
       * Constructor.
       *
       * @param levelsToExpand levels to expand
       * @param shiftingHierarchy hierarchy considered
       */
      private ValueAtFirstLastMemberExpansionIterator(
          final List<ILevelInfo> levelsToExpand,
          final IAxisHierarchy shiftingHierarchy) {
        this.shiftingHierarchy = shiftingHierarchy;
        // This gives the same minus-one index that is used with LocationUtil.copyPath and
        // builder.setCoordinate.
        this.hierarchyIndex = shiftingHierarchy.getOrdinal() - 1;
        levelsToExpand.forEach(levelInfo -> this.expandLevels.add(levelInfo.getOrdinal()));

        final List<Object> hierarchyUnknownMemberDiscriminator = shiftingHierarchy.getLevels()
            .stream()
            .map(ILevelInfo::getUnknownMemberDiscriminator)
            .collect(Collectors.toList());
        // This throws IndexOutOfBoundsException when levelsToExpand is empty.
        final int deepestExpansionLevelOrdinal =
            levelsToExpand.get(levelsToExpand.size() - 1).getOrdinal();

        // The default path has one entry per level up to the deepest expanded level, so it matches
        // a member path only at that same depth.
        this.defaultMember = hierarchyUnknownMemberDiscriminator
            .subList(0, deepestExpansionLevelOrdinal + 1)
            .toArray();
      }

      @Override
      public void reset(final IPointLocationReader location) {
        // The iterator walks the members under the path of the given location, and the first
        // member is fetched so a reused iterator starts again.
        final Object[] path = LocationUtil.copyPath(location, this.hierarchyIndex);
        this.membersIterator = this.shiftingHierarchy.membersIterator(path);
        this.hasNext = calculateHasNext();
      }

      @Override
      public void setNext(final IPointLocationBuilder builder) {
        // The next member is fetched after the coordinates are written, so hasNext tells whether
        // a further member follows the one written now.
        for (int index = 0; index < this.expandLevels.size(); index++) {
          final int depth = this.expandLevels.get(index);
          // The member path is indexed by level ordinal, so each expanded depth takes the
          // coordinate of that level.
          final Object coordinate = this.nextMemberPath[depth];
          builder.setCoordinate(this.hierarchyIndex, depth, coordinate);
        }
        this.hasNext = calculateHasNext();
      }

      @Override
      public boolean hasNext() {
        return this.hasNext;
      }

      private boolean calculateHasNext() {
        if (!this.membersIterator.hasNext()) {
          return false;
        }

        this.nextMemberPath = this.membersIterator.next().getObjectPath();

        // Arrays.equals compares element by element, so only a path equal to the unknown-member
        // discriminators at every level counts as the default member.
        if (!Arrays.equals(this.defaultMember, this.nextMemberPath)) {
          // position is on a real member.
          return true;
        }

        // position is the unknown member: skip it.
        if (this.membersIterator.hasNext()) {
          // Only one unknown member is skipped per call; the member after it is taken as it is,
          // without being compared again.
          this.nextMemberPath = this.membersIterator.next().getObjectPath();
          return true;
        }

        // The unknown member was the last one, so the expansion ends without a real member to
        // write.
        return false;
      }
    }
  }

}
