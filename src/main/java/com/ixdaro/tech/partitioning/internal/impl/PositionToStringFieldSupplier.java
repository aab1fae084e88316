package com.ixdaro.tech.partitioning.internal.impl;

import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;

/**
 * Names each field by its index, for partitionings printed without their record format.
 */
public final class PositionToStringFieldSupplier implements IFieldNameSupplier {

	/** The only instance. */
	public static final PositionToStringFieldSupplier INSTANCE = new PositionToStringFieldSupplier();

	private PositionToStringFieldSupplier() {
	}

	@Override
	public String apply(final int fieldIndex) {
		// Field 3 prints as "3", so names are positions and never come from a record format.
		return Integer.toString(fieldIndex);
	}

}
