/*
 * Staged builder interfaces: setting a custom partitioning returns the stage that takes a NUMA
 * node selector, which yields the caller's result type R.
 */
package com.ixdaro.database.internal.query;

import com.ixdaro.tech.partitioning.internal.INumaNodeSelector;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

public final class InternalListQueryBuilders {

  private InternalListQueryBuilders() {}

  public interface IBuilderSettingPartitioning<R> {

    IListQueryBuilderWithPartitioning<R> withCustomPartitioning(
        IPartitioning partitioning);
  }

  public interface IListQueryBuilderWithPartitioning<R> {

    R withCustomNumaNodeSelector(INumaNodeSelector numaNodeSelector);

    /**
     * Auto means the identity selector, the same default that InternalListQuery uses.
     */
    default R withAutoNumaNodeSelector() {
      return this.withCustomNumaNodeSelector(INumaNodeSelector.identity());
    }
  }
}
