package com.ixdaro.activepivot.copper.internal.store;

import com.ixdaro.activepivot.copper.api.CopperStoreField;
import com.ixdaro.activepivot.copper.private_.store.JoinCopperStore;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;

/**
 * A field of a store joined to the cube through a {@link JoinCopperStore}.
 */
public class BasicStoreField implements CopperStoreField {

  /** The path of the field in the store. */
  protected final FieldPath fieldPath;

  /** The joined store. */
  protected final JoinCopperStore store;

  /**
   * Neither argument is checked; a null store only fails later, in getStoreName or toString.
   */
  public BasicStoreField(final FieldPath fieldPath, final JoinCopperStore store) {
    this.fieldPath = fieldPath;
    this.store = store;
  }

  public FieldPath getFieldPath() {
    return this.fieldPath;
  }

  /**
   * @return the expression of the field path, as the deprecated database API names it
   */
  @Deprecated
  public String getFieldExpression() {
    return DeprecatedDatabaseApi.getExpression(this.fieldPath);
  }

  public JoinCopperStore getStore() {
    return this.store;
  }

  public String getStoreName() {
    return this.store.getStoreName();
  }

  @Override
  public String toString() {
    // Only the store name is printed, not the whole store.
    return "BasicStoreField { fieldPath= " + fieldPath + " , store= " + store.getStoreName() + " }";
  }
}
