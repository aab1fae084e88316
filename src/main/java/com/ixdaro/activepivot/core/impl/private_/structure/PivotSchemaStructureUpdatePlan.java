package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.private_.structure.action.PartialProviderActionMixingChecker;
import com.ixdaro.activepivot.core.impl.private_.structure.action.UnsupportedCubeAlterationAction;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.UnsupportedCubeAlterationOperation;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUnsupportedCubeAlterationAction;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdateSchemaSelectionAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.ToString;

/** Default {@link IPivotSchemaStructureUpdatePlan} implementation. */
@ToString
public class PivotSchemaStructureUpdatePlan implements IPivotSchemaStructureUpdatePlan {

	/** Plans to apply for the pivots of the schema */
	private final Map<String, PivotUpdatePlan> pivotUpdatePlans = new HashMap<>();

	/**
	 * Plans to apply for the distributed pivots of the schema.
	 *
	 * <p>It is kept separately from {@link #pivotUpdatePlans}.
	 */
	private final Map<String, PivotUpdatePlan> distPivotUpdatePlans = new HashMap<>();

	/** If the schema selection needs to be updated */
	private boolean updateSchemaSelection;

	/**
	 * Returns the target {@link PivotUpdatePlan} to update a given pivot. Creates it if it does not exist
	 * yet.
	 *
	 * @param pivotId The identifier of the pivot to update.
	 * @return The {@link PivotUpdatePlan} to use.
	 */
	public PivotUpdatePlan getPivotUpdatePlan(final String pivotId) {
		// Creating on lookup means callers never receive null, but merely asking adds an empty
		// plan to the map.
		return pivotUpdatePlans.computeIfAbsent(pivotId, x -> new PivotUpdatePlan());
	}

	/**
	 * Returns the target {@link PivotUpdatePlan} to update a given distributed pivot. Creates it if it does not
	 * exist yet.
	 *
	 * @param distributedPivotId The identifier of the distributed pivot to update.
	 * @return The {@link PivotUpdatePlan} to use.
	 */
	public PivotUpdatePlan getDistPivotUpdatePlan(final String distributedPivotId) {
		return distPivotUpdatePlans.computeIfAbsent(distributedPivotId, x -> new PivotUpdatePlan());
	}

	@Override
	public void addAction(IUpdateSchemaSelectionAction action) {
		// Only a flag is kept, so adding several selection actions has the same effect as adding
		// one.
		updateSchemaSelection = true;
		// The action itself is not stored, only the fact that the selection must be updated.
	}

	@Override
	public void accept(String pivotId, IUpdatePivotActionVisitor visitor) {
		// Regular pivots are checked first; if an id is in both maps, only the regular plan is
		// visited.
		if (pivotUpdatePlans.containsKey(pivotId)) {
			pivotUpdatePlans.get(pivotId).accept(visitor);
		} else if (distPivotUpdatePlans.containsKey(pivotId)) {
			distPivotUpdatePlans.get(pivotId).accept(visitor);
		}
	}

	@Override
	public boolean isEmpty() {
		// Empty plans left by lookups do not make the schema plan non-empty.
		return !updateSchemaSelection
				&& Stream
						.concat(pivotUpdatePlans.values().stream(), distPivotUpdatePlans.values().stream())
						.allMatch(PivotUpdatePlan::isEmpty);
	}

	@Override
	public Set<String> getDataCubesToRestart() {
		// Only regular pivots are looked at; distributed pivot plans never add cubes to restart.
		return pivotUpdatePlans
				.entrySet()
				.stream()
				.filter(entry -> entry.getValue().requireDistributionRestart())
				.map(Map.Entry::getKey)
				.collect(Collectors.toSet());
	}

	@Override
	public Optional<IUnsupportedCubeAlterationAction> isPlanFullySupported() {
		// Per pivot, an explicit unsupported action wins and the mixing check runs only when there
		// is none. findAny means that with several faulty pivots, which one is reported is not
		// fixed.
		return pivotUpdatePlans
				.entrySet()
				.stream()
				.map(
						entry ->
								entry
										.getValue()
										.hasUnsupportedCubeAlterationAction()
										.or(() -> hasUnsupportedCombinationOfActions(entry.getKey(), entry.getValue())))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.findAny();
	}

	/**
	 * Turns a mixing-check exception into an unsupported action tagged with the pivot id and the
	 * exception message.
	 */
	private Optional<IUnsupportedCubeAlterationAction> hasUnsupportedCombinationOfActions(
			String pivotId, PivotUpdatePlan plan) {
		// A new pivot is not checked for mixed provider actions.
		if (plan.isNew()) {
			return Optional.empty();
		}
		try {
			plan.accept(new PartialProviderActionMixingChecker());
		} catch (UnsupportedCubeAlterationOperation unsupportedOperation) {
			return Optional.of(new UnsupportedCubeAlterationAction(pivotId, unsupportedOperation.getMessage()));
		}
		return Optional.empty();
	}

	@Override
	public boolean requiresDataFeedUpdate() {
		// Distributed pivot plans are not consulted for data feed updates.
		return updateSchemaSelection
				|| pivotUpdatePlans.values().stream().anyMatch(PivotUpdatePlan::requiresDataFeedUpdate);
	}
}
