package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.tech.core.api.util.IClone;

import java.util.List;

/**
 * Interface that describes a selection of fields on a base store.
 *
 */
public interface ISelectionDescription extends IDescription, IClone<ISelectionDescription> {
  /**
   * Returns the base store the selection is defined on.
   *
   * @return base store name.
   */
  String getBaseStore();

  /**
   * Returns the fields of the selection.
   *
   * @return {@link List} of {@link AliasedField}
   */
  List<AliasedField> getFields();
}
