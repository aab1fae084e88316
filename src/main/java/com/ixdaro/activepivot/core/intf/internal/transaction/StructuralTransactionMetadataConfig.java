package com.ixdaro.activepivot.core.intf.internal.transaction;

import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;

/**
 * A configuration to transform a standard transaction metadata into a structural ones.
 *
 * @param cubeInfo The information about the cube generating the structural transaction.
 * @param avoidInPlaceUpdate if true, we don't allow in-place metadata update.
 */
public record StructuralTransactionMetadataConfig(CubeInfo cubeInfo, boolean avoidInPlaceUpdate) {}
