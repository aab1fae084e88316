package com.ixdaro.activepivot.copper.private_.procedure;

import com.ixdaro.activepivot.copper.internal.ContextUtils;
import com.ixdaro.activepivot.copper.internal.impl.DataCubeContext;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.copper.private_.pivot.hierarchy.InternalCopperLevelValues;
import com.ixdaro.activepivot.core.impl.api.description.impl.AnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperLevel;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** Generator of aggregation procedure for bucketing hierarchies. */
public class CopperBucketingAnalysisAggregationProcedure implements ICopperAggregationProcedure {

  /** The values of the levels. */
  protected final InternalCopperLevelValues values;

  /** The coordinate of the hierarchy for which this procedure is created. */
  protected final HierarchyIdentifier coordinate;

  /**
   * Constructor.
   *
   * @param values input values
   * @param coordinate where to compute the bucketing
   */
  public CopperBucketingAnalysisAggregationProcedure(
      final HierarchyIdentifier coordinate, final InternalCopperLevelValues values) {
    this.values = values;
    this.coordinate = coordinate;
  }

  /**
   * The bucketer, bucket levels and underlying measures are passed through Properties under fixed
   * keys; the plugin named below reads those keys.
   */
  @Override
  public IAnalysisAggregationProcedureDescription createAnalysisAggregationProcedureDescription(
      final DataCubeContext context) {

    final Properties aggProperties = new Properties();

    // Level identifiers of the target bucket levels
    final List<LevelIdentifier> underlyingLevelIdentifiers =
        this.values.getLevels().stream().map(IInternalCopperLevel::getIdentifier).toList();

    // Measures are resolved through the context, so the list can differ between cubes.
    final List<String> underlyingMeasures =
        ContextUtils.getMeasureNames(values.getMeasuresToUseInProcedure(context), context);

    // An empty map is passed as the extra argument to the bucketer factory.
    new PropertiesCodec(aggProperties)
        .write(
            "bucketer",
            this.values.getOrCreateBucketerFunction(context, Collections.emptyMap()))
        .writeLevels("bucketLevelDescription", underlyingLevelIdentifiers)
        .writeUnderlyingMeasures(underlyingMeasures);

    // This plugin key must match a registered procedure; renaming it breaks the lookup.
    return new AnalysisAggregationProcedureDescription(
        "CopperII.BucketingAnalysisAggregationProcedure",
        // Only the current one
        Collections.singletonList(this.coordinate),
        // The target are the bucket ones
        underlyingLevelIdentifiers,
        // No measure descriptions
        Collections.emptyList(),
        aggProperties);
  }
}
