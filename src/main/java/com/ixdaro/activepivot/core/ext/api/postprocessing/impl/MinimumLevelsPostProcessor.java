package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.APrefetcher;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.postprocessing.PostProcessorUtils;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Post-processor that returns the value of a given measure at given coordinates, as long as all
 * coordinates are at levels same or deeper than given minimum levels. This allows to disregard some
 * levels of aggregation that are not considered relevant.
 *
 */
public class MinimumLevelsPostProcessor extends AAdvancedPostProcessor {

  /** Key to ID the plugin */
  public static final String PLUGIN_KEY = "MINIMUM_LEVELS";
  /** Property to set the minimum levels. */
  public static final String MINIMUM_LEVELS = "minimumLevels";
  /** Name of the {@link IPrefetcher prefetcher} used by this {@link IAdvancedPostProcessor}. */
  public static final String MINIMUM_LEVELS_PREFETCHER = "minimumLevelsPrefetcher";

  /** The list of minimal levels represented as {@link ILevelInfo}. */
  protected List<ILevelInfo> minimumLevels;

  /**
   * Constructor.
   *
   * @param name name of the post processor
   * @param creationContext the creation context containing additional information to build the
   *     instance.
   */
  public MinimumLevelsPostProcessor(
      final String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    // Output type defaults to Object when unset; this must happen before super.init reads the
    // properties.
    if (properties.getProperty(OUTPUT_TYPE) == null) {
      properties.setProperty(OUTPUT_TYPE, Object.class.getSimpleName());
    }
    // Minimum levels are resolved before super.init because initializePrefetchers, called from
    // there, passes minimumLevels to the prefetcher.
    initializeMinimumLevels(properties);
    super.init(properties);

    // underlyingMeasures is only filled by super.init, so these checks must follow it.
    if (underlyingMeasures == null) {
      throw new PostProcessorInitializationException("No underlying measure has been declared.");
    }

    // compute contributes the values of a single measure, so more than one would be rejected here
    // rather than misread later.
    if (underlyingMeasures.size() != 1) {
      throw new PostProcessorInitializationException(
          "Expected exactly one underlying measure, but got " + underlyingMeasures);
    }
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties)
      throws PostProcessorInitializationException {
    return ArrayUtil.mutableList(
        new MinimumLevelsPrefetcher(
            MINIMUM_LEVELS_PREFETCHER, getMeasuresProvider(), minimumLevels, underlyingMeasures));
  }

  /**
   * Initializes the minimum levels according to the expected property.
   *
   * @param properties user defined properties
   * @throws IxdaRoException exception during initialization
   */
  protected void initializeMinimumLevels(final Properties properties) throws IxdaRoException {

    final List<ILevelInfo> newMinimumLevels = new ArrayList<>();
    // Property is validated or exception is thrown
    final List<LevelIdentifier> minimumLevelProperty =
        PostProcessorUtils.getLevels(properties, MINIMUM_LEVELS);

    // An empty property goes to handleNoMinimumLevels; by default that throws, and an override
    // that returns leaves minimumLevels empty.
    if (minimumLevelProperty.isEmpty()) {
      handleNoMinimumLevels();
      minimumLevels = newMinimumLevels;
      return;
    }

    final Set<String> selectedHierarchies = new HashSet<>();

    for (LevelIdentifier minimumLevelIdentifier : minimumLevelProperty) {
      ILevelInfo minimumLevel =
          HierarchiesUtil.getLevel(getActivePivot(), minimumLevelIdentifier);
      IHierarchyInfo hierarchyInfo = minimumLevel.getHierarchyInfo();
      // Each hierarchy may carry at most one minimum level; a second level on the same hierarchy
      // name fails initialization.
      if (!selectedHierarchies.add(hierarchyInfo.getName())) {
        throw new PostProcessorInitializationException(
            "The hierarchy "
                + hierarchyInfo.getName()
                + " cannot be referenced by more than one minimum level.");
      }
      newMinimumLevels.add(minimumLevel);
    }
    // The field is only replaced once every level has been resolved and checked, so a failure
    // leaves the previous value in place.
    minimumLevels = newMinimumLevels;
  }

  /**
   * No minimum levels has been defined. Possibilities to handle this case are either to throw an
   * exception, or to do nothing and allow this post-processor to apply to all levels.
   *
   * @throws PostProcessorInitializationException if the post-processor cannot be initialized
   */
  protected void handleNoMinimumLevels() throws PostProcessorInitializationException {
    throw new PostProcessorInitializationException("No minimum levels defined.");
  }

  @Override
  public void compute(
      final ILocation location, final IAdvancedAggregatesRetriever aggregatesRetriever)
      throws IxdaRoException {
    // Lookup the value if this location is deeper than the minimum depth defined
    if (isLocationDiscarded(location, minimumLevels)) {
      return;
    }

    final IAggregatesRetrievalResult result =
        aggregatesRetriever.retrieveAggregates(MINIMUM_LEVELS_PREFETCHER);

    aggregatesRetriever.transformAndContribute(
        result,
        result.getMeasureIds(underlyingMeasures),
        PostProcessorUtils.defaultPrimitiveTypeTransformationProcedure(getOutputType()));
  }

  /**
   * True when the location is above at least one minimum level; with no levels it is never
   * discarded.
   */
  private static boolean isLocationDiscarded(
      final ILocation location, final Collection<? extends ILevelInfo> minimumLevels) {
    return minimumLevels.stream().anyMatch(l -> LocationUtil.isAboveLevel(location, l));
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  /**
   * {@link IPrefetcher Prefetcher} of the {@link MinimumLevelsPostProcessor}, associated to a
   * {@link #MINIMUM_LEVELS_PREFETCHER}.
   */
  public static class MinimumLevelsPrefetcher extends APrefetcher {

    /**
     * The minimum levels that the coordinates should satisfy to consider that the cell is
     * populated.
     */
    protected final Collection<? extends ILevelInfo> minimumLevels;

    /** The non null {@link List} of underlying measures used to compute the post processor. */
    protected final List<String> underlyingMeasures;

    /**
     * Constructor.
     *
     * @param name unique name of the prefetcher
     * @param measuresProvider provider of all the measures
     * @param minimumLevels The minimum levels that the coordinates should satisfy to consider that
     *     the cell is populated.
     * @param underlyingMeasures the non null {@link List} of underlying measures used to compute the
     *     post processor.
     */
    public MinimumLevelsPrefetcher(
        final String name,
        final IMeasuresProvider measuresProvider,
        final Collection<ILevelInfo> minimumLevels,
        final List<String> underlyingMeasures) {
      super(name, measuresProvider);
      this.minimumLevels = minimumLevels;
      this.underlyingMeasures = underlyingMeasures;
    }

    @Override
    public Collection<ILocation> computeLocations(final ILocation location) {
      // Must match the check in compute so that a location is fetched exactly when it will be
      // read.
      if (isLocationDiscarded(location, this.minimumLevels)) {
        return Collections.emptyList();
      }
      return Collections.singleton(location);
    }

    @Override
    public Collection<String> computeMeasures(final ILocation location) {
      return this.underlyingMeasures;
    }
  }
}
