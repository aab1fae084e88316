package com.ixdaro.tech.partitioning.internal;

import java.util.function.IntFunction;

/**
 * Gives the name of a field from its index, to print a partitioning.
 */
@FunctionalInterface
public interface IFieldNameSupplier extends IntFunction<String> {

	/**
	 * @param fieldIndex the index of the field
	 * @return the name of the field
	 */
	@Override
	String apply(int fieldIndex);

}
