package com.ixdaro.tech.chunks.internal;

/**
 * Interface of a {@link IChunk} that also stores decorated data.
 * 
 *
 * @see IDecoratedArray
 * @see IChunk
 */
public interface IDecoratedChunk<D, V> extends IDecoratedArray<D>, IChunk<V> {

	/**
	 * Transfers the decorated values from outputChunk to this chunk thanks to the given rowsMapping.
	 * 
	 * @param outputChunk
	 *            chunk containing the decorations to transfer.
	 * @param rowsMapping
	 *            mapping used to select the decoration values to transfer.
	 * @param length
	 *            number of times the rowsMapping was applied to get decorations to transfer.
	 */
	public void transferDecoratedValues(final IChunk<?> outputChunk, final int[] rowsMapping, final int length);
	
}
