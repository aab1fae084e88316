package com.ixdaro.activepivot.core.impl.private_.structure.graph;

import com.ixdaro.activepivot.core.intf.api.description.ICatalogDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;
import com.ixdaro.database.internal.schema.IStructureKey;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraph;

import lombok.NonNull;

/**
 * Specialized {@link ManagerStructureGraph} for the creation of ActivePivot
 * materialized structures. The API allows to build from scratch an alterable ActivePivot graph
 * structure.
 */
public final class AlterableManagerStructureGraph extends ManagerStructureGraph {

  /**
   * An edge in the directed graph with no additional properties. Edges are strictly used to connect
   * two specific nodes in the graph.
   */
  static final Object EMPTY_EDGE = new Object();

  /**
   * Constructor.
   *
   * @param managerStructure The graph that this instance modifies.
   */
  AlterableManagerStructureGraph(
      final DirectedGraph<IStructureKey, IPivotStructureDefinition, Object> managerStructure) {
    super(managerStructure);
  }


  /**
   * Adds a new schema in the modeled data structure.
   *
   * @param schemaId the id of the added schema.
   * @return the new alterable graph of the schema structure.
   */
  public AlterableSchemaStructureGraph addSchema(@NonNull String schemaId) {
    final SchemaKey schemaKey = new SchemaKey(schemaId);
    if (managerStructure.containsNodeWithKey(schemaKey)) {
      // The message calls getSchemaGraph, which only succeeds here because the schema is known to
      // exist.
      throw new IllegalArgumentException(
          String.format(
              "Trying to create schema %s from the manager structure, "
                  + "but another schema with this name was found with the given identifier: %s",
              schemaId, getSchemaGraph(schemaId)));
    }
    // Schema nodes carry a null definition; only the key marks their presence. Pivots are attached
    // later through edges added by the returned graph.
    this.managerStructure.setNode(schemaKey, null);
    // The returned view shares this graph, so pivots added through it land in this manager
    // structure.
    return getSchemaGraph(schemaId);
  }

  /**
   * Gives the alterable schema structure graph or throws an exception.
   *
   * @param schemaId The id of the specific schema.
   * @throws NotFoundException if the given schemaId is not present in the manager structure.
   */
  @Override
  public AlterableSchemaStructureGraph getSchemaGraph(@NonNull String schemaId) {
    // The duplicate of the parent check is needed to return the alterable subtype.
    if (!this.managerStructure.containsNodeWithKey(new SchemaKey(schemaId))) {
      throw new NotFoundException(String.format(
          "Trying to access schema %s from the manager structure, "
              + "but no schema found with the given identifier.", schemaId));
    }
    return new AlterableSchemaStructureGraph(schemaId, this.managerStructure);
  }

  /**
   * Adds a new catalog in the manager structure. An {@link IllegalArgumentException} is
   * thrown if the catalog is already present in the manager structure or it contains undefined
   * pivot ID links to other structural nodes. For this method to work properly, all the pivot IDs
   * mentioned in the provided description must already be in the manager structure.
   *
   * @param catalogDescription The catalog description of the new catalog.
   */
  public void addCatalog(@NonNull ICatalogDescription catalogDescription) {
    CatalogKey catalogKey = new CatalogKey(catalogDescription.getId());
    if (managerStructure.containsNodeWithKey(catalogKey)) {
      throw new IllegalArgumentException(
          String.format(
              "Trying to create catalog %s from the manager structure, "
                  + "but another catalog was found with the given identifier: %s",
              catalogKey.catalogId(), getCatalogDefinition(catalogKey.catalogId())));
    }
    // The catalog node is inserted before its links are checked. If a pivot is unknown, the node
    // and any edges already set stay in the graph when the exception is thrown.
    managerStructure.setNode(catalogKey, null);
    try {
      // Pivot ids may be local or distributed; each one gets a single edge to whichever kind
      // exists.
      for (var pivotId : catalogDescription.getActivePivotIds()) {
        linkCatalogToPivot(catalogKey, pivotId);
      }
    } catch (IllegalArgumentException exception) {
      // The original exception is not chained, so the message names the whole catalog rather than
      // the missing pivot.
      throw new IllegalArgumentException(
          String.format(
              "Newly added catalog %s mentions a "
                  + "pivot that does not yet exist in the manager structure",
              catalogDescription));
    }
  }

  /**
   * Adds an edge between an existing catalog and a pivot.
   *
   * @param catalogKey The catalog key.
   * @param pivotId The pivot ID.
   */
  private void linkCatalogToPivot(CatalogKey catalogKey, String pivotId) {
    PivotKey.LocalPivotKey pivotKey = new PivotKey.LocalPivotKey(pivotId);
    // Local pivots are looked up first. An id present as both kinds links only to the local node,
    // although addPivot and addDistributedPivot refuse that case.
    if (managerStructure.containsNodeWithKey(pivotKey)) {
      this.managerStructure.setEdge(catalogKey, pivotKey, EMPTY_EDGE);
      return;
    }
    PivotKey.DistPivotKey distPivotKey =
        new PivotKey.DistPivotKey(pivotId);
    if (managerStructure.containsNodeWithKey(distPivotKey)) {
      this.managerStructure.setEdge(catalogKey, distPivotKey, EMPTY_EDGE);
      return;
    }
    throw new IllegalArgumentException(
        String.format("Pivot ID %s mentioned by newly added catalog %s does not yet exist "
            + "in the manager structure", pivotId, catalogKey.catalogId()));
  }
}
