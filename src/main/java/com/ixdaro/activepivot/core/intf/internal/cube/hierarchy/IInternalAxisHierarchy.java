package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.database.api.IDatabaseVersion;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Internal interface for {@link IAxisHierarchy}s.
 *
 */
public interface IInternalAxisHierarchy extends IAxisHierarchy {

	/**
	 * Performs a Depth First Search on the hierarchy and applies the provided procedure on each
	 * {@link IAxisMember}.
	 *
	 * @param procedure procedure to apply
	 */
	void applyProcedureByDfs(Predicate<IAxisMember> procedure);

	/**
	 * Builds an evaluator for member properties that reads from the given database snapshot.
	 */
	IMemberPropertyEvaluator getMemberPropertyEvaluator(IDatabaseVersion dbSnapshot);

	// Iterates over the members starting from the given path, optionally in reverse order.
	Iterator<? extends IAxisMember> membersIteratorFrom(Object[] path, boolean reversed);

}
