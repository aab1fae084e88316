package com.ixdaro.activepivot.core.impl.private_.structure.graph;

import com.ixdaro.activepivot.core.impl.private_.structure.definition.DistPivotDefinition;
import com.ixdaro.activepivot.core.impl.private_.structure.definition.PivotDefinition;
import com.ixdaro.activepivot.core.impl.private_.structure.definition.SelectionDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;
import com.ixdaro.database.internal.schema.IStructureKey;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraph;

import lombok.NonNull;

/**
 * Specialized {@link SchemaStructureGraph} for the creation of ActivePivot materialized structures.
 * The API allows to build an alterable ActivePivot schema graph structure.
 *
 */
public final class AlterableSchemaStructureGraph extends SchemaStructureGraph {

  /**
   * Constructor.
   *
   * @param schemaId The id of the schema.
   * @param schemaStructure The graph that this instance modifies.
   */
  AlterableSchemaStructureGraph(
      String schemaId,
      DirectedGraph<IStructureKey, IPivotStructureDefinition, Object> schemaStructure) {
    super(schemaId, schemaStructure);
  }

  /**
   * Sets the provided selection in the modeled data structure.
   *
   * @param selectionDescription The selection description.
   */
  public void setSelection(@NonNull ISelectionDescription selectionDescription) {
    SelectionKey selectionKey = new SelectionKey(getSchemaId());
    // A schema may hold at most one selection, keyed by the schema id.
    if (schemaStructure.containsNodeWithKey(selectionKey)) {
      throw new IllegalArgumentException(String.format(
          "Cannot set the selection for schema %s, because this schema already has a selection",
          getSchemaId()));
    }
    SelectionDefinition selectionDefinition = new SelectionDefinition(selectionDescription);
    schemaStructure.setNode(selectionKey, selectionDefinition);
  }

  /**
   * Adds the provided pivot in the modeled data structure.
   *
   * @param pivotDescription The pivot description.
   */
  public void addPivot(@NonNull IActivePivotInstanceDescription pivotDescription) {
    String pivotId = pivotDescription.getId();
    // Both checks run because local and distributed pivots share the id space. A local pivot named
    // "p" blocks a distributed "p" and the reverse.
    checkCollisionWithLocalPivot(pivotId);
    checkCollisionWithDistributedPivot(pivotId);

    PivotKey.LocalPivotKey pivotKey = new PivotKey.LocalPivotKey(pivotDescription.getId());
    PivotDefinition pivotDefinition = new PivotDefinition(pivotDescription);
    // The pivot node is set before the edge, so the edge never points at a key the graph lacks.
    this.schemaStructure.setNode(pivotKey, pivotDefinition);
    // The edge from the schema node is what getPivotIds reads; a pivot with no edge would not be
    // listed for the schema.
    this.schemaStructure.setEdge(
        new SchemaKey(getSchemaId()), pivotKey, AlterableManagerStructureGraph.EMPTY_EDGE);
  }

  /**
   * Throws an {@link IllegalArgumentException} if there is a collision with a local pivot key.
   *
   * @param pivotId The pivot id of the current pivot to be added to the schema graph.
   */
  private void checkCollisionWithLocalPivot(String pivotId) {
    PivotKey.LocalPivotKey pivotKey = new PivotKey.LocalPivotKey(pivotId);
    // The lookup is across the whole shared graph, not just this schema, so pivot ids must be
    // unique across schemas.
    if (schemaStructure.containsNodeWithKey(pivotKey)) {
      throw new IllegalArgumentException(
          String.format("Trying to add a new pivot to schema %s, but another pivot was found "
              + "within this manager with the given identifier: %s", getSchemaId(),
              pivotKey.pivotId()));
    }
  }

  /**
   * Throws an {@link IllegalArgumentException} if there is a collision with a distributed pivot
   * key.
   *
   * @param pivotId The pivot id of the current pivot to be added to the schema graph.
   */
  private void checkCollisionWithDistributedPivot(String pivotId) {
    PivotKey.DistPivotKey distPivotKey =
        new PivotKey.DistPivotKey(pivotId);
    if (schemaStructure.containsNodeWithKey(distPivotKey)) {
      throw new IllegalArgumentException(
          String.format("Trying to add a new distributed pivot to schema %s, but another "
              + "distributed pivot was found within this manager with the given identifier: %s",
              getSchemaId(), distPivotKey.pivotId()));
    }
  }

  /**
   * Adds the provided distributed pivot in the modeled data structure.
   *
   * @param pivotDescription The distributed pivot description.
   */
  public void addDistributedPivot(@NonNull IDistributedActivePivotInstanceDescription pivotDescription) {
    String distributedPivotId = pivotDescription.getId();
    checkCollisionWithLocalPivot(distributedPivotId);
    checkCollisionWithDistributedPivot(distributedPivotId);

    PivotKey.DistPivotKey distPivotKey =
        new PivotKey.DistPivotKey(pivotDescription.getId());
    DistPivotDefinition distPivotDefinition = new DistPivotDefinition(pivotDescription);
    this.schemaStructure.setNode(distPivotKey, distPivotDefinition);
    // The edge from the schema node is what getDistPivotIds reads.
    this.schemaStructure.setEdge(
        new SchemaKey(getSchemaId()), distPivotKey, AlterableManagerStructureGraph.EMPTY_EDGE);
  }
}
