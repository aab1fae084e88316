/*
 * Adapts a serializable function from an array reader to a float into a copper operator. On the
 * first toFunction call the mapping is wrapped in a ToFloatRecordMapFunction. That instance stays
 * cached in the inherited field, so later calls reuse it whatever operands or suggested type they
 * pass.
 */
package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.ToFloatRecordMapFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.function.SerializableToFloatFunction;

import java.util.Collection;
import java.util.Set;

/**
 * Operator that creates a {@link ToFloatRecordMapFunction} from a {@link SerializableToFloatFunction}.
 */
public final class ToFloatRecordMapOperator extends ACopperOperator {

    /**
     * Only stored and forwarded; this class never evaluates it.
     */
    protected final SerializableToFloatFunction<IArrayReader> mappingFunction;

    /**
     * Constructor.
     * @param mappingFunction the mapping {@link SerializableToFloatFunction} to apply. Must be deterministic.
     */
    public ToFloatRecordMapOperator(SerializableToFloatFunction<IArrayReader> mappingFunction) {
        this.mappingFunction = mappingFunction;
    }

    @Override
    public Collection<HierarchyIdentifier> getHierarchyDependencies() {
        // Returns an empty immutable set, so no hierarchy is needed.
        return Set.of();
    }

    @Override
    public void validate(IInternalCopperContext context) {
    }

    @Override
    public ICopperFunction toFunctionIfNeeded(IInternalCopperContext context) {
        return new ToFloatRecordMapFunction(mappingFunction);
    }

    @Override
    public String name() {
        return "mapToFloat";
    }

}
