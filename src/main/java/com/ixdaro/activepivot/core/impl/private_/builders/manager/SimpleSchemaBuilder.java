package com.ixdaro.activepivot.core.impl.private_.builders.manager;

import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.DistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.internal.builders.manager.SimpleManagerDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IActivePivotManagerDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCatalog;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICubeDescriptionBuilder;
import com.ixdaro.tech.core.internal.collections.ImmutableList;

import java.util.List;
import java.util.Properties;
import java.util.function.Function;

/**
 * A {@link IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder}
 * that creates and manipulates a single {@link IActivePivotSchemaDescription}.
 *
 * @see SimpleManagerDescriptionBuilder
 */
public final class SimpleSchemaBuilder
    implements IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder,
        IActivePivotManagerDescriptionBuilder.HasSelection,
        IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder {

  /** Parent. */
  protected final SimpleManagerDescriptionBuilder parent;

  /** Name of the schema to be built. */
  protected final String name;

  /** Selection of the schema to be built. */
  protected final ISelectionDescription selection;

  /** Cubes of the schema to be built. */
  protected final ImmutableList<IActivePivotInstanceDescription> cubes;

  /** Distributed cubes of the schema to be built. */
  protected final ImmutableList<IDistributedActivePivotInstanceDescription> distributedCubes;

  /**
   * Constructs a {@link SimpleSchemaBuilder}.
   *
   * @param parent Parent of this builder
   * @param name Id of the schema to be built
   * @param selection Selection
   * @param cubes {@link IActivePivotInstanceDescription}s added on this builder or above
   * @param distributedCubes {@link IDistributedActivePivotInstanceDescription}s added on this
   *     builder or above
   */
  public SimpleSchemaBuilder(
      SimpleManagerDescriptionBuilder parent,
      String name,
      ISelectionDescription selection,
      ImmutableList<IActivePivotInstanceDescription> cubes,
      ImmutableList<IDistributedActivePivotInstanceDescription> distributedCubes) {
    this.parent = parent;
    this.name = name;
    this.selection = selection;
    this.cubes = cubes;
    this.distributedCubes = distributedCubes;
  }

  /**
   * Consolidates the underlying {@link IActivePivotSchemaDescription} and delegates the finishing
   * of the building process to the enclosing {@link #parent parent builder}.
   */
  protected SimpleManagerDescriptionBuilder.DelegateBuildableManagerDescriptionBuilder end() {
    // Calling end() more than once on the same builder adds the schema to the parent each time.
    return this.parent.addSchema(this.toDescription());
  }

  /**
   * Builds the description of the {@link IActivePivotSchemaDescription} defined by this builder and
   * its ancestors.
   *
   * @return the description
   */
  protected IActivePivotSchemaInstanceDescription toDescription() {
    final IActivePivotSchemaDescription schemaDesc = new ActivePivotSchemaDescription();
    schemaDesc.setActivePivotInstanceDescriptions(this.cubes.toList());
    schemaDesc.setDistributedActivePivotInstanceDescriptions(this.distributedCubes.toList());
    // The selection may still be null if withSelection was never called; it is passed as is.
    schemaDesc.setDatabaseSelection(this.selection);
    return new ActivePivotSchemaInstanceDescription(this.name, schemaDesc);
  }

  @Override
  public IActivePivotManagerDescriptionBuilder.HasSelection withSelection(
      ISelectionDescription selection) {
    // Every "with" method returns a fresh builder, so earlier builder instances keep their state
    // and can be reused without seeing later additions.
    return new SimpleSchemaBuilder(this.parent, this.name, selection, this.cubes, this.distributedCubes);
  }

  @Override
  public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withCube(
      IActivePivotInstanceDescription description) {
    // The description is appended to the cubes gathered so far; order of calls is the order of
    // cubes in the schema.
    return new SimpleSchemaBuilder(this.parent, this.name, this.selection,
            this.cubes.add(description), this.distributedCubes);
  }

  @Override
  public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withCube(
      String name,
      Function<
              ICubeDescriptionBuilder.INamedCubeDescriptionBuilder,
              ICanBuildCubeDescription<IActivePivotInstanceDescription>>
          buildFunction) {
    // The cube is built right away through a builder whose end function is identity, so build()
    // returns the description itself, which is then appended.
    return new SimpleSchemaBuilder(this.parent, this.name, this.selection,
            this.cubes.add(
            buildFunction.apply(new SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription>(
                    Function.identity()).withName(name)).build()), this.distributedCubes);
  }

  @Override
  public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withCubes(
      List<? extends IActivePivotInstanceDescription> descriptions) {
    // All descriptions are appended in list order after the cubes already gathered.
    return new SimpleSchemaBuilder(this.parent, this.name, this.selection, this.cubes.addAll(
            descriptions), this.distributedCubes);
  }

  @Override
  public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(
      String name,
      IQueryClusterDefinition clusterDefinition,
      IDistributedActivePivotDescription description,
      Properties properties) {
    // The distributed description is assembled from the given parts; the properties object is
    // handed over as passed, so later changes to it by the caller may show in the description.
    IDistributedActivePivotInstanceDescription distributedDesc
            = new DistributedActivePivotInstanceDescription();
    distributedDesc.setId(name);
    distributedDesc.setClusterDefinition(clusterDefinition);
    distributedDesc.setDistributedActivePivotDescription(description);
    distributedDesc.setProperties(properties);
    return new SimpleSchemaBuilder(this.parent, this.name, this.selection, this.cubes,
            this.distributedCubes.add(distributedDesc));
  }

  @Override
  public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(
      IDistributedActivePivotInstanceDescription description) {
    return new SimpleSchemaBuilder(this.parent, this.name, this.selection, this.cubes,
            this.distributedCubes.add(description));
  }

  @Override
  public IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder withDistributedCube(
      String name,
      Function<
              ICubeDescriptionBuilder.INamedCubeDescriptionBuilder,
              ICanBuildCommonCubeDescription<IDistributedActivePivotInstanceDescription>>
          buildFunction) {
    // Same pattern as the plain cube overload: identity end function, built immediately, then
    // appended to the distributed cubes. The named builder starts as a plain cube; the build
    // function turns it into a query cube (asQueryCube), whose build() gives the distributed
    // instance description.
    return new SimpleSchemaBuilder(this.parent, this.name, this.selection, this.cubes,
            this.distributedCubes.add(
            buildFunction.apply(new SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription>(
                    Function.identity()).withName(name)).build()));
  }

  @Override
  public ICanStartBuildingCatalog.CatalogDescriptionBuilder<
          IActivePivotManagerDescriptionBuilder.BuildableActivePivotManagerDescriptionBuilder>
      withCatalog(String name) {
    // Starting a catalog first closes this schema and registers it on the parent, so no further
    // cubes can be added to it afterwards.
    return this.end().withCatalog(name);
  }

  @Override
  public ICanStartBuildingCatalog.CatalogDescriptionBuilder<
          IActivePivotManagerDescriptionBuilder.BuildableActivePivotManagerDescriptionBuilder>
      withCatalog() {
    return this.end().withCatalog();
  }

  @Override
  public IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder withSchema(
      String name) {
    // Starting another schema closes this one first; each call to end() adds one schema to the
    // parent.
    return this.end().withSchema(name);
  }

  @Override
  public IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder withSchema() {
    return this.end().withSchema();
  }

  @Override
  public IActivePivotManagerDescription build() {
    // Building closes this schema, then builds the whole manager description from the parent.
    return this.end().build();
  }
}
