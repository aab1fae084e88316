package com.ixdaro.activepivot.core.intf.api.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.tech.core.api.util.IClone;

/**
 * A member of a hierarchy for a given cube.
 *
 */
public interface IMember extends IOlapElement, IClone<IMember> {

  /**
   * Access information related to the hierarchy containing this member in a cube
   *
   * @return information related to the hierarchy of this member in a cube
   */
  IHierarchyInfo getHierarchyInfo();

  /**
   * Access information related to the level of this member in a cube
   *
   * @return information related to the level of this member in a cube
   */
  ILevelInfo getLevelInfo();

}
