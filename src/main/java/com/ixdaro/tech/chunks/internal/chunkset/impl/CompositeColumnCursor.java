package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.chunks.api.vectors.IVectorAllocator;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.IChunkComposite;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.IInternalCompositeColumnCursor;
import com.ixdaro.tech.chunks.internal.impl.Chunks;

/**
 * Default implementation of {@link IInternalCompositeColumnCursor}. It maintains a reference to the
 * current chunk set and row index using {@link #move(ChunkSet, int)}.
 */
public final class CompositeColumnCursor implements IInternalCompositeColumnCursor {
	/** The column being navigated. */
	private final ICompositeColumn column;
	/** The real allocators of each vector field. */
	private final IVectorAllocator[] vectorAllocators;
	/** The chunk set being navigated. */
	private ChunkSet chunkSet;
	/** The current row. */
	private int chunkRow;
	/**
	 * The mask representing the bits used to identify the row within a chunk of the
	 * {@link #column} attach to this cursor.
	 */
	private final int chunkMask;
	/** The default value holder. */
	private final IPositionalReader defaultValues;

	/**
	 * Constructor.
	 *
	 * @param column
	 *            the column being navigated
	 * @param isTransient
	 *            true if the column is transient, false otherwise
	 * @param vectorAllocationSettings
	 *            the settings of the allocators to use to allocate the vectors of
	 *            this column. No allocator is created for a position that is null in
	 *            this array.
	 * @param chunkMask
	 *            mask representing the bits used to identify the row within a
	 *            chunk of the {@link #column}
	 * @param defaultValues
	 *            the default values
	 */
	public CompositeColumnCursor(
			final ICompositeColumn column,
			final boolean isTransient,
			final IAllocationSettings[] vectorAllocationSettings,
			final int chunkMask,
			final IPositionalReader defaultValues
	) {
		// The allocators are built before the other fields are set; a null settings entry leaves a
		// null allocator at that position, so allocateVector on that field fails with a
		// NullPointerException.
		this.vectorAllocators = createVectorAllocators(vectorAllocationSettings, isTransient);
		this.column = column;
		this.chunkMask = chunkMask;
		this.defaultValues = defaultValues;
	}

	/**
	 * One chunk allocator, chosen by the transient flag, serves every field, so all vector
	 * allocators of this cursor share the same transient or persistent memory.
	 */
	private IVectorAllocator[] createVectorAllocators(
			IAllocationSettings[] vectorAllocationSettings,
			boolean isTransient
	) {
		IVectorAllocator[] allocators = new IVectorAllocator[vectorAllocationSettings.length];
		final IChunkAllocator allocator = Chunks.allocator(isTransient);
		for (int i = 0; i < vectorAllocationSettings.length; i++) {
			IAllocationSettings settings = vectorAllocationSettings[i];
			allocators[i] = settings == null
					? null
					: allocator.getVectorAllocator(settings);
		}
		return allocators;
	}

	@Override
	public int size() {
		// The size is the number of fields, taken from the length of the settings array, including
		// positions that have no allocator.
		return vectorAllocators.length;
	}

	@Override
	public void moveToRow(int position) {
		IChunkComposite chunk = column.getChunk(position);
		// The mask keeps only the low bits of the position, which give the row inside its chunk;
		// for example, a mask of 255 maps position 1000 to row 232.
		int row = position & chunkMask;
		// The chunk calls back into move, so the reads and writes below only work once a moveToRow
		// or resetValues call has positioned the cursor.
		chunk.moveCursor(this, row);
	}

	@Override
	public void resetValues(int position) {
		IChunkComposite chunk = column.getChunk(position);
		int row = position & chunkMask;
		chunk.moveCursor(this, row);
		// The cursor is moved before the defaults are copied so that later accessors target the
		// row that was just reset.
		chunk.copy(row, defaultValues);
	}

	@Override
	public boolean isVectorWritable(final int column) {
		// The writable flag of a vector field is kept in the boolean slot of that same field
		// index.
		return readBoolean(column);
	}

	@Override
	public IVector allocateVector(final int column, final int size) {
		// Only positions that had allocation settings can allocate here.
		final IVector vector = this.vectorAllocators[column].allocateNewVector(size);
		// Bind the vector to its field.
		write(column, vector);
		writeBoolean(column, true);
		return vector;
	}

	@Override
	public void move(ChunkSet chunkSet, int chunkRow) {
		this.chunkSet = chunkSet;
		this.chunkRow = chunkRow;
	}

	@Override
	public boolean isNull(int column) {
		return this.chunkSet.isNull(this.chunkRow, column);
	}

	@Override
	public Object read(int column) {
		return this.chunkSet.read(this.chunkRow, column);
	}

	@Override
	public boolean readBoolean(int column) {
		return this.chunkSet.readBoolean(this.chunkRow, column);
	}

	@Override
	public int readInt(int column) {
		return this.chunkSet.readInt(this.chunkRow, column);
	}

	@Override
	public long readLong(int column) {
		return this.chunkSet.readLong(this.chunkRow, column);
	}

	@Override
	public double readDouble(int column) {
		return this.chunkSet.readDouble(this.chunkRow, column);
	}

	@Override
	public float readFloat(int column) {
		return this.chunkSet.readFloat(this.chunkRow, column);
	}

	@Override
	public void write(int column, Object value) {
		// Vectors must go through the IVector overload so that the writable flag is kept in step;
		// this check applies only when assertions are enabled.
		assert !(value instanceof IVector) : "Use the method containing IVector in its signature";
		this.chunkSet.write(this.chunkRow, column, value);
	}

	@Override
	public void write(int column, IVector vector) {
		// A vector bound from outside is never marked writable, so a shared vector
		// is never written in place.
		writeBoolean(column, false);
		this.chunkSet.write(this.chunkRow, column, vector);
	}

	@Override
	public void writeBoolean(int column, boolean value) {
		this.chunkSet.writeBoolean(this.chunkRow, column, value);
	}

	@Override
	public void writeInt(int column, int value) {
		this.chunkSet.writeInt(this.chunkRow, column, value);
	}

	@Override
	public void writeLong(int column, long value) {
		this.chunkSet.writeLong(this.chunkRow, column, value);
	}

	@Override
	public void writeDouble(int column, double value) {
		this.chunkSet.writeDouble(this.chunkRow, column, value);
	}

	@Override
	public void writeFloat(int column, float value) {
		this.chunkSet.writeFloat(this.chunkRow, column, value);
	}

	@Override
	public void addInt(int position, int addedValue) {
		// Additions go through the column object of the chunk set rather than a direct write on
		// the set.
		this.chunkSet.getColumn(position).addInt(this.chunkRow, addedValue);
	}

	@Override
	public void addLong(int position, long addedValue) {
		this.chunkSet.getColumn(position).addLong(this.chunkRow, addedValue);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		this.chunkSet.getColumn(position).addDouble(this.chunkRow, addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		this.chunkSet.getColumn(position).addFloat(this.chunkRow, addedValue);
	}
}
