/*
 * Represents a Copper measure computed by applying one operator to a list of operand measures,
 * optionally with a fixed output type. The operator reports the hierarchy dependencies and also
 * turns the operands into a function. computeType uses that function's output type, and validate
 * checks it against the designated type. toMeasureDescription encodes the function, the native
 * measures it reads and any explicit context-value dependencies into a post-processor description
 * with plugin key CopperII.Mapper. Every copy, whether with new metadata, dependencies,
 * query-handler parameters or a fixed type, goes through the nested singleton Factory, which
 * passes each new object through bootstrap.
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.internal.operation.function.ConstantCopperFunction;
import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.internal.operation.operator.Operators;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.copper.private_.graph.visitor.impl.CalculatedMeasureMerger;
import com.ixdaro.activepivot.copper.private_.operation.operator.ICopperOperator;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Class implementing a Calculation measure, i.e. built from N dependencies and a CopperOperator.
 */
public class CalculatedMeasure extends BaseTypableCopperMeasure {

  /** The type that must be assigned to the measure if any */
  protected final OptionalInt designatedType;
  /** The operation applied to the dependencies */
  protected final ICopperOperator operator;
  /** The dependencies usable by the operator */
  protected final List<IInternalCopperMeasure> operands;
  /** The set of dependencies on the context classes */
  protected final Set<Class<? extends IContextValue>> explicitContextDependencies;

  /**
   * The measure classes which do not count as underlying measures when the FPNA_MODE feature flag
   * is enabled
   */
  private static final Set<Class<?>> FORBIDDEN_MEASURES_WITH_FPNA =
      Set.of(ConstantValueMeasure.class, LevelValueMeasure.class, HierarchyValueMeasure.class);

  /**
   * The operands are handed to the superclass as the generic dependency list and are also kept in
   * operands. A null context-dependency set becomes an empty set, so later isEmpty checks need no
   * null test.
   */
  protected CalculatedMeasure(
      MeasureMetadata metadata,
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      OptionalInt designatedType,
      ICopperOperator operator,
      List<IInternalCopperMeasure> operands,
      Set<Class<? extends IContextValue>> explicitContextDependencies) {
    super(operands, metadata, continuousQueryHandlerParameters);
    this.designatedType = designatedType;
    this.operator = operator;
    this.operands = operands;
    this.explicitContextDependencies =
        explicitContextDependencies == null ? Collections.emptySet() : explicitContextDependencies;
  }

  /**
   * Hierarchy dependencies come from the operator alone; the operand measures are not consulted
   * here.
   */
  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    return this.operator.getHierarchyDependencies();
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
  public CalculatedMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  /**
   * Creates a new instance with the requested {@code type}.
   *
   * @param type the requested type
   * @return a copy of the current instance with the given type
   *     (IxdaRo internal type number)
   */
  public CalculatedMeasure createNewInstance(int type) {
    return Factory.INSTANCE.createFrom(this, type);
  }

  /**
   * Returns the optional type of this Calculation measure
   *
   * @return the optional type, if any, (IxdaRo internal type number)
   */
  public OptionalInt getDesignatedType() {
    return this.designatedType;
  }

  /**
   * Returns the {@link ICopperOperator} to apply to evaluate this Calculation measure
   *
   * @return the {@link ICopperOperator}
   */
  public ICopperOperator getOperator() {
    return this.operator;
  }

  @Override
  public int computeType(IInternalCopperContext context) {
    // A designated type, set through withType or createNewInstance(int), wins. Otherwise the
    // operator builds its function over the operands with -1 as the output-type argument, and that
    // function's own output type is returned.
    if (this.designatedType.isPresent()) {
      // If the type is known, no need to compute it ...
      return this.designatedType.getAsInt();
    } else {
      return this.operator.toFunction(context, this.operands, -1)
          .getOutputType();
    }
  }

