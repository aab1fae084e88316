package com.ixdaro.activepivot.core.impl.private_.structure.definition;

import com.ixdaro.activepivot.core.intf.api.description.ISelectionDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;

import lombok.Value;

/** Node of the structure graph of a manager holding the selection feeding the cubes of a schema. */
@Value
public class SelectionDefinition implements IPivotStructureDefinition {

	/** The description of the selection. */
	ISelectionDescription description;
}
