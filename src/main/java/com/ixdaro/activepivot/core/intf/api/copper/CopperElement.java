package com.ixdaro.activepivot.core.intf.api.copper;

/**
 * Interface for copper elements.
 */
public interface CopperElement {
}
