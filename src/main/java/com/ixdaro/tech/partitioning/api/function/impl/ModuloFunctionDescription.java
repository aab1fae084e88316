package com.ixdaro.tech.partitioning.api.function.impl;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.impl.PartitioningUtil;

import java.util.Collection;

import lombok.EqualsAndHashCode;

/**
 * A modulo function used to create a partitioning column. This function converts every
 * integer into its remainder {@code % modulo}.
 */
@EqualsAndHashCode
public final class ModuloFunctionDescription implements IPartitioningFunctionDescription {

	public static final String FUNCTION_NAME = "modulo";
	/**
	 * Always at least 2 once constructed, because validate runs first in the constructor.
	 */
	private final int modulo;

	public ModuloFunctionDescription(int modulo) {
		// Validates before assigning, so an instance with a modulo below 2 is never created.
		validate(modulo);
		this.modulo = modulo;
	}


	/**
	 * Returns nothing if the modulo is valid, throws an error else.
	 *
	 * @throws IllegalArgumentException if the function can not be used as an actual partitioning function.
	 */
	public static void validate(final int modulo) throws IllegalArgumentException {
		// A modulo of 1 or less is rejected, including 0 and negative values. A modulo of 1 would
		// send every value to one partition, and 0 would divide by zero.
		if (modulo < 2) {
			throw new IllegalArgumentException("You are not allowed to create a modulo " + modulo + " function.");
		}
	}

	@Override
	public IntIntFunction toFunction() {
		return PartitioningUtil.createModuloFunction(modulo);
	}

	@Override
	public String toHumanString(final Collection<String> fieldNames) {
		// For example, modulo 4 on field "id" renders as "modulo4(id)".
		return this + "(" + String.join(", ", fieldNames) + ")";
	}

	@Override
	public String toString() {
		// The number follows the name with no separator. For example, modulo 8 renders as
		// "modulo8". Lombok equality still compares the modulo field.
		return FUNCTION_NAME + modulo;
	}

}
