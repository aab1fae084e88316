package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregatesCacheDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Interfaces to update or build a {@link IActivePivotManagerDescription}.
 *
 * <p>Summary of the methods:
 *
 * <ul>
 *   <li>{@code withNew} methods add elements
 *   <li>{@code with} methods configure elements
 *   <li>{@code update} methods refine existing elements
 * </ul>
 *
 */
public interface IActivePivotManagerUpdaterInterfaces {

  /** A given instance of {@link IHasParent} can return to a parent structure. */
  interface IHasParent<R extends Object> {
    /** Returns the parent of this object. */
    R done();
  }

  /** Object that can be used to update an {@link IWritableActivePivotManagerStructure}. */
  interface IActivePivotManagerUpdater extends ICanUpdateManager {

    /**
     * Allows to update the {@link IDatabaseSchemaDescription DATABASE SCHEMA} of the database that
     * drives the {@link IActivePivotManagerDescription}.
     *
     * @param schemaUpdate action to apply to the {@link IDatabaseSchemaDescription DATABASE SCHEMA}
     *     that apply to the {@link IActivePivotManagerDescription MANAGER}.
     * @param <T> the type of database updater
     * @return the object that can update the manager
     */
    <T extends IDatabaseSchemaUpdater> ICanUpdateManager updateDatabase(Consumer<? super T> schemaUpdate);

    /**
     * Returns the {@link IWritableActivePivotManagerStructure} to update.
     *
     * @return the current state of the ActivePivot manager structure
     */
    IWritableActivePivotManagerStructure getManagerStructure();
  }

  /**
   * Entry point shared by the manager updater and the parent of catalog and schema updaters, so
   * navigation can always come back to schema or cube updates.
   */
  interface ICanUpdateManager {

    /**
     * Update the {@link IActivePivotSchemaStructure SCHEMA STRUCTURE} with the given identifier.
     *
     * @param schemaId the identifier of the schema to configure
     * @return the parent object that can update schemas
     */
    ICanUpdatePivotSchema updateSchema(String schemaId);

    /**
     * Update the {@link IActivePivotStructure PIVOT STRUCTURE} with the given name.
     *
     * @param pivotName the name used to identify the pivot to update
     * @return the parent object that can configure the pivot
     */
    ICanUpdateCube updateCube(String pivotName);

  }

  /**
   * Allows to update a {@link IActivePivotCatalogStructure CATALOG STRUCTURE} by adding
   * {@link IActivePivotDescription PIVOT DESCRIPTIONS} to its {@link
   * IActivePivotCatalogDescription description}.
   */
  interface ICanUpdateCatalog {

    /** Returns the parent object that can update the manager. */
    ICanUpdateManager done();

    /**
     * Adds a new {@link IActivePivotDescription PIVOT DESCRIPTION} to the {@link
     * IActivePivotCatalogStructure CATALOG STRUCTURE}.
     *
     * @param pivot the {@link IActivePivotDescription DESCRIPTION} of a {@link IActivePivot PIVOT}
     *     to add to the catalog.
     * @return the parent {@link ICanUpdateCatalog} object.
     */
    ICanUpdateCatalog addPivot(String pivot);

    /**
     * Adds a {@link Collection} of {@link IActivePivotDescription PIVOT DESCRIPTIONS} to the {@link
     * IActivePivotCatalogStructure CATALOG STRUCTURE}.
     *
     * @param pivots the {@link Collection} of {@link IActivePivotDescription DESCRIPTIONS} of
     *     {@link IActivePivotInstance PIVOTS} to add to the catalog.
     * @return the parent {@link ICanUpdateCatalog} object.
     */
    ICanUpdateCatalog addPivots(Collection<String> pivots);
  }

  /**
   * Builder step for one pivot schema; done returns to the manager level so several schemas can be
   * chained.
   */
  interface ICanUpdatePivotSchema {

    /** Returns the parent object that can update the manager. */
    ICanUpdateManager done();

    /**
     * Allows to update the {@link ISelection SELECTION} underlying the given PivotSchema.
     *
     * @return the parent object that can update schema selections.
     */
    ICanUpdateSelection<? extends ICanUpdatePivotSchema> updateSelection();

