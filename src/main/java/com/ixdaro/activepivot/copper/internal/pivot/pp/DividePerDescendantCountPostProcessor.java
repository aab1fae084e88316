package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ABasicPostProcessor;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.api.realtime.Impact;
import com.ixdaro.activepivot.core.impl.internal.realtime.impl.ABasicMeasureHandler;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.api.realtime.IImpact;
import com.ixdaro.activepivot.core.intf.api.realtime.IMeasureDependentAggregatesContinuousHandler;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IExpandLocationsResult;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * This post-processor divides its underlying measure by the number of descendant members of the location
 * at each of the specified levels.
 */
public final class DividePerDescendantCountPostProcessor extends
 ABasicPostProcessor implements
        IDistributedPostProcessor {

  /** The plugin key of this plugin */
  public static final String PLUGIN_KEY = "DIVIDE_PER_DESCENDANT_COUNT";

  /**
   * The properties key in which the user specified the level at which they want
   * members to be counted
   */
  public static final String DESCENDANT_LEVELS = "DESCENDANT_LEVELS_PROPERTIES";

  private List<PreparedLevelInfo> descendantLevels;

  /**
   * @param name
   *            the plugin value this post-processor is intended to provide
   * @param creationContext
   *            contextual data provided for configuring this post processor at
   *            creation time
   */
  public DividePerDescendantCountPostProcessor(
      String name,
      IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    super.init(properties);
    // The list is wrapped as unmodifiable because every transform procedure created by this
    // post-processor shares it.
    this.descendantLevels = Collections.unmodifiableList(
        initializeDescendantLevels(properties, this.getActivePivot()));
  }

  private static List<PreparedLevelInfo> initializeDescendantLevels(
      Properties properties,
      IActivePivot pivotVersion) throws PostProcessorInitializationException {
    // The property holds an object collection rather than a string, so it is read with
    // Properties.get.
    @SuppressWarnings("unchecked") final Collection<LevelIdentifier> descendantLevels = (Collection<LevelIdentifier>) properties
        .get(
            DESCENDANT_LEVELS);

    // With no levels configured the denominator stays 1 and the underlying value passes through
    // unchanged.
    if (descendantLevels == null || descendantLevels.isEmpty()) {
      return Collections.emptyList();
    } else {
      final List<PreparedLevelInfo> levelInfos = new ArrayList<>(descendantLevels.size());
      for (LevelIdentifier descendantLevel : descendantLevels) {
        final ILevelInfo levelInfo = HierarchiesUtil
            .getLevel(pivotVersion, descendantLevel);

        levelInfos.add(new PreparedLevelInfo(levelInfo, levelInfo.getHierarchyInfo().getOrdinal()));
      }

      validateOnePerHierarchyMaximum(levelInfos);

      return levelInfos;
    }
  }

  private static void validateOnePerHierarchyMaximum(Collection<PreparedLevelInfo> levelInfos) throws PostProcessorInitializationException {
    // Two levels in one hierarchy would share a member path buffer slot and multiply nested
    // counts, so at most one level per hierarchy is allowed.
    final long distinctHierarchyCount = levelInfos.stream().map(PreparedLevelInfo::getHierarchyOrdinal).distinct().count();

    if (distinctHierarchyCount != levelInfos.size()) {
      throw new PostProcessorInitializationException(
          "Only one descendant level at which members are counted is permitted per hierarchy. Got: " + levelInfos);
    }
  }

  @Override
  protected List<String> initializeUnderlyingMeasures(Properties properties)
      throws PostProcessorInitializationException {
    if (!properties.containsKey("underlyingMeasures")) {
      throw new PostProcessorInitializationException(
          "Underlying Measure property must be specified.");
    } else {
      final List<String> underlyingMeasures = super
          .initializeUnderlyingMeasures(properties);

      // Validate that the post processor has exactly one underlying measure
      if (underlyingMeasures.size() != 1) {
        throw new PostProcessorInitializationException(
            "Only one underlying measure can be specified.");
      }

      return underlyingMeasures;
    }
  }

  /**
   * Initializes continuous query handlers based on given post processor properties and forces the
   * {@link DividePerDescendantCountContinuousHandler} on the {@link IActivePivotTransactionInfo}
   * stream.
   */
  @Override
  protected Set<String> initializeContinuousQueryHandlers(Properties properties) {
    final String keysInProperties = properties.getProperty("continuousQueryHandlerKeys");
    // When no handlers are configured, the handler named by this plugin key is set, so member
    // changes always trigger a refresh.
    if (keysInProperties == null) {
      // Always use the given continuous query handler even if none are specified in the properties.
      properties.setProperty("continuousQueryHandlerKeys", getType());
      return super.initializeContinuousQueryHandlers(properties);
    }

    // Prepare the set of handlers to force the processor to notify of deltas that have an impact on
    // values located at the level that has to be divided.
    final Map<String, Set<String>> handlersPerStream = Arrays.stream(keysInProperties.split(","))
        .map(String::trim)
        .filter((handler) -> !handler.isEmpty()) // handlers should not be empty
        .collect(Collectors.groupingBy(this::generateStreamKey,
            Collectors.mapping(Function.identity(), Collectors.toSet())));

    // the handler of this post-processor already listens to the transaction stream,
    // so other handlers on that stream are dropped
    handlersPerStream.remove("TRANSACTION");

    final Set<String> handlerStrings = reduceHandlers(handlersPerStream);
    // PLUGIN_KEY is added after the TRANSACTION group is removed, so this handler always remains
    // and replaces any other transaction handler.
    handlerStrings.add(PLUGIN_KEY);
    final String handlerPluginKeys = String.join(",", handlerStrings);
    properties.setProperty("continuousQueryHandlerKeys", handlerPluginKeys);
    return handlerStrings;
  }

  /**
   * @param handlerKey the plugin key of a continuous query handler
   * @return the key of the stream that handler listens to
   */
  private String generateStreamKey(final String handlerKey) {
    return IAggregatesContinuousHandler.create(handlerKey, (IActivePivotVersion) getActivePivot())
        .getStreamKey();
  }

  /**
   * @param handlersPerStream the handler keys grouped by stream
   * @return the handler keys of all the streams, in a set that can be added to
   */
  private static Set<String> reduceHandlers(final Map<String, Set<String>> handlersPerStream) {
    final Set<String> handlers = new LinkedHashSet<>();
    handlersPerStream.values().forEach(handlers::addAll);
    return handlers;
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  /**
   * The procedure used to compute the output.
   */
  @Override
  protected ITransformProcedure createProcedure(
          IIterableAggregatesRetrievalResult result,
          int[] measureIds) {
    return new AveragePerDescendantsTransformProcedure(descendantLevels);
  }

  /**
   * This post-processor is never distributed.
   */
  @Override
  public boolean canBeDistributed(
          ILocation location,
          Collection<ILevelInfo> distributingLevels) {
    // Member counts are taken from the local hierarchies, so results from separate cubes could not
    // be combined.
    return false;
  }

  private class AveragePerDescendantsTransformProcedure implements ITransformProcedure {
    private final List<PreparedLevelAndBuffer> levelAndBuffers;

    public AveragePerDescendantsTransformProcedure(final List<PreparedLevelInfo> descendantLevels) {
      this.levelAndBuffers = new ArrayList<>(descendantLevels.size());

      for (final PreparedLevelInfo descendantLevel : descendantLevels) {
        // The buffer holds the path down to the counted level, for example three slots for level
        // ordinal 2. membersIterator then lists the members that match the path prefix.
        final int depth = descendantLevel.getLevelInfo().getOrdinal() + 1;
        final Object[] associatedBufferPath = new Object[depth];
        this.levelAndBuffers.add(new PreparedLevelAndBuffer(descendantLevel, associatedBufferPath));
      }
    }

    @Override
    public int getTransformedType() {
      return Types.TYPE_DOUBLE_NULLABLE;
    }

    @Override
    public void doTransform(
        final IPointLocationReader pointReader,
        final int rowId,
        final IRecordReader underlyingValues,
        final IWritableCell resultCell) {

      final List<? extends IHierarchy> hierarchies = DividePerDescendantCountPostProcessor.this
          .getActivePivot()
          .getHierarchies();

      long denominator = 1L;
      for (final PreparedLevelAndBuffer levelAndBuffer : this.levelAndBuffers) {
        final ILevelInfo levelInfo = levelAndBuffer.getPreparedLevelInfo().getLevelInfo();
        // At or below the counted level the location holds a single member, so it adds no divisor.
        if (LocationUtil.isAtOrBelowLevel(pointReader, levelInfo)) {
          continue;
        }

        final int hierarchyOrdinal = levelAndBuffer.getPreparedLevelInfo().getHierarchyOrdinal();
        final Object[] memberPath = levelAndBuffer.getMemberPathBuffer();
        // This copies the location's members for that hierarchy into the buffer; the slot for the
        // counted level is left as it is so the iterator can expand it. The buffer is reused, so
        // the procedure is not thread-safe.
        LocationUtil.copyPath(pointReader, hierarchyOrdinal - 1, memberPath);
        final Iterator<? extends IMember> memberIterator = hierarchies.get(
            hierarchyOrdinal).membersIterator(memberPath);

        long count = 0L;
        while (memberIterator.hasNext()) {
          memberIterator.next();
          count += 1L;
        }

        // division by zero not defined
        if (count == 0L) {
          resultCell.writeNull();
          return;
        } else {
          // multiplyExact throws on long overflow rather than wrapping to a wrong divisor.
          denominator = Math.multiplyExact(denominator, count);
        }
      }

      // The underlying value is read as a double; the long denominator is widened to double in the
      // division.
      final double numerator = underlyingValues.readDouble(0);
      resultCell.writeDouble(numerator / denominator);
    }
  }

  @Data
  private static class PreparedLevelInfo {
    private final ILevelInfo levelInfo;
    private final int hierarchyOrdinal;
  }

  @Data
  private static class PreparedLevelAndBuffer {
    private final PreparedLevelInfo preparedLevelInfo;
    private final Object[] memberPathBuffer;
  }

  /** The contract of this post-processor does not require this method */
  @Override
  public void evaluate(
      ILocation location,
      IRecordReader aggregatedMeasures,
      IWritableCell resultCell) {
    // Evaluation goes through createProcedure and doTransform, so this path is never used.
    throw new IllegalStateException("This method should not be called");
  }

  /**
   * Continuous handler forcing a full refresh when a hierarchy holding one of the post-processor's divisor
   * levels gets new or removed members.
   */
  public static class DividePerDescendantCountContinuousHandler extends ABasicMeasureHandler implements
      IMeasureDependentAggregatesContinuousHandler<IActivePivotTransactionInfo> {

    /** The plugin key of this plugin */
    public static final String PLUGIN_KEY = "DIVIDE_PER_DESCENDANT_COUNT";

    private final List<PreparedLevelInfo> levelInfos;

    public DividePerDescendantCountContinuousHandler(
        IActivePivotVersion pivot,
        IMeasuresProvider measuresProvider,
        Properties properties) throws PostProcessorInitializationException {
      super(pivot);
      // The handler reads the same DESCENDANT_LEVELS property, so it watches exactly the
      // hierarchies the post-processor divides by.
      this.levelInfos = initializeDescendantLevels(properties, pivot);
    }

    /**
     * Creates the impact relative to the given transaction and change in aggregates retrieval.
     *
     * <p>
     * A full refresh is returned when the locations could not be expanded, when analysis hierarchies are not
     * supported, or when a hierarchy of a divisor level has new or removed members. Otherwise the impact uses the
     * {@link IExpandLocationsResult#getExpandedLocations() expanded locations}.
     *
     * @param location
     *          location where the impact is relative to
     * @param event
     *          the event that caused the impact
     * @param result
     *          the change in aggregates retrieval
     * @param analysisHierarchySupported
     *          whether the analysis member at given <code>location</code> supports an analysis hierarchy
     *
     * @return the corresponding impact
     */
    @Override
    protected IImpact createImpact(
      ILocation location,
      IActivePivotTransactionInfo event,
      IExpandLocationsResult result,
      boolean analysisHierarchySupported) {
      if (result.hasOverflowed() || !analysisHierarchySupported) {
        // The location cannot be expanded: refresh everything
        return Impact.fullRefresh(location);
      } else {
        final int[] newMembers = event.getHierarchiesWithNewMember();
        // Either array may be null when nothing changed; a null array is treated as empty.
        final TIntSet modifiedHierarchies = newMembers == null
                ? new TIntHashSet()
                : new TIntHashSet(newMembers);
        final int[] removedMembers = event.getHierarchiesWithRemovedMember();
        if (removedMembers != null) {
          modifiedHierarchies.addAll(removedMembers);
        }

        // recompute the whole post processor's value if it needs to divide per a level in a hierarchy whose
        // members have changed
        for (final PreparedLevelInfo levelInfo : this.levelInfos) {
          final int hierarchyOrdinal = levelInfo.getHierarchyOrdinal();
          // A member added or removed in a divisor hierarchy can change the counts at any
          // location, so expanded locations would not be enough.
          if (modifiedHierarchies.contains(hierarchyOrdinal)) {
            return Impact.fullRefresh(location);
          }
        }

        return new Impact(
            location,
            result.getExpandedLocations(),
            result.getRemovedLocationsCandidates());
      }
    }

    @Override
    public String getStreamKey() {
      return "TRANSACTION";
    }

    @Override
    public String getType() {
      return PLUGIN_KEY;
    }
  }
}
