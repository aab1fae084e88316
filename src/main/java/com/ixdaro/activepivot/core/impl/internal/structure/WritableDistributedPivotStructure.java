/*
 * Collects changes to a distributed cube's structure and stores them on one shared instance
 * description. The parent class supplies the update plan, the dictionary provider, the frozen flag
 * and the new-cube flag. Dimension, hierarchy, dictionary, procedure and partial provider changes
 * all throw at once. The only change that gets stored is a query cluster definition. Measure types
 * are resolved for native measures and for post-processors, and Copper calculations are built from
 * the distributed description. Calling freeze stops later guarded updates and turns the current
 * instance description into a read-only structure.
 */
package com.ixdaro.activepivot.core.impl.internal.structure;

import com.ixdaro.activepivot.core.impl.private_.structure.AWritablePivotStructure;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition;
import com.ixdaro.activepivot.core.intf.internal.copper.ICopperContextFactory;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IDimensionUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IHierarchyUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructureUpdatePlan;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.database.api.types.impl.LiteralType;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import java.util.Optional;
import java.util.OptionalInt;
import java.util.Properties;
import java.util.function.Supplier;

import lombok.NonNull;

/**
 * Unsupported operations:
 *
 * <ul>
 *   <li>Adding a pivot dimension
 *   <li>Adding or updating a hierarchy
 *   <li>Registering a partial provider
 *   <li>Adding any analysis aggregation procedure
 *   <li>Replacing any analysis aggregation procedure
 * </ul>
 *
 * Supported operations:
 *
 * <ul>
 *   <li>Updating the concrete cluster definition
 * </ul>
 */
public class WritableDistributedPivotStructure extends AWritablePivotStructure {

  /**
   * The supplier creates a new exception on each get(), so every throw carries the stack of the
   * method that rejected the call.
   */
  private static final Supplier<RuntimeException> UNSUPPORTED_OPERATION =
      () -> new UnsupportedOperationException("This operation is not supported in a distributed cube");

  /**
   * toDescription hands out this same instance, and updateClusterDefinition changes it in place,
   * so every holder of it sees a cluster change made before freeze.
   */
  private final IDistributedActivePivotInstanceDescription instanceDescription;

  public WritableDistributedPivotStructure(
      @NonNull IPivotStructureUpdatePlan plan,
      @NonNull IApplicationDictionaryProvider dictionaryProvider,
      @NonNull IDistributedActivePivotInstanceDescription instanceDescription,
      boolean isNewCube) {
    // The identifier given to the parent comes from the instance description. Lombok's @NonNull
    // checks reject null arguments with a NullPointerException.
    super(instanceDescription.getId(), plan, dictionaryProvider, isNewCube);
    this.instanceDescription = instanceDescription;
  }

  public DistributedPivotStructure freeze() {
    // Setting the flag makes later calls guarded by ensureNotFrozen fail, such as
    // updateClusterDefinition.
    this.frozen = true;
    // The read-only structure is built from the instance description as it stands now, including
    // any cluster definition set before.
    return new DistributedPivotStructure(this.instanceDescription);
  }

  public IDistributedActivePivotInstanceDescription toDescription() {
    return this.instanceDescription;
  }

  @Override
  protected IActivePivotDescription getDescription() {
    // The parent works on the distributed pivot description nested inside the instance
    // description, not on the instance description itself.
    return this.instanceDescription.getDistributedActivePivotDescription();
  }

  @Override
  public void process() {
    // Only the Copper calculations are processed, because every hierarchy and provider change is
    // rejected in this class.
    processCopperCalculations();
  }

  @Override
  public boolean isInAggregateProvider(String measure) {
    // Every measure gets false here, whatever its name.
    return false;
  }

  @Override
  protected Optional<ContentType> getType(IMeasureMemberDescription description) {
    if (description instanceof INativeMeasureDescription) {
      // A native measure is always typed as long, whatever the description holds.
      return Optional.of(ContentType.fromType(Types.TYPE_LONG));
    } else if (description instanceof IPostProcessorDescription ppDesc) {
      // A post-processor's type comes from its optional "outputType" property. When that property
      // is missing the result is empty rather than a default type.
      return getPostProcessorOutputType(ppDesc).stream()
          .mapToObj(ContentType::fromType)
          .findAny();
    } else {
      // Any other kind of measure description fails, and the message names both the measure and
      // the description's class.
      throw new IllegalArgumentException(
          "Unsupported description type for measure "
              + description.getName()
              + ": "
              + description.getClass().getSimpleName());
    }
  }

