package com.ixdaro.activepivot.core.intf.api.copper;

/**
 * Public API for a {@link CopperLevelValues}.
 */
public interface CopperLevelValues {

}
