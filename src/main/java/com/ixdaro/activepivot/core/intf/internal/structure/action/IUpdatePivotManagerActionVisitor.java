package com.ixdaro.activepivot.core.intf.internal.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaStructureUpdatePlan;

/**
 * Visitor for a {@link IPivotManagerStructureUpdatePlan}.
 *
 *
 */
public interface IUpdatePivotManagerActionVisitor {

    /**
     * Visit the given {@link IPivotSchemaStructureUpdatePlan schema update plan}.
     *
     * @param schemaId   The ID of the schema.
     * @param schemaPlan The {@link IPivotSchemaStructureUpdatePlan schema update plan}.
     */
    void visit(final String schemaId, final IPivotSchemaStructureUpdatePlan schemaPlan);

}
