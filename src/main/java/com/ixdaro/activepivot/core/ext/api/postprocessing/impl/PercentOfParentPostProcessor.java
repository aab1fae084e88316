package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * This {@link AAdvancedPostProcessor} implementation divides the value found for a measure by the
 * value of the same measure for the parent of this point (the parent being specified by a given
 * hierarchyName).
 *
 * <p>If the given location doesn't have a parent (it is the end of the hierarchy), then nothing is
 * written.
 *
 * <p>This post processor uses 2 parameters :
 *
 * <ul>
 *   <li><code>hierarchy</code> : The parent hierarchy reference in a 'hierarchy@dimension' format
 *   <li><code>measure</code> : The measure to divide
 * </ul>
 *
 * @see AAdvancedPostProcessor
 */
public class PercentOfParentPostProcessor extends AAdvancedPostProcessor
    implements IDistributedPostProcessor {

  public static final String PLUGIN_KEY = "PERCENT_OF_PARENT";

  /** The measure to divide. */
  public String measureName;
  /** The hierarchy along which the parent is taken. */
  public IHierarchyInfo hierInfo;

  public PercentOfParentPostProcessor(
      final String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  protected List<String> initializeUnderlyingMeasures(final Properties properties)
      throws PostProcessorInitializationException {
    // This init step also sets underlyingMeasures so that the parent class reads only the parsed
    // measure name.
    final String measureExpression = properties.getProperty("measure");
    if (measureExpression == null) {
      throw new PostProcessorInitializationException(
          "Property measure must be present in the description.");
    }

    this.measureName = InternalHierarchiesUtil.parseDescription(measureExpression)[0]; // retrieve
    // the
    // measure
    // name
    properties.setProperty("underlyingMeasures", this.measureName);

    return super.initializeUnderlyingMeasures(properties);
  }

  @Override
  protected int computeOutputType(final Properties properties)
      throws PostProcessorInitializationException {
    // A nullable double is used because compute may write null when the measure value is null.
    return Types.TYPE_DOUBLE_NULLABLE;
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(final Properties configurationProperties)
      throws PostProcessorInitializationException {
    // The hierarchy is resolved here, so hierInfo stays null until the prefetchers are
    // initialized, and compute relies on this having run first.
    final IHierarchy hier = getHierarchyAssociatedWithProperty("hierarchy");
    this.hierInfo = hier.getHierarchyInfo();

    // The parent prefetcher fetches the denominators and the underlying prefetcher fetches the
    // numerators at the location itself.
    return List.of(
        new ParentPrefetcher(
            this.measuresProvider, Collections.singleton(this.measureName), this.hierInfo),
        new UnderlyingMeasuresPrefetcher(this.measuresProvider, this.measureName));
  }

  @Override
  public void setPartitioningLevels(
      final ILocation location, final Collection<ILevelInfo> partitioningLevels) {
    // Nothing to do since this PostProcessor does not take any partitioning into account.
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  public void compute(
      final ILocation location, final IAdvancedAggregatesRetriever retriever)
      throws IxdaRoException {
    // A location with no parent on the hierarchy produces no output at all.
    final ILocation rangeParent = LocationUtil.parentLocation(location, this.hierInfo);
    if (rangeParent == null) {
      return;
    }

    final IAggregatesRetrievalResult parentResult =
        retriever.retrieveAggregates(rangeParent, this.measureName);
    final IAggregatesRetrievalResult result =
        retriever.retrieveAggregates(location, this.measureName);
    final int parentMeasureId = parentResult.getMeasureId(this.measureName);
    final int measureId = result.getMeasureId(this.measureName);

    result.forEachPoint(
        new int[] {measureId},
        (pt, rowId) -> {
          // The parent is looked up for each point, since the points of a range location can have
          // different parents.
          final int parentRow =
              parentResult.getRow(LocationUtil.parentLocation(pt, this.hierInfo));
          final Number parentValue =
              (Number) parentResult.read(parentRow, parentMeasureId);
          // A null or zero parent value is skipped, which avoids division by zero and leaves the
          // cell empty.
          if (parentValue == null || parentValue.doubleValue() == 0) {
            return true;
          }
          final Number value = (Number) result.read(rowId, measureId);
          retriever.write(
              retriever.addPoint(pt),
              value == null ? null : value.doubleValue() / parentValue.doubleValue());
          return true;
        });
  }

  @Override
  public boolean canBeDistributed(
      final ILocation location, final Collection<ILevelInfo> distributingLevels) {
    // Distribution is not supported by this post-processor.
    return false;
  }

  @Override
  public void reduce(
      final ILocation location,
      final List<IAggregatesRetrievalResult> partialResults,
      final IPostProcessedRetrievalResultWriter writer) {
    // Partial results are passed through unchanged; canBeDistributed always returns false, so no
    // actual reduction is done here.
    writer.contributeAll(partialResults);
  }
}
