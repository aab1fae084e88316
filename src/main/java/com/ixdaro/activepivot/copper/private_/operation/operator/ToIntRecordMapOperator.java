/*
 * Adapts a serializable function from an array reader to an int into a copper operator. The first
 * call to the inherited toFunction creates a ToIntRecordMapFunction around the mapping. Every
 * later call returns that cached instance and ignores its operands and suggested output type.
 */
package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.ToIntRecordMapFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.function.SerializableToIntFunction;

import java.util.Collection;
import java.util.Set;

/**
 * Operator that creates a {@link ToIntRecordMapFunction} from a {@link SerializableToIntFunction}.
 */
public final class ToIntRecordMapOperator extends ACopperOperator {

    /**
     * Kept only to build the function; never applied by the operator.
     */
    protected final SerializableToIntFunction<IArrayReader> mappingFunction;

    /**
     * Constructor.
     * @param mappingFunction the mapping {@link SerializableToIntFunction} to apply. Must be deterministic.
     */
    public ToIntRecordMapOperator(SerializableToIntFunction<IArrayReader> mappingFunction) {
        this.mappingFunction = mappingFunction;
    }

    @Override
    public Collection<HierarchyIdentifier> getHierarchyDependencies() {
        // Empty immutable set: no hierarchy must be present.
        return Set.of();
    }

    @Override
    public void validate(IInternalCopperContext context) {
    }

    @Override
    public ICopperFunction toFunctionIfNeeded(IInternalCopperContext context) {
        return new ToIntRecordMapFunction(mappingFunction);
    }

    @Override
    public String name() {
        return "mapToInt";
    }

}
