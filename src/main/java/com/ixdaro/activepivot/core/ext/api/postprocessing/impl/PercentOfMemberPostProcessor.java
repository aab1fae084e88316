/*
 * Divides a measure at each point by the same measure at a fixed reference member of one
 * hierarchy; the other coordinates of the point stay unchanged. init parses the member and measure
 * properties and stores the reference hierarchy and member path. The prefetcher and compute both
 * use that hierarchy and path to build the reference location with
 * LocationUtil.createModifiedLocation. Points with no reference row, or whose reference value is
 * null or zero, get nothing written.
 */
package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.UnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * This {@link AAdvancedPostProcessor} implementation divides the value found for a measure by the
 * value found for the same measure at the given member.
 *
 * <p>This post processor uses 2 parameters :
 *
 * <ul>
 *   <li><code>member</code> : The member reference in a
 *       'memberN@memberN-1@...@member1@hierarchy@dimension' format
 *   <li><code>measure</code> : The measure to divide
 * </ul>
 *
 * @see AAdvancedPostProcessor
 */
public class PercentOfMemberPostProcessor extends AAdvancedPostProcessor {

  public static final String PLUGIN_KEY = "PERCENT_OF_MEMBER";

  /** The measure to divide. */
  public String measureName;
  /** The hierarchy of the reference member. */
  public IHierarchyInfo hierInfo;

  /** The path of the reference member on its hierarchy. */
  public String[] locationModification;

  public PercentOfMemberPostProcessor(
      final String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(final Properties properties) throws IxdaRoException {
    // Always overwritten, even if the caller set another type, because every written value is a
    // double quotient or null.
    properties.setProperty("outputType", "double");
    final String memberName = properties.getProperty("member");

    if (memberName == null) {
      throw new PostProcessorInitializationException(
          "This postprocessor needs an argument named member, with the "
              + "format:"
              + "memberN@memberN-1@...@member1@hierarchy@dimension");
    }

    // By the documented format, the last entry is the dimension and the one before it is the
    // hierarchy, so the parsed path needs at least two entries.
    final String[] memberPath = InternalHierarchiesUtil.parseDescription(memberName);

    final IHierarchy hier =
        HierarchiesUtil.getHierarchy(
            this.pivot,
            memberPath[memberPath.length - 1],
            memberPath[memberPath.length - 2]); // The dimension->Hierarchy
    this.hierInfo = hier.getHierarchyInfo();
    // For "B@A@H@D", the copy keeps [B, A], and reversing it gives [A, B]. The path then runs from
    // the top level down, the order createModifiedLocation receives.
    final String[] newLocationModification =
        Arrays.copyOf(memberPath, memberPath.length - 2); // Remove the dimension and the hierarchy
    ArrayUtil.reverse(newLocationModification);
    this.locationModification = newLocationModification;

    final String measureExpression = properties.getProperty("measure");
    if (measureExpression == null) {
      throw new PostProcessorInitializationException(
          "Property measure must be present in the description.");
    }

    // Only the first parsed entry is used as the measure name. It is also exposed as the sole
    // underlying measure.
    this.measureName = InternalHierarchiesUtil.parseDescription(measureExpression)[0]; // retrieve
    // the
    // measure
    // name
    properties.setProperty("underlyingMeasures", this.measureName);

    // Runs last, so the base initialization sees the outputType and underlyingMeasures values set
    // above.
    super.init(properties);
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(final Properties configurationProperties)
      throws PostProcessorInitializationException {
    final IPrefetcher<?> underlyingMeasuresPrefetcher =
        new UnderlyingMeasuresPrefetcher(this.measuresProvider, this.measureName) {
          @Override
          public Collection<ILocation> computeLocations(final ILocation location) {
            // Prefetches both the queried location and its reference location. Using a set means
            // that when the location already sits on the reference member, it is requested only
            // once.
            final Set<ILocation> locationsToPrefetch = new HashSet<>();
            locationsToPrefetch.add(location);
            locationsToPrefetch.add(
                LocationUtil.createModifiedLocation(
                    location, PercentOfMemberPostProcessor.this.hierInfo, locationModification));
            return locationsToPrefetch;
          }
        };

    return ArrayUtil.mutableList(underlyingMeasuresPrefetcher);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  @Override
  public void compute(
      final ILocation location, final IAdvancedAggregatesRetriever retriever)
      throws IxdaRoException {

    // Built once for the whole queried range, so a single retrieval covers the reference values of
    // all points. Each point then finds its own reference row below.
    final ILocation memberLocation =
        LocationUtil.createModifiedLocation(location, this.hierInfo, locationModification);
    final IAggregatesRetrievalResult memberResult =
        retriever.retrieveAggregates(memberLocation, this.measureName);

    final IAggregatesRetrievalResult result =
        retriever.retrieveAggregates(location, this.measureName);

    // The two results are separate retrievals, so the measure's column id is looked up in each
    // one.
    final int measureId = result.getMeasureId(this.measureName);
    final int memberMeasureId = memberResult.getMeasureId(this.measureName);

    result.forEachPoint(
        new int[] {measureId},
        (pt, rowId) -> {

          final ILocation referenceLocation =
              LocationUtil.createModifiedLocation(pt, this.hierInfo, locationModification);
          final int referenceRowId = memberResult.getRow(referenceLocation);
          // A negative row means the reference point has no aggregate. Returning true skips this
          // point and continues the iteration.
          if (referenceRowId < 0) {
            return true;
          }

          final Number memberNumber =
              (Number) memberResult.read(referenceRowId, memberMeasureId);
          // A null or zero denominator leaves the cell unwritten rather than producing a null,
          // infinite or NaN result.
          if (memberNumber == null || memberNumber.doubleValue() == 0) {
            return true;
          }
          final Number value = (Number) result.read(rowId, measureId);
          // For example, a value of 30 over a reference of 120 writes 0.25. A null value writes
          // null.
          retriever.write(
              retriever.addPoint(pt),
              value == null ? null : value.doubleValue() / memberNumber.doubleValue());
          return true;
        });
  }
}
