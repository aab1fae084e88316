package com.ixdaro.activepivot.core.intf.internal.structure.action;

/**
 * Action of a {@link IPivotStructureUpdatePlan plan} to update a pivot instance.
 *
 *
 */
public interface IUpdatePivotAction extends IUpdatePivotSchemaAction {

    /**
     * Accepts the given visitor.
     *
     * @param visitor The visitor to accept.
     */
    void accept(IUpdatePivotActionVisitor visitor);

    /**
     * @return The ID of the pivot whose structure will be updated.
     */
    String getPivotId();

    /**
     * Checks whether this update requires restarting the distribution of the pivot
     * or creating a new one.
     *
     * @return <code>true</code> if the pivot distribution must restart, <code>false</code> otherwise
     */
    boolean requireDistributionRestart();

}