    /**
     * Allows to update the cubes of the schema.
     *
     * @return the parent object that can update the cubes of the pivot schema.
     */
    ICanChangeCubes updateCubes();
  }

  /**
   * The generic parent type lets the same selection updater return to whichever builder opened it
   * through done.
   */
  interface ICanUpdateSelection<R extends Object> extends IHasParent<R> {

    /**
     * Adds a given field to the given {@link ActivePivotSchemaInstanceDescription PIVOT SCHEMA DESCRIPTION} that
     * can be derived from a published or intermediate table in the {@link IDatabaseSchemaDescription
     * DATABASE SCHEMA DESCRIPTION} of the {@link IActivePivotManagerDescription ACTIVEPIVOT MANAGER
     * DESCRIPTION} containing the {@link IActivePivotSchemaStructure PIVOT SCHEMA STRUCTURE} updated.
     *
     * @param field the field to add to the selection.
     * @return the object that can update the {@link ISelection SELECTION} of the current {@link
     *     IActivePivotSchemaStructure PIVOT SCHEMA STRUCTURE}.
     */
    ICanUpdateSelection<R> addField(AliasedField field);
  }

  /**
   * Cube level of a schema: existing cubes are updated by name, new ones are added from a full
   * description.
   */
  interface ICanChangeCubes {

    /**
     * Allows to update a {@link IActivePivotVersion PIVOT}.
     *
     * @param pivotName The name of the {@link IActivePivotVersion Pivot} to update
     * @return the object that can update the {@link IActivePivotInstanceStructure CUBE STRUCTURE}.
     */
    ICanUpdateCube updateCube(String pivotName);

    /**
     * Adds a given {@link IActivePivotInstanceDescription CUBE DESCRIPTION} to the {@link
     * ActivePivotSchemaInstanceDescription PIVOT SCHEMA DESCRIPTION} containing the {@link
     * IActivePivotSchemaStructure PIVOT SCHEMA STRUCTURE} updated.
     *
     * @param cubeDescription The description
     * @return the object that can configure the cube.
     */
    ICanChangeCubes withNewCube(IActivePivotInstanceDescription cubeDescription);
  }

  /**
   * Allows to configure a {@link IActivePivotInstanceDescription CUBE DESCRIPTION}.
   */
  interface ICanUpdateCube {


    /**
     * Allows to add a {@link IDimension DIMENSION} to a given {@link IActivePivotInstanceDescription
     * CUBE DESCRIPTION}.
     *
     * @param axisDescription The description of the {@link IAxisDimension Dimension} to be added
     * @return the object that can configure the current structure.
     */
    ICanUpdateCube withNewDimension(IAxisDimensionDescription axisDescription);

    /**
     * Allows to update a {@link IDimension DIMENSION}.
     *
     * @param dimensionName The name of the dimension to update
     * @return the object that can update a {@link IDimension DIMENSION}.
     */
    ICanUpdateDimension<? extends ICanUpdateCube> updateDimension(String dimensionName);

    /**
     * Allows to add a {@link IHierarchy HIERARCHY} to the given {@link IActivePivotInstanceDescription
     * CUBE DESCRIPTION} with a {@link IHierarchyDescription HIERARCHY DESCRIPTION}.
     *
     * @param dimensionName The name of the dimension where to add the hierarchy
     * @param description The description of the hierarchy
     * @return the object that can configure the current structure
     */
    default ICanUpdateCube withNewHierarchy(String dimensionName,
                                            IHierarchyDescription description) {
      // Shortcut for updateDimension, then withNewHierarchy, then done, so the result is the cube
      // updater and the dimension must already exist by that name.
      return updateDimension(dimensionName).withNewHierarchy(description).done();
    }

    /**
     * Allows to update an existing {@link IHierarchy HIERARCHY}.
     *
     * @param identifier of the hierarchy to update
     * @return the object that can update the hierarchy.
     */
    ICanUpdateHierarchy<? extends ICanUpdateCube> updateHierarchy(HierarchyIdentifier identifier);

