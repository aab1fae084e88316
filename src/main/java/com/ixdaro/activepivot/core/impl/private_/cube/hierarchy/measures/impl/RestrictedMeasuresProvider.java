/*
 * Filters a delegate measures provider down to a given collection of names. Lookups first test
 * membership in that collection: names outside it give null, false or nothing in a filtered
 * result, and names inside it are forwarded to the delegate. Name lists come straight from the
 * collection. Post-processed measures and additional descriptions are taken from the delegate and
 * filtered by name.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;

import java.util.ArrayList;
import java.util.Collection;

/**
 * {@link IInternalMeasuresProvider} that only gives access to a subset of an underlying measures
 * provider.
 *
 */
public class RestrictedMeasuresProvider implements IInternalMeasuresProvider {

  /** Measures provider of the pivot. */
  protected IInternalMeasuresProvider delegateMeasuresProvider;
  /** Collection of available measures. */
  protected Collection<String> availableMeasures;

  /**
   * Constructor.
   *
   * @param delegateMeasuresProvider Initial measures provider
   * @param availableMeasures Available measures
   */
  public RestrictedMeasuresProvider(
      IInternalMeasuresProvider delegateMeasuresProvider, Collection<String> availableMeasures) {
    // Both values are stored by reference, so later changes the caller makes to the collection
    // change what this view exposes.
    this.delegateMeasuresProvider = delegateMeasuresProvider;
    this.availableMeasures = availableMeasures;
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider#getMeasure(java.lang.String)
   */
  @Override
  public IMeasureMember getMeasure(String measureName) {
    // Membership is checked before delegation, so a name the delegate knows but that is not listed
    // yields null.
    if (!this.containsMeasure(measureName)) {
      return null;
    }
    return this.delegateMeasuresProvider.getMeasure(measureName);
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider#getAllMeasureNames()
   */
  @Override
  public Collection<String> getAllMeasureNames() {
    // The stored collection is returned as is, so it can list names the delegate lacks.
    // containsMeasure likewise looks only at this collection.
    return this.availableMeasures;
  }

  /**
   * @see com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider#containsMeasure(java.lang.String)
   */
  @Override
  public boolean containsMeasure(String measureName) {
    return this.availableMeasures.contains(measureName);
  }

  @Override
  public IPostProcessor getPostProcessor(IPostProcessedMeasure measure) {
    // Outside the allowed names this returns null rather than asking the delegate. The measure
    // must be non-null because its name is read first.
    if (!this.containsMeasure(measure.getName())) {
      return null;
    }
    return this.delegateMeasuresProvider.getPostProcessor(measure);
  }

  @Override
  public Collection<IPostProcessedMeasure> getAllPostProcessorsMeasures() {
    final Collection<IPostProcessedMeasure> result = new ArrayList<>(this.availableMeasures.size());
    // Keeps the delegate's post-processed measures whose names are allowed, in the delegate's
    // iteration order.
    for (IPostProcessedMeasure ppMeasure : this.delegateMeasuresProvider.getAllPostProcessorsMeasures()) {
      if (this.containsMeasure(ppMeasure.getName())) {
        result.add(ppMeasure);
      }
    }
    return result;
  }

  /** @see IInternalMeasuresProvider#getAdditionalMeasuresDescriptions */
  @Override
  public Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions() {
    final Collection<IMeasureMemberDescription> additionalMeasuresDescriptions = this.delegateMeasuresProvider.getAdditionalMeasuresDescriptions();
    final Collection<IMeasureMemberDescription> result = new ArrayList<>(additionalMeasuresDescriptions.size());
    // Filters the delegate's additional descriptions by name in the same way.
    for (IMeasureMemberDescription description : additionalMeasuresDescriptions) {
      if (this.containsMeasure(description.getName())) {
        result.add(description);
      }
    }
    return result;
  }

  @Override
  public boolean isAdditionalMeasure(String measureName) {
    if (!this.containsMeasure(measureName)) {
      return false;
    }
    return this.delegateMeasuresProvider.isAdditionalMeasure(measureName);
  }

  /** @see IMeasuresProvider#restrict(Collection) */
  @Override
  public IMeasuresProvider restrict(Collection<String> availableMeasures) {
    // The new names replace the current ones rather than intersecting with them. For example,
    // restricting a {a,b} view to {b,c} gives a view of {b,c} over the same delegate.
    return new RestrictedMeasuresProvider(this.delegateMeasuresProvider, availableMeasures);
  }

  @Override
  public IInternalMeasuresProvider getUnderlying() {
    final IInternalMeasuresProvider underlying = this.delegateMeasuresProvider.getUnderlying();
    // If the delegate is its own underlying provider, this view already covers it and is returned.
    // Otherwise the same name filter is applied again over the delegate's underlying provider.
    if (underlying==this.delegateMeasuresProvider) return this;
    return new RestrictedMeasuresProvider(underlying,this.availableMeasures);
  }
}
