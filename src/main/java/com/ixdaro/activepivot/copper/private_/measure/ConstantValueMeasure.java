/*
 * Represents a measure that yields one fixed value of a given type and has no dependencies. Its
 * description is a post-processor with plugin key CopperII.ConstantValue, holding the value under
 * the value key. tryConvert goes the other way: it rebuilds a constant measure from such a
 * description and copies its display metadata. Under the FPNA_MODE flag, a constant with a
 * user-given name is rejected, while an unnamed one only logs a warning. Copies go through the
 * nested singleton Factory, and changing query-handler parameters throws.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.Copper;
import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.DescriptionUtil;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Class implementing a measure returning a constant value, without dependencies.
 */
public class ConstantValueMeasure extends BaseCopperMeasure {

  /** The constant value returned by the measure */
  protected final Object value;

  /** The type of the constant (IxdaRo internal type number) */
  protected final int type;

  /**
   * The dependency list is always empty, and the query-handler parameters are always the defaults.
   */
  private ConstantValueMeasure(MeasureMetadata metadata, Object value, int type) {
    super(Collections.emptyList(), metadata, ContinuousQueryHandlerParameters.defaultSettings());
    this.value = value;
    this.type = type;
  }

  @Override
  protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
    return Factory.INSTANCE.createFrom(this, metadata);
  }

  /**
   * Delegates to a factory method that always throws.
   */
  @Override
  public BaseCopperMeasure createNewInstance(
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    return Set.of();
  }

  @Override
  public boolean needsDataCube() {
    return false;
  }

  /**
   * Returns the constant value returned by the measure.
   *
   * @return the constant value
   */
  public Object getValue() {
    return this.value;
  }

  @Override
  public ConstantValueMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  /**
   * The type is fixed at creation, so no context lookup is needed.
   */
  @Override
  public int computeType(IInternalCopperContext context) {
    return this.type;
  }

  @Override
  public void validate(IInternalCopperContext context) {
    // Always valid
  }

  @Override
  public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
    if (FeatureFlagUtils.Features.FPNA_MODE.isEnabled()) {
      // When the name was set by the user, the measure is rejected. Otherwise a warning goes to a
      // logger named after the flag, and the description is still built.
      if (this.getMetadata().isUserSpecified(MeasureMetadata.UserSpecific.NAME)) {
        final String errorMessage =  "Cannot create the measure " + this.getName() +
            " because it is using only Copper.constant(). It has to be combined with other operations.";
        throw new UserErrorException(errorMessage);
      } else {
        final String errorMessage = "A measure requires the creation of an intermediate measure using directly Copper.constant(). This is not possible. Try to rewrite your computation.";
        Logger.getLogger(FeatureFlagUtils.Features.FPNA_MODE.name()).warning(errorMessage);
      }
    }
    PropertiesCodec codec =
        this.initializePropertiesCodec(context).write("value", this.value);
    return new PostProcessorDescription(
        context.getMeasureName(this), "CopperII.ConstantValue", codec.getTarget());
  }

  /**
   * Tries to convert a Measure Description into an already existing IInternalCopperMeasure
   *
   * @param desc the Measure Description to convert
   * @return an {@link Optional} containing the {@link IInternalCopperMeasure} if the measure could be converted or {@link Optional#empty()} otherwise
   */
  public static Optional<IInternalCopperMeasure> tryConvert(IMeasureMemberDescription desc) {
    // Only post-processor descriptions with plugin key CopperII.ConstantValue are converted;
    // anything else gives an empty Optional. The value property is rebuilt through Copper.constant
    // and renamed to the description's name.
    if (!(desc instanceof IPostProcessorDescription ppDesc)) {
      return Optional.empty();
    } else {
      if (!"CopperII.ConstantValue".equals(ppDesc.getPluginKey())) {
        return Optional.empty();
      } else {
        Object value = ppDesc.getProperties().get("value");
        CopperMeasure measure = Copper.constant(value).as(ppDesc.getName());
        return Optional.of((IInternalCopperMeasure) setMetadata(measure, desc));
      }
    }
  }

  /**
   * Visibility is always copied. Folder, group, formatter and description text are copied only
   * when non-null, and the XMLA aggregator only when present. The measure is reassigned after each
   * call, so the last returned measure carries every setting.
   */
  private static CopperMeasure setMetadata(CopperMeasure measure, IMeasureMemberDescription desc) {
    measure = measure.isVisible(desc.isVisible());
    if (desc.getFolder() != null) {
      measure = measure.withinFolder(desc.getFolder());
    }
    if (desc.getGroup() != null) {
      measure = measure.withMeasureGroup(desc.getGroup());
    }
    if (desc.getFormatter() != null) {
      measure = measure.withFormatter(desc.getFormatter());
    }
    String strDesc = DescriptionUtil.getDescription(desc);
    if (strDesc != null) {
      measure = measure.withDescription(strDesc);
    }
    OptionalInt xmlaAgg = DescriptionUtil.getXmlaAggregator(desc);
    return xmlaAgg.isPresent() ? measure.withXmlaAggregator(xmlaAgg.getAsInt()) : measure;
  }

  /**
   * Factory for {@link ConstantValueMeasure}(s).
   */
  public static class Factory
      extends BaseCopperMeasure.BaseCopperMeasureFactory<ConstantValueMeasure> {
    /** The singleton instance of the factory */
    public static final Factory INSTANCE = new Factory();

    public ConstantValueMeasure create(MeasureMetadata metadata, Object value, int type) {
      return this.bootstrap(new ConstantValueMeasure(metadata, value, type));
    }

    /**
     * The given dependencies are ignored; the copy keeps the same metadata, value and type.
     */
    @Override
    public ConstantValueMeasure createFrom(
        ConstantValueMeasure measure, List<IInternalCopperMeasure> dependencies) {
      return this.createFromSafely(measure, measure.metadata);
    }

    /**
     * Always throws a UserErrorException; the constructor fixes default parameters for this
     * measure.
     */
    @Override
    public ConstantValueMeasure createFrom(
        ConstantValueMeasure measure,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      throw new UserErrorException(
          "Unsupported measure type: " + ConstantValueMeasure.class.getName());
    }

    /**
     * Object arrays are shown element by element, so {1, 2} gives constant([1, 2]). Other values
     * use toString, so 3 gives constant(3).
     */
    @Override
    public String createDefaultName(ConstantValueMeasure measure) {
      return "constant(" + this.measureValueToString(measure.value) + ")";
    }

    private String measureValueToString(Object value) {
      return (value instanceof Object[] array) ? Arrays.toString(array) : value.toString();
    }

    @Override
    public ConstantValueMeasure createFromSafely(
        ConstantValueMeasure measure, MeasureMetadata metadata) {
      return this.create(metadata, measure.value, measure.type);
    }
  }
}
