package com.ixdaro.activepivot.copper.private_;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.core.api.registry.Registry;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Function retrieving the name of the aggregated measure associated with each {@link
 * IInternalCopperMeasure}. This function uses an internal {@link IdentityHashMap} to store the
 * pairs of Copper measure and names.
 */
public class IdentityMeasureNameProvider implements Function<IInternalCopperMeasure, String> {

  /** Separator used between Copper measure name and aggregated measure name inner suffix. */
  static final String SEPARATOR = "__#__";

  /** Cached data with Copper measure and aggregated measure names. */
  private final Map<IInternalCopperMeasure, String> cache = new IdentityHashMap<>();

  /** Specific name provider to compute the aggregated measure names. */
  private final IMeasureNameProvider nameProvider;

  /**
   * Constructor.
   *
   * @param pivotDescription the description of the cube
   * @param applicationId the id of the application
   */
  public IdentityMeasureNameProvider(
      IActivePivotDescription pivotDescription, String applicationId) {

    // The factory is looked up in the registry under the default key, so the name scheme is the
    // one registered there.
    final IMeasureNameProvider.IFactory providerFactory =
        Registry.getPluginValue(IMeasureNameProvider.IFactory.class, IMeasureNameProvider.DEFAULT);
    this.nameProvider = providerFactory.create(pivotDescription, applicationId);
  }

  @Override
  public String apply(IInternalCopperMeasure measure) {
    // The map compares measures by identity, so two equal but distinct measures get names of their
    // own.
    final String name = this.cache.get(measure);
    if (name == null) {
      final String newName = this.nameProvider.generateName(measure);
      this.cache.put(measure, newName);
      return newName;
    }
    return name;
  }

  /**
   * Overrides or sets the name of a measure, replacing any name generated before.
   */
  public void updateCache(IInternalCopperMeasure measure, String name) {
    this.cache.put(measure, name);
  }
}
