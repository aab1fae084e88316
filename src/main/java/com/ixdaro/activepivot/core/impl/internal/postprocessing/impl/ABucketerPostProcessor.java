package com.ixdaro.activepivot.core.impl.internal.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ADynamicAggregationPostProcessor;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.IBucketer;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationExpansionProcedure;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.records.api.IRecordReader;

import gnu.trove.map.TIntIntMap;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Abstract class for post-processors that build a result around a set of buckets (that are created
 * by the post-processor itself). Implements the three methods
 * {@link #getExpansionProcedure getExpansionProcedure},
 * {@link #evaluateLeaf evaluateLeaf}, and
 * {@link #handleNoLeafLevel handleNoLeafLevel} of the
 * {@link ADynamicAggregationPostProcessor} to fit the case of bucketing.
 *
 * @param <B> Type used by the {@link IBucketer}
 */
public abstract class ABucketerPostProcessor<B extends Comparable<B>>
    extends ADynamicAggregationPostProcessor {

  /** Name of the property for the hierarchy that holds the bucketing. */
  public static final String BUCKET_HIERARCHY_PROPERTY = "bucketHierarchy";

  /** Name of the property for the bucketed level. */
  public static final String BUCKETED_LEVEL_PROPERTY = "bucketedLevel";

  /**
   * Ordinal of the bucket level in the bucket hierarchy. N.B.: the all member has ordinal zero, thus
   * this "level" is one.
   */
  public static final int BUCKET_LEVEL_ORDINAL = 1;

  /** The level of the bucket hierarchy that holds the buckets. */
  protected ILevelInfo bucketLevelInfo = null;

  /** The level whose members are put into buckets. */
  protected ILevelInfo bucketedLevelInfo = null;

  /** The bucketer used by this post-processor. */
  protected IBucketer<B> bucketer;

  /** Function mapping the underlying reader to the result cell. */
  protected SerializableBiConsumer<IArrayReader, IWritableCell> mappingFunction;

  /** Expansion procedure. */
  protected ILocationExpansionProcedure expansionProcedure;

  /**
   * Constructor.
   *
   * @param name name of the post processor
   * @param creationContext the context provided for creating the post-processor
   */
  protected ABucketerPostProcessor(
      String name, IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    // Prepare the bucketing
    final String bucketHierarchyName = properties.getProperty(BUCKET_HIERARCHY_PROPERTY);
    // Without this property, no bucket level can be resolved.
    if (bucketHierarchyName == null) {
      throw new PostProcessorInitializationException(
          "Post processor " + this + " requires the '" + BUCKET_HIERARCHY_PROPERTY + "' property to be set.");
    }

    final IHierarchy bucketHierarchy =
        HierarchiesUtil.getHierarchy(getActivePivot(), bucketHierarchyName);

    // Two levels means the all level at ordinal 0 plus the bucket level at BUCKET_LEVEL_ORDINAL.
    if (bucketHierarchy.getLevels().size() != 2) {
      throw new PostProcessorInitializationException(
          "The bucket hierarchy must have exactly one level: "
              + bucketHierarchyName
              + ", "
              + bucketHierarchy.getLevels());
    }

    // Find the lowest level of the hierarchy
    bucketLevelInfo = bucketHierarchy.getLevels().get(BUCKET_LEVEL_ORDINAL);
    final String bucketedLevelName = properties.getProperty(BUCKETED_LEVEL_PROPERTY);
    if (bucketedLevelName == null) {
      throw new PostProcessorInitializationException(
          "Post processor " + this + " requires the '" + BUCKETED_LEVEL_PROPERTY + "' property to be set.");
    }
    // Both level fields must be set before super.init. The overrides below read them, and a null
    // field there would throw.
    bucketedLevelInfo = HierarchiesUtil.getLevel(getActivePivot(), bucketedLevelName);

    // Enable the analysis levels for these levels
    super.init(properties);

    // Built after super.init, and outputType is only read at this point. The expansion procedure
    // is shared by every query.
    expansionProcedure = createExpansionProcedure();
    // Copies position 0 of the underlying values, which relies on the single underlying measure
    // enforced below.
    this.mappingFunction = PostProcessorUtils.createReaderToCellAggregateCopier(outputType);
  }

  @Override
  protected List<String> initializeUnderlyingMeasures(Properties properties)
      throws PostProcessorInitializationException {
    List<String> underlyings = super.initializeUnderlyingMeasures(properties);
    // With no declared measure, contributors.COUNT becomes the default. This requires the returned
    // list to be mutable.
    if (underlyings.isEmpty()) {
      underlyings.add("contributors.COUNT");
    }
    // Exactly one measure is needed, because evaluateLeaf only copies the first underlying value.
    if (underlyings.size() != 1) {
      throw new PostProcessorInitializationException(
          "Post processor " + this + " must declare exactly one (bucketed) underlying measure.");
    }
    return underlyings;
  }

  @Override
  protected TIntIntMap registerAnalysisLevelsToExpand(Properties properties)
      throws PostProcessorInitializationException {
    TIntIntMap analysisLevels = super.registerAnalysisLevelsToExpand(properties);

    // A null from super is replaced, so the bucket hierarchy can still be registered.
    if (analysisLevels == null) {
      analysisLevels = new QIntIntHashMap(1);
    }

    // This index uses the same minus-one offset that the iterator passes to getCoordinate and
    // setCoordinate.
    final int bucketH = bucketLevelInfo.getHierarchyInfo().getOrdinal() - 1;
    final int currentRestriction = analysisLevels.get(bucketH);
    // When the map has no entry for this hierarchy, or a shallower one, the bucket hierarchy is
    // registered down to BUCKET_LEVEL_ORDINAL.
    if (currentRestriction == analysisLevels.getNoEntryValue()
        || currentRestriction < BUCKET_LEVEL_ORDINAL) {
      analysisLevels.put(bucketH, BUCKET_LEVEL_ORDINAL);
    }
    return analysisLevels;
  }

  @Override
  protected IPair<List<IHierarchyInfo>, List<ILevelInfo>> initializeLeafLevelsAndHierarchies(
      Properties properties) throws PostProcessorInitializationException {
    IPair<List<IHierarchyInfo>, List<ILevelInfo>> hierarchiesAndLeafLevels =
        super.initializeLeafLevelsAndHierarchies(properties);

    final List<IHierarchyInfo> hiers = hierarchiesAndLeafLevels.getLeft();
    final List<ILevelInfo> levels = hierarchiesAndLeafLevels.getRight();

    // The hierarchies list grows alongside the levels list, one entry per added level. The
    // contains checks prevent the same level from being added twice.
    if (!levels.contains(bucketedLevelInfo)) {
      levels.add(bucketedLevelInfo);
      hiers.add(bucketedLevelInfo.getHierarchyInfo());
    }

    if (!levels.contains(bucketLevelInfo)) {
      levels.add(bucketLevelInfo);
      hiers.add(bucketLevelInfo.getHierarchyInfo());
    }

    return hierarchiesAndLeafLevels;
  }

  /**
   * A grand-total request writes nothing into the cell.
   */
  @Override
  protected void handleNoLeafLevel() {
    // We do nothing when receiving a request for the grand total
  }

  @Override
  protected void evaluateLeaf(
      ILocation leafLocation, IRecordReader underlyingValues, IWritableCell resultCell) {
    mappingFunction.accept(underlyingValues, resultCell);
  }

  /**
   * @return the expansion procedure to use
   */
  protected ILocationExpansionProcedure createExpansionProcedure() {
    return new BucketExpansionProcedure();
  }

  @Override
  protected ILocationExpansionProcedure getExpansionProcedure(
      ILocation queryLocation, ILocation restrictedLocation) {
    // Queries must be expressed at or below both levels. Otherwise the bucketed member or bucket
    // coordinate would be missing, so the query fails here.
    if (!LocationUtil.isAtOrBelowLevel(queryLocation, bucketedLevelInfo)) {
      throw new IxdaRoRuntimeException(
          "Missing level " + bucketedLevelInfo + " in location: " + queryLocation);
    }

    if (!LocationUtil.isAtOrBelowLevel(queryLocation, bucketLevelInfo)) {
      throw new IxdaRoRuntimeException(
          "Missing level " + bucketLevelInfo + " in location: " + queryLocation);
    }

    return expansionProcedure;
  }

  /** @return the bucketer used by this post-processor */
  protected IBucketer<B> getBucketer() {
    return this.bucketer;
  }

  /**
   * @param bucketer the bucketer to set for this post-processor
   */
  public void setBucketer(IBucketer<B> bucketer) {
    this.bucketer = bucketer;
  }

  /**
   * Gets the name of the bucket containing a value.
   *
   * @param value the value to bucket
   * @return the bucket's name containing this value; {@code null} if the value was not put into a
   *     bucket
   */
  public abstract Object getBucket(final Object value);

  @Override
  protected int getLeafType() {
    // Leaf values are copied as objects, whatever the measure type.
    return Types.TYPE_OBJECT;
  }

  /** Concrete implementation of an expansion procedure for bucketed post-processors. */
  protected class BucketExpansionProcedure implements ILocationExpansionProcedure {

    @Override
    public List<ILevelInfo> getExpansionLevels() {
      // Expansion only ever happens on the bucket level.
      return Collections.singletonList(ABucketerPostProcessor.this.bucketLevelInfo);
    }

    @Override
    public IExpansionIterator createIterator(ILocation scope) {
      // Each call returns a fresh iterator, so bucket state is never shared between scopes.
      return new BucketExpansionProcedureIterator();
    }

    /**
     * Concrete implementation of an expansion iterator for bucketed post-processors.
     *
     */
    protected class BucketExpansionProcedureIterator implements IExpansionIterator {

      /** Current bucket value. */
      protected Object bucket;

      /** Does the bucket need to be set. */
      protected boolean needBucket;

      /**
       * After reset, hasNext is true only if a bucket is held, and setNext yields at most one
       * expansion per location.
       */
      @Override
      public void reset(IPointLocationReader location) {
        // We expand to the level bucket of the value
        final ILevelInfo bucketedLevel = bucketedLevelInfo;
        final Object bucketedMember =
            location.getCoordinate(
                bucketedLevel.getHierarchyInfo().getOrdinal() - 1, bucketedLevel.getOrdinal());

        bucket = getBucket(bucketedMember);
        // When a value has no bucket, a warning is logged and the location yields nothing.
        if (bucket == null) {
          logger.log(
              Level.WARNING,
              "Post processor "
                  + ABucketerPostProcessor.this.getName()
                  + " could not bucket entry: "
                  + bucketedMember);
          return;
        }

        final ILevelInfo bucketLevel = bucketLevelInfo;
        final Object bucketMember =
            location.getCoordinate(
                bucketLevel.getHierarchyInfo().getOrdinal() - 1, bucketLevel.getOrdinal());

        // If the location is already on a bucket, it only passes when it matches the computed
        // bucket, and its coordinate is left unchanged.
        if (bucketMember != null) {
          // The bucket coordinate is already set: only keep the bucket if it matches it.
          needBucket = false;
          if (!bucketMember.equals(bucket)) {
            bucket = null;
          }
        } else {
          needBucket = true;
        }
      }

      @Override
      public boolean hasNext() {
        return bucket != null;
      }

      @Override
      public void setNext(IPointLocationBuilder builder) {
        if (bucket != null) {
          if (needBucket) {
            final ILevelInfo bucketLevel = bucketLevelInfo;
            builder.setCoordinate(
                bucketLevel.getHierarchyInfo().getOrdinal() - 1,
                bucketLevel.getOrdinal(),
                bucket);
          }
          // Cleared so that hasNext turns false after the single expansion.
          bucket = null;
        }
      }
    }
  }
}
