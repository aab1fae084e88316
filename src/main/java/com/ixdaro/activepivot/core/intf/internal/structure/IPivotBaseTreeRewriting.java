package com.ixdaro.activepivot.core.intf.internal.structure;

/**
 * Tree rewriting interface for base elements.
 *
 * <p>Base elements must implement this interface to allow their {@link IActivePivotVersion
 * versions} to be rewritten on a schema update.
 *
 */
public interface IPivotBaseTreeRewriting<B extends IPivotBaseTreeRewriting<?>> {

    /**
     * Creates a rewritten copy of this element.
     *
     * <p>The {@link IPivotMultiVersionRewriteContext} instance allows to rewrite the required
     * references to other {@link IPivotBaseTreeRewriting} with {@link
     * IPivotMultiVersionRewriteContext#rewriteBase(IPivotBaseTreeRewriting)}.
     *
     * @param multiVersionContext the rewrite context
     * @return the rewritten copy
     */
    B rewriteBase(IPivotMultiVersionRewriteContext multiVersionContext);
}
