package com.ixdaro.activepivot.core.impl.private_.structure.definition;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;

import lombok.Value;

/** Node of the structure graph of a manager holding the description of a local cube. */
@Value
public class PivotDefinition implements IPivotStructureDefinition {

	/** The description of the cube. */
	IActivePivotInstanceDescription description;
}
