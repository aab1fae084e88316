package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;

/**
 * Builder of {@link IActivePivotManagerDescription}.
 *
 * @see IAutoBuildActivePivotSchemaDescription
 * @see IActivePivotCatalogDescription
 */
public interface IActivePivotManagerDescriptionBuilder extends
    ICanStartBuildingSchema,
    ICanStartBuildingCatalog<IActivePivotManagerDescriptionBuilder>,
    ICanStartBuildingDistributedCube<IActivePivotManagerDescriptionBuilder.BuildableActivePivotSchemaDescriptionBuilder> {

  /**
   * Indicates that the component name must be generated.
   */
  String USE_GENERATED_COMPONENT_NAME = "$$generated$$";

  /**
   * Sets the name of the active pivot instance of the description being built.
   *
   * @param name The name of the active pivot instance
   *
   * @return This object
   */
  IActivePivotManagerDescriptionBuilder withName(final String name);

  /**
   * Intermediary step of the {@link IActivePivotManagerDescription} builder. It allows to add some
   * selection.
   */
  interface ActivePivotSchemaDescriptionBuilder {

    /**
     * Sets the {@link ISelectionDescription selection} to the schema being built.
     *
     * @param selectionDescription The selection description to set
     *
     * @return This object
     */
    HasSelection withSelection(ISelectionDescription selectionDescription);
  }

  /**
   * A {@link ActivePivotSchemaDescriptionBuilder} that already has a {@link ISelectionDescription
   * selection} and needs a {@link ICanStartBuildingCube cube} to start building a {@link
   * IActivePivotSchemaInstanceDescription schema}.
   */
  interface HasSelection extends ICanStartBuildingCube<BuildableActivePivotSchemaDescriptionBuilder> {

  }

  /**
   * Interface that can build a complete {@link IAutoBuildActivePivotSchemaDescription}.
   */
  interface BuildableActivePivotSchemaDescriptionBuilder extends
      ICanStartBuildingCube<BuildableActivePivotSchemaDescriptionBuilder>,
      BuildableActivePivotManagerDescriptionBuilder {

  }

  /**
   * Interface that can build a complete {@link IActivePivotManagerDescription}.
   */
  interface BuildableActivePivotManagerDescriptionBuilder extends
    ICanStartBuildingSchema,
    ICanBuildActivePivotManagerDescription,
    ICanStartBuildingCatalog<BuildableActivePivotManagerDescriptionBuilder> {

  }
}
