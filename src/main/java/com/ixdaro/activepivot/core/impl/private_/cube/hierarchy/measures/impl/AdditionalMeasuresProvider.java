/*
 * Layers measures built at runtime over an existing measures provider. Each lookup, name list and
 * containment check consults the wrapped provider first and then two local maps: one of measures
 * by name, and one of post-processors keyed by post-processed measure. initAdditionalMeasures
 * turns each stored description into a PostProcessedMeasure and passes the batch, with this
 * provider as the target, to MeasuresUtil.initMeasures. addMeasure and addPostProcessor are the
 * only methods here that fill the two maps. A post-processor is accepted only once its measure's
 * name is already in the measure map. Both maps are plain HashMaps with no locking.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.PostProcessedMeasure;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.StrictMeasureInitializationExceptionHandler;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IWriteableMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.DuplicateMeasureNameException;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Implementation of the delegation pattern to offer dynamic additional measures on top of static
 * ones.
 *
 * <p><b>Warning:</b> this class is not thread safe.
 *
 */
public class AdditionalMeasuresProvider implements IWriteableMeasuresProvider, IInternalMeasuresProvider {

  /** Measures provider of the pivot, where additional measures are being added. */
  protected final IInternalMeasuresProvider initialMeasuresProvider;
  /** Descriptions of the additional measures. */
  protected final Collection<IMeasureMemberDescription> additionalMeasuresDescriptions;
  /** Additional measures, by name. */
  protected final Map<String, IMeasureMember> additionalMeasures;
  /** Post-processors of the additional post-processed measures. */
  protected final Map<IPostProcessedMeasure, IPostProcessor> additionalPostProcessors;

  /**
   * Returned by toString. It falls back to the simple class name when the constructor receives
   * null.
   */
  protected final String name;

  /**
   * Constructor of the MeasuresProvider.
   *
   * @param initialMeasuresProvider The initial measures provider
   * @param additionalMeasuresDescriptions The descriptions of the measures to add
   * @param name The name to give to the provider
   */
  public AdditionalMeasuresProvider(
      IMeasuresProvider initialMeasuresProvider,
      Collection<IMeasureMemberDescription> additionalMeasuresDescriptions,
      String name) {
    // The cast throws ClassCastException if the given provider does not also implement
    // IInternalMeasuresProvider. The delegating methods below need its internal operations, such
    // as getPostProcessor and getUnderlying.
    this.initialMeasuresProvider = (IInternalMeasuresProvider) initialMeasuresProvider;
    // The collection is stored by reference, so getAdditionalMeasuresDescriptions hands back the
    // caller's own collection.
    this.additionalMeasuresDescriptions = additionalMeasuresDescriptions;

    // The description count is only a capacity hint for both maps, because initAdditionalMeasures
    // creates one measure per description.
    final int additionalMeasuresSize = additionalMeasuresDescriptions.size();
    this.additionalMeasures = new HashMap<>(additionalMeasuresSize);
    this.additionalPostProcessors = new HashMap<>(additionalMeasuresSize);
    this.name = name != null ? name : this.getClass().getSimpleName();
  }

  /**
   * Initialize the additional measures and their potential post processors.
   *
   * @param pivot The pivot
   */
  public void initAdditionalMeasures(IActivePivotVersion pivot)
      throws PostProcessorInitializationException {
    // All measures are built before any initialization starts. A name clash or an unsupported
    // description therefore aborts the method before anything reaches MeasuresUtil.initMeasures.
    final Collection<IMeasureMember> measuresToAdd =
        new ArrayList<>(this.additionalMeasuresDescriptions.size());
    for (IMeasureMemberDescription measureDescription : this.additionalMeasuresDescriptions) {
      // add additional measures
      if (measureDescription instanceof IPostProcessorDescription ppDesc) {
        // additional post-processed measure
        final String measureName = measureDescription.getName();
        // containsMeasure checks both the wrapped provider and the measures already in the local
        // map. A name that matches a native measure therefore throws
        // DuplicateMeasureNameException.
        if (this.containsMeasure(measureName)) {
          throw new DuplicateMeasureNameException(measureName);
        }
        final PostProcessedMeasure ppMeasure =
            new PostProcessedMeasure(
                ppDesc.getName(),
                ppDesc.getPluginKey(),
                ppDesc.getFolder(),
                ppDesc.getFormatter(),
                ppDesc.getGroup(),
                ppDesc.isVisible());
        // The description's properties are set on the measure before initialization, so they go
        // with it into MeasuresUtil.initMeasures.
        ppMeasure.setProperties(ppDesc.getProperties());
        measuresToAdd.add(ppMeasure);
      } else {
        // Any description that is not an IPostProcessorDescription is rejected. The whole call
        // fails before any measure is initialized.
        throw new IllegalArgumentException(
            "Only additional post-processed measures are supported at the moment.");
      }
    }

    // initialize the post-processors of the additional measures
    MeasuresUtil.initMeasures(
        measuresToAdd, pivot, this, StrictMeasureInitializationExceptionHandler.INSTANCE);
  }

