package com.ixdaro.activepivot.core.impl.private_.structure.graph;

import com.ixdaro.activepivot.core.impl.api.description.impl.CatalogDescription;
import com.ixdaro.activepivot.core.impl.private_.structure.definition.CatalogDefinition;
import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;
import com.ixdaro.database.internal.schema.IStructureKey;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraph;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/** Modeling of the IxdaRo application structure through a graph object. */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public sealed class ManagerStructureGraph permits AlterableManagerStructureGraph {

  /**
   * Graph of the structure: schemas and catalogs linked to their pivots, schemas to their
   * selection. Edges carry no properties and only express the binding between two nodes.
   */
  protected final DirectedGraph<IStructureKey, IPivotStructureDefinition, Object>
      managerStructure;

  /** Returns the ids of all schemas present in the manager structure. */
  public final Set<String> getSchemaIds() {
    // Only the key type matters here. Schema nodes have null definitions, so nodes cannot be
    // scanned by value.
    return this.managerStructure.keySet(SchemaKey.class).stream()
        .map(SchemaKey::schemaId)
        .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Gives the associated schema structure graph or throws an exception.
   *
   * @param schemaId The id of the specific schema.
   * @throws NotFoundException if the given schemaId is not present in the manager structure.
   */
  public SchemaStructureGraph getSchemaGraph(@NonNull String schemaId) {
    if (!this.managerStructure.containsNodeWithKey(new SchemaKey(schemaId))) {
      throw new NotFoundException(String.format(
          "Trying to access schema %s from the manager structure, "
              + "but no schema found with the given identifier.", schemaId));
    }
    return new SchemaStructureGraph(schemaId, this.managerStructure);
  }

  /** Returns the business ids for all catalogs present in the manager structure. */
  public final Collection<String> getCatalogIds() {
    return this.managerStructure.keySet(CatalogKey.class).stream()
        .map(CatalogKey::catalogId)
        .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Searches in the manager structure the definition node associated with the
   * provided catalog id. The returned catalog definition contains the pivot IDs
   * that are linked to the catalog.
   *
   * @param catalogId The catalog's id.
   * @throws NotFoundException If no catalog is associated with the provided id.
   */
  public final CatalogDefinition getCatalogDefinition(@NonNull String catalogId) {
    var catalogKey = new CatalogKey(catalogId);
    if (!this.managerStructure.containsNodeWithKey(catalogKey)) {
      throw new NotFoundException(
          String.format("Cannot find catalog associated with given id %s", catalogId));
    }
    // Only pivot edges are kept; the pivot ids are listed in the graph's edge order, mixing local
    // and distributed ids.
    List<String> pivotIds = managerStructure.getEdgesFrom(catalogKey)
        .keySet()
        .stream()
        .filter(PivotKey.class::isInstance)
        .map(PivotKey.class::cast)
        .map(PivotKey::pivotId)
        .toList();
    return new CatalogDefinition(new CatalogDescription(catalogId, pivotIds));
  }

  /** Creates an empty manager structure graph. */
  public static ManagerStructureGraph emptyStructure() {
    // Instances of the base class are read only; changes go through alterableCopy.
    return new ManagerStructureGraph(new DirectedGraph<>());
  }

  /** Creates an {@link AlterableManagerStructureGraph} over a shallow clone of the given graph. */
  public static AlterableManagerStructureGraph alterableCopy(@NonNull ManagerStructureGraph graph) {
    // The clone is shallow: structure changes on the copy leave the source graph as it was, but
    // the definition objects are shared.
    DirectedGraph<IStructureKey, IPivotStructureDefinition, Object> shallowClone =
        graph.managerStructure.clone();
    return new AlterableManagerStructureGraph(shallowClone);
  }
}
