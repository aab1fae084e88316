/*
 * Creates heap-array-backed chunks for each primitive type and in-memory vector allocators for the
 * numeric component types. Each chunk method turns the caller's size, and either a nullable flag
 * or an explicit missing value, into one concrete array chunk. Vector allocator creation switches
 * on the content type derived from the allocation settings and fails for any type it does not
 * list.
 */
package com.ixdaro.tech.chunks.internal.array.allocator;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkInteger;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkLong;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkBoolean;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkBooleanNullable;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkDouble;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkDoubleNullable;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkFloat;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkFloatNullable;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkInteger;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkIntegerNullable;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkLong;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkLongNullable;
import com.ixdaro.tech.chunks.internal.array.impl.ArrayChunkPositiveInteger;
import com.ixdaro.tech.chunks.internal.buffer.allocator.impl.HeapBufferAllocator;
import com.ixdaro.tech.chunks.internal.direct.allocator.impl.UnsafeNativeMemoryAllocator;
import com.ixdaro.tech.chunks.internal.impl.AChunkAllocator;
import com.ixdaro.tech.chunks.internal.impl.ChunkObject;
import com.ixdaro.tech.chunks.internal.vectors.array.impl.AArrayVectorAllocator;

public class ArrayChunkAllocator extends AChunkAllocator {

    /** Constructor. */
    public ArrayChunkAllocator() {
        // The base class receives a heap buffer allocator and a native memory allocator. The
        // methods below never use them directly and only build array chunks.
        super(new HeapBufferAllocator(), new UnsafeNativeMemoryAllocator());
    }

    /** {@inheritDoc} */
    @Override
    public <K extends Object> IChunk<K> allocateChunkObject(final int chunkSize) {
        // Object chunks have no nullable flag here, so every object chunk is a plain ChunkObject
        // of the requested size.
        return new ChunkObject<>(chunkSize);
    }

    /** {@inheritDoc} */
    @Override
    public IChunkBoolean allocateChunkBoolean(final int chunkSize, final boolean nullable) {
        // The flag picks the class: true gives the Nullable variant, false the plain one, e.g.
        // allocateChunkBoolean(256, true) yields an ArrayChunkBooleanNullable sized 256. The
        // double, float, integer and long methods below follow the same pattern.
        return nullable ? new ArrayChunkBooleanNullable(chunkSize) : new ArrayChunkBoolean(chunkSize);
    }

    /** {@inheritDoc} */
    @Override
    public IChunkDouble allocateChunkDouble(final int chunkSize, final boolean nullable) {
        return nullable ? new ArrayChunkDoubleNullable(chunkSize) : new ArrayChunkDouble(chunkSize);
    }

    /** {@inheritDoc} */
    @Override
    public IChunkFloat allocateChunkFloat(final int chunkSize, final boolean nullable) {
        return nullable ? new ArrayChunkFloatNullable(chunkSize) : new ArrayChunkFloat(chunkSize);
    }

    /** {@inheritDoc} */
    @Override
    public IChunkInteger allocateChunkInteger(final int chunkSize, final boolean nullable) {
        return nullable ? new ArrayChunkIntegerNullable(chunkSize) : new ArrayChunkInteger(chunkSize);
    }

    /** {@inheritDoc} */
    @Override
    public IChunkInteger allocateChunkInteger(final int chunkSize, final int missingValueInt) {
        // When an explicit missing value is given there is no nullable variant. The plain class
        // receives that value through its two-argument constructor.
        return new ArrayChunkInteger(chunkSize, missingValueInt);
    }

    /** {@inheritDoc} */
    @Override
    public IConcurrentChunkInteger allocateConcurrentChunkInteger(
            final int chunkSize,
            final int missingValueInt) {
        // The same ArrayChunkInteger class serves both the plain and the concurrent request with
        // these arguments, so it must also implement IConcurrentChunkInteger.
        return new ArrayChunkInteger(chunkSize, missingValueInt);
    }

    /** {@inheritDoc} */
    @Override
    public IChunkLong allocateChunkLong(final int chunkSize, final boolean nullable) {
        return nullable ? new ArrayChunkLongNullable(chunkSize) : new ArrayChunkLong(chunkSize);
    }

    /** {@inheritDoc} */
    @Override
    public IChunkLong allocateChunkLong(final int chunkSize, final long missingValueLong) {
        return new ArrayChunkLong(chunkSize, missingValueLong);
    }

    /** {@inheritDoc} */
    @Override
    public IConcurrentChunkLong allocateConcurrentChunkLong(
            final int chunkSize,
            final long missingValueLong) {
        // As with integers, ArrayChunkLong serves both the plain and the concurrent long chunk, so
        // it must implement IConcurrentChunkLong.
        return new ArrayChunkLong(chunkSize, missingValueLong);
    }

    /** {@inheritDoc} */
    @Override
    public IChunkPositiveInteger allocateChunkPositiveInteger(final int chunkSize, final int order) {
        // The order is passed through unchanged, and the array chunk interprets it together with
        // the size.
        return new ArrayChunkPositiveInteger(chunkSize, order);
    }

    /** {@inheritDoc} */
    @Override
    protected IVectorAllocator createInMemoryVectorAllocator(IAllocationSettings allocationSettings) {
        // Only four content types are handled. Each case builds the matching array vector
        // allocator (integer, long, float or double) from the same settings object.
        switch (Types.getContentType(allocationSettings.getComponentType())) {
            case 48:
                return new AArrayVectorAllocator.ArrayIntegerVectorAllocator(allocationSettings);
            case 64:
                return new AArrayVectorAllocator.ArrayLongVectorAllocator(allocationSettings);
            case 80:
                return new AArrayVectorAllocator.ArrayFloatVectorAllocator(allocationSettings);
            case 96:
                return new AArrayVectorAllocator.ArrayDoubleVectorAllocator(allocationSettings);
            default:
                // Any other component type throws at once, with the type's readable name in the
                // message, rather than returning null.
                throw new IllegalStateException("Unexpected type: " + Types.toString(allocationSettings.getComponentType()));
        }
    }

}
