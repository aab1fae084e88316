package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.ContributorsCountMeasure;
import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.UpdateTimestampMeasure;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasuresDescription;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Factory of the {@link IDimension dimensions} of an {@link IActivePivot ActivePivot}.
 *
 * @see IMultiVersionMeasureDimension
 */
@RequiredArgsConstructor
public abstract class ADimensionsFactory {

  protected final String pivotId;
  protected final IActivePivotDescription description;
  @Getter
  protected final CubeInfo cubeInfo;

  /**
   * Creates all multi-version dimensions of the target {@link IActivePivot ActivePivot} except for
   * the {@link IMeasureDimension measure dimension}.
   *
   * @param initialEpoch the epoch at which to start the version chain of the objects.
   * @return all multi-version dimensions of the target {@link IActivePivot ActivePivot} except for
   *     the {@link IMeasureDimension measure dimension}.
   */
  public abstract List<IMultiVersionDimension<? extends IMultiVersionHierarchy>> createDimensions(
      IEpoch initialEpoch);

  /**
   * Creates the single measures dimension of the target {@link IActivePivot ActivePivot}.
   *
   * @param initialEpoch the epoch at which to start the version chain of the objects.
   * @return the single measures dimension of the target {@link IActivePivot ActivePivot}.
   */
  public IMultiVersionDimension<? extends IMeasureHierarchy> createMeasureDimension(
      IEpoch initialEpoch) {
    // Members are built from the current description each time this is called; no result is
    // cached.
    return createMeasureDimension(createMeasureMembers(), initialEpoch);
  }

  /**
   * Creates the single measures dimension of the target {@link IActivePivot ActivePivot}.
   *
   * @param measureMembers list of all measures.
   * @param initialEpoch the epoch at which to start the version chain of the objects.
   * @return the single measures dimension of the target {@link IActivePivot ActivePivot}.
   */
  protected abstract IMultiVersionDimension<? extends IMeasureHierarchy> createMeasureDimension(
      Collection<? extends IMeasureMember> measureMembers, IEpoch initialEpoch);

  /**
   * Create the measure members corresponding to the description.
   *
   * @return the measure members corresponding to the description.
   */
  public List<IMeasureMember> createMeasureMembers() {
    final List<IMeasureMember> measureMembers = new ArrayList<>();
    // Members from the description come first, then the extra ones from createOtherMeasures, in
    // that order.
    measureMembers.addAll(createMeasureMembers(description.getMeasuresDescription()));
    measureMembers.addAll(createOtherMeasures());

    // Callers get a read-only view, so adding or removing measures must go through the description
    // or createOtherMeasures.
    return Collections.unmodifiableList(measureMembers);
  }

  /**
   * Create the {@link IMeasureMember} corresponding to the input {@link IMeasuresDescription}.
   *
   * @param measureDesc the {@link IMeasuresDescription}.
   * @return the measure members corresponding to measureDesc.
   */
  protected List<IMeasureMember> createMeasureMembers(IMeasuresDescription measureDesc) {
    final List<IMeasureMember> measureMembers = new ArrayList<>();
    // Native measures come before post-processors, so the member list follows that order.
    for (INativeMeasureDescription desc : measureDesc.getNativeMeasures()) {
      measureMembers.add(toMeasureMember(desc));
    }
    for (IPostProcessorDescription desc : measureDesc.getPostProcessorsDescription()) {
      measureMembers.add(toMeasureMember(desc));
    }
    return measureMembers;
  }

  /**
   * Creates the other measures of the target {@link IActivePivot ActivePivot}.
   *
   * @return the other measures of the target {@link IActivePivot ActivePivot}.
   */
  protected List<IMeasureMember> createOtherMeasures() {
    // Empty by default; subclasses override it to add measures that are not in the description.
    return Collections.emptyList();
  }

  /**
   * Converts an {@link INativeMeasureDescription} into an {@link IMeasureMember}.
   *
   * @param desc the description.
   * @return the member.
   */
  private IMeasureMember toMeasureMember(final INativeMeasureDescription desc) {
    // Only these two native measure names are supported; any other name makes creation fail.
    if ("contributors.COUNT".equals(desc.getName())) {
      return new ContributorsCountMeasure(desc);
    } else if ("update.TIMESTAMP".equals(desc.getName())) {
      return new UpdateTimestampMeasure(desc);
    }

    // An unknown native measure stops creation of the whole measure dimension.
    throw new IxdaRoRuntimeException("Unknown native measure: " + desc.getName() + ".");
  }

  private IMeasureMember toMeasureMember(IPostProcessorDescription desc) {
    // A missing property set is replaced by an empty one, so the measure always gets a non-null
    // Properties.
    final Properties properties =
        desc.getProperties() == null ? new Properties() : desc.getProperties();
    // The post-processor class is looked up in the Registry by its plugin key.
    final IPostProcessedMeasure measure =
            Registry.create(
                IPostProcessedMeasure.class,
                desc.getName(),
                desc.getPluginKey(),
                desc.getFolder(),
                desc.getFormatter(),
                desc.getGroup(),
                desc.isVisible());
    // Properties are set after construction because the Registry call only passes name, key,
    // folder, formatter, group and visibility.
    measure.setProperties(properties);
    return measure;
  }
}
