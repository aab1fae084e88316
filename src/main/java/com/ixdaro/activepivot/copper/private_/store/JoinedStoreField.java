/*
 * Pairs a field path with the JoinKey of the store it belongs to. The Lombok-generated equals and
 * hashCode cover both, so the same field read through two stores with equal keys compares equal.
 */
package com.ixdaro.activepivot.copper.private_.store;

import com.ixdaro.activepivot.copper.api.CopperStoreField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;

import lombok.EqualsAndHashCode;

/**
 * A {@link CopperStoreField} that can be joined via a common join key.
 */
@EqualsAndHashCode
public class JoinedStoreField implements CopperStoreField {

  protected final FieldPath fieldPath;

  protected final JoinKey joinKey;

  public JoinedStoreField(FieldPath fieldPath, JoinKey joinKey) {
    this.fieldPath = fieldPath;
    this.joinKey = joinKey;
  }

  @Deprecated
  public String getFieldExpression() {
    return DeprecatedDatabaseApi.getExpression(this.fieldPath);
  }

  public FieldPath getFieldPath() {
    return this.fieldPath;
  }

  public JoinKey getJoinKey() {
    return joinKey;
  }

  /**
   * The store name is not stored separately but read from the join key.
   */
  public String getStoreName() {
    return joinKey.getStoreName();
  }
}
