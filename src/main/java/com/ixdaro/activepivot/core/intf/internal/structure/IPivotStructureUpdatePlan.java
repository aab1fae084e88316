package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.action.IUnsupportedCubeAlterationAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;

import java.util.Optional;

/**
 * Plan to update a {@link IWritablePivotStructure pivot structure}.
 *
 *
 */
public interface IPivotStructureUpdatePlan {

	/**
	 * Add an action to the plan.
	 *
	 * @param action The action to add.
	 */
	void addAction(IUpdatePivotAction action);

	/**
	 * Executes a visitor on the actions of this plan.
	 *
	 * @param visitor Visitor to execute on all actions of this plan.
	 */
	void accept(IUpdatePivotActionVisitor visitor);

	/**
	 * Checks if this plan is empty.
	 *
	 * @return Whether this plan is empty.
	 */
	boolean isEmpty();

	/**
	 * Checks if this plan contains {@link IUnsupportedCubeAlterationAction unsupported} cube alteration actions.
	 *
	 * @return The {@link IUnsupportedCubeAlterationAction} in this plan, or {@link Optional#empty()} if this plan does not contain any.
	 */
	Optional<IUnsupportedCubeAlterationAction> hasUnsupportedCubeAlterationAction();

	/**
	 * Checks if this plan requires an update of the data feed.
	 *
	 * @return Whether this plan requires an update of the data feed.
	 */
	boolean requiresDataFeedUpdate();

	/**
	 * Checks whether this update plan changes the distribution of the pivot.
	 *
	 * @return <code>true</code> if the pivot distribution changes, <code>false</code> otherwise
	 */
	boolean requireDistributionRestart();

	/**
	 * Checks whether this update plan only updates some providers.
	 *
	 * @return <code>true</code> if the plan only includes providers update (and no other update such as adding a measure), <code>false</code> otherwise
	 */
	boolean onlyUpdatesProviders();

}
