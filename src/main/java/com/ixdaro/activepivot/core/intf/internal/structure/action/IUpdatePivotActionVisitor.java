package com.ixdaro.activepivot.core.intf.internal.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.UnsupportedCubeAlterationOperation;

/**
 * Visitor for a {@link IUpdatePivotAction pivot action}.
 *
 */
public interface IUpdatePivotActionVisitor {

	/**
	 * Visits a {@link IUpdateMeasuresAndProceduresAction measure update action}.
	 *
	 * @param action The {@link IUpdateMeasuresAndProceduresAction} to visit.
	 */
	void visit(IUpdateMeasuresAndProceduresAction action);

	/**
	 * Visits a {@link IUpdateClusterDefinitionAction cluster definition update action}.
	 *
	 * @param action The {@link IUpdateClusterDefinitionAction} to visit.
	 */
	void visit(IUpdateClusterDefinitionAction action);

	/**
	 * Visits a {@link IAddHierarchyAction add hierarchy action}.
	 *
	 * @param action The {@link IAddHierarchyAction} to visit.
	 */
	void visit(IAddHierarchyAction action);

	/**
	 * Visits a {@link IAddDimensionAction add dimension action}.
	 *
	 * @param action The {@link IAddDimensionAction} to visit.
	 */
	void visit(IAddDimensionAction action);

	/**
	 * Visits a {@link IAddPartialProviderAction add partial provider action}.
	 *
	 * @param action the {@link IAddPartialProviderAction} to visit.
	 */
	void visit(IAddPartialProviderAction action);

	/**
	 * Visits a {@link IRemovePartialProviderAction remove partial provider action}.
	 *
	 * @param action the {@link IRemovePartialProviderAction} to visit.
	 */
	void visit(IRemovePartialProviderAction action);

	/**
	 * Visits a {@link IUnsupportedCubeAlterationAction unsupported action}.
	 *
	 * @param action The {@link IUnsupportedCubeAlterationAction} to visit.
	 */
	default void visit(IUnsupportedCubeAlterationAction action) {
		// Visiting an unsupported action always fails, so a plan holding one can never be applied
		// by a visitor that keeps this default. The action's own exception becomes the cause, so
		// its specific reason still shows under this generic message. Callers can detect this
		// ahead of time with hasUnsupportedCubeAlterationAction on the plan.
		throw new UnsupportedCubeAlterationOperation("Unsupported change on a cube", action.getException());
	}

	/**
	 * Visits a {@link IUpdateHierarchyMetaDataAction update meta-data action}.
	 *
	 * @param action The {@link IUpdateHierarchyMetaDataAction} to visit.
	 */
	void visit(IUpdateHierarchyMetaDataAction action);

}
