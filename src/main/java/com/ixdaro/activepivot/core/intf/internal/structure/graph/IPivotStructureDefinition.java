package com.ixdaro.activepivot.core.intf.internal.structure.graph;

/**
 * API providing stable access to updatable and user-facing graph definitions which {@link
 * ActivePivotVersion} uses as the synchronization point between the {@link
 * com.ixdaro.activepivot.core.intf.api.cube.graph.PivotStructure} of previous versions and the
 * one created by a transition.
 *
 */
public interface IPivotStructureDefinition {}
