/*
 * Wraps one distributed pivot description as a pivot structure definition, and Lombok's public
 * getter gives access to it; updatePivotDesc yields a new definition from a cloned description.
 */
package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Lombok;

@Getter(AccessLevel.PUBLIC)
public class DistributedPivotDefinition implements IPivotStructureDefinition {

	protected final IDistributedActivePivotInstanceDescription desc;

	public DistributedPivotDefinition(IDistributedActivePivotInstanceDescription desc) {
		this.desc = desc;
	}

	protected DistributedPivotDefinition updatePivotDesc(IDistributedActivePivotInstanceDescription pivotDesc) {
		try {
			// The clone is made from the given description, not from desc; any checked exception
			// from clone is rethrown unchecked and unwrapped by sneakyThrow.
			return new DistributedPivotDefinition(pivotDesc.clone());
		} catch (Throwable e) {
			throw Lombok.sneakyThrow(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("DistributedPivotDefinition [");
		b.append(this.desc.getId());
		b.append("]");
		// For a pivot with id "p", this gives "DistributedPivotDefinition [p]".
		return b.toString();
	}

}
