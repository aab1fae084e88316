/*
 * Represents a dependency-free measure tied to one IContextValue class, given by the caller. It
 * always reports TYPE_OBJECT, has no hierarchy dependencies and is always valid. Its description
 * is a post-processor with plugin key CopperII.ContextValue, carrying the class under
 * contextValueType. Copies go through the nested singleton Factory, which keeps the class and
 * replaces either the metadata or the query-handler parameters.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.chunks.api.types.Types;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Class implementing a measure getting back a {@link IContextValue} based on a given class,
 * without dependencies.
 */
public class ContextValueMeasure extends BaseCopperMeasure {

  /** The {@link IContextValue} class */
  protected final Class<? extends IContextValue> clazz;

  /**
   * Unlike the constant measure, the query-handler parameters come from the caller, while the
   * dependency list is always empty.
   */
  private ContextValueMeasure(
      MeasureMetadata metadata,
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      Class<? extends IContextValue> clazz) {
    super(Collections.emptyList(), metadata, continuousQueryHandlerParameters);
    this.clazz = clazz;
  }
  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    return Set.of();
  }

  @Override
  public boolean needsDataCube() {
    return false;
  }
  @Override
  protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
    return Factory.INSTANCE.createFrom(this, metadata);
  }

  @Override
  public BaseCopperMeasure createNewInstance(
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
  }

  /**
   * Returns the class of the {@link IContextValue} the measure must return
   *
   * @return the {@link IContextValue} type
   */
  public Class<? extends IContextValue> getContextValueType() {
    return this.clazz;
  }

  @Override
  public ContextValueMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  /**
   * The type is TYPE_OBJECT whatever the context-value class is.
   */
  @Override
  public int computeType(IInternalCopperContext context) {
    return Types.TYPE_OBJECT;
  }

  @Override
  public void validate(IInternalCopperContext context) {
    // Always valid
  }

  @Override
  public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
    // The Class object itself is passed to the codec.
    PropertiesCodec codec =
        this.initializePropertiesCodec(context).write("contextValueType", this.clazz);
    return new PostProcessorDescription(
        context.getMeasureName(this), "CopperII.ContextValue", codec.getTarget());
  }

  /**
   * Factory for {@link ContextValueMeasure}(s).
   */
  public static class Factory
      extends BaseCopperMeasure.BaseCopperMeasureFactory<ContextValueMeasure> {
    /** The singleton instance of the factory */
    public static final Factory INSTANCE = new Factory();

    public ContextValueMeasure create(
        MeasureMetadata metadata,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        Class<? extends IContextValue> clazz) {
      return this.bootstrap(
          new ContextValueMeasure(metadata, continuousQueryHandlerParameters, clazz));
    }

    /**
     * The given dependencies are ignored; the copy keeps the metadata, parameters and class.
     */
    @Override
    public ContextValueMeasure createFrom(
        ContextValueMeasure measure, List<IInternalCopperMeasure> dependencies) {
      return this.createFromSafely(measure, measure.metadata);
    }

    @Override
    public ContextValueMeasure createFrom(
        ContextValueMeasure measure,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      return this.create(measure.metadata, continuousQueryHandlerParameters, measure.clazz);
    }

    /**
     * Uses the simple class name, so a class named MyValue gives contextValue('MyValue').
     */
    @Override
    public String createDefaultName(ContextValueMeasure measure) {
      return "contextValue('" + measure.clazz.getSimpleName() + "')";
    }

    @Override
    public ContextValueMeasure createFromSafely(
        ContextValueMeasure measure, MeasureMetadata metadata) {
      return this.create(metadata, measure.continuousQueryHandlerParameters, measure.clazz);
    }
  }
}
