package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.tech.mvcc.internal.IMultiVersion;

/**
 * A {@link IMultiVersion} on which multi-version tree rewriting can occur.
 *
 */
public interface IPivotMultiVersionTreeRewriting extends IMultiVersion {

    /**
     * Requires the multi-version to rewrite within the new tree using the given context.
     *
     * @param context The {@link IPivotMultiVersionRewriteContext} to use
     */
    void rewriteMultiVersion(IPivotMultiVersionRewriteContext context);

}
