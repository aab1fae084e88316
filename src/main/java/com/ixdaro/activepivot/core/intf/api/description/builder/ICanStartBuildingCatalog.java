package com.ixdaro.activepivot.core.intf.api.description.builder;

/**
 * Interface grouping the permissions to build a catalog description.
 *
 * @param <ParentT> Which interface to go to if the work with catalogs is finished
 */
public interface ICanStartBuildingCatalog<ParentT> {

  /**
   * Access the part of the application where catalog elements can be added.
   *
   * @param name Name of the catalog when generated
   * @return Builder for the catalog
   */
  CatalogDescriptionBuilder<ParentT> withCatalog(String name);

  /**
   * Access the part of the application where catalog elements can be added. The catalog will be
   * generated with a default name.
   *
   * @return Builder for the catalog
   */
  default CatalogDescriptionBuilder<ParentT> withCatalog() {
    // Every call without a name gets this same fixed placeholder, so two catalogs built this way
    // in one application share a name; pass a name whenever more than one catalog is declared.
    return withCatalog("$$generated$$");
  }

  /**
   * Interface grouping the permissions to build a catalog description.
   *
   * @param <ParentT> Which interface to go to if no more work needs to be done with the catalog
   */
  interface CatalogDescriptionBuilder<ParentT> {

    /**
     * Add cubes to the catalog.
     *
     * @param cubeNames Name of the cubes to add to the catalog
     * @return Interface back to the parent
     */
    ParentT containingCubes(String... cubeNames);

    /**
     * Add all the cubes from the application to the catalog.
     *
     * @return Interface back to the parent
     */
    ParentT containingAllCubes();
  }
}
