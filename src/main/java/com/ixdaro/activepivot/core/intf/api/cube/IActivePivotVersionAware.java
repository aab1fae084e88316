package com.ixdaro.activepivot.core.intf.api.cube;

import com.ixdaro.tech.mvcc.api.IHeadInfo;

import java.util.Map;

/**
 * Interface for objects that are aware of a specific {@link IActivePivotVersion}. In particular,
 * headables can contain a reference to their latest pool version and to the epoch id they
 * correspond to. The help identify the exact state of the database from which they have been
 * generated.
 */
public interface IActivePivotVersionAware {

  /**
   * @return related {@link IActivePivotVersion}
   */
  IActivePivotVersion getActivePivotVersion();

  /**
   * Return the related headables.
   */
  Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads();

  /**
   * Sets the heads for the pivot.
   *
   * @param headName the name of the head
   */
  void setHeads(String headName, Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads);

}
