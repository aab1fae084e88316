package com.ixdaro.tech.partitioning.api;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Describes how the records of a store are split into partitions, from field names.
 */
public interface IPartitioningDescription {

	/** @return the fields the partitioning uses. */
	List<String> getPartitioningFields();

	/** @return the function applied to each partitioning field, in the same order. */
	List<IPartitioningFunctionDescription> getPartitioningFunctions();

	/**
	 * @param fieldName the name of a field
	 * @return whether the partitioning splits the records on the field
	 */
	boolean isUsedForPartitioning(String fieldName);

	/**
	 * The partitioning of each field, joined with " | ", for example "value(id) | modulo4(desk)".
	 *
	 * @return a human readable description
	 */
	default String toHumanString() {
		final List<String> fields = getPartitioningFields();
		final List<IPartitioningFunctionDescription> functions = getPartitioningFunctions();
		// Field i is paired with function i. Fewer functions than fields makes get throw an
		// IndexOutOfBoundsException. With no fields, the result is the empty string.
		return IntStream.range(0, fields.size())
				.mapToObj(i -> functions.get(i).toHumanString(fields.get(i)))
				.collect(Collectors.joining(" | "));
	}

}
