package com.ixdaro.tech.chunks.api.arrays;

import com.ixdaro.tech.chunks.api.vectors.IVector;

/**
 * An {@link IWritableBuffer} is a readable and writable buffer of vectors, each identified by a block id.
 *
 */
public interface IWritableBuffer extends IArrayReader, IArrayWriter {

    /**
     * Allocates a new {@link IVector} whose id can be used to read it back. The data initially stored within the
     * returned vector are undefined.
     *
     * @param blockId of the allocated {@link IVector}
     * @param size    the requested number of components for the allocated block.
     * @return The allocated {@link IVector}.
     * @see IArrayReader#readVector(int)
     */
    IVector allocateVector(final int blockId, final int size);

    /**
     * @param blockId id of the vector
     * @return whether the vector with the given id can be written in place
     */
    boolean isVectorWritable(int blockId);

    @Override
    default IVector readVector(final int blockId) {
        return IArrayReader.super.readVector(blockId);
    }

    /**
     * Gets the {@link IVector} with a given block id, ready to be written. If the stored vector is not
     * writable, a new vector is allocated using {@link #allocateVector(int, int)} and filled with a copy
     * of its content.
     *
     * @param blockId Id of the returned vector.
     * @return The {@link IVector vector} associated to the given <code>id</code>, or a newly allocated copy of it
     * if it is not writable.
     *
     */
    default IVector readWritableVector(final int blockId) {
        final IVector result = readVector(blockId);
        // A null vector is returned as is; only an existing read-only vector is copied.
        if ((null != result) && !isVectorWritable(blockId)) {
        	// The copy takes the same block id and size, so later reads of that id should see the
        	// writable copy instead of the original.
        	final IVector allocatedVector = allocateVector(blockId, result.size());
            allocatedVector.copyFrom(result);
            return allocatedVector;
        }
        return result;
    }

    /**
     * Writes a whole vector at once in the store. The given <code>position</code> must always
     * refer to the beginning of the vector.
     *
     * @param position where to write the <code>vector</code>.
     * @param vector   the vector to write.
     */
    void write(int position, IVector vector);
    
    /**
     * The source array's contents are written at the given position, alongside the whole-vector
     * write above.
     */
    @Override
    void write(final int position,final Object sourceArray);
    
}
