package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.internal.measure.Bronze;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.properties.IxdaRoInternalProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Allow an {@link IInternalCopperMeasure} to be computed along an alternate hierarchy. */
public final class AlternateHierarchyMeasure extends BaseCopperMeasure {

  /** The measure that is going to be redirected to an alternative hierarchy. */
  protected final IInternalCopperMeasure underlyingMeasure;

  /** The hierarchy on which the underlying measure should be computed. */
  protected final IInternalCopperHierarchy alternateHierarchy;

  /** Name of the table where hierarchy is defined. */
  protected final String hierarchyTable;
  /** Names of fields defining levels in this hierarchy. */
  protected final List<String> levelFields;
  /** Names of fields defining consolidation factors. */
  protected final List<String> consolidationFactorFields;

  /** How members are built by the underlying hierarchy. */
  protected final Bronze.MemberMode memberMode;

  /**
   * Constructor of the {@link AlternateHierarchyMeasure} copper measure.
   *
   * @param underlyingMeasure The measure that is going to be redirected to an alternative hierarchy
   * @param metadata MeasureMetadata
   * @param continuousQueryHandlerParameters ContinuousQueryHandlerParameters
   * @param alternateHierarchy The hierarchy on which the underlying measure should be computed
   * @param hierarchyTable Name of the table where hierarchy is defined
   * @param levelFields Names of fields defining levels in this hierarchy
   * @param consolidationFactorFields Names of fields defining consolidation factors
   * @param memberMode How members are built by the underlying hierarchy
   */
  public AlternateHierarchyMeasure(
      final IInternalCopperMeasure underlyingMeasure,
      MeasureMetadata metadata,
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      final IInternalCopperHierarchy alternateHierarchy,
      final String hierarchyTable,
      final List<String> levelFields,
      final List<String> consolidationFactorFields,
      final Bronze.MemberMode memberMode) {
    // The underlying measure is the only dependency, so createFrom reads the replacement at index
    // 0.
    super(Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameters);
    this.underlyingMeasure = underlyingMeasure;
    this.alternateHierarchy = alternateHierarchy;
    this.hierarchyTable = hierarchyTable;
    // Lists are stored as given, and instances rebuilt by the factory share them.
    this.levelFields = levelFields;
    this.consolidationFactorFields = consolidationFactorFields;
    this.memberMode = memberMode;
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // Declaring the alternate hierarchy lets callers see that this measure depends on it.
    return Set.of(this.alternateHierarchy.getIdentifier());
  }

  @Override
  public int computeType(IInternalCopperContext context) {
    return context.getMeasureType(this.underlyingMeasure);
  }

  @Override
  public void validate(IInternalCopperContext context) {
    context.ensureExist(this.alternateHierarchy.getIdentifier());
  }

  @Override
  public boolean needsDataCube() {
    return true;
  }

  @Override
  public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {

    // Properties are derived from the underlying measure before the hierarchy-specific keys are
    // added.
    final PropertiesCodec propertiesCodec = this.initializePropertiesCodec(context, underlyingMeasure);

    propertiesCodec
        .write("HierarchyTable", this.hierarchyTable)
        .write("LevelFields", this.levelFields)
        .write("ConsolidationFactorFields", this.consolidationFactorFields)
        .write("Hierarchy",
            this.alternateHierarchy.getIdentifier());

    // The aggregation is fixed to SUM, and the measure is flagged as disabled in query cubes, in
    // line with needsDataCube.
    propertiesCodec.write("aggregationFunction", "SUM");
    propertiesCodec.write("disableInQueryCube", "true");

    return new PostProcessorDescription(
        context.getMeasureName(this),
        this.getPluginKey(),
        propertiesCodec.getTarget());
  }

  /**
   * The plugin key depends on both the member mode and the lazy-consolidation property, which
   * defaults to true, giving four possible keys.
   */
  private String getPluginKey() {
    final boolean isLazy =
        PropertyRegistry.getBoolean(
            IxdaRoInternalProperty.ENABLE_LAZY_MEASURE_CONSOLIDATION_INIT, true);

    return switch (this.memberMode) {
      case SHARED_ONLY ->
          isLazy
              ? "Copper.ALTERNATE_HIERARCHY_PP_LAZY"
              : "Copper.ALTERNATE_HIERARCHY_PP";
      case SHARED_AND_STANDARD ->
          isLazy
              ? "Copper.GLOBAL_ALTERNATE_HIERARCHY_PP_LAZY"
              : "Copper.GLOBAL_ALTERNATE_HIERARCHY_PP";
      // Reached only for member modes other than the two handled above.
      default -> throw new IxdaRoRuntimeException("Unknown member mode: " + this.memberMode);
    };
  }

