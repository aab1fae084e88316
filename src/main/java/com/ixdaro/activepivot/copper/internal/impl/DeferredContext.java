/*
 * Buffers the measures and hierarchies published through it and forwards them to an underlying
 * context only when updateStructure runs, using SortedMeasurePublisher. Measure-publisher,
 * cube-helper, type and existence calls go straight to the underlying context. The buffers are
 * cleared after each update, so a later update forwards only what was published since.
 */
package com.ixdaro.activepivot.copper.internal.impl;

import com.ixdaro.activepivot.copper.private_.measure.NamedMeasure;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ICubeHelper;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.IMeasurePublisher;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.ICopperAnalysisHierarchy;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritablePivotStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import lombok.RequiredArgsConstructor;

/**
 * A {@link IInternalCopperContext} that gathers several {@link #publish(IInternalCopperMeasure)
 * published} measures and {@link #publish(ICopperAnalysisHierarchy) hierarchies} before publishing
 * them at once into the underlying {@link #underlying context}
 *
 */
@RequiredArgsConstructor
public class DeferredContext implements IInternalCopperContext {
  private static final Logger LOGGER = Logger.getLogger(DeferredContext.class.getName());

  private final IInternalCopperContext underlying;

  private final List<IInternalCopperMeasure> measures = new ArrayList<>();

  private final List<ICopperAnalysisHierarchy> hierarchies = new ArrayList<>();

  @Override
  public void updateStructure(IWritablePivotStructure structure) {
    // Buffered items are published into the underlying context before it updates the structure, so
    // that update includes them.
    SortedMeasurePublisher.publish(underlying, this.measures, this.hierarchies);
    this.underlying.updateStructure(structure);
    // Cleared only after a successful update; if an exception is thrown, the buffers keep their
    // contents.
    this.measures.clear();
    this.hierarchies.clear();
  }

  @Override
  public void publish(IInternalCopperMeasure measure) {
    // A measure without a user-specified name is only logged, and a NamedMeasure is skipped.
    // Neither is buffered, so neither reaches the underlying context from this call.
    if (!measure.getMetadata().isUserSpecified(MeasureMetadata.UserSpecific.NAME)) {
      LOGGER.fine(
          "Trying to publish a measure without name. It will be published later only if another"
              + " measure references it.");
    } else if (measure.getClass() != NamedMeasure.class) {
      // NamedMeasure instances are not collected
      this.measures.add(measure);
    }
  }

  @Override
  public void publish(ICopperAnalysisHierarchy hierarchy) {
    // Every hierarchy is buffered without checks or deduplication.
    this.hierarchies.add(hierarchy);
  }

  @Override
  public IMeasurePublisher getMeasurePublisher() {
    return this.underlying.getMeasurePublisher();
  }

  @Override
  public ICubeHelper cubeHelper() {
    return this.underlying.cubeHelper();
  }

  @Override
  public int getType(IMeasureMemberDescription description) {
    return this.underlying.getType(description);
  }

  @Override
  public void ensureExist(HierarchyIdentifier hierarchy) {
    this.underlying.ensureExist(hierarchy);
  }

  @Override
  public void ensureExist(LevelIdentifier level) {
    this.underlying.ensureExist(level);
  }
}
