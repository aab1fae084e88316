package com.ixdaro.activepivot.core.intf.internal.structure.action;

/**
 * Action of a {@link IPivotSchemaStructureUpdatePlan plan} to update a pivot schema.
 *
 *
 */
public interface IUpdatePivotSchemaAction {

    /**
     * An {@link IUpdatePivotSchemaAction update} "action" is like a push on a big wheel "containing" all possible changes.
     * An action can thus completely push another action if the former is included in the latter.
     *
     * @param other Another {@link IUpdatePivotSchemaAction}.
     * @return True if this action implies the given action.
     */
    boolean implies(final IUpdatePivotSchemaAction other);

}
