package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

import java.util.List;

/**
 * This interface describes an {@link IActivePivotManager}.
 *
 */
public interface IActivePivotManagerDescription extends IDescription, IClone<IActivePivotManagerDescription> {

  /**
   * The prefix used to identify distributed catalogs. DistributedActivePivot instances are added to
   * {@link IActivePivotManagerDescription}s when created distributed.
   *
   * <p>We use this prefix to identify which catalogs should only be deployed on the client.
   */
  String DISTRIBUTED_CATALOG_PREFIX = "DistributedCatalog";

  /**
   * The default prefix used to identify distributed schemas. DistributedActivePivot instances are
   * added to {@link IActivePivotDescription}s when created distributed.
   *
   * <p>We use this prefix to identify which schemas should only be deployed on the client.
   */
  String DISTRIBUTED_SCHEMA_PREFIX = "DistributedSchema";

  /**
   * Returns the name of this {@link IActivePivotManagerDescription}.
   *
   * @return the name of this {@link IActivePivotManagerDescription}
   */
  String getName();

  /**
   * Sets the {@link IActivePivotSchema}es of this {@link IActivePivotManager}.
   *
   * @param schemas The descriptions of {@link IActivePivotSchema}es in the ActivePivot Manager
   */
  void setSchemas(List<? extends IActivePivotSchemaInstanceDescription> schemas);

  /**
   * Returns the {@link IActivePivotSchema}es of this {@link IActivePivotManager}.
   *
   * @return The descriptions of {@link IActivePivotSchema}es of this {@link IActivePivotManager}
   */
  List<? extends IActivePivotSchemaInstanceDescription> getSchemas();

  /**
   * Sets the {@link ICatalogDescription}s of this {@link IActivePivotManagerDescription}.
   *
   * @param catalogs descriptions of {@link ICatalog} in the ActivePivot
   */
  void setCatalogs(List<? extends ICatalogDescription> catalogs);

  /**
   * Returns the {@link ICatalogDescription}s of this {@link IActivePivotManagerDescription}.
   *
   * @return descriptions of {@link ICatalog}
   */
  List<? extends ICatalogDescription> getCatalogs();
}