    /**
     * Allows to update an existing {@link ILevel LEVEL}.
     *
     * @param identifier of the level to update
     * @return the object that can update the level.
     */
    ICanUpdateLevel<? extends ICanUpdateCube> updateLevel(LevelIdentifier identifier);


    /**
     * Allows to add a {@link IMeasure MEASURE} to the given {@link IActivePivotInstanceDescription
     * CUBE DESCRIPTION}.
     *
     * @param measureDescription The description of the measure to add
     * @return the object that can configure the current structure
     */
    ICanUpdateCube withNewMeasure(IMeasureMemberDescription measureDescription);

    /**
     * Allows to edit the {@link IMeasure MEASURE} from the given {@link IActivePivotInstanceDescription
     * CUBE DESCRIPTION}.
     *
     * @param measureName of the {@link IMeasure MEASURE} for which the metadata must be updated
     * @return the object that can update the measure metadata
     */
    ICanUpdateMeasure<? extends ICanUpdateCube> updateMeasureMetadata(String measureName);

    /**
     * Allows to attach a calculation to the current {@link IActivePivotInstanceDescription CUBE
     * DESCRIPTION}.
     *
     * @param calc the definition of the {@link ICalculation CALCULATION} to configure to the
     *     current {@link ISquashableCubeVersion CUBE}.
     * @return the object that can configure the base description
     */
    ICanUpdateCube withCalculations(Consumer<ICopperContext> calc);

    /**
     * Allows to add a {@link IAnalysisAggregationProcedure AGGREGATION PROCEDURE} to the given
     * {@link IActivePivotInstanceDescription CUBE DESCRIPTION}.
     *
     * @param aggregationProcedure the definition of the {@link IAnalysisAggregationProcedure
     *     AGGREGATION PROCEDURE} to add to the current {@link ISquashableCubeVersion CUBE}.
     * @return the object that can configure the base description
     */
    ICanUpdateCube withNewAggregationProcedure(
        IAnalysisAggregationProcedureDescription aggregationProcedure);

    /**
     * Adds a {@link IContextValue CONTEXT VALUE} to the given {@link IActivePivotInstanceDescription
     * CUBE DESCRIPTION}.
     *
     * @param contextValue the means to compute the {@link IContextValue CONTEXT VALUE}.
     * @return the object that can configure the base description
     */
    ICanUpdateCube withSharedContextValue(IContextValue contextValue);

    /**
     * Adds a {@link IDataClusterDefinition CLUSTER DEFINITION} to the given {@link
     * AbstractActivePivotInstanceDescription CUBE DESCRIPTION}.
     *
     * @param clusterDefinition to configure for the given {@link AbstractActivePivotInstanceDescription
     *     CUBE DESCRIPTION}
     * @return the object that can configure the base description
     */
    ICanUpdateCube updateClusterDefinition(IDataClusterDefinition clusterDefinition);


    /**
     * Adds an {@link IAggregateProvider AGGREGATE PROVIDER} to the given {@link
     * IActivePivotInstanceDescription CUBE DESCRIPTION}.
     *
     * @param structure The definition of the provider
     * @return the object that can configure the base description
     */
    ICanUpdateCube withNewPartialAggregateProvider(IPartialProviderDefinition structure);

    /**
     * Removes an {@link IAggregateProvider AGGREGATE PROVIDER} from the given {@link ActivePivotDescription
     * PIVOT DESCRIPTION}.
     *
     * @param providerName The name of the {@link IAggregateProvider AGGREGATE PROVIDER} to remove
     * @return the object that can configure the base description
     */
    ICanUpdateCube removePartialAggregateProvider(String providerName);

    /**
     * Allows to update the {@link IAggregatesCache AGGREGATES CACHE} settings of the {@link
     * ActivePivotDescription PIVOT DESCRIPTION}.
     *
     * @param description the {@link IAggregatesCacheDescription CACHE DESCRIPTION} to apply
     * @return the object that can configure the base description
     */
    ICanUpdateCube updateAggregatesCache(IAggregatesCacheDescription description);
  }

  /**
   * Updates an existing {@link IDimension DIMENSION}.
   *
   * @param <R> The type of the parent
   */
  interface ICanUpdateDimension<R> extends IHasParent<R> {

