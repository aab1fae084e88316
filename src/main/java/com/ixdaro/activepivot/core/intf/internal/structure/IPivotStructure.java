package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.description.IDescription;

/** Internal view of an ActivePivot object with additional information. */
public interface IPivotStructure {

  /** Returns the {@link IDescription} describing the pivot represented by this object. */
  <T extends IDescription> T getDescription();
}
