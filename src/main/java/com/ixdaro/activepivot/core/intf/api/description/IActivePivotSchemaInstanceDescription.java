/*
 * Pairs a schema instance id with the schema description it deploys; it is cloneable and
 * serializable, and it is validated through the shared description contract.
 */
package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

import java.io.Serializable;

public interface IActivePivotSchemaInstanceDescription
    extends IClone<IActivePivotSchemaInstanceDescription>, Serializable, IDescription {

  String getId();

  void setId(String schemaInstanceId);

  IActivePivotSchemaDescription getActivePivotSchemaDescription();

  void setActivePivotSchemaDescription(IActivePivotSchemaDescription schemaDescription);
}
