package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;

import java.util.Collection;

/** Information about a {@link IActivePivotSchema PIVOT SCHEMA}. */
public interface IActivePivotSchemaStructure {

  /** Returns the identifier of the schema described. */
  String getSchemaId();

  /** Returns the identifiers of the pivots of this schema. */
  Collection<String> getPivotIds();

  /** Returns the identifiers of the distributed pivot of this Schema. */
  Collection<String> getDistributedPivotIds();

  /**
   * Returns the name of the {@link IDatabaseTableDescription TABLE (base store)} of the {@link
   * IDatabaseSchemaDescription DATABASE SCHEMA} that contains all the provided data from which the
   * {@link IActivePivotSchemaStructure PIVOT SCHEMA DESCRIPTION} underlying {@link
   * IActivePivotInstanceDescription CUBES} should be materialized.
   */
  String getSchemaBaseStore();

  /**
   * Returns the {@link IActivePivotSchemaInstanceDescription PIVOT SCHEMA DESCRIPTION} associated
   * to this object.
   */
  IActivePivotSchemaInstanceDescription toDescription();

  /**
   * Returns the {@link ISelectionDescription} that allows to feed the {@link
   * IActivePivotInstance} that are part of the schema.
   *
   * @return description of the selection
   */
  ISelectionDescription getSelectionDescription();
}
