package com.ixdaro.activepivot.core.intf.api.contextvalues;

import com.ixdaro.activepivot.core.intf.api.IIntersectable;

import jakarta.annotation.Nullable;

/**
 * Miscellaneous user settings controlling the local query execution.
 * <p>
 * For more domain-specific settings please use other various {@link IContextValue}.
 */
public interface IQueryExecution extends IContextValue, IIntersectable<IQueryExecution> {

  /**
   * Returns whether the range sharing optimization was enabled on the context.
   * <ul>
   * <li>{@code null} means the optimization should be enabled if required</li>
   * <li>{@code true} means the optimization should be enabled even if it may induce throwaway, or
   * raise OOM, it will be disabled if required</li>
   * <li>{@code false} means the optimization will not be applied unless required</li>
   * </ul>
   *
   * @return whether the range sharing optimization was enabled on the context
   */
  @Nullable
  Boolean isRangeSharingEnabled();

  /**
   * (Re)enables (or not) the range sharing optimization on the context.
   *
   * @param isRangeSharingEnabled See {@link #isRangeSharingEnabled}.
   */
  void enableRangeSharing(@Nullable Boolean isRangeSharingEnabled);

  /**
   * Returns if we bypass the non-jit query providers. Thus, evaluation is performed based on
   * bitmap aggregation.
   *
   * @return true if we bypass the non-jit providers, false otherwise.
   */
  boolean shouldBypassNonJitProviders();

  /**
   * @return Whether the non-jit providers are skipped or not
   */
  @Nullable
  Boolean skipNonJitProviders();

  /**
   * @return Whether MDXSets selecting large number of members (LevelMembers, Memberset,
   * FILTER...) will be optimised. Activating this feature may skip some tuple-based optimization
   * on the target MDXSet
   */
  @Nullable
  Boolean isLargeMdxSetOptimizationEnabled();

  /**
   * The return type is narrowed so that copies keep the IQueryExecution type, as IIntersectable
   * needs.
   */
  @Override
  IQueryExecution clone();

}
