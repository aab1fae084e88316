package com.ixdaro.activepivot.core.intf.api.copper;

/**
 * Public API for a {@link ICopperContext}.
 */
public interface ICopperContext {

}
