package com.ixdaro.activepivot.core.intf.internal.copper;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;

/**
 * Helps the {@link IInternalCopperContext} retrieve existing measures and levels of a cube.
 */
public interface ICubeHelper {

  /**
   * Retrieve an existing {@link IMeasureMemberDescription}.<br>
   *
   * @param measureNameInDescription any measure name currently used by an existing {@link
   *     IMeasureMemberDescription}.
   * @return The existing {@link IMeasureMemberDescription}.
   */
  IMeasureMemberDescription retrieveExistingMeasureByName(String measureNameInDescription);

  /**
   * Resolves a level identifier to its dimension, hierarchy and level descriptions together with
   * the level's output type.
   */
  LevelInformation getLevelInformation(LevelIdentifier levelIdentifier);
}
