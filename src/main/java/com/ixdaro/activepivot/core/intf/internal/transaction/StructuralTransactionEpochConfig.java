package com.ixdaro.activepivot.core.intf.internal.transaction;

import java.util.function.LongUnaryOperator;

/**
 * A configuration to transform a standard transaction metadata into a structural ones.
 *
 * @param epochMapper Function used to transform a standard epoch into a structural one.
 * @param avoidInPlaceUpdate if true, we don't allow in-place metadata update.
 */
public record StructuralTransactionEpochConfig(
		LongUnaryOperator epochMapper, boolean avoidInPlaceUpdate) {}
