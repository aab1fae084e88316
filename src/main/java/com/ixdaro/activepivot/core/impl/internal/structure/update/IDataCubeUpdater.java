package com.ixdaro.activepivot.core.impl.internal.structure.update;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;

/**
 * A command that updates an existing {@link com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot}
 */
public interface IDataCubeUpdater {

  /**
   * Update a {@link IMultiVersionActivePivot}.
   *
   * @param cube the cube to update
   */
  void update(IMultiVersionActivePivot cube);
}
