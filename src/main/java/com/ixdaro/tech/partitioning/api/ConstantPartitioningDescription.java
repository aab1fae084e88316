package com.ixdaro.tech.partitioning.api;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.impl.ConstantFunctionDescription;

import java.util.Collections;
import java.util.List;

/**
 * The partitioning that puts every record in the same partition.
 */
public final class ConstantPartitioningDescription implements IPartitioningDescription {

	/** The only instance. */
	public static final ConstantPartitioningDescription INSTANCE = new ConstantPartitioningDescription();

	/**
	 * equals is inherited from Object, so comparisons depend on every use going through INSTANCE.
	 */
	private ConstantPartitioningDescription() {
	}

	@Override
	public List<String> getPartitioningFields() {
		return Collections.emptyList();
	}

	@Override
	public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		return Collections.emptyList();
	}

	@Override
	public boolean isUsedForPartitioning(final String fieldName) {
		return false;
	}

	@Override
	public String toHumanString() {
		// The default would join zero fields into an empty string, so the constant function's name
		// is printed instead.
		return ConstantFunctionDescription.FUNCTION_NAME;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

}
