package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperNativeMeasure;
import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.core.impl.api.description.impl.NativeMeasureDescription;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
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

/** Measure that correspond to an existing native measure in ActivePivot. */
public class NativeCopperMeasure extends BaseCopperMeasure implements CopperNativeMeasure {

  public static final NativeCopperMeasure COUNT_INSTANCE =
      Factory.INSTANCE.create("contributors.COUNT", null, null);

  public static final NativeCopperMeasure TIMESTAMP_INSTANCE =
      Factory.INSTANCE.create("update.TIMESTAMP", null, null);

  public static final String RENAME_ERROR_MESSAGE =
      "The name of a native measure cannot be changed."
          + " Changing the displayed name can be done by modifying the cube formatter"
          + " of the associated pivot.";

  /** Name of the native measure. */
  protected final String name;
  /** The displayed name of the native measure, may be used to distinguish duplicates. */
  protected String alias;

  /**
   * Constructor
   *
   * @param name name of the native measure
   * @param alias displayed name of the native measure
   * @param metadata measure metadata
   */
  public NativeCopperMeasure(String name, String alias, MeasureMetadata metadata) {
    super(Collections.emptyList(), metadata, null);
    // Checked before any field is set so an unknown native name fails at construction.
    if (!MeasuresUtil.isNativeMeasure(name)) {
      throw new UserErrorException(String.format("The native measure %s does not exist.", name));
    }
    // The metadata name is forced to the native name, since renaming is forbidden.
    this.metadata.setName(name);
    this.name = name;
    this.alias = alias;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public Collection<HierarchyIdentifier> getHierarchyDependencies() {
    // As this instance is only used as a wrapper around a previously defined native measure, it
    // does not itself have any dependency.
    return Set.of();
  }

  @Override
  public void validate(IInternalCopperContext context) {}

  @Override
  public CopperNativeMeasure withAlias(String alias) {
    // Metadata is cloned so the alias copy does not share mutable metadata with this instance.
    final NativeCopperMeasure copy = Factory.INSTANCE.createFrom(this, this.metadata.clone());
    copy.alias = alias;
    return copy;
  }

  @Override
  protected BaseCopperMeasure createNewInstance(MeasureMetadata metadata) {
    return Factory.INSTANCE.createFrom(this, metadata);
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
      ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
    return Factory.INSTANCE.createFrom(this, continuousQueryHandlerParameters);
  }

  @Override
  public NativeCopperMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies) {
    return Factory.INSTANCE.createFrom(this, newDependencies);
  }

  @Override
  public int computeType(IInternalCopperContext context) {
    // Native measures are always typed as long here, whatever their name.
    return Types.TYPE_LONG;
  }

  @Override
  public boolean needsDataCube() {
    return false;
  }

  /**
   * Convert this CopperMeasure to a {@link IMeasureMemberDescription}.
   *
   * @param context context
   * @return measure description
   */
  @Override
  public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
    // The alias, possibly null, distinguishes several uses of the same native measure.
    return new NativeMeasureDescription(name, alias);
  }

  @Override
  public CopperMeasure as(String name) {
    // A native measure must keep its exact name; only the alias may change the displayed name.
    throw new UserErrorException(RENAME_ERROR_MESSAGE);
  }

  /** Factory for {@link NativeCopperMeasure}. */
  protected static class Factory extends BaseCopperMeasureFactory<NativeCopperMeasure> {

    public static final Factory INSTANCE = new Factory();

    @Override
    public String createDefaultName(NativeCopperMeasure measure) {
      // The default name must exactly be the same as the name of the native measure that it
      // represents.
      return measure.name;
    }

    public NativeCopperMeasure create(String name, String alias, MeasureMetadata metadata) {
      // Unlike other factories, bootstrap is not called, so the default name stays the native
      // name.
      return new NativeCopperMeasure(name, alias, metadata);
    }

    @Override
    public NativeCopperMeasure createFrom(
        NativeCopperMeasure measure, List<IInternalCopperMeasure> dependencies) {
      // No dependencies exist, so the list is ignored and the metadata kept.
      return createFromSafely(measure, measure.metadata);
    }

    @Override
    public NativeCopperMeasure createFrom(
        NativeCopperMeasure measure,
        ContinuousQueryHandlerParameters continuousQueryHandlerParameters) {
      throw new UserErrorException("Unsupported measure type: " + NativeCopperMeasure.class.getName());
    }

    @Override
    public NativeCopperMeasure createFromSafely(
        NativeCopperMeasure measure, MeasureMetadata metadata) {
      return create(measure.name, measure.alias, metadata);
    }
  }
}
