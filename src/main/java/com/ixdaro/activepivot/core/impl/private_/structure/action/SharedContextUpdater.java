/*
 * Replaces the shared context values of a pivot's context through the base rewrite context. A null
 * value list leaves the context untouched. Otherwise the new context starts from a copy spawned
 * without shared values, and each listed value is then set on it. The old shared values are
 * dropped, not merged.
 */
package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.description.IContextValuesDescription;
import com.ixdaro.activepivot.core.intf.internal.context.IActivePivotContext;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

public final class SharedContextUpdater {

  public void updateSharedContext(
      final MultiVersionActivePivot multiVersionActivePivot,
      final BaseRewriteContext baseRewriteContext,
      final IContextValuesDescription sharedContexts) {
    // If there is no context value added to the shared context, do nothing
    if (sharedContexts.getValues() == null) {
      // Only null skips the update; an empty, non-null list still produces a context with no
      // shared values.
      return;
    }

    final IActivePivotContext previousBase = multiVersionActivePivot.getBase().getContext();
    // The lambda gets the current rewritten state of this base, so it builds on edits already made
    // in the same rewrite.
    baseRewriteContext.updateBase(
        previousBase,
        currentBase -> {
          // Spawn new context without shared context
          final IActivePivotContext newContext = currentBase.spawnWithoutSharedContext();
          // Set new shared context
          for (final IContextValue value : sharedContexts.getValues()) {
            newContext.setShared(value.getContextInterface(), value);
          }
          return newContext;
        });
  }
}
