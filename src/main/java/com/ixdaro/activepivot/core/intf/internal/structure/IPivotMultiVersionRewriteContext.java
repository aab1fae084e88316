package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;
import com.ixdaro.tech.mvcc.internal.structure.impl.VersionRewriteContext;

/**
 * Context holding objects that are needed to rewrite multi-version structures.
 *
 */
public interface IPivotMultiVersionRewriteContext {

  /** Returns the context to use during the rewriting. */
  BaseRewriteContext getBaseRewriteContext();

  /** Returns the context to use during the rewriting. */
  VersionRewriteContext getVersionRewriteContext();

  /**
   * Returns the rewrite base of a base element going through the main {@link BaseRewriteContext}
   * instance. Rewrites the element if it was not already performed on the current rewriting
   * context.
   *
   * @return the rewritten base
   */
  <B extends IPivotBaseTreeRewriting<B>> B rewriteBase(B base);

  /**
   * Returns the rewritten version of a base element that has been previously rewritten on the
   * context.
   *
   * @return the rewritten version
   */
  <B> B getRewrittenBase(B base);

  /**
   * Returns the rewritten version of a version element that has been previously rewritten on the
   * context.
   *
   * @return the rewritten version
   */
  <V extends IVersionTreeRewriting> V getRewrittenVersion(V version);

  /**
   * Returns the {@link IActivePivotDescription PIVOT DESCRIPTION} to use for the pivot
   * currently processed.
   *
   * @return the new description to use
   */
  IActivePivotDescription getNewActivePivotDescription();
}