  @Override
  public void validate(IInternalCopperContext context) {
    // The operator is validated first, whether or not a type is designated.
    this.operator.validate(context);
    if (this.designatedType.isEmpty()) {
      return; // Nothing to validate
    }
    int type = this.designatedType.getAsInt();
    int functionType = this.operator.toFunction(context, this.operands, -1)
        .getOutputType();
    // A designated type that differs from the function's type is rejected in only two cases: an
    // array type forced onto a function whose output is not TYPE_OBJECT, or a numerical type that
    // Operators.isWiderNumericalType reports as narrower than the function's numerical type. Any
    // other mismatch passes without error.
    if (type != functionType) {
      if (Types.isArray(type) && functionType != Types.TYPE_OBJECT) {
        throw new UserErrorException("Cannot use withType(vector)");
      } else if (Types.isNumericalType(type)
          && Types.isNumericalType(functionType)
          && Operators.isWiderNumericalType(functionType, type)) {
        throw new UserErrorException(
            "Cannot downcast a numerical measure of type "
                + Types.toString(functionType)
                + " to "
                + Types.toString(type)
                + ". Use mapToXXX(...) instead of withType(...).");
      }
    }
  }

  /**
   * Returns the list of explicit {@link IContextValue}(s) on which this Calculation measure depends
   *
   * @return the explicit {@link IContextValue}(s) dependencies
   */
  public Set<Class<? extends IContextValue>> getExplicitContextDependencies() {
    return this.explicitContextDependencies;
  }

  @Override
  public boolean needsDataCube() {
    return false;
  }

  @Override
  public IMeasureMemberDescription toMeasureDescription(
      IInternalCopperContext context) {
    // Under the FPNA_MODE flag, a measure whose operands are all constant, level-value or
    // hierarchy-value measures is rejected before any description is built.
    if (FeatureFlagUtils.Features.FPNA_MODE.isEnabled()) {
      this.checkFpnaCompliance();
    }
    // A copy of the operands, so the count measure can be appended without changing the operands
    // list.
    List<IInternalCopperMeasure> underlyingNativeMeasures = new ArrayList<>(this.operands);
    // Here the function is built with the type the context resolved for this measure, whereas
    // computeType and validate pass -1.
    int outputType = context.getMeasureType(this);
    ICopperFunction copperFunction = this.operator.toFunction(context, this.operands, outputType);
    // If there is a constant, add the count measure to the underlying measures.
    if (hasConstant(copperFunction)) {
      if (!underlyingNativeMeasures.contains(NativeCopperMeasure.COUNT_INSTANCE)) {
        underlyingNativeMeasures.add(NativeCopperMeasure.COUNT_INSTANCE);
      }
    }

    // The function is stored under the mapper key, alongside the base properties built from the
    // underlying measures.
    PropertiesCodec codec =
        this.initializePropertiesCodec(context, underlyingNativeMeasures)
            .write("mapper", copperFunction);
    // Context dependencies are written only when there are some, so descriptions without any have
    // no DistributedContextValues key at all.
    if (!this.explicitContextDependencies.isEmpty()) {
      codec.write("DistributedContextValues", this.explicitContextDependencies);
    }
    // The STORED handler key is added only when default handlers are kept and the codec target has
    // no handler keys yet.
    if (this.continuousQueryHandlerParameters.keepDefaultHandlers() && !codec.getTarget().containsKey("continuousQueryHandlerKeys")) {
      codec.addContinuousQueryHandlerKey("STORED");
    }
    return new PostProcessorDescription(
        context.getMeasureName(this), "CopperII.Mapper", codec.getTarget());
  }

  /**
   * Returns quietly when at least one operand is not one of the three forbidden measure classes.
   * An empty operand list also fails, because anyMatch on an empty stream is false. The message
   * then depends on the measure. An exact CalculatedMeasure is reported as a combine of constants
   * and members. A subclass with a user-given name is reported as using only member(). An unnamed
   * subclass is reported as an intermediate measure.
   */
  private void checkFpnaCompliance() {
    if (hasUnderlyingMeasure()) {
      return;
    }
    final String errorMessage;
    if (this.getClass() == CalculatedMeasure.class) {
      errorMessage = "Cannot create the measure "
          + this.getName()
          + " because it is a Copper.combine() depending only on Copper.constant() and Copper.member().";
    } else if (this.getMetadata().isUserSpecified(MeasureMetadata.UserSpecific.NAME)) {
      errorMessage = "Cannot create the measure "
          + this.getName()
          + " because it is using only Copper.member(). It has to be combined with other operations.";
    } else {
      errorMessage = "The measure "
          + this.getName()
          + " requires the creation of an intermediate measure using directly Copper.member(). This is not possible. Try to rewrite your computation.";
    }
    throw new UserErrorException(errorMessage);
  }

