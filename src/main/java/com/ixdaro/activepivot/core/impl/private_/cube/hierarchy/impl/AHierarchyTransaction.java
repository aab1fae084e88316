package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IHierarchyTransaction;

import java.util.List;

/**
 * Default implementation for the {@link IHierarchyTransaction} interface.
 * <p>
 * This class is designed to be extended.
 */
public abstract class AHierarchyTransaction<BaseT, CollectorT extends IHierarchyCollector> implements IHierarchyTransaction {

	/** The base */
	protected BaseT base;

	/** The collector for contributions */
	protected CollectorT addedDelta;

	/** The collector for removals */
	protected CollectorT removedDelta;

	/** Contributed members, reset to {@code null} on rollback. */
	protected List<IMember> addedMembers;

	/** Removed members, reset to {@code null} on rollback. */
	protected List<IMember> removedMembers;

	/** Constructor. */
	protected AHierarchyTransaction(BaseT base) {
		// The base must be set before the collectors are built, because both factories receive it
		// and subclasses may read it.
		this.base = base;
		this.addedDelta = createContributionCollector(base);
		this.removedDelta = createRemovalCollector(base);
	}

	@Override
	public boolean isEmpty() {
		// Empty only when neither contributions nor removals were collected.
		return addedDelta.isEmpty() && removedDelta.isEmpty();
	}

	@Override
	public void rollback() {
		// Rollback replaces the collectors with fresh ones from the same base instead of clearing
		// them, so references handed out earlier keep their old content.
		addedDelta = createContributionCollector(base);
		removedDelta = createRemovalCollector(base);
		// Reset the members
		addedMembers = null;
		removedMembers = null;
	}

	@Override
	public CollectorT getAddedDelta() {
		return addedDelta;
	}

	@Override
	public CollectorT getRemovedDelta() {
		return removedDelta;
	}

	@Override
	public List<? extends IMember> getAddedMembers() {
		// May return null, both before the members are computed and after a rollback.
		return addedMembers;
	}

	@Override
	public List<? extends IMember> getRemovedMembers() {
		return removedMembers;
	}

	/**
	 * Factory for the {@link IHierarchyCollector} for contribution.
	 */
	protected CollectorT createContributionCollector(BaseT base) {
		// Contribution and removal collectors share createCollector by default; override one of
		// these to make them differ.
		return createCollector(base);
	}

	/**
	 * Factory for the {@link IHierarchyCollector} for removal.
	 */
	protected CollectorT createRemovalCollector(BaseT base) {
		return createCollector(base);
	}

	/**
	 * Factory for the {@link IHierarchyCollector}.
	 */
	public abstract CollectorT createCollector(BaseT base);
}
