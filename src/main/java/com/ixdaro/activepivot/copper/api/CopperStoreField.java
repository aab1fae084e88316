package com.ixdaro.activepivot.copper.api;

/**
 * A field of a store joined to the cube.
 */
public interface CopperStoreField {
}
