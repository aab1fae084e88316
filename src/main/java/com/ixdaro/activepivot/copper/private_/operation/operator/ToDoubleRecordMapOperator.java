package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.ToDoubleRecordMapFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.function.SerializableToDoubleFunction;

import java.util.Collection;
import java.util.Set;

/**
 * Operator that creates a {@link ToDoubleRecordMapFunction} from a {@link SerializableToDoubleFunction}.
 */
public final class ToDoubleRecordMapOperator extends ACopperOperator {

    /**
     * Handed unchanged to the created function; the operator never applies it itself.
     */
    protected final SerializableToDoubleFunction<IArrayReader> mappingFunction;

    /**
     * Constructor.
     * @param mappingFunction the mapping {@link SerializableToDoubleFunction} to apply. Must be deterministic.
     */
    public ToDoubleRecordMapOperator(SerializableToDoubleFunction<IArrayReader> mappingFunction) {
        this.mappingFunction = mappingFunction;
    }

    @Override
    public Collection<HierarchyIdentifier> getHierarchyDependencies() {
        // Empty set, so the operator adds no hierarchy requirement.
        return Set.of();
    }

    @Override
    public void validate(IInternalCopperContext context) {
    }

    @Override
    public ICopperFunction toFunctionIfNeeded(IInternalCopperContext context) {
        return new ToDoubleRecordMapFunction(mappingFunction);
    }

    @Override
    public String name() {
        return "mapToDouble";
    }

}
