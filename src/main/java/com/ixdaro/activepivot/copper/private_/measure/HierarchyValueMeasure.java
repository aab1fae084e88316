package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.operation.operator.HierarchyValueOperator;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Calculated measure that returns the value of a given hierarchy, computed by a
 * {@link HierarchyValueOperator}.
 */
public class HierarchyValueMeasure extends CalculatedMeasure {

  /** Hierarchy whose value is returned. */
  protected final IInternalCopperHierarchy hierarchy;

  /**
   * Constructor.
   *
   * @param metadata The metadata
   * @param hierarchyValueOperator The operator
   */
  public HierarchyValueMeasure(
      final MeasureMetadata metadata, final HierarchyValueOperator hierarchyValueOperator) {
    // No dependencies and an empty type are passed; the hierarchy inside the operator is the only
    // input.
    super(
        metadata, null, OptionalInt.empty(), hierarchyValueOperator, Collections.emptyList(), null);
    // The hierarchy is read from the operator so that both always refer to the same hierarchy.
    this.hierarchy = hierarchyValueOperator.hierarchy;
  }

  /**
   * Returns the identifier of the hierarchy used in this measure.
   *
   * @return The hierarchy identifier
   */
  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    return Set.of(this.hierarchy.getIdentifier());
  }

  @Override
  public HierarchyValueOperator getOperator() {
    return (HierarchyValueOperator) super.getOperator();
  }

  @Override
  protected BaseCopperMeasure createNewInstance(final MeasureMetadata metadata) {
    return HierarchyValueMeasure.Factory.INSTANCE.createFrom(this, metadata);
  }

  @Override
  public HierarchyValueMeasure createNewInstance(
      final List<IInternalCopperMeasure> newDependencies) {
    return HierarchyValueMeasure.Factory.INSTANCE.createFrom(this, newDependencies);
  }

  @Override
  public BaseCopperMeasure createNewInstance(
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    return HierarchyValueMeasure.Factory.INSTANCE.createFrom(
        this, continuousQueryHandlerParameters);
  }

  @Override
  public CopperMeasure withType(final int type) {
    // The type comes from the hierarchy's members, so a type override is refused outright.
    throw new UnsupportedOperationException(
        "The type of a HierarchyValueMeasure can't be modified.");
  }

  /**
   * Factory for {@link HierarchyValueMeasure}.
   *
   * @see HierarchyValueMeasure
   */
  public static class Factory extends BaseCopperMeasure.BaseCopperMeasureFactory<HierarchyValueMeasure> {

    /** Instance for singleton pattern. */
    public static final HierarchyValueMeasure.Factory INSTANCE = new HierarchyValueMeasure.Factory();

    /**
     * Creates a {@link HierarchyValueMeasure} from the given parameters.
     *
     * @param metadata The metadata
     * @param hierarchy The hierarchy whose value is returned
     * @return A {@link HierarchyValueMeasure}
     */
    public HierarchyValueMeasure create(
        final MeasureMetadata metadata, final IInternalCopperHierarchy hierarchy) {
      return create(metadata, new HierarchyValueOperator(hierarchy));
    }

    /**
     * Default creation method.
     *
     * @param metadata The metadata of the measure.
     * @param operator The operator which will be used to compute the hierarchy value.
     * @return The measure
     */
    public HierarchyValueMeasure create(
        final MeasureMetadata metadata, final HierarchyValueOperator operator) {
      return bootstrap(new HierarchyValueMeasure(metadata, operator));
    }

    @Override
    public HierarchyValueMeasure createFrom(
        final HierarchyValueMeasure measure, final List<IInternalCopperMeasure> dependencies) {
      // The new dependencies are ignored because this measure has none; the result is rebuilt from
      // the same metadata and operator.
      return create(measure.metadata, (HierarchyValueOperator) measure.operator);
    }

    @Override
    public HierarchyValueMeasure createFrom(
        final HierarchyValueMeasure measure,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      // Changing the continuous query handler parameters is always refused for this measure.
      throw new UserErrorException(
          "Unsupported measure type: " + NativeCopperMeasure.class.getName());
    }

    @Override
    public String createDefaultName(final HierarchyValueMeasure measure) {
      // The name uses the hierarchy's toString, not its identifier.
      return "member(" + measure.hierarchy + ")";
    }

    @Override
    public HierarchyValueMeasure createFromSafely(
        HierarchyValueMeasure measure, MeasureMetadata metadata) {
      return create(metadata, (HierarchyValueOperator) measure.operator);
    }
  }
}
