/*
 * Wraps a predicate over a single operand value into a copper operator. The first toFunction call
 * creates a ToBooleanUnaryFunction that holds the predicate, and later calls return that cached
 * instance.
 */
package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.function.SerializablePredicate;

import java.util.Collection;
import java.util.Set;

/**
 * A Copper Operator that maps a single field to a boolean.
 */
public final class ToBooleanUnaryOperator extends ACopperOperator {

	private final SerializablePredicate<IArrayReader> predicate;

	/**
	 * Constructor
	 * @param mappingFunction the boolean mapping function. Must be deterministic.
	 */
	public ToBooleanUnaryOperator(SerializablePredicate<IArrayReader> mappingFunction) {
		this.predicate = mappingFunction;
	}

	@Override
	public Collection<HierarchyIdentifier> getHierarchyDependencies() {
		// No hierarchy dependency, because the function built here reads only the operand value.
		return Set.of();
	}

	@Override
	public void validate(IInternalCopperContext context) {
	}

	@Override
	protected ICopperFunction toFunctionIfNeeded(IInternalCopperContext context) {
		return new ToBooleanUnaryFunction(predicate);
	}

	@Override
	public String name() {
		// Same name as the record variant; the name derived from the class would be
		// tobooleanunary.
		return "mapToBoolean";
	}
}
