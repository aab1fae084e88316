package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBinding;

/**
 * Gives the binding copying the rows of a chunk into another one.
 *
 * <p>The values are read and written with the accessor of the binding type of the source chunk
 * (boolean, int, long, float, double, or object for the other chunks), so primitive values are
 * not boxed; a null row of the source is written as null.
 */
public final class ChunkBindingCompiler {

	/** Binding type of the boolean chunks. */
	private static final int BOOLEAN = 0;
	/** Binding type of the int chunks. */
	private static final int INT = 48;
	/** Binding type of the long chunks. */
	private static final int LONG = 64;
	/** Binding type of the float chunks. */
	private static final int FLOAT = 80;
	/** Binding type of the double chunks. */
	private static final int DOUBLE = 96;

	private ChunkBindingCompiler() {}

	/**
	 * @param from the chunk read
	 * @param to the chunk written
	 * @return the binding copying rows of {@code from} into {@code to}
	 */
	public static IChunkBinding getBinding(final IChunk<?> from, final IChunk<?> to) {
		return new Binding(from, to);
	}

	/** Copies rows with the accessor of the binding type of the source. */
	private static final class Binding implements IChunkBinding {

		private final IChunk<?> from;
		private final IChunk<?> to;
		private final int bindingType;

		private Binding(final IChunk<?> from, final IChunk<?> to) {
			this.from = from;
			this.to = to;
			// The binding type is read once, here, so every row is copied with the accessor chosen
			// at creation.
			this.bindingType = from.getBindingType();
		}

		private void copyRow(final int sourceRow, final int destinationRow) {
			// Null is tested before any typed read, so a null row is copied as null and never goes
			// through a primitive accessor.
			if (this.from.isNull(sourceRow)) {
				this.to.write(destinationRow, null);
				return;
			}
			switch (this.bindingType) {
				case BOOLEAN -> this.to.writeBoolean(destinationRow, this.from.readBoolean(sourceRow));
				case INT -> this.to.writeInt(destinationRow, this.from.readInt(sourceRow));
				case LONG -> this.to.writeLong(destinationRow, this.from.readLong(sourceRow));
				case FLOAT -> this.to.writeFloat(destinationRow, this.from.readFloat(sourceRow));
				case DOUBLE -> this.to.writeDouble(destinationRow, this.from.readDouble(sourceRow));
				// Binding type 128, returned by the composite and marked chunks, lands here, along
				// with any other type not listed.
				default -> this.to.write(destinationRow, this.from.read(sourceRow));
			}
		}

		@Override
		public void copy(final int sourceRow, final int destinationRow, final int rows) {
			for (int i = 0; i < rows; i++) {
				copyRow(sourceRow + i, destinationRow + i);
			}
		}

		@Override
		public void transferContiguously(final int[] mapping, final int rows) {
			// Same as transfer: the mapping is read as pairs either way.
			transfer(mapping, rows);
		}

		@Override
		public void transfer(final int[] mapping, final int rows) {
			// The mapping holds source and destination pairs, so it needs 2 * rows entries. With
			// rows 2, {4, 0, 7, 1} copies row 4 to 0 and row 7 to 1.
			for (int i = 0, j = 0; i < rows; i++) {
				final int sourceRow = mapping[j++];
				final int destinationRow = mapping[j++];
				copyRow(sourceRow, destinationRow);
			}
		}
	}

}
