package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.AggregationLevels;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents a measure associated with another measure, but which should be removed on the right
 * coordinates on the cube at query time.
 */
public class MaskMeasure extends BaseCopperMeasure {

  /**
   * Base underlying measure used for the filtering part. It is not filtered on the actual fact
   * table, only on the cube aggregated measures.
   */
  protected final IInternalCopperMeasure underlyingMeasure;
  /** List of targeted levels. */
  protected final List<LevelIdentifier> maskedLevels;
  /** Type of mask. See {@link AggregationLevels}. */
  protected final AggregationLevels maskType;
  /**
   * True if the mask should be inverted. This means that the measure should be removed if not on
   * the coordinate(s) whereas if false, it should be removed on the coordinate(s).
   */
  protected final boolean isMaskInverted;

  /**
   * Constructor.
   *
   * @param metadata measure metadata
   * @param continuousQueryHandlerParameters The {@link ContinuousQueryHandlerParameters} for this
   *     measure.
   * @param underlyingMeasure Base underlying measure used for the filtering part. It is not
   *     filtered on the actual fact table, only on the cube aggregated measures.
   * @param maskedLevels List of targeted levels.
   * @param maskType Type of mask. See {@link AggregationLevels}.
   * @param isMaskInverted True if the mask should be inverted. This means that the measure should
   *     be removed if not on the coordinate(s) whereas if false, it should be removed on the
   *     coordinate(s).
   */
  public MaskMeasure(
      MeasureMetadata metadata,
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      IInternalCopperMeasure underlyingMeasure,
      List<LevelIdentifier> maskedLevels,
      AggregationLevels maskType,
      boolean isMaskInverted) {
    // The underlying measure is the only dependency, so createNewInstance(List) can rely on index
    // 0 being its replacement.
    super(
        Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameters);
    this.underlyingMeasure = underlyingMeasure;
    this.maskedLevels = maskedLevels;
    this.maskType = maskType;
    this.isMaskInverted = isMaskInverted;
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // Collected into a set so several masked levels of the same hierarchy yield that hierarchy
    // once; an empty level list yields no dependency.
    return maskedLevels.stream().map(LevelIdentifier::getHierarchy).collect(Collectors.toSet());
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

  @Override
  public MaskMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  @Override
  public void validate(IInternalCopperContext context) {
    // Every masked level must exist in the cube; checking them all here reports a missing level
    // before the description is built.
    maskedLevels.stream().forEach(context::ensureExist);
  }

  @Override
  public int computeType(IInternalCopperContext context) {
    // Masking only removes values at some coordinates, so the result keeps the type of the
    // underlying measure.
    return context.getMeasureType(this.underlyingMeasure);
  }

  @Override
  public boolean needsDataCube() {
    // The mask is applied on aggregated cube values, not on the fact table, so no data cube is
    // required.
    return false;
  }

  @Override
  public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
    // The property keys written here, "maskLevels", "maskType" and "isMaskInverted", are what the
    // "CopperII.Mask" post-processor reads back, so renaming them breaks decoding.
    final PropertiesCodec codec =
        initializePropertiesCodec(context, this.underlyingMeasure)
            .writeLevels("maskLevels", this.maskedLevels)
            .write("maskType", this.maskType)
            .write("isMaskInverted", this.isMaskInverted);

    return new PostProcessorDescription(
        context.getMeasureName(this), "CopperII.Mask", codec.getTarget());
  }

  public static class Factory extends BaseCopperMeasureFactory<MaskMeasure> {

    public static final Factory INSTANCE = new Factory();

    /**
     * Creates a {@link MaskMeasure}.
     *
     * @param metadata measure metadata
     * @param continuousQueryHandlerParameters The {@link ContinuousQueryHandlerParameters} for this
     *     measure.
     * @param underlyingMeasure Base underlying measure used for the filtering part. It is not
     *     filtered on the actual fact table, only on the cube aggregated measures.
     * @param maskedLevels List of targeted levels.
     * @param mask Type of mask. See {@link AggregationLevels}.
     * @param isMaskInverted True if the mask should be inverted. This means that the measure should
     *     be removed if not on the coordinate(s) whereas if false, it should be removed on the
     *     coordinate(s).
     * @return a {@link MaskMeasure}.
     */
    public MaskMeasure create(
        MeasureMetadata metadata,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        IInternalCopperMeasure underlyingMeasure,
        List<LevelIdentifier> maskedLevels,
        AggregationLevels mask,
        boolean isMaskInverted) {
      return bootstrap(
          new MaskMeasure(
              metadata,
              continuousQueryHandlerParameters,
              underlyingMeasure,
              maskedLevels,
              mask,
              isMaskInverted));
    }

    @Override
    public MaskMeasure createFrom(
        MaskMeasure measure, List<IInternalCopperMeasure> dependencies) {
      // Only the underlying measure is swapped for the new first dependency; levels, type and
      // inversion are carried over unchanged.
      return create(
          measure.metadata,
          measure.continuousQueryHandlerParameters,
          dependencies.get(0),
          measure.maskedLevels,
          measure.maskType,
          measure.isMaskInverted);
    }

    @Override
    public MaskMeasure createFrom(
        MaskMeasure measure,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      // Keeps the original metadata and swaps only the continuous query handler parameters.
      return create(
          measure.metadata,
          continuousQueryHandlerParameters,
          measure.underlyingMeasure,
          measure.maskedLevels,
          measure.maskType,
          measure.isMaskInverted);
    }

    @Override
    public MaskMeasure createFromSafely(MaskMeasure measure, MeasureMetadata metadata) {
      // Only the metadata changes; the underlying measure is shared with the source instance.
      return create(
          metadata,
          measure.continuousQueryHandlerParameters,
          measure.underlyingMeasure,
          measure.maskedLevels,
          measure.maskType,
          measure.isMaskInverted);
    }

    @Override
    public String createDefaultName(MaskMeasure measure) {
      // For example, underlying "pnl" masked on levels "Desk" and "Book", not inverted, gives
      // "pnl.per(Desk, Book).doNotAggregateAbove()".
      return measure.underlyingMeasure.getName()
          + ".per("
          + measure.maskedLevels.stream()
              .map(LevelIdentifier::getLevelName)
              .collect(Collectors.joining(", "))
          + ")"
          + (measure.isMaskInverted ? ".doNotAggregateAtOrBelow()" : ".doNotAggregateAbove()");
    }
  }
}