  /**
   * Returns the output type of the post-processor from the properties of the measure.
   * @return the output type of the post-processor. Empty if this post-processor has no output type.
   */
  private static OptionalInt getPostProcessorOutputType(IPostProcessorDescription description) {
    // A null result here means no output type was configured.
    final ILiteralType outputTypeProperty = getOutputType(description);
    if (outputTypeProperty != null) {
      return OptionalInt.of(outputTypeProperty.getType());
    }
    return OptionalInt.empty();
  }

  /**
   * Returns the output type of the given {@link IPostProcessorDescription}.
   *
   * @param desc the post-processor description
   * @return the output type of this post-processor
   */
  private static ILiteralType getOutputType(IPostProcessorDescription desc) {
    final Properties props = desc.getProperties();
    // A missing Properties object is handled the same way as a missing key.
    final String outputType = null != props ? props.getProperty("outputType") : null;
    if (null == outputType) {
      // The output type is not specified
      return null;
    }
    // The text is converted by LiteralType.checkAndGetType, so how unknown text is handled depends
    // on that method.
    return LiteralType.checkAndGetType(outputType);
  }

  @Override
  public void addDimension(IAxisDimensionDescription desc) {
    // All unsupported operations share the same supplier, so each one throws a fresh
    // UnsupportedOperationException with the same message.
    throw UNSUPPORTED_OPERATION.get();
  }

  @Override
  public IDimensionUpdater getDimensionUpdater(DimensionIdentifier id) {
    throw UNSUPPORTED_OPERATION.get();
  }

  @Override
  public void addHierarchy(String dimensionName, IHierarchyDescription desc) {
    throw UNSUPPORTED_OPERATION.get();
  }

  @Override
  public IHierarchyUpdater getHierarchyUpdater(HierarchyIdentifier id) throws NotFoundException {
    throw UNSUPPORTED_OPERATION.get();
  }

  @Override
  public void addAnalysisAggregationProcedure(IAnalysisAggregationProcedureDescription desc) {
    throw UNSUPPORTED_OPERATION.get();
  }

  @Override
  public void replaceProcedure(
      IAnalysisAggregationProcedureDescription previousDesc,
      IAnalysisAggregationProcedureDescription newDesc) {
    throw UNSUPPORTED_OPERATION.get();
  }

  @Override
  public void sameDictionary(LevelIdentifier level, ReachableField field) {
    throw UNSUPPORTED_OPERATION.get();
  }

  @Override
  public void sameDictionary(LevelIdentifier level, StoreField field) {
    throw UNSUPPORTED_OPERATION.get();
  }

  @Override
  public void updateClusterDefinition(IClusterDefinition clusterDefinition) {
    // The frozen check comes first, so a frozen structure rejects the call before the argument is
    // inspected.
    this.ensureNotFrozen();
    // Only a query cluster definition is accepted. Any other definition, and null (for which
    // instanceof is false), raises BadArgumentException.
    if (!(clusterDefinition instanceof IQueryClusterDefinition queryClusterDefinition)) {
      throw new BadArgumentException("Expected query cluster definition");
    }
    if (!this.isNewCube) {
      // Changing the cluster definition of an existing cube is reported as unsupported.
      addUnsupportedAction(
          "Cannot update the cluster definition of a running pivot: " + this.instanceDescription.getId());
    }
    // The definition is stored whether or not the cube is new. For an existing cube it is stored
    // in addition to the recorded unsupported action.
    this.instanceDescription.setClusterDefinition(queryClusterDefinition);
  }

  @Override
  public void addPartialProvider(IPartialProviderDefinition providerDefinition) {
    throw UNSUPPORTED_OPERATION.get();
  }

  @Override
  public void removePartialProvider(String providerName) {
    throw UNSUPPORTED_OPERATION.get();
  }

  @Override
  protected IInternalCopperContext createCopperContext() {
    // The plugin registered under "Copper.Context.QueryCube" builds the context, with null for its
    // first two arguments. It reads the cluster definition at the moment of this call, so a later
    // cluster update does not change a context that already exists.
    return Registry.getPlugin(ICopperContextFactory.class)
        .valueOf("Copper.Context.QueryCube")
        .create(null, null, getDescription(), this.instanceDescription.getClusterDefinition());
  }
}
