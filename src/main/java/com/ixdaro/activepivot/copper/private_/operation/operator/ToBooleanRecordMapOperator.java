/*
 * Wraps a serializable predicate over an array reader into a copper operator that yields one
 * boolean per record. The inherited toFunction builds a ToBooleanRecordMapFunction from the
 * predicate on its first call and keeps returning that same instance, so the predicate is expected
 * to give the same answer for the same input.
 */
package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.ToBooleanRecordMapFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.function.SerializablePredicate;

import java.util.Collection;
import java.util.Set;

/**
 * A Copper Operator that maps multiple field to a boolean.
 */
public final class ToBooleanRecordMapOperator extends ACopperOperator {

    /**
     * Passed unchanged to the function built in toFunctionIfNeeded; the operator itself never
     * calls it.
     */
    private final SerializablePredicate<IArrayReader> predicate;

    /**
     * Constructor
     * @param mappingFunction the boolean mapping function. Must be deterministic.
     */
    public ToBooleanRecordMapOperator(SerializablePredicate<IArrayReader> mappingFunction) {
        this.predicate = mappingFunction;
    }

    @Override
    public Collection<HierarchyIdentifier> getHierarchyDependencies() {
        // Empty immutable set: the operator declares no hierarchy that must exist in the cube.
        return Set.of();
    }

    /**
     * Nothing to check here, so validation never throws.
     */
    @Override
    public void validate(IInternalCopperContext context) {
    }

    @Override
    protected ICopperFunction toFunctionIfNeeded(IInternalCopperContext context) {
        return new ToBooleanRecordMapFunction(predicate);
    }

    @Override
    public String name() {
        // Overrides the name derived from the class, which would otherwise be tobooleanrecordmap.
        return "mapToBoolean";
    }
}
