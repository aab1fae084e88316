package com.ixdaro.activepivot.core.impl.private_.structure.definition;

import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;

import lombok.Value;

/** Node of the structure graph of a manager holding the description of a distributed cube. */
@Value
public class DistPivotDefinition implements IPivotStructureDefinition {

	/** The description of the cube. */
	IDistributedActivePivotInstanceDescription description;
}
