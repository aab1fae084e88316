/*
 * Abstract sub-cube view of a hierarchy, pairing a wrapped hierarchy with the context it was
 * restricted under. Levels, ordinal and hierarchy info are all read straight from the wrapped
 * element.
 */
package com.ixdaro.activepivot.core.impl.private_.context.subcube.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeHierarchy;

import java.util.List;

import lombok.Getter;

public abstract class ASubCubeHierarchy<HierarchyT extends IHierarchy> extends ASubCubeElement<HierarchyT>
		implements
			ISubCubeHierarchy {

	/** Generated serialVersionUID */
	private static final long serialVersionUID = 3453523941180550252L;

	/** The restricted state. */
	@Getter
	protected final IContext context;

	/**
	 * The hierarchy goes to the superclass as the wrapped element; the context is kept as given.
	 */
	protected ASubCubeHierarchy(final IContext context, final HierarchyT hierarchyImpl) {
		super(hierarchyImpl);
		this.context = context;
	}

	@Override
	public List<ILevelInfo> getLevels() {
		return this.element.getLevels();
	}

	/**
	 * Being final, the ordinal always matches the wrapped hierarchy's.
	 */
	@Override
	public final int getOrdinal() {
		return this.element.getOrdinal();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return this.element.getHierarchyInfo();
	}

	@Override
	public HierarchyT cloneWithMembers(final List<? extends IMember> members) {
		// Every call throws here. A subclass can override this, since the method is not final.
		throw new UnsupportedOperationException();
	}
}
