/*
 * Copies the underlying aggregate into result cells, but only at locations that pass a mask over a
 * set of required levels; elsewhere compute does nothing and the prefetcher returns null. init
 * reads the levels, the AggregationLevels mode and the inversion flag. shouldBeEvaluated combines
 * these and is shared by compute and the nested prefetcher, so both apply the same rule.
 * Distribution is always refused.
 */
package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.api.AggregationLevels;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ABasicPostProcessor;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BiPredicate;

public class MaskPostProcessor extends ABasicPostProcessor implements IDistributedPostProcessor {

  /** Unique PostProcessor type. */
  public static final String TYPE = "CopperII.Mask";

  public static final String REQUIRED_LEVELS_PROPERTY_NAME = "maskLevels";
  public static final String MASK_TYPE_PROPERTY_NAME = "maskType";
  public static final String MASK_INVERSION_PROPERTY_NAME = "isMaskInverted";

  protected List<ILevelInfo> requiredLevelsInfo;
  protected AggregationLevels maskType;
  protected boolean isMaskInverted;
  protected SerializableBiConsumer<IArrayReader, IWritableCell> mappingFunction;

  public MaskPostProcessor(String name, IPostProcessorCreationContext creationContext) {
	super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    super.init(properties);
    // Level descriptions are resolved against the active pivot during init.
    this.requiredLevelsInfo = new PropertiesCodec(properties).readLevels(REQUIRED_LEVELS_PROPERTY_NAME, this.getActivePivot());
    this.maskType = (AggregationLevels) properties.get(MASK_TYPE_PROPERTY_NAME);
    // A missing or non-Boolean value makes this line throw, through unboxing or the cast.
    this.isMaskInverted = (Boolean) properties.get(MASK_INVERSION_PROPERTY_NAME);

    this.mappingFunction = PostProcessorUtils.createReaderToCellAggregateCopier(this.getOutputType());
  }

  @Override
  public String getType() {
    return TYPE;
  }

  /**
   * Used only on the querying node. Not used after distribution.
   * {@inheritDoc}
   */
  @Override
  public void evaluate(ILocation location, IRecordReader measures, IWritableCell resultCell) {
    this.mappingFunction.accept(measures, resultCell);
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(Properties properties) {
    // The list holds only the mask prefetcher, which skips prefetching where compute would skip
    // evaluation.
    return ArrayUtil.mutableList(
        new MaskPostProcessorPrefetcher(this));
  }

  @Override
  public void compute(
      ILocation location,
      IAdvancedAggregatesRetriever retriever) throws IxdaRoException {
    // When the mask rejects the location, super.compute is skipped and the result cell is never
    // written.
    if (shouldBeEvaluated(location)) {
      super.compute(location, retriever);
    }
  }

  protected boolean shouldBeEvaluated(ILocation location) {
    // Without inversion a location passes a level when it is at or below it; with inversion it
    // passes only when above it. Example: for a required level at depth 2, a depth-3 location
    // passes normally but fails when inverted.
    final BiPredicate<ILocation, ILevelInfo> locationChecker = this.isMaskInverted
        ? LocationUtil::isAboveLevel
        : LocationUtil::isAtOrBelowLevel;

    switch (this.maskType) {
      case ANY:
        return this.requiredLevelsInfo.stream()
            .allMatch(l -> locationChecker.test(location, l));
      case ALL:
        return this.requiredLevelsInfo.stream()
            .anyMatch(l -> locationChecker.test(location, l));
      // A null maskType throws NullPointerException at the switch itself; only a non-null unlisted
      // constant reaches this branch.
      default:
        throw new IllegalStateException("Unexpected type of " + AggregationLevels.class.getName()
            + " mask type.");
    }
  }

  @Override
  public boolean canBeDistributed(ILocation location, Collection<ILevelInfo> distributingLevels) {
    // Prefetchers are only meaningful on the querying node.
    // After distribution, the postprocessor is never called again (the prefetchers are meaningless).
    return false;
  }

  /**
   * Holds the outer post-processor so that its mask check and location restriction can be reused
   * per location.
   */
  protected static class MaskPostProcessorPrefetcher extends BasicPostProcessorPrefetcher {

    protected final MaskPostProcessor maskPostProcessor;

    public MaskPostProcessorPrefetcher(MaskPostProcessor maskPostProcessor) {
      super(maskPostProcessor);
      this.maskPostProcessor = maskPostProcessor;
    }

    @Override
    protected Collection<ILocation> computeLocations(ILocation location) {
      if (this.maskPostProcessor.shouldBeEvaluated(location)) {
        // The single prefetch location is the evaluation location as restricted by
        // restrictLocationAnalysisLevels.
        return Collections.singleton(this.maskPostProcessor.restrictLocationAnalysisLevels(location));
      } else {
        // A rejected location returns null rather than an empty collection.
        return null;
      }
    }
  }
}
