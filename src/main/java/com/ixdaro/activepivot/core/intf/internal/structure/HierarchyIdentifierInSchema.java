package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

/**
 * Fully qualified identifier of a {@link HierarchyIdentifier HIERARCHY} in an {@link
 * IActivePivotSchemaStructure PIVOT SCHEMA}.
 *
 * @param pivotName The name of the pivot owner of the hierarchy
 * @param identifier The {@link HierarchyIdentifier identifier} of the hierarchy
 */
public record HierarchyIdentifierInSchema(String pivotName, HierarchyIdentifier identifier) {}
