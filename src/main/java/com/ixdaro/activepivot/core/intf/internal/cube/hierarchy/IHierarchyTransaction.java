/*
 * Declares a hierarchy transaction. It exposes its changes both as added and removed collectors
 * and as member lists, plus a remove-all marker that can be set and queried.
 */
package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.tech.mvcc.internal.ITransaction;

import java.util.List;

/**
 * Transactional version of an {@link IMultiVersionHierarchy}.
 *
 */
public interface IHierarchyTransaction extends ITransaction, IDeltaHierarchyContribution {

	@Override
	IHierarchyCollector getAddedDelta();

	@Override
	IHierarchyCollector getRemovedDelta();

	void removeAll();

	boolean containsRemoveAll();

	List<? extends IMember> getAddedMembers();

	List<? extends IMember> getRemovedMembers();

}