  /*
   * BELOW METHODS FROM THE DELEGATE PATTERN
   */

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider#getMeasure(java.lang.String)
   */
  @Override
  public IMeasureMember getMeasure(String measureName) {
    // The wrapped provider wins, and the local map is read only when it returns null. addMeasure
    // refuses names the wrapped provider already knows, so the two sources do not overlap through
    // this class.
    final IMeasureMember measureMember = this.initialMeasuresProvider.getMeasure(measureName);
    if (measureMember != null) {
      return measureMember;
    }
    return this.additionalMeasures.get(measureName);
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider#getPostProcessor(IPostProcessedMeasure)
   */
  @Override
  public IPostProcessor getPostProcessor(IPostProcessedMeasure measure)
      throws NullPointerException, IllegalArgumentException {
    // Null is rejected here with a clear message before anything is delegated.
    if (measure == null) {
      throw new NullPointerException("measure is null");
    }
    // A null from the wrapped provider means the measure is not one of its own, so the local map
    // is tried next. If both miss, the error lists every post-processed measure from both sources,
    // as given by getAllPostProcessorsMeasures.
    IPostProcessor pp = this.initialMeasuresProvider.getPostProcessor(measure);
    if (pp == null) {
      pp = this.additionalPostProcessors.get(measure);
      if (pp == null) {
        throw new IllegalArgumentException(
            "No post-processor is associated with measure "
                + measure
                + " The available post-processed measures are "
                + this.getAllPostProcessorsMeasures());
      }
    }
    return pp;
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider#getAllPostProcessorsMeasures()
   */
  @Override
  public Collection<IPostProcessedMeasure> getAllPostProcessorsMeasures() {
    final Collection<IPostProcessedMeasure> initialPostProcessorsMeasures =
        this.initialMeasuresProvider.getAllPostProcessorsMeasures();
    // A new HashSet, sized to the sum of both counts, merges the two sources. A measure present in
    // both appears once, and callers can change the result without touching either provider.
    final Collection<IPostProcessedMeasure> result =
        new HashSet<>(initialPostProcessorsMeasures.size() + additionalPostProcessors.size());
    result.addAll(initialPostProcessorsMeasures);
    result.addAll(additionalPostProcessors.keySet());
    return result;
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider#getAllMeasureNames()
   */
  @Override
  public Collection<String> getAllMeasureNames() {
    final Collection<String> initialMeasureNames =
        this.initialMeasuresProvider.getAllMeasureNames();
    // Same merge for names. For example, 3 initial names and 2 additional names give a set of at
    // most 5 entries, fewer if any name appears in both.
    final Collection<String> result =
        new HashSet<>(initialMeasureNames.size() + this.additionalMeasures.size());
    result.addAll(initialMeasureNames);
    result.addAll(this.additionalMeasures.keySet());
    return result;
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IWriteableMeasuresProvider#addMeasure(com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember)
   */
  @Override
  public void addMeasure(IMeasureMember measure) {
    final String measureName = measure.getName();
    // Names known to either the wrapped provider or earlier additions are refused with
    // IllegalArgumentException, so an existing entry is never silently replaced.
    if (this.containsMeasure(measureName)) {
      throw new IllegalArgumentException(
          "You cannot add a measure that already exists : " + measureName);
    }
    this.additionalMeasures.put(measureName, measure);
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IWriteableMeasuresProvider#addPostProcessor(IPostProcessedMeasure,
   *     IPostProcessor)
   */
  @Override
  public void addPostProcessor(IPostProcessedMeasure ppMeasure, IPostProcessor postProcessor) {
    final String measureName = ppMeasure.getName();
    // Only names in the local measure map are accepted. addMeasure must therefore run first for a
    // given measure, and a measure owned by the wrapped provider cannot get a post-processor here.
    if (!this.additionalMeasures.containsKey(measureName)) {
      throw new IllegalArgumentException(
          "You cannot add a post-processor for a measure that is not an additional measure : "
              + ppMeasure.getName());
    }
    // The key is the measure object itself, so duplicates are judged by its equals and hashCode. A
    // second registration throws instead of overwriting the first.
    if (this.additionalPostProcessors.containsKey(ppMeasure)) {
      throw new IllegalArgumentException(
          "You cannot add a post-processor that already exists : " + ppMeasure.getName());
    }
    this.additionalPostProcessors.put(ppMeasure, postProcessor);
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider#containsMeasure(java.lang.String)
   */
  @Override
  public boolean containsMeasure(String measureName) {
    // The || short-circuits, so the local map is checked only when the wrapped provider does not
    // know the name.
    return this.initialMeasuresProvider.containsMeasure(measureName)
        || this.additionalMeasures.containsKey(measureName);
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider#isAdditionalMeasure(java.lang.String)
   */
  @Override
  public boolean isAdditionalMeasure(String measureName) {
    // Only the local map is checked, so a name known solely to the wrapped provider gives false.
    return this.additionalMeasures.containsKey(measureName);
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider#getAdditionalMeasuresDescriptions()
   */
  @Override
  public Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions() {
    return this.additionalMeasuresDescriptions;
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider#getUnderlying()
   */
  @Override
  public IInternalMeasuresProvider getUnderlying() {
    // This layer never returns itself. The answer is whatever the wrapped provider's getUnderlying
    // returns, so the additional measures held here are not part of it.
    return this.initialMeasuresProvider.getUnderlying();
  }

  /**
   * The restricted view wraps this provider, so it can still reach additional measures, limited to
   * the given names.
   */
  @Override
  public IMeasuresProvider restrict(Collection<String> availableMeasures) {
    return new RestrictedMeasuresProvider(this, availableMeasures);
  }

  @Override
  public String toString() {
    return this.name;
  }
}