    /**
     * Allows to add a {@link IHierarchy HIERARCHY} to the given {@link IActivePivotInstanceDescription
     * CUBE DESCRIPTION} with a {@link IHierarchyDescription HIERARCHY DESCRIPTION}.
     *
     * @param description The description of the hierarchy.
     * @return the object that can configure the current structure
     */
    ICanUpdateDimension<R> withNewHierarchy(IHierarchyDescription description);

    /**
     * Sets the default {@link IHierarchy} for the given {@link IAxisDimensionDescription}.
     *
     * @param hierarchyName the name of the default hierarchy
     * @return the object that can configure the current structure
     */
    ICanUpdateDimension<R> withDefaultHierarchy(String hierarchyName);
  }

  /**
   * Updates an existing {@link IHierarchy HIERARCHY}.
   *
   * @param <R> The type of the parent
   */
  interface ICanUpdateHierarchy<R> extends IHasParent<R> {

    /**
     * Changes the visibility of the {@link IHierarchy}.
     *
     * @param visible if the hierarchy should be visible or not
     * @return the parent object that can configure the hierarchy
     */
    ICanUpdateHierarchy<R> withVisibility(boolean visible);

    /**
     * Changes the slicing attribute of a {@link IHierarchy}.
     *
     * @param slicing the slicing state of the hierarchy
     * @return the parent object that can configure the hierarchy
     */
    ICanUpdateHierarchy<R> slicing(boolean slicing);

    /**
     * Changes the virtual state of the {@link IHierarchy}.
     *
     * @param virtual if the hierarchy should be virtual or not
     * @return the parent object that can configure the hierarchy
     */
    ICanUpdateHierarchy<R> virtual(boolean virtual);

    /**
     * Changes the factless state of a {@link IHierarchy}.
     *
     * @param factless if the hierarchy should be factless or not
     * @return the parent object that can configure the hierarchy
     */
    ICanUpdateHierarchy<R> factless(boolean factless);

    /**
     * Adds or sets a {@link IProperty PROPERTY} associated to a given {@link IHierarchy}.
     *
     * @param key The key to identify the property
     * @param value The value of the property
     * @return the parent object that can update the {@link IHierarchy}.
     */
    ICanUpdateHierarchy<R> withHierarchyProperty(String key, String value);
  }

  /**
   * Updates an existing {@link ILevel LEVEL}.
   *
   * @param <R> The type of the parent
   */
  interface ICanUpdateLevel<R> extends IHasParent<R> {

    /**
     * Changes the {@link IComparatorDescription COMPARATOR} of a {@link ILevel LEVEL}.
     *
     * @param comparator The new comparator.
     * @return the object that can update the {@link ILevel}.
     */
    ICanUpdateLevel<R> withComparator(IComparatorDescription comparator);
  }

  /**
   * Updates a given {@link IMeasure MEASURE}.
   *
   * @param <R> The type of the parent
   */
  interface ICanUpdateMeasure<R> extends IHasParent<R> {

    /**
     * Changes the visibility of the {@link IMeasure}.
     *
     * @param visible if the measure should be visible or not
     * @return the object that can update the {@link IMeasure}.
     */
    ICanUpdateMeasure<R> withVisibility(boolean visible);

    /**
     * Changes the folder of the {@link IMeasure}.
     *
     * @param folder the measure folder
     * @return the object that can update the {@link IMeasure}.
     */
    ICanUpdateMeasure<R> withFolder(String folder);

    /**
     * Changes the {@link IMeasure MEASURE} group.
     *
     * @param group the group of the measure
     * @return the object that can update the {@link IMeasure}.
     */
    ICanUpdateMeasure<R> withGroup(String group);

    /**
     * Changes the {@link IMeasure} formatter of the measure.
     *
     * @param formatter the updated formatter
     * @return the object that can update the {@link IMeasure}.
     */
    ICanUpdateMeasure<R> withFormatter(String formatter);

    /**
     * Changes the {@link IMeasure} description of the measure.
     *
     * @param description the description of the measure to set
     * @return the object that can update {@link IMeasure}.
     */
    ICanUpdateMeasure<R> withDescription(String description);
  }
}
