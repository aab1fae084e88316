/*
 * Wraps a serializable consumer into a copper operator with a chosen output type; the consumer
 * reads the operand values as an array and writes its result into a cell. The one-argument
 * constructor fixes the type to the object type, while the two-argument one takes any type code.
 * The first toFunction call builds a ToObjectRecordMapFunction from the consumer and that type,
 * and later calls return that cached instance. The suggested output type passed to toFunction
 * therefore has no effect; only the type given at construction counts.
 */
package com.ixdaro.activepivot.copper.private_.operation.operator;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.function.ToObjectRecordMapFunction;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.function.SerializableBiConsumer;

import java.util.Collection;
import java.util.Set;

/**
 * A Copper Operator that maps multiple field to an object.
 */
public final class ToObjectRecordMapOperator extends ACopperOperator {

    /**
     * Type used by the one-argument constructor.
     */
    private static final int DEFAULT_OUTPUT_TYPE = Types.TYPE_OBJECT;

    /**
     * Writes into the cell instead of returning a value, so the same signature serves every output
     * type.
     */
    private final SerializableBiConsumer<IArrayReader, IWritableCell> mappingFunction;
    /**
     * Fixed at construction and passed to the function as is; nothing here checks it against what
     * the consumer writes.
     */
    private final int outputType;

    /**
     * Constructor
     * @param mappingFunction the copper mapping function. Must be deterministic.
     */
    public ToObjectRecordMapOperator(SerializableBiConsumer<IArrayReader, IWritableCell> mappingFunction) {
        this(mappingFunction, DEFAULT_OUTPUT_TYPE);
    }

    /**
     * Constructor
     * @param mappingFunction the mapping function
     * @param outputType the type of values that are returned
     */
    public ToObjectRecordMapOperator(SerializableBiConsumer<IArrayReader, IWritableCell> mappingFunction, int outputType) {
        this.mappingFunction = mappingFunction;
        this.outputType = outputType;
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
        // Both fields go into the function, so the type given to the constructor becomes the
        // function's output type.
        return new ToObjectRecordMapFunction(mappingFunction, outputType);
    }

    @Override
    public String name() {
        return "mapToObject";
    }

}
