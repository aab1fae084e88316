package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperParentValueMeasure;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.copper.CopperHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.IInternalCopperHierarchy;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * {@link CopperParentValueMeasure} implementation to retrieve the value of an underlying
 * measure at the parent location.
 *
 * @see CopperParentValueMeasure
 */
public class DrillupMeasure extends BaseCopperMeasure implements CopperParentValueMeasure {

  /** The underlying wrapped measure */
  protected final IInternalCopperMeasure underlyingMeasure;

  /** The hierarchy on which the parent value should be computed with their degree */
  protected final List<IPair<IInternalCopperHierarchy, Integer>> hierarchiesAndDegrees =
      new ArrayList<>();
  /** Whether this measure should return null when drilling on the top level */
  protected boolean nullAtTop;

  /**
   * Constructs a {@link DrillupMeasure}.
   *
   * @param underlyingMeasure The underlying wrapped measure
   * @param metadata The metadata
   * @param continuousQueryHandlerParameters The continuous query handler parameters
   * @param drillupHierarchy The hierarchy on which the parent value should be computed
   * @param parentDegree The parent degree
   * @param nullAtTop Whether this measure should return null when drilling on the top level
   */
  public DrillupMeasure(
      IInternalCopperMeasure underlyingMeasure,
      MeasureMetadata metadata,
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
      IInternalCopperHierarchy drillupHierarchy,
      int parentDegree,
      boolean nullAtTop) {
    super(Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameters);
    this.underlyingMeasure = underlyingMeasure;
    this.nullAtTop = nullAtTop;

    this.hierarchiesAndDegrees.add(new Pair<>(drillupHierarchy, parentDegree));
  }

  /**
   * Constructs a {@link DrillupMeasure}.
   *
   * @param underlyingMeasure The underlying wrapped measure
   * @param metadata The metadata
   * @param continuousQueryHandlerParameter The continuous query handler parameter
   * @param hierarchiesAndDegrees The hierarchies on which the parent value should be computed with
   *     their degrees
   * @param nullAtTop Whether this measure should return null when drilling on the top level
   */
  public DrillupMeasure(
      IInternalCopperMeasure underlyingMeasure,
      MeasureMetadata metadata,
      ContinuousQueryHandlerParameters continuousQueryHandlerParameter,
      List<IPair<IInternalCopperHierarchy, Integer>> hierarchiesAndDegrees,
      boolean nullAtTop) {
    super(
        Collections.singletonList(underlyingMeasure), metadata, continuousQueryHandlerParameter);

    this.underlyingMeasure = underlyingMeasure;
    this.hierarchiesAndDegrees.addAll(hierarchiesAndDegrees);
    this.nullAtTop = nullAtTop;
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // Collected as a set, so a hierarchy listed more than once is reported once.
    return this.hierarchiesAndDegrees.stream()
        .map(p -> p.getLeft().getIdentifier())
        .collect(Collectors.toSet());
  }