  /**
   * Set.contains compares exact classes, so a subclass of a forbidden class still counts as an
   * underlying measure.
   */
  private boolean hasUnderlyingMeasure() {
    return this.operands.stream()
        .anyMatch(measure -> !FORBIDDEN_MEASURES_WITH_FPNA.contains(measure.getClass()));
  }

  /** Checks recursively whether the merged function contains a constant function. */
  private static boolean hasConstant(ICopperFunction function) {
    // Any function that is not a merge function yields false, so only constants nested inside
    // merges are found. The search goes depth-first and stops at the first constant.
    if (!(function instanceof CalculatedMeasureMerger.MergeCopperFunction mcFunction)) {
      return false;
    } else {
      return mcFunction.getOperands().stream()
          .anyMatch(f -> f instanceof ConstantCopperFunction || hasConstant(f));
    }
  }

  /**
   * A measure whose type is already designated cannot be retyped; buildTypeOverrideError builds
   * the thrown error. Otherwise the copy carries the requested type, which validate later checks
   * against the operator's output type.
   */
  @Override
  public CopperMeasure withType(int type) {
    if (this.designatedType.isPresent()) {
      throw this.buildTypeOverrideError();
    } else {
      return this.createNewInstance(type);
    }
  }

  /**
   * Factory for {@link CalculatedMeasure}(s).
   */
  public static class Factory extends BaseCopperMeasure.BaseCopperMeasureFactory<CalculatedMeasure> {
    /** The singleton instance of the factory */
    public static final Factory INSTANCE = new Factory();

    /**
     * Shortcut for a measure with no designated type.
     */
    public CalculatedMeasure create(
        MeasureMetadata metadata,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        ICopperOperator operator,
        List<IInternalCopperMeasure> operands,
        Set<Class<? extends IContextValue>> explicitContextDependencies) {
      return this.create(
          metadata,
          continuousQueryHandlerParameters,
          OptionalInt.empty(),
          operator,
          operands,
          explicitContextDependencies);
    }

    /**
     * Every instance passes through bootstrap before it is returned.
     */
    public CalculatedMeasure create(
        MeasureMetadata metadata,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        OptionalInt designatedType,
        ICopperOperator operator,
        List<IInternalCopperMeasure> operands,
        Set<Class<? extends IContextValue>> explicitContextDependencies) {
      return this.bootstrap(new CalculatedMeasure(
          metadata,
          continuousQueryHandlerParameters,
          designatedType,
          operator,
          operands,
          explicitContextDependencies));
    }

    /**
     * Replaces the operands with the given dependencies and keeps every other setting, including
     * any designated type.
     */
    @Override
    public CalculatedMeasure createFrom(CalculatedMeasure measure, List<IInternalCopperMeasure> dependencies) {
      return this.create(
          measure.metadata,
          measure.continuousQueryHandlerParameters,
          measure.designatedType,
          measure.operator,
          dependencies,
          measure.explicitContextDependencies);
    }

    @Override
    public CalculatedMeasure createFrom(
        CalculatedMeasure measure,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      return this.create(
          measure.metadata,
          continuousQueryHandlerParameters,
          measure.designatedType,
          measure.operator,
          measure.dependencies,
          measure.explicitContextDependencies);
    }

    /**
     * Sets the designated type unconditionally; the refusal to override an existing type lives in
     * withType, not here.
     */
    public CalculatedMeasure createFrom(CalculatedMeasure measure, int designatedType) {
      return this.create(
          measure.metadata,
          measure.continuousQueryHandlerParameters,
          OptionalInt.of(designatedType),
          measure.operator,
          measure.operands,
          measure.explicitContextDependencies);
    }

    /**
     * Copies the measure with new metadata and keeps every other setting.
     */
    @Override
    public CalculatedMeasure createFromSafely(
        CalculatedMeasure measure, MeasureMetadata metadata) {
      return this.create(
          metadata,
          measure.continuousQueryHandlerParameters,
          measure.designatedType,
          measure.operator,
          measure.operands,
          measure.explicitContextDependencies);
    }

    /**
     * The default name is the operator name followed by the operand names, comma-joined in
     * parentheses. For example, operator plus with operands a and b gives plus(a,b), and no
     * operands gives plus().
     */
    @Override
    public String createDefaultName(CalculatedMeasure measure) {
      return measure.operator.name()
          + measure.operands.stream()
          .map(IInternalCopperMeasure::getName)
          .collect(Collectors.joining(",", "(", ")"));
    }
  }
}
