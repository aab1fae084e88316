package com.ixdaro.activepivot.core.impl.private_.structure.graph;

import com.ixdaro.database.internal.schema.IStructureKey;

/** Represents the unique identifier of a pivot in the structure graph. */
public interface PivotKey {
  /**
   * The pivot id.
   */
  String pivotId();

  /**
   * Represents the key of a local pivot node in the structural graph.
   *
   * @param pivotId The pivot id.
   */
  record LocalPivotKey(String pivotId) implements IStructureKey, PivotKey {}

  /**
   * Represents the key of a distributed pivot node in the structural graph.
   *
   * @param pivotId The distributed pivot id.
   */
  record DistPivotKey(String pivotId) implements IStructureKey, PivotKey {}
}
