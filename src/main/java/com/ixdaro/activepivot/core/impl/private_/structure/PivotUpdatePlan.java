package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.private_.structure.action.AddPartialProviderAction;
import com.ixdaro.activepivot.core.impl.private_.structure.action.RemovePartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddDimensionAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddHierarchyAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IAddPartialProviderAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUnsupportedCubeAlterationAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * {@link IPivotStructureUpdatePlan} implementation that accumulates all actions to perform in a {@link List} while
 * identifying unsupported actions.
 *
 * <p>This class takes care of not accumulating useless actions as the same action can be triggered several times.
 * An action already implied by an accumulated one is ignored as it means nothing new to be done.
 *
 * @see #addAction(IUpdatePivotAction)
 */
@NoArgsConstructor(access = AccessLevel.PACKAGE)
public class PivotUpdatePlan implements IPivotStructureUpdatePlan {

	/** Linked list to guarantee iteration order. */
	private final List<IUpdatePivotAction> accumulatedActions = new LinkedList<>();

	/**
	 * Package-level flag; when set, the mixing check in the schema plan is skipped for this pivot.
	 */
	@Setter(AccessLevel.PACKAGE)
	@Getter(AccessLevel.PACKAGE)
	private boolean isNew = false;

	@Override
	public void addAction(IUpdatePivotAction newAction) {
		// If an accumulated action implies the new one, the plan stays as it is, so adding a
		// duplicate does nothing.
		for (IUpdatePivotAction action : accumulatedActions) {
			// When an action that implies the new action has been accumulated we can immediately return as
			// the accumulated action will update the pivot as well as the new action.
			if (action.implies(newAction)) {
				return;
			}
		}
		// When the new action implies another action, that action can be removed from the plan.
		accumulatedActions.removeIf(newAction::implies);
		// Accumulate the new action.
		accumulatedActions.add(newAction);
	}

	@Override
	public void accept(IUpdatePivotActionVisitor visitor) {
		accumulatedActions.forEach(action -> action.accept(visitor));
	}

	@Override
	public boolean isEmpty() {
		return accumulatedActions.isEmpty();
	}

	@Override
	public Optional<IUnsupportedCubeAlterationAction> hasUnsupportedCubeAlterationAction() {
		// Returns any accumulated action that is itself an unsupported alteration; if there are
		// several, which one is unspecified.
		return StreamUtil.filter(accumulatedActions.stream(), IUnsupportedCubeAlterationAction.class).findAny();
	}

	@Override
	public boolean requiresDataFeedUpdate() {
		// Adding a hierarchy, a dimension or a partial provider needs a data feed update; other
		// actions do not.
		final Predicate<IUpdatePivotAction> addHierarchyPredicate = IAddHierarchyAction.class::isInstance;
		final Predicate<IUpdatePivotAction> addDimensionPredicate = IAddDimensionAction.class::isInstance;
		final Predicate<IUpdatePivotAction> addProviderPredicate = IAddPartialProviderAction.class::isInstance;
		return accumulatedActions
				.stream()
				.anyMatch(addHierarchyPredicate.or(addDimensionPredicate).or(addProviderPredicate));
	}

	@Override
	public boolean requireDistributionRestart() {
		// One action that needs a restart is enough to restart the whole pivot.
		return accumulatedActions.stream().anyMatch(IUpdatePivotAction::requireDistributionRestart);
	}

	@Override
	public boolean onlyUpdatesProviders() {
		// Tests the concrete classes, not the interfaces, so other implementations of the provider
		// actions count as other updates. An empty plan answers true.
		return accumulatedActions
				.stream()
				.allMatch(
						action ->
								action instanceof AddPartialProviderAction
										|| action instanceof RemovePartialProviderAction);
	}
}
