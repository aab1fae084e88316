package com.ixdaro.tech.partitioning.internal.description;

import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription;
import com.ixdaro.tech.partitioning.internal.IPartitioningFormat;
import com.ixdaro.tech.partitioning.internal.impl.MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;

import java.util.Arrays;

/**
 * Creates the runtime partitioning objects from their descriptions.
 */
public final class PartitioningCreator {

	private PartitioningCreator() {
		// Static helpers only.
	}

	/**
	 * Creates the modulo function of several fields from its description.
	 *
	 * @param description the description
	 * @param format gives the index of each field
	 * @return the function, over the sorted indexes of its fields
	 */
	public static MultipleFieldsModuloFunction toMultipleFieldsModuloFunction(
			final MultipleFieldsModuloFunctionDescription description,
			final IPartitioningFormat format) {
		// A name unknown to the format maps to -1, and that value is passed on as is.
		final int[] fields = description.getFields().stream().mapToInt(format::getRecordFieldIndex).toArray();
		// The fields of the function are kept in a deterministic order.
		Arrays.sort(fields);
		// For example, fields "b" and "a" at indexes 5 and 2 give {2, 5}, so listing the same
		// fields in another order gives the same function fields.
		return new MultipleFieldsModuloFunction(fields, PartitioningUtil.createModuloFunction(description.getCardinality()));
	}

}
