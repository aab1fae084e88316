/*
 * Answers the structure-update questions asked about a whole manager by looking up one update plan
 * per schema identifier and delegating to it. The map is fixed at construction and never modified
 * here; unknown schema identifiers are answered with a neutral value (false or an empty set)
 * instead of an error.
 */
package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.IManagerStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotActionVisitor;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

/** Default {@link IManagerStructureUpdatePlan} implementation */
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor
public class ManagerStructureUpdatePlan implements IManagerStructureUpdatePlan {

	/** Plans to apply, structured per schema. */
	Map<String, PivotSchemaStructureUpdatePlan> plans;

	@Override
	public boolean isEmpty() {
		// A manager with no schemas counts as empty, because allMatch over no elements is true.
		return plans.values().stream().allMatch(IPivotSchemaStructureUpdatePlan::isEmpty);
	}

	@Override
	public void accept(String pivotId, IUpdatePivotActionVisitor visitor) {
		// The pivot identifier goes to every schema plan, but each schema plan only visits actions
		// if it holds a regular or distributed plan for that pivot.
		plans.values().forEach(plan -> plan.accept(pivotId, visitor));
	}

	@Override
	public boolean requiresDataStreamUpdates(String schemaId) {
		final IPivotSchemaStructureUpdatePlan schemaPlan = plans.get(schemaId);
		if (schemaPlan == null) {
			return false;
		}
		// True when the schema selection must change or any non-distributed pivot plan adds a
		// hierarchy, dimension or partial provider.
		return schemaPlan.requiresDataFeedUpdate();
	}

	@Override
	public Set<String> dataCubesRequiringRestart(String schemaId) {
		final IPivotSchemaStructureUpdatePlan schemaPlan = plans.get(schemaId);
		if (schemaPlan == null) {
			return Collections.emptySet();
		}
		// Only non-distributed pivot plans are checked, so distributed pivot identifiers never
		// appear in this set.
		return schemaPlan.getDataCubesToRestart();
	}

	@Override
	public boolean onlyUpdatesProviders(String schemaId, String pivotId) {
		final PivotSchemaStructureUpdatePlan schemaPlan = plans.get(schemaId);
		if (schemaPlan == null) {
			return false;
		}
		// When no plan exists for the pivot, getPivotUpdatePlan creates and stores an empty one.
		// Such a plan answers true below, since it has no action that is not a partial provider
		// addition or removal.
		final PivotUpdatePlan plan = schemaPlan.getPivotUpdatePlan(pivotId);
		if (plan == null) {
			return false;
		}
		return plan.onlyUpdatesProviders();
	}
}