  @Override
  protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
    return DrillupMeasure.Factory.INSTANCE.createFrom(this, metadata);
  }

  @Override
  public BaseCopperMeasure createNewInstance(
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    return DrillupMeasure.Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
  }

  @Override
  public DrillupMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
    return DrillupMeasure.Factory.INSTANCE.createFrom(this, newDependencies);
  }

  @Override
  public int computeType(IInternalCopperContext context) {
    return context.getMeasureType(this.underlyingMeasure);
  }

  @Override
  public void validate(IInternalCopperContext context) {
    for (IPair<IInternalCopperHierarchy, Integer> pair : this.hierarchiesAndDegrees) {
      context.ensureExist(pair.getLeft().getIdentifier());
    }
  }

  @Override
  public boolean needsDataCube() {
    return false;
  }

  @Override
  public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {

    final Map<HierarchyIdentifier, Integer> hierarchyIdsAndDegrees =
        new HashMap<>(this.hierarchiesAndDegrees.size());

    for (IPair<IInternalCopperHierarchy, Integer> pair : this.hierarchiesAndDegrees) {
      final HierarchyIdentifier hierarchyId = pair.getLeft().getIdentifier();
      final Integer parentDegree = pair.getRight();
      // A hierarchy listed twice is rejected here, when the description is built, not when the
      // list is extended; put returns the previous degree, so any non-null result means a
      // duplicate.
      if (null != hierarchyIdsAndDegrees.put(hierarchyId, parentDegree)) {
        throw new IllegalArgumentException(
            hierarchyId + " can only be used once when defining a drillup");
      }
    }
    final PropertiesCodec codec =
        initializePropertiesCodec(context, this.underlyingMeasure)
            .write("parentHierarchies", hierarchyIdsAndDegrees)
            .write("nullAtTopLevels", this.nullAtTop);
    // FULL_REFRESH is added only when default handlers are kept; otherwise the codec carries only
    // what initializePropertiesCodec wrote.
    if (this.continuousQueryHandlerParameters.keepDefaultHandlers()) {
      codec.addContinuousQueryHandlerKey("FULL_REFRESH");
    }
    return new PostProcessorDescription(
        context.getMeasureName(this), "CopperII.Drillup", codec.getTarget());
  }

  @Override
  public CopperParentValueMeasure parentValueOn(CopperHierarchy hierarchy, int degree) {
    // The factory copy owns a fresh list, so appending to it leaves this measure's hierarchies
    // unchanged; the metadata is cloned for the same reason.
    final DrillupMeasure result = DrillupMeasure.Factory.INSTANCE.createFrom(this, this.metadata.clone());
    // The cast assumes every CopperHierarchy passed in is an IInternalCopperHierarchy; any other
    // implementation throws ClassCastException.
    result.hierarchiesAndDegrees.add(new Pair<>((IInternalCopperHierarchy) hierarchy, degree));
    return result;
  }

  @Override
  public CopperParentValueMeasure nullAtTopLevels() {
    final DrillupMeasure result = DrillupMeasure.Factory.INSTANCE.createFrom(this, this.metadata.clone());
    // nullAtTop is not final so that it can be set on the copy after creation; this measure keeps
    // its own value.
    result.nullAtTop = true;
    return result;
  }

  @Override
  public CopperMeasure totalOn(CopperHierarchy... hierarchies) {
    final List<IPair<IInternalCopperHierarchy, Integer>> newHierarchiesAndDegrees = new ArrayList<>(hierarchies.length);

    // add the new hierarchies at the end, with maximum degree
    Arrays.stream(hierarchies)
        .map(hierarchy -> new Pair<>((IInternalCopperHierarchy) hierarchy, Integer.MAX_VALUE))
        .forEach(newHierarchiesAndDegrees::add);

    // The copy gets null metadata rather than a clone, so the result does not inherit this
    // measure's name or other metadata.
    final DrillupMeasure newMeasure = Factory.INSTANCE.createFrom(
        this,
        (MeasureMetadata) null
    );
    // Pairs are appended after the existing ones; a hierarchy already present stays duplicated and
    // fails later in toMeasureDescription.
    newMeasure.hierarchiesAndDegrees.addAll(newHierarchiesAndDegrees);
    return newMeasure;
  }

  /** Factory for {@link DrillupMeasure}. */
  public static class Factory
      extends BaseCopperMeasure.BaseCopperMeasureFactory<DrillupMeasure> {

    /** A singleton instance of {@link DrillupMeasure.Factory} */
    public static final DrillupMeasure.Factory INSTANCE = new DrillupMeasure.Factory();

    /**
     * Creates a {@link DrillupMeasure} from the given parameters.
     *
     * @param underlyingMeasure The underlying wrapped measure
     * @param metadata The metadata
     * @param continuousQueryHandlerParameters The continuous query handler parameters
     * @param hierarchy The hierarchy on which the parent value should be computed
     * @param parentDegree The parent degree
     * @param nullAtTop Whether this measure should return null when drilling on the top level
     * @return A {@link DrillupMeasure}
     */
    public DrillupMeasure create(
        IInternalCopperMeasure underlyingMeasure,
        MeasureMetadata metadata,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        IInternalCopperHierarchy hierarchy,
        int parentDegree,
        boolean nullAtTop) {
      // Zero or negative degrees are refused only on this single-hierarchy path; the list
      // constructor, parentValueOn and totalOn append degrees without this check.
      if (parentDegree <= 0) {
        throw new UserErrorException(
            "The degree provided to the parentValue measure must be strictly positive");
      }
      // Wrapping a drillup in another drillup flattens into one measure: the inner measure is
      // copied and the new pair is appended, so its own underlying measure, handler parameters and
      // nullAtTop are kept and the arguments passed here for those are ignored.
      if (underlyingMeasure instanceof DrillupMeasure) {
        final DrillupMeasure drillupMeasure = (DrillupMeasure) underlyingMeasure;
        final DrillupMeasure result = createFrom(drillupMeasure, metadata);
        result.hierarchiesAndDegrees.add(new Pair<>(hierarchy, parentDegree));
        return result;
      }
      return bootstrap(
          new DrillupMeasure(
              underlyingMeasure,
              metadata,
              continuousQueryHandlerParameters,
              hierarchy,
              parentDegree,
              nullAtTop));
    }

    /**
     * Creates a {@link DrillupMeasure} from the given parameters.
     *
     * @param underlyingMeasure The underlying wrapped measure
     * @param metadata The metadata
     * @param continuousQueryHandlerParameters The continuous query handler parameters
     * @param hierarchiesAndDegrees The hierarchies on which the parent value should be computed with
     *     their degrees
     * @param nullAtTop Whether this measure should return null when drilling on the top level
     * @return A {@link DrillupMeasure}
     */
    public DrillupMeasure create(
        final IInternalCopperMeasure underlyingMeasure,
        final MeasureMetadata metadata,
        final ContinuousQueryHandlerParameters continuousQueryHandlerParameters,
        final List<IPair<IInternalCopperHierarchy, Integer>> hierarchiesAndDegrees,
        boolean nullAtTop) {
      return bootstrap(
          new DrillupMeasure(
              underlyingMeasure,
              metadata,
              continuousQueryHandlerParameters,
              hierarchiesAndDegrees,
              nullAtTop));
    }

    @Override
    public DrillupMeasure createFrom(
        final DrillupMeasure measure, final List<IInternalCopperMeasure> dependencies) {
      // Only the first dependency is used, matching the single-element list handed to the
      // superclass constructor.
      return create(
          dependencies.get(0),
          measure.metadata,
          measure.continuousQueryHandlerParameters,
          measure.hierarchiesAndDegrees,
          measure.nullAtTop);
    }

    @Override
    public DrillupMeasure createFrom(
        final DrillupMeasure measure,
        final ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      return create(
          measure.underlyingMeasure,
          measure.metadata,
          continuousQueryHandlerParameters,
          measure.hierarchiesAndDegrees,
          measure.nullAtTop);
    }

    @Override
    public DrillupMeasure createFromSafely(
        final DrillupMeasure measure, final MeasureMetadata metadata) {
      return create(
          measure.underlyingMeasure,
          metadata,
          measure.continuousQueryHandlerParameters,
          measure.hierarchiesAndDegrees,
          measure.nullAtTop);
    }

    @Override
    public String createDefaultName(final DrillupMeasure t) {
      final String nullAtTopSuffix = t.nullAtTop ? "nullAtTop" : "";
      // The list's toString is embedded in the name, so names change with pair order and degrees.
      return t.underlyingMeasure.getName() + ".drillUp(" + t.hierarchiesAndDegrees + ")" + nullAtTopSuffix;
    }
  }
}
