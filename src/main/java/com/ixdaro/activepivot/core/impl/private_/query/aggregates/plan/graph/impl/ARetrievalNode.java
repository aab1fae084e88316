package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.graph.impl.ADependencyNode;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;

import java.util.Collection;

import lombok.Getter;

/**
 * Abstract class for nodes that retrieve aggregates at a scope location.
 */
@Getter
public abstract class ARetrievalNode extends ADependencyNode {

	/** The scope location of the retrieved aggregates. */
	protected final IScopeLocation scopeLocation;
	/** The index of the location. */
	protected final int locationIndex;
	/** The filter applied to the retrieval. */
	protected final ICubeFilter filter;

	/**
	 * Subclasses fix the location, its index and the filter at construction; none of them change
	 * afterwards.
	 */
	protected ARetrievalNode(
				final IScopeLocation scopeLocation,
				final int locationIndex,
				final ICubeFilter filter,
				final int nodeIdentifier) {
		// The node identifier is handed to the base dependency node; this class adds only the
		// retrieval coordinates.
		super(nodeIdentifier);
		this.scopeLocation = scopeLocation;
		this.locationIndex = locationIndex;
		this.filter = filter;
	}

	/**
	 * @return The measures that have to be retrieved for this node.
	 */
	public abstract Collection<IMeasureMember> getMeasures();
}
