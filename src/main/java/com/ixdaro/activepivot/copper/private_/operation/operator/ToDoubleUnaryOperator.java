package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.internal.operation.function.ToDoubleUnaryFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.function.SerializableToDoubleFunction;

import java.util.Collection;
import java.util.Set;

public final class ToDoubleUnaryOperator extends ACopperOperator {

    /**
     * Passed as is to the created function.
     */
    protected final SerializableToDoubleFunction<IArrayReader> mapper;

    public ToDoubleUnaryOperator(SerializableToDoubleFunction<IArrayReader> mapper) {
        this.mapper = mapper;
    }

    @Override
    public Collection<HierarchyIdentifier> getHierarchyDependencies() {
        return Set.of();
    }

    @Override
    public void validate(IInternalCopperContext context) {
    }

    @Override
    public ICopperFunction toFunctionIfNeeded(IInternalCopperContext context) {
        return new ToDoubleUnaryFunction(mapper);
    }

    @Override
    public String name() {
        return "mapToDouble";
    }
}
