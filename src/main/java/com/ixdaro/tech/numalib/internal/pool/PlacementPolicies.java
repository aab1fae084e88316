/*
 * Chooses one NUMA placement policy for the process when this enum is first initialised, reading
 * the NUMA policy property and defaulting to "placed".
 */
package com.ixdaro.tech.numalib.internal.pool;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.security.InvalidParameterException;

public enum PlacementPolicies {
  FREE,
  PLACED;

  public static PlacementPolicies SELECTED_POLICY;

  static {
    final String placementPolicy = PropertyRegistry.getString(IxdaRoProperty.NUMA_POLICY_PROPERTY, "placed");

    if(placementPolicy.equals("free")) {
      SELECTED_POLICY = FREE;
    } else if(placementPolicy.equals("placed")) {
      SELECTED_POLICY = PLACED;
    } else {
      // Any other value, including a different letter case, makes the static initialiser throw, so
      // the first use of this enum fails.
      throw new InvalidParameterException(IxdaRoProperty.NUMA_POLICY_PROPERTY + " should either be 'free' or 'placed'");
    }
  }
}
