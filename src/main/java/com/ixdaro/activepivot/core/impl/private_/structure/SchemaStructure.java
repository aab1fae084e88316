/*
 * Exposes one schema's structure graph as identifiers and descriptions without keeping any state
 * of its own. Each getter reads the graph at call time. toDescription rebuilds a full schema
 * instance description on every call by collecting pivot, distributed pivot and selection
 * descriptions from the graph definitions.
 */
package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.ActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.impl.private_.structure.definition.DistPivotDefinition;
import com.ixdaro.activepivot.core.impl.private_.structure.definition.PivotDefinition;
import com.ixdaro.activepivot.core.impl.private_.structure.graph.SchemaStructureGraph;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaDescription;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotSchemaInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotSchemaStructure;

import java.util.Collection;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * Converter between a {@link SchemaStructureGraph} and the corresponding
 * {@link IActivePivotSchemaDescription}.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
class SchemaStructure implements IActivePivotSchemaStructure {

	/** Graph */
	private final SchemaStructureGraph structureGraph;

	@Override
	public String getSchemaId() {
		return structureGraph.getSchemaId();
	}

	@Override
	public String getSchemaBaseStore() {
		// Comes from the same selection description that getSelectionDescription returns, so both
		// always agree.
		return structureGraph.getSelectionDefinition().getDescription().getBaseStore();
	}

	@Override
	public Collection<String> getPivotIds() {
		return structureGraph.getPivotIds();
	}

	@Override
	public Collection<String> getDistributedPivotIds() {
		// Distributed pivots are listed apart from regular pivots, and pivotDescriptions and
		// distPivotDescriptions rely on that same split.
		return structureGraph.getDistPivotIds();
	}

	@Override
	public IActivePivotSchemaInstanceDescription toDescription() {
		// The descriptions are rebuilt from the graph on each call, so the result reflects the
		// graph as it is at call time.
		IActivePivotSchemaDescription schemaDescription = new ActivePivotSchemaDescription(
				pivotDescriptions(),
				distPivotDescriptions(),
				getSelectionDescription());
		// The schema identifier is wrapped around the description, so two graphs with equal
		// content but different identifiers give different instance descriptions.
		return new ActivePivotSchemaInstanceDescription(
				getSchemaId(),
				schemaDescription);
	}

	private List<? extends IActivePivotInstanceDescription> pivotDescriptions() {
		// Descriptions follow the iteration order of getPivotIds; each identifier is resolved to
		// its definition in the graph. Stream.toList returns an unmodifiable list.
		return structureGraph
				.getPivotIds()
				.stream()
				.map(structureGraph::getPivotDefinition)
				.map(PivotDefinition::getDescription)
				.toList();
	}

	private List<? extends IDistributedActivePivotInstanceDescription> distPivotDescriptions() {
		// Built the same way as pivotDescriptions, but uses the distributed identifiers and
		// definitions, so no pivot appears in both lists.
		return structureGraph
				.getDistPivotIds()
				.stream()
				.map(structureGraph::getDistPivotDefinition)
				.map(DistPivotDefinition::getDescription)
				.toList();
	}

	@Override
	public ISelectionDescription getSelectionDescription() {
		// Unwraps the graph's selection definition each time and does not cache it.
		return structureGraph.getSelectionDefinition().getDescription();
	}
}
