package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.ToFloatUnaryFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.function.SerializableToFloatFunction;

import java.util.Collection;
import java.util.Set;

/**
 * Single-operand float mapping. The first toFunction call wraps the mapper in a
 * ToFloatUnaryFunction, and the inherited cache returns that instance afterwards.
 */
public final class ToFloatUnaryOperator extends ACopperOperator {

    /**
     * Forwarded as is to ToFloatUnaryFunction.
     */
    protected final SerializableToFloatFunction<IArrayReader> mapper;

    public ToFloatUnaryOperator(SerializableToFloatFunction<IArrayReader> mapper) {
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
        return new ToFloatUnaryFunction(mapper);
    }

    @Override
    public String name() {
        // Same name as the record variant; the class-derived default would be tofloatunary.
        return "mapToFloat";
    }
}
