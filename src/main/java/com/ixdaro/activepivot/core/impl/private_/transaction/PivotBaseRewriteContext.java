/*
 * Rewrites a pivot base through the inherited updateBase, which hands the current base to a
 * callback that delegates to the base's own rewriteBase.
 */
package com.ixdaro.activepivot.core.impl.private_.transaction;

import com.ixdaro.activepivot.core.intf.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

import lombok.RequiredArgsConstructor;

/** Rewrite context for pivot bases. */
@RequiredArgsConstructor
public final class PivotBaseRewriteContext extends BaseRewriteContext {
  public <B extends IPivotBaseTreeRewriting<B>> B rewriteBase(
      final B previousBase, final IPivotMultiVersionRewriteContext mvContext) {
    return updateBase(
        previousBase,
        currentBase -> {
          // Reference comparison: a current base other than the previousBase passed in means it
          // was already replaced, so the method throws instead of rewriting it a second time.
          if (previousBase != currentBase) {
            throw new IllegalStateException(
                "The base was rewritten several times. There might be an issue: " + previousBase);
          }
          return currentBase.rewriteBase(mvContext);
        });
  }
}
