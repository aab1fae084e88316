package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A measure that computes the coordinate of the leaf member with the most extreme value of a given
 * measure. The min or the max is returned depending on attribute {@link #ascending}.
 */
public class ExtremaMemberMeasure extends BaseCopperMeasure {

  private static final Set<ContentType> NUMERIC_ARRAY_TYPES =
      Set.of(
          ContentType.INTEGER_ARRAY,
          ContentType.LONG_ARRAY,
          ContentType.FLOAT_ARRAY,
          ContentType.DOUBLE_ARRAY);

  /** Underlying measure. */
  private final IInternalCopperMeasure underlyingMeasure;

  /** Leaf level. */
  private final LevelIdentifier leafLevel;

  /** Ordering of values. */
  private final boolean ascending;

  /**
   * Constructor.
   *
   * @param underlyingMeasure The underlying measure to optimize.
   * @param metadata The metadata
   * @param continuousQueryHandlerParameters The continuous query handler parameters
   * @param leafLevel The name of the leaf level.
   * @param ascending The ordering of values.
   */
  public ExtremaMemberMeasure(
      final IInternalCopperMeasure underlyingMeasure,
      final MeasureMetadata metadata,
      final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      final LevelIdentifier leafLevel,
      final boolean ascending) {
    super(Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameters);
    this.underlyingMeasure = underlyingMeasure;
    this.leafLevel = leafLevel;
    this.ascending = ascending;
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    return Set.of(this.leafLevel.getHierarchy());
  }

  /**
   * Creates a new measure with the given metadata.
   *
   * @param metadata The metadata used to create the measure
   * @return The created measure
   */
  @Override
  protected BaseCopperMeasure createNewInstance(final MeasureMetadata metadata) {
    return ExtremaMemberMeasure.Factory.INSTANCE.createFromSafely(this, metadata);
  }

  @Override
  public BaseCopperMeasure createNewInstance(
      final ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    return ExtremaMemberMeasure.Factory.INSTANCE.createFrom(
        this, continuousQueryHandlerParameters);
  }

  @Override
  public IInternalCopperMeasure createNewInstance(
      final List<IInternalCopperMeasure> newDependencies) {
    return ExtremaMemberMeasure.Factory.INSTANCE.createFrom(this, newDependencies);
  }

  @Override
  public void validate(final IInternalCopperContext context) {
    context.ensureExist(this.leafLevel);
  }

  @Override
  public int computeType(final IInternalCopperContext context) {
    // The result is a member coordinate, so its type is the leaf level's output type, not the
    // underlying measure's type.
    return context.cubeHelper().getLevelInformation(this.leafLevel).getLevelOutputType();
  }

  @Override
  public boolean needsDataCube() {
    return true;
  }

  @Override
  public IMeasureMemberDescription toMeasureDescription(final IInternalCopperContext context) {
    // The type check runs before the codec is built, so an array underlying measure fails without
    // producing a description.
    checkUnderlyingMeasureType(context);
    final PropertiesCodec codec = initializePropertiesCodec(context, this.underlyingMeasure);

    codec.write("leafLevels", this.leafLevel.toDescription());
    // COMPARABLE_MAX is written whatever the ordering; the Ascending property is what tells min
    // from max.
    codec.write("aggregationFunction", "COMPARABLE_MAX");
    // The leaf type is made nullable, which lets the result be empty where no leaf member holds a
    // value.
    codec.write("leafType", Types.setNullable(this.computeType(context)));
    // Ascending is written as a string, not as a boolean.
    codec.write("Ascending", String.valueOf(this.ascending));

    return new PostProcessorDescription(
        context.getMeasureName(this), "CopperII.ExtremaMember", codec.getTarget());
  }

  private void checkUnderlyingMeasureType(IInternalCopperContext context) {
    final ContentType contentType =
        ContentType.fromType(context.getMeasureType(this.underlyingMeasure));

    // Only numeric array types are refused; scalar types and unknown types, for which fromType
    // returns null, pass through.
    if (contentType != null && NUMERIC_ARRAY_TYPES.contains(contentType)) {
      throw new IxdaRoRuntimeException(
          "Array types are not supported in max/minMember functions.");
    }
  }

  /**
   * Factory for {@link ExtremaMemberMeasure}.
   *
   * @see ExtremaMemberMeasure
   */
  public static class Factory
      extends BaseCopperMeasureFactory<ExtremaMemberMeasure> {

    /** Singleton of the factory. */
    public static final ExtremaMemberMeasure.Factory INSTANCE =
        new ExtremaMemberMeasure.Factory();

    private Factory() {
      // Prevent instantiation
    }

    /**
     * Creates a {@link ExtremaMemberMeasure} from the given parameters.
     *
     * @param underlyingMeasure The underlying measure to optimize.
     * @param metadata The metadata
     * @param continuousQueryHandlerParameters The continuous query handler parameters
     * @param leafLevel The name of the leaf level.
     * @param ascending The ordering of values.
     * @return The created {@link ExtremaMemberMeasure}
     */
    public ExtremaMemberMeasure create(
        final IInternalCopperMeasure underlyingMeasure,
        final MeasureMetadata metadata,
        final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        final LevelIdentifier leafLevel,
        final boolean ascending) {
      return bootstrap(
          new ExtremaMemberMeasure(
              underlyingMeasure,
              metadata,
              continuousQueryHandlerParameters,
              leafLevel,
              ascending));
    }

    @Override
    protected ExtremaMemberMeasure createFromSafely(
        final ExtremaMemberMeasure measure, final MeasureMetadata metadata) {
      return this.create(
          measure.underlyingMeasure,
          metadata,
          measure.continuousQueryHandlerParameters,
          measure.leafLevel,
          measure.ascending);
    }

    @Override
    public String createDefaultName(final ExtremaMemberMeasure measure) {
      // An ascending measure is named Max and a descending one Min.
      final String type = "Comparable" + (measure.ascending ? "Max" : "Min");
      return type
          + ".("
          + measure.underlyingMeasure.getName()
          + ").onLevel("
          + measure.leafLevel.getLevelName()
          + ")";
    }

    @Override
    public ExtremaMemberMeasure createFrom(
        final ExtremaMemberMeasure measure, final List<IInternalCopperMeasure> dependencies) {
      // Only the first dependency is kept as the underlying measure.
      return create(
          dependencies.get(0),
          measure.metadata,
          measure.continuousQueryHandlerParameters,
          measure.leafLevel,
          measure.ascending);
    }

    @Override
    public ExtremaMemberMeasure createFrom(
        final ExtremaMemberMeasure measure,
        final ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      return create(
          measure.underlyingMeasure,
          measure.metadata,
          continuousQueryHandlerParameters,
          measure.leafLevel,
          measure.ascending);
    }
  }
}
