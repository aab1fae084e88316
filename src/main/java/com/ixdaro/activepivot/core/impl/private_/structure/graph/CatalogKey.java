package com.ixdaro.activepivot.core.impl.private_.structure.graph;

import com.ixdaro.database.internal.schema.IStructureKey;

/**
 * Represents the key of a catalog node in the structural graph.
 *
 * @param catalogId The catalog id.
 */
record CatalogKey(String catalogId) implements IStructureKey {
}
