package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyCollector;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IAxisHierarchyTransaction;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.ArrayList;
import java.util.List;

/**
 * Transaction on a {@link AAxisHierarchy hierarchy}.
 */
public class AxisHierarchyTransaction implements IAxisHierarchyTransaction {

	/** Underlying hierarchy */
	private final IAxisHierarchyBase base;

	/** Delta being built to be added to the base in this transaction. */
	private IAxisHierarchyCollector addedDelta;

	/** Delta being built to be removed from the base in this transaction. */
	private IAxisHierarchyCollector removedDelta;

	/**
	 * Returns a list of added members for the hierarchy merge taken place in
	 * {@link #commit(IEpoch)}.
	 */
	private List<IMember> addedMembers;

	/**
	 * Returns a list of removed members for the hierarchy merge taken place in
	 * {@link #commit(IEpoch)}.
	 */
	private List<IMember> removedMembers;

	/**
	 * Whether if the transaction contains a remove all operation for the
	 * hierarchy underlying this transaction.
	 */
	private boolean removeAll = false;

	/**
	 * Constructor.
	 *
	 * @param base The underlying hierarchy
	 */
	public AxisHierarchyTransaction(final IAxisHierarchyBase base) {
		this.base = base;

		this.addedDelta = this.createCollector(this.base);
		this.removedDelta = this.createCollector(this.base);
	}

	/**
	 * Asserts if remove all operations can be performed on this hierarchy
	 * transaction then add the information about the remove all to a dedicated
	 * boolean.
	 */
	@Override
	public void removeAll() {
		// Check that we can put a removeAll.
		if (this.base instanceof VirtualAxisHierarchyBase) {
			// If we are in a virtual hierarchy, it is not possible to remove all by design
			throw new IxdaRoRuntimeException(
					"This hierarchy does not support remove all operation : " + this);
		}
		// We are fine: we cancel all the previous insertions as we want to start from scratch.
		this.removeAll = true;

		// The deltas are replaced so that any insertion or removal recorded before this remove-all
		// is discarded.
		this.addedDelta = this.createCollector(this.base);
		this.removedDelta = this.createCollector(this.base);
	}

	@Override
	public boolean containsRemoveAll() {
		return this.removeAll;
	}

	@Override
	public boolean isEmpty() {
		return this.addedDelta.isEmpty() && this.removedDelta.isEmpty();
	}

	/**
	 * Returns a collector for the hierarchy underlying this hierarchy transaction.
	 *
	 * @param base The hierarchy underlying the transaction
	 * @return A collector for the hierarchy
	 */
	private IAxisHierarchyCollector createCollector(final IAxisHierarchyBase base) {
		return base.asAxisHierarchy();
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {
		// Nothing to do on prepare commit
	}

	@Override
	public void commit(final IEpoch epoch) {
		// Both lists are rebuilt on every commit, so members reported by a previous commit never
		// leak into this one.
		this.addedMembers = new ArrayList<>();
		this.removedMembers = new ArrayList<>();

		final List<IMember> removeAllMembers;
		// The remove-all merge runs before the deltas so that members re-added in this same
		// transaction survive the wipe.
		if (this.removeAll) {
			removeAllMembers = this.onRemoveAll(epoch);
		} else {
			removeAllMembers = List.of();
		}
		if (this.addedDelta != null) {
			this.base.merge(epoch, this.addedDelta, false, this.addedMembers, this.removedMembers);
			if (this.removeAll) {
				// This only runs when addedDelta exists, since it reconciles the wiped members
				// with the members just added.
				this.computeMemberImpact(removeAllMembers);
			}
		}
		if (this.removedDelta != null) {
			// Removals are merged after additions and feed the same two lists, so afterMerge sees
			// the combined effect.
			this.base.merge(epoch, this.removedDelta, true, this.addedMembers, this.removedMembers);
		}
		this.base.afterMerge(epoch, this.addedMembers, this.removedMembers);
	}

	private void computeMemberImpact(final List<IMember> removeAllMembers) {
		if (removeAllMembers.isEmpty()) {
			// Early abort
			return;
		}
		// Compute impact on members relatively to removeAll operation
		// Removed members list is updated to contain all members removed by removeAll operation
		// Added members list is updated to contain only the members added after all removals
		final List<IMember> reallyAddedMembers = new ArrayList<>();
		this.addedMembers
				.forEach(addedMember -> {
					// List.remove drops one matching occurrence, so a member wiped and then
					// re-added cancels out instead of being reported as both added and removed.
					if (!removeAllMembers.remove(addedMember)) {
						reallyAddedMembers.add(addedMember);
					}
				});
		// Whatever was wiped and not re-added is reported as removed. For example, wiping {A,B}
		// and re-adding {B,C} gives added [C] and removed [A].
		this.removedMembers.addAll(removeAllMembers);
		this.addedMembers = reallyAddedMembers;
	}

	private List<IMember> onRemoveAll(final IEpoch epoch) {
		return this.base.mergeRemoveAll(epoch);
	}

	@Override
	public void rollback() {
		// Nothing to close, we just recreate one collector for both added and removed
		this.removeAll = false;
		this.addedDelta = this.createCollector(this.base);
		this.removedDelta = this.createCollector(this.base);
		// The member lists are reset to null until the next commit, so the getters return null
		// after a rollback.
		this.addedMembers = null;
		this.removedMembers = null;
	}

	@Override
	public IAxisHierarchyCollector getAddedDelta() {
		return this.addedDelta;
	}

	@Override
	public IAxisHierarchyCollector getRemovedDelta() {
		return this.removedDelta;
	}

	@Override
	public List<? extends IMember> getAddedMembers() {
		return this.addedMembers;
	}

	@Override
	public List<? extends IMember> getRemovedMembers() {
		return this.removedMembers;
	}

	@Override
	public String toString() {
		return "transaction on " + this.base.getHierarchyInfo();
	}
}