  // Use static factory for this
  @Override
  public IInternalCopperMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  // Use static factory for this
  @Override
  protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
    return Factory.INSTANCE.createFrom(this, metadata);
  }

  // Use static factory for this
  @Override
  public BaseCopperMeasure createNewInstance(
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
  }

  /** Factory for {@link AlternateHierarchyMeasure}. */
  public static class Factory extends BaseCopperMeasureFactory<AlternateHierarchyMeasure> {

    public static final Factory INSTANCE = new Factory();

    /**
     * {@link AlternateHierarchyMeasure#AlternateHierarchyMeasure(IInternalCopperMeasure, MeasureMetadata, ContinuousQueryHandlerParameters, IInternalCopperHierarchy, String, List, List, Bronze.MemberMode)
     * Instantiates} an {@link AlternateHierarchyMeasure}.
     *
     * @param underlyingMeasure measure to redistribute
     * @param metadata metadata of AlternateHierarchyMeasure
     * @param continuousQueryHandlerParameters continuousQueryHandlerParameters of
     *     AlternateHierarchyMeasure
     * @param hierarchy hierarchy on which the measure will be redistributed
     * @param hierarchyTable Name of the table where hierarchy is defined
     * @param levelFields Names of fields defining levels in this hierarchy
     * @param consolidationFactorFields Names of fields defining consolidation factors
     * @param memberMode How members are built by the underlying hierarchy
     * @return the resulting {@link AlternateHierarchyMeasure}
     */
    public AlternateHierarchyMeasure create(
        final IInternalCopperMeasure underlyingMeasure,
        MeasureMetadata metadata,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        final IInternalCopperHierarchy hierarchy,
        final String hierarchyTable,
        final List<String> levelFields,
        final List<String> consolidationFactorFields,
        final Bronze.MemberMode memberMode) {
      return bootstrap(
          new AlternateHierarchyMeasure(
              underlyingMeasure,
              metadata, continuousQueryHandlerParameters,
              hierarchy,
              hierarchyTable,
              levelFields,
              consolidationFactorFields,
              memberMode));
    }

    @Override
    public String createDefaultName(AlternateHierarchyMeasure measure) {
      // For example, underlying "pnl" on hierarchy "Book" gives "pnl.AlternateHierarchy(Book)".
      return measure.underlyingMeasure.getName()
          + ".AlternateHierarchy("
          + measure.alternateHierarchy.getHierarchyName()
          + ")";
    }

    @Override
    public AlternateHierarchyMeasure createFrom(
        final AlternateHierarchyMeasure measure, List<IInternalCopperMeasure> dependencies) {
      // The replacement underlying measure is taken from dependencies.get(0), so an empty list
      // throws IndexOutOfBoundsException. The other fields are carried over unchanged.
      return create(
          dependencies.get(0),
          measure.metadata, measure.continuousQueryHandlerParameters,
          measure.alternateHierarchy,
          measure.hierarchyTable,
          measure.levelFields,
          measure.consolidationFactorFields,
          measure.memberMode);
    }

    @Override
    public AlternateHierarchyMeasure createFrom(
        AlternateHierarchyMeasure measure,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      return create(
          measure.underlyingMeasure,
          measure.metadata, continuousQueryHandlerParameters,
          measure.alternateHierarchy,
          measure.hierarchyTable,
          measure.levelFields,
          measure.consolidationFactorFields,
          measure.memberMode);
    }

    @Override
    public AlternateHierarchyMeasure createFromSafely(
        final AlternateHierarchyMeasure measure, MeasureMetadata metadata) {
      return create(
          measure.underlyingMeasure, metadata, measure.continuousQueryHandlerParameters,
          measure.alternateHierarchy,
          measure.hierarchyTable,
          measure.levelFields,
          measure.consolidationFactorFields,
          measure.memberMode);
    }
  }
}
