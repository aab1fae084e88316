package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * {@link CopperMeasure} representing a measure that has already been defined and turned into a
 * {@link IMeasureMemberDescription}.
 */
public class NamedMeasure extends BaseCopperMeasure {
  public static final String ALREADY_PUBLISHED_MESSAGE_PATTERN =
      "The measure %s has already been published. Changing its %s afterward is not allowed";
  protected final String measureName;

  public NamedMeasure(final String measureName) {
    // Null metadata is passed to the parent, yet metadata.setName is called just after, so the
    // parent must supply metadata itself in that case.
    super(Collections.emptyList(), null, ContinuousQueryHandlerParameters.defaultSettings());
    this.measureName = measureName;
    // Name and default name both equal the published name so the reference resolves to the
    // existing measure.
    this.metadata.setName(measureName);
    this.defaultName = measureName;
  }

  @Override
  public String getName() {
    return this.measureName;
  }

  @Override
  public boolean needsDataCube() {
    return false;
  }

  /**
   * As this instance is only used as a wrapper around a previously defined measure, this method
   * must not be called on it.
   */
  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // A wrapper has no hierarchy dependencies of its own; callers must resolve the original
    // measure instead.
    throw new IllegalStateException(
        "This method should not be called on this object: " + this.measureName);
  }

  @Override
  public int computeType(final IInternalCopperContext context) {
    // The type comes from the original Copper instance when the publisher still has it.
    final IInternalCopperMeasure measure = context.getMeasurePublisher().getOriginalMeasureInstance(this);
    if (measure != null) {
      return context.getMeasureType(measure);
    }
    // Otherwise the measure was not defined through Copper here, so its type is read from the
    // published description.
    final IMeasureMemberDescription measureDescription =
        context.getMeasurePublisher().retrieveMeasureDescription(this.measureName);
    return context.getType(measureDescription);
  }

  @Override
  public void validate(IInternalCopperContext context) {}

  @Override
  public IMeasureMemberDescription toMeasureDescription(final IInternalCopperContext context) {
    // The already published description is returned as is, so this wrapper never publishes a
    // second definition.
    return context.getMeasurePublisher().retrieveMeasureDescription(this.measureName);
  }

  @Override
  protected BaseCopperMeasure createNewInstance(final MeasureMetadata metadata) {
    throw new IllegalStateException(
        "This method should not be called for this type of measure, type: " + this.getClass());
  }

  /**
   * Creates a new instance of the same measure or fails if that is not supported by this type of
   * measure.
   *
   * @param continuousQueryHandlerParameters The object that manages the maintenance specificities
   *     of this measure.
   * @return a new instance of the same measure or fails if that is not supported by this type of
   *     measure.
   */
  @Override
  public BaseCopperMeasure createNewInstance(
      final ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    // A published measure cannot be re-maintained; this is reported to the user rather than as an
    // internal failure.
    throw new UserErrorException("Unsupported measure type: " + this.getClass());
  }

  @Override
  public NamedMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
    throw new IllegalStateException(
        "This method should not be called for this type of measure, type: " + this.getClass());
  }

  @Override
  public CopperMeasure as(final String name) {
    // Every property setter below fails the same way, because the measure is already published and
    // fixed.
    throw new UserErrorException(
        String.format(ALREADY_PUBLISHED_MESSAGE_PATTERN, this.measureName, "name"));
  }

  @Override
  public CopperMeasure withinFolder(final String folder) {
    throw new UserErrorException(
        String.format(ALREADY_PUBLISHED_MESSAGE_PATTERN, this.measureName, "folder"));
  }

  @Override
  public CopperMeasure isVisible(final boolean visible) {
    throw new UserErrorException(
        String.format(ALREADY_PUBLISHED_MESSAGE_PATTERN, this.measureName, "visibility"));
  }

  @Override
  public CopperMeasure withFormatter(final String formatter) {
    throw new UserErrorException(
        String.format(ALREADY_PUBLISHED_MESSAGE_PATTERN, this.measureName, "formatter"));
  }

  @Override
  public CopperMeasure withMeasureGroup(String measureGroup) {
    throw new UserErrorException(
        String.format(
            ALREADY_PUBLISHED_MESSAGE_PATTERN, this.measureName, "measure group"));
  }

  @Override
  public CopperMeasure withDescription(String description) {
    throw new UserErrorException(
        String.format(
            ALREADY_PUBLISHED_MESSAGE_PATTERN, this.measureName, "measure description"));
  }
}
