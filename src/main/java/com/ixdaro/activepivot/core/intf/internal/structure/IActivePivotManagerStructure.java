package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotManagerDescription;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;

import java.util.Set;

/**
 * View of the {@link IActivePivotManagerDescription ACTIVEPIVOT MANAGER} with information that
 * cannot be known from {@link ActivePivotManagerDescription}.
 *
 */
public interface IActivePivotManagerStructure {

  /** Returns the identifiers of the managed {@link IActivePivotSchemaStructure PIVOT SCHEMAS}. */
  Set<String> getSchemaIds();

  /** Returns the {@link ActivePivotSchemaStructure PIVOT SCHEMAS} with a specific identifier. */
  IActivePivotSchemaStructure getSchema(String schemaId);

  /** Returns the identifiers of the defined {@link IActivePivotCatalogDescription CATALOGS}. */
  Set<String> getCatalogIds();

  /** Returns a {@link IWritableActivePivotManagerStructure} to update this manager structure. */
  IWritableActivePivotManagerStructure edit(IDatabaseSchemaUpdater updater);

  /**
   * Returns the {@link IActivePivotManagerDescription ACTIVEPIVOT MANAGER DESCRIPTION} associated
   * to this object.
   *
   * @return description for the ActivePivot manager
   */
  IActivePivotManagerDescription toDescription();
}
