package com.ixdaro.activepivot.core.impl.private_.structure.graph;

import com.ixdaro.database.internal.schema.IStructureKey;

/**
 * Represents the key of a selection node in the structural graph.
 *
 * @param schemaId The schema id.
 */
record SelectionKey(String schemaId) implements IStructureKey {
}
