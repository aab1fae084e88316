package com.ixdaro.activepivot.core.impl.private_.structure.graph;

import com.ixdaro.activepivot.core.impl.private_.structure.definition.DistPivotDefinition;
import com.ixdaro.activepivot.core.impl.private_.structure.definition.PivotDefinition;
import com.ixdaro.activepivot.core.impl.private_.structure.definition.SelectionDefinition;
import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;
import com.ixdaro.database.internal.schema.IStructureKey;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraph;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/** Modeling of the structure of one schema through a graph object. */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public sealed class SchemaStructureGraph permits AlterableSchemaStructureGraph {

  /** The id of the schema this graph describes. */
  @Getter
  private final String schemaId;

  /** The structure graph containing the schema node. */
  protected final DirectedGraph<IStructureKey, IPivotStructureDefinition, Object> schemaStructure;

  /** Returns the ids of the local pivots linked to the schema. */
  public Set<String> getPivotIds() {
    // Reads the edges of the schema node, so it only sees pivots added through addPivot for this
    // schema.
    return this.schemaStructure.getEdgesFrom(new SchemaKey(this.schemaId))
        .keySet()
        .stream()
        .filter(PivotKey.LocalPivotKey.class::isInstance)
        .map(PivotKey.LocalPivotKey.class::cast)
        .map(PivotKey.LocalPivotKey::pivotId)
        .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Same as getPivotIds but for distributed pivot keys; each kind only reports its own ids.
   */
  public Set<String> getDistPivotIds() {
    return this.schemaStructure.getEdgesFrom(new SchemaKey(this.schemaId))
        .keySet()
        .stream()
        .filter(PivotKey.DistPivotKey.class::isInstance)
        .map(PivotKey.DistPivotKey.class::cast)
        .map(PivotKey.DistPivotKey::pivotId)
        .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Throws NotFoundException when no selection was set for this schema.
   */
  public SelectionDefinition getSelectionDefinition() {
    return this.getNode(new SelectionKey(this.schemaId));
  }


  /**
   * Searches in the schema's structure graph the definition node associated with the
   * provided pivot id.
   *
   * @param pivotId The pivot's id.
   * @throws NotFoundException If no local pivot is associated with the provided id.
   */
  public PivotDefinition getPivotDefinition(@NonNull String pivotId) {
    return getNode(new PivotKey.LocalPivotKey(pivotId));
  }

  /**
   * Searches in the schema's structure graph the definition node associated with the
   * provided distributed pivot id.
   *
   * @param pivotId The pivot's id.
   */
  public DistPivotDefinition getDistPivotDefinition(@NonNull String pivotId) {
    // Throws NotFoundException when the id is unknown or belongs only to a local pivot.
    return getNode(new PivotKey.DistPivotKey(pivotId));
  }

  /**
   * A null definition is treated as missing. This covers both absent keys and null-valued nodes
   * such as schema and catalog nodes.
   */
  private <T extends IPivotStructureDefinition> T getNode(@NonNull IStructureKey key) {
    IPivotStructureDefinition associatedStructureDefinition = this.schemaStructure.getNode(key);
    if (Objects.isNull(associatedStructureDefinition)) {
      throw new NotFoundException(String.format(
          "Cannot find schema structure element associated with key %s", key));
    }
    // The cast is unchecked. A caller asking for the wrong definition type gets a
    // ClassCastException at the call site.
    return (T) associatedStructureDefinition;
  }
}
