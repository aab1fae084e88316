package com.ixdaro.activepivot.core.impl.private_.structure.graph;

import com.ixdaro.database.internal.schema.IStructureKey;

/**
 * Represents the key of a schema node in the structural graph.
 *
 * @param schemaId The schema id.
 */
record SchemaKey(String schemaId) implements IStructureKey {
}
