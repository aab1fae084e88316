/*
 * Stores a table column by column in fixed-size chunk sets and exposes it both as whole-table
 * reads and writes and as per-column views. A row number is split into a chunk-set index (row >>>
 * chunkOrder) and an offset inside that chunk set (row & chunkMask). Every accessor here, the
 * column views included, resolves rows this way against the store's current chunks array. Reads
 * first call ActiveCollector.needsFencing with true for immutable stores; writes skip that call.
 * Composite column views turn a per-row aggregation buffer into a final value through an
 * evaluator, and the externalized form carries chunk order, transient flag and chunk sets so
 * readExternal can rebuild the addressing.
 */
package com.ixdaro.tech.chunks.internal.chunkset.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArrayCursor;
import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.api.types.TypeValues;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkComposite;
import com.ixdaro.tech.chunks.internal.IDecoratedArray;
import com.ixdaro.tech.chunks.internal.IVectorArrayWriter;
import com.ixdaro.tech.chunks.internal.column.IColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumn;
import com.ixdaro.tech.chunks.internal.column.ICompositeColumnCursor;
import com.ixdaro.tech.chunks.internal.cursor.impl.ObjectArrayCursor;
import com.ixdaro.tech.chunks.internal.impl.ChunkObject;
import com.ixdaro.tech.chunks.internal.memory.impl.ActiveCollector;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Column oriented store made of {@link ChunkSet chunk-sets}.
 */
public abstract class AColumnStore extends AColumnChunkSet implements IWritableTable, Externalizable {

	/**
	 * Whether data stored in this store is transient, <code>false</code> if it is immutable.
	 */
	protected boolean isTransient;

	/**
	 * Leaves chunkOrder, chunkMask, chunks and isTransient unset; readExternal must fill them
	 * before the store is read or written.
	 */
	protected AColumnStore() {
		// empty constructor for serialization
	}

	/**
	 * Default constructor.
	 * 
	 * @param chunkSize Maximum number of rows in one chunk-set.
	 * @param isTransient
	 *            Whether data stored in this store is transient, <code>false</code>
	 *            if it is immutable.
	 */
	protected AColumnStore(final int chunkSize, final boolean isTransient) {
		super(chunkSize);
		this.isTransient = isTransient;
	}

	/**
	 * The view keeps a reference to this store, not a copy of its chunks, so it sees later writes
	 * and any replacement of the chunks array.
	 */
	public <T> ColumnView<T> wrapColumn(final int columnIndex, final IAllocationSettings allocationSettings) {
		return new ColumnView<>(this, columnIndex, allocationSettings);
	}

	@Override
	public boolean isNull(final int row, final int column) {
		// The argument is true only for immutable stores; transient stores pass false.
		ActiveCollector.needsFencing(!this.isTransient);
		// Example: with chunkOrder 10 the mask is 1023, so row 2500 goes to chunk set 2 (2500 >>>
		// 10) at offset 452 (2500 & 1023); a row beyond the allocated chunk sets throws
		// ArrayIndexOutOfBoundsException.
		return this.chunks[row >>> this.chunkOrder].isNull(row & this.chunkMask, column);
	}

	@Override
	public Object read(int row, int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunks[row >>> this.chunkOrder].read(row & this.chunkMask, column);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunks[row >>> this.chunkOrder].readBoolean(row & this.chunkMask, column);
	}

	@Override
	public int readInt(int row, int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunks[row >>> this.chunkOrder].readInt(row & this.chunkMask, column);
	}

	@Override
	public long readLong(int row, int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunks[row >>> this.chunkOrder].readLong(row & this.chunkMask, column);
	}

	@Override
	public double readDouble(int row, int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunks[row >>> this.chunkOrder].readDouble(row & this.chunkMask, column);
	}

	@Override
	public float readFloat(int row, int column) {
		ActiveCollector.needsFencing(!this.isTransient);
		return this.chunks[row >>> this.chunkOrder].readFloat(row & this.chunkMask, column);
	}

	@Override
	public void write(int row, int column, Object value) {
		// Unlike the reads above, writes make no needsFencing call; the target chunk set must
		// already exist, so capacity has to be ensured before writing past it.
		this.chunks[row >>> this.chunkOrder].write(row & this.chunkMask, column, value);
	}

	@Override
	public void writeBoolean(int row, int column, boolean value) {
		this.chunks[row >>> this.chunkOrder].writeBoolean(row & this.chunkMask, column, value);
	}

	@Override
	public void writeInt(int row, int column, int value) {
		this.chunks[row >>> this.chunkOrder].writeInt(row & this.chunkMask, column, value);
	}

	@Override
	public void writeLong(int row, int column, long value) {
		this.chunks[row >>> this.chunkOrder].writeLong(row & this.chunkMask, column, value);
	}

	@Override
	public void writeDouble(int row, int column, double value) {
		this.chunks[row >>> this.chunkOrder].writeDouble(row & this.chunkMask, column, value);
	}

	@Override
	public void writeFloat(int row, int column, float value) {
		this.chunks[row >>> this.chunkOrder].writeFloat(row & this.chunkMask, column, value);
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// This field order is the layout readExternal expects: chunk order, transient flag,
		// chunk-set count, then each chunk set in index order.
		out.writeInt(this.chunkOrder);
		out.writeBoolean(this.isTransient);
		ChunkSet[] chunks = this.chunks;
		// A store without a chunks array is written with a count of zero, which readExternal
		// restores as an empty array rather than null.
		final int numChunks = chunks != null ? chunks.length : 0;
		out.writeInt(numChunks);
		for (int cs = 0; cs < numChunks; cs++) {
			chunks[cs].writeExternal(out);
		}
	}

	/**
	 * Same header as writeExternal(ObjectOutput), but each chunk set writes only the columns
	 * listed in selectedColumns.
	 */
	public void writeExternal(final ObjectOutput out, int[] selectedColumns) throws IOException {
		out.writeInt(this.chunkOrder);
		out.writeBoolean(this.isTransient);
		ChunkSet[] chunks = this.chunks;
		final int numChunks = chunks != null ? chunks.length : 0;
		out.writeInt(numChunks);
		for (int cs = 0; cs < numChunks; cs++) {
			chunks[cs].writeExternal(out, selectedColumns);
		}
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.chunkOrder = in.readInt();
		// The mask is rebuilt from the order instead of being stored; order 10 gives (1 << 10) - 1
		// = 1023.
		this.chunkMask = (1 << this.chunkOrder) - 1;
		this.isTransient = in.readBoolean();
		final int numChunks = in.readInt();
		this.chunks = new ChunkSet[numChunks];
		for (int cs = 0; cs < numChunks; cs++) {
			// Each chunk set starts empty and fills itself from the stream, in the order the chunk
			// sets were written.
			this.chunks[cs] = new ChunkSet();
			this.chunks[cs].readExternal(in);
		}
	}

	/**
	 * A view of a single column of a {@link AColumnStore column store}.
	 * 
	 * @param <K>
	 *          Type of elements in the column.
	 */
	public static class ColumnView<K> implements IColumn<K>, IDecoratedArray<Object>, IVectorArrayWriter, Serializable {
		private static final long serialVersionUID = 60104L;

		/** Underlying column store. */
		protected final AColumnStore store;

		/** Index of the column passed on construction. */
		protected final int index;

		/** Allocation settings. */
		protected final IAllocationSettings allocationSettings;

		/**
		 * Construct from a column store and a column index.
		 * 
		 * @param store
		 *          Underlying column chunk-set.
		 * @param index
		 *          Index of the column, starting at 0.
		 * @param allocationSettings
		 *          Allocation settings of the column.
		 */
		public ColumnView(final AColumnStore store, final int index, final IAllocationSettings allocationSettings) {
			this.store = store;
			this.index = index;
			this.allocationSettings = allocationSettings;
		}

		@Override
		public int ensureCapacity(int capacity) {
            // Capacity belongs to the store, so growing one view grows every column of that store.
            return store.ensureCapacity(capacity);
		}

		@Override
		public int growCapacity(int targetCapacity) {
			final int capacity = getCapacity();
			if (capacity < targetCapacity) {
				// Example: with capacity 1024, a target of 1500 asks for max(1500, 2048) = 2048,
				// so small steps double the capacity, while a target of 5000 asks for exactly
				// 5000; a target at or below 1024 changes nothing.
				return ensureCapacity(Math.max(targetCapacity, capacity << 1));
			} else {
				return capacity;
			}
		}

		@Override
		public int getCapacity() {
			return this.store.capacity();
		}

		@Override
		public boolean isNull(int row) {
			// The store is copied into a local once, but its chunks array, order and mask are read
			// on each call, so the view follows the store's current layout.
			AColumnStore currentStore = this.store;
			ActiveCollector.needsFencing(!currentStore.isTransient);
			return currentStore.chunks[row >>> currentStore.chunkOrder].isNull(row & currentStore.chunkMask, this.index);
		}

		@SuppressWarnings("unchecked")
		@Override
		public K read(int row) {
			AColumnStore columnStore = this.store;
			ActiveCollector.needsFencing(!columnStore.isTransient);
			return (K) columnStore.chunks[row >>> columnStore.chunkOrder].read(row & columnStore.chunkMask, this.index);
		}

		@Override
		public boolean readBoolean(int row) {
			AColumnStore currentStore = this.store;
			ActiveCollector.needsFencing(!currentStore.isTransient);
			return currentStore.chunks[row >>> currentStore.chunkOrder].readBoolean(row & currentStore.chunkMask, this.index);
		}

		@Override
		public int readInt(int row) {
			AColumnStore currentStore = this.store;
			ActiveCollector.needsFencing(!currentStore.isTransient);
			return currentStore.chunks[row >>> currentStore.chunkOrder].readInt(row & currentStore.chunkMask, this.index);
		}

		@Override
		public long readLong(int row) {
			AColumnStore currentStore = this.store;
			ActiveCollector.needsFencing(!currentStore.isTransient);
			// When assertions are enabled, a missing chunk set for this row fails with the
			// chunk-set index and the column index as message.
			assert currentStore.chunks[row >>> currentStore.chunkOrder] != null : (row >>> currentStore.chunkOrder) + " "
					+ this.index;
			return currentStore.chunks[row >>> currentStore.chunkOrder].readLong(row & currentStore.chunkMask, this.index);
		}

		@Override
		public double readDouble(int row) {
			AColumnStore currentStore = this.store;
			ActiveCollector.needsFencing(!currentStore.isTransient);
			return currentStore.chunks[row >>> currentStore.chunkOrder].readDouble(row & currentStore.chunkMask, this.index);
		}

		@Override
		public float readFloat(int row) {
			AColumnStore currentStore = this.store;
			ActiveCollector.needsFencing(!currentStore.isTransient);
			return currentStore.chunks[row >>> currentStore.chunkOrder].readFloat(row & currentStore.chunkMask, this.index);
		}

		@Override
		public void write(int row, Object value) {
			AColumnStore currentStore = this.store;
			currentStore.chunks[row >>> currentStore.chunkOrder].write(row & currentStore.chunkMask, this.index, value);
		}

		@Override
		public void writeBoolean(int row, boolean value) {
			AColumnStore currentStore = this.store;
			currentStore.chunks[row >>> currentStore.chunkOrder].writeBoolean(row & currentStore.chunkMask, this.index, value);
		}

		@Override
		public void writeInt(int row, int value) {
			AColumnStore currentStore = this.store;
			currentStore.chunks[row >>> currentStore.chunkOrder].writeInt(row & currentStore.chunkMask, this.index, value);
		}

		@Override
		public void writeLong(int row, long value) {
			AColumnStore currentStore = this.store;
			currentStore.chunks[row >>> currentStore.chunkOrder].writeLong(row & currentStore.chunkMask, this.index, value);
		}

		@Override
		public void writeDouble(int row, double value) {
			AColumnStore currentStore = this.store;
			currentStore.chunks[row >>> currentStore.chunkOrder].writeDouble(row & currentStore.chunkMask, this.index, value);
		}

		@Override
		public void writeFloat(int row, float value) {
			AColumnStore currentStore = this.store;
			currentStore.chunks[row >>> currentStore.chunkOrder].writeFloat(row & currentStore.chunkMask, this.index, value);
		}

		@Override
		public void addInt(int position, int addedValue) {
			AColumnStore currentStore = this.store;
			ChunkSet chunk = currentStore.chunks[position >>> currentStore.chunkOrder];
			int addr = position & currentStore.chunkMask;
			int column = this.index;
			// The add operations skip the chunk set's row-and-column methods and update the
			// column's own chunk directly at the in-chunk offset.
			chunk.getChunks()[column].addInt(addr, addedValue);
		}

		@Override
		public void addLong(int position, long addedValue) {
			AColumnStore currentStore = this.store;
			ChunkSet chunk = currentStore.chunks[position >>> currentStore.chunkOrder];
			int addr = position & currentStore.chunkMask;
			int column = this.index;
			chunk.getChunks()[column].addLong(addr, addedValue);
		}

		@Override
		public void addDouble(int position, double addedValue) {
			AColumnStore currentStore = this.store;
			ChunkSet chunk = currentStore.chunks[position >>> currentStore.chunkOrder];
			int addr = position & currentStore.chunkMask;
			int column = this.index;
			chunk.getChunks()[column].addDouble(addr, addedValue);
		}

		@Override
		public void addFloat(int position, float addedValue) {
			AColumnStore currentStore = this.store;
			ChunkSet chunk = currentStore.chunks[position >>> currentStore.chunkOrder];
			int addr = position & currentStore.chunkMask;
			int column = this.index;
			chunk.getChunks()[column].addFloat(addr, addedValue);
		}

		@Override
		public Object getDecoratedValue(int position) {
			AColumnStore currentStore = this.store;
			// The column's chunk must itself implement IDecoratedArray, otherwise the cast throws
			// ClassCastException.
			IDecoratedArray<?> chunk = ((IDecoratedArray<?>) currentStore.chunks[position >>> currentStore.chunkOrder].getChunks()[this.index]);
			return chunk.getDecoratedValue(position & currentStore.chunkMask);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void setDecoratedValue(int position, Object value) {
			AColumnStore currentStore = this.store;
			IDecoratedArray<Object> chunk = (IDecoratedArray<Object>) currentStore.chunks[position >>> currentStore.chunkOrder].getChunks()[this.index];
			chunk.setDecoratedValue(position & currentStore.chunkMask, value);
		}

		@Override
		public boolean isTransient() {
			// Reports the store's flag, so all views of one store agree.
			return this.store.isTransient;
		}

		@Override
		public IAllocationSettings getAllocationSettings() {
			return this.allocationSettings;
		}
		
		@Override
		public IArrayCursor createArrayCursor() {
			return new ObjectArrayCursor(this);
		}
	}
	
	/**
	 * Wraps a column holding the composed value (aggregation of some neighbouring data in this store).
	 *
	 * @param columnIndex         Index of the column.
	 * @param allocationSettings  Allocation settings of the column.
	 * @param evaluator           Computes the final value from the aggregation buffer.
	 * @param bufferTypes         The schema description of the aggregation buffer.
	 * @return column wrapper
	 */
	protected ColumnView<Object> wrapCompositeColumn(final int columnIndex, final IAllocationSettings allocationSettings, final SerializableFunction<IArrayReader, ?> evaluator, final int[] bufferTypes) {
		// The returned view answers reads by running evaluator over the row's aggregation buffer,
		// whose column layout bufferTypes describes.
		return new CompositeColumnView(this, columnIndex, allocationSettings, evaluator, bufferTypes);
	}

	/**
	 * Create a default {@link IPositionalReader} with default values for the aggregation schema.
	 *
	 * @param bufferTypes The schema description of the aggregation buffer.
	 * @return a reader with default values on the columns
	 */
	public static IPositionalReader createDefaultValues(int[] bufferTypes){
		final int size = bufferTypes.length;
		// One slot per buffer column, each filled below with the value an untouched buffer column
		// holds.
		IChunk<?> res = new ChunkObject<>(size);
		for (int i = 0; i < size; i++) {
			// Only primitive, non-nullable buffer columns get a concrete default; nullable or
			// non-primitive ones get null.
			if (Types.isPrimitive(bufferTypes[i]) && !Types.isNullable(bufferTypes[i])) {
				// Each accepted physical type gets false, 0, 0L, 0F, 0D or the global default
				// object; any other physical type throws, so a new one must be handled here before
				// a composite column can use it.
				switch (Types.getPhysicalType(bufferTypes[i])) {
				case 0:
					res.write(i, Boolean.FALSE);
					break;
				case 48:
					res.write(i, 0);
					break;
				case 64:
					res.write(i, 0L);
					break;
				case 80:
					res.write(i, 0F);
					break;
				case 96:
					res.write(i,0D);
					break;
				case 128:
				case 144:
					res.write(i, TypeValues.GLOBAL_DEFAULT_OBJECT);
					break;
				default:
					throw new IllegalStateException(
							"Unexpected type received. The default values of this Composite Chunk cannot be determined.");
				}
			} else {
				res.write(i, null);
			}
		}
		return res;
	}



	/**
	 * Column wrapper for a columns holding the composed value (aggregation of some neighbouring data in this store).
	 */
	public static class CompositeColumnView extends ColumnView<Object> implements ICompositeColumn {
		private static final long serialVersionUID = 50903L;

		private final SerializableFunction<IArrayReader, ?> evaluator;
		/**
		 * Copied from the store at construction, so this view keeps the row layout the store had
		 * at that moment.
		 */
		private final int chunkOrder;
		private final int chunkMask;
		private final IPositionalReader defaultValues;
		/**
		 * Indexed like bufferTypes; only array-typed buffer columns get settings, the others stay
		 * null.
		 */
		private final IAllocationSettings[] vectorSettings;


		/**
		 * Default constructor.
		 *
		 * @param store Underlying column store.
		 * @param index Index of the column.
		 * @param allocationSettings Allocation settings of the column.
		 * @param evaluator Computes the final value from the aggregation buffer.
		 * @param bufferTypes The schema description of the aggregation buffer.
		 */
		public CompositeColumnView(final AColumnStore store, final int index, final IAllocationSettings allocationSettings, final SerializableFunction<IArrayReader, ?> evaluator, final int[] bufferTypes) {
			super(store, index, allocationSettings);
			this.evaluator = evaluator;
			this.chunkOrder = store.chunkOrder;
			this.chunkMask = store.chunkMask;
			// Computed once per view and handed to every cursor it creates.
			this.defaultValues = createDefaultValues(bufferTypes);
			this.vectorSettings = new IAllocationSettings[bufferTypes.length];
			for (int i=0; i<bufferTypes.length; i++) {
				final int type = bufferTypes[i];
				if (Types.isArray(type)) {
					this.vectorSettings[i] = Vectors.getDefaultAllocationSettings(Types.getContentType(type));
				}
			}
		}

		@Override
		public Object getDecoratedValue(int position) {
			// Composite values come only from read; decorated reads are rejected.
			throw new UnsupportedOperationException("This method should not be called for this type of Column");
		}

		@Override
		public void setDecoratedValue(int position, Object value) {
			// The value must be an IPositionalReader laid out like the aggregation buffer,
			// otherwise ClassCastException; it is copied into this row's buffer.
			this.copy(position,(IPositionalReader)value);
		}
		
		@Override
		public ICompositeColumnCursor createCursor() {
			return new CompositeColumnCursor(
					this,
					this.store.isTransient,
					this.vectorSettings,
					this.chunkMask,
					this.defaultValues);
		}

		@Override
		public Object read(int row) {
			final IArrayReader reader = doRead(row);
			// The evaluator receives the row's buffer reader; the assertion rejects an evaluator
			// that returns that reader itself as the final value.
			final Object r = this.evaluator.apply(reader);
			assert r != reader : "The final result of an UDAF cannot be the aggregation buffer";
			return r;
		}

		@Override
		public boolean readBoolean(int row) {
			// Each typed read evaluates the full value and unboxes it, so a null result throws
			// NullPointerException and a result of another boxed type throws ClassCastException.
			return (boolean) read(row);
		}

		@Override
		public int readInt(int row) {
			return (int) read(row);
		}

		@Override
		public long readLong(int row) {
			return (long) read(row);
		}
		@Override
		public double readDouble(int row) {
			return (double) read(row);
		}
		@Override
		public float readFloat(int row) {
			return (float) read(row);
		}
		@Override
		public boolean isNull(int row) {
			// Nullness is decided on the evaluated value, so this costs a full evaluator call.
			return read(row) == null;
		}

		@Override
		public IChunkComposite getChunk(int row) {
			// The chunk set's column at this index must be an IChunkComposite, otherwise the cast
			// throws ClassCastException.
			return (IChunkComposite) this.store.chunks[row >> this.chunkOrder].getColumn(this.index);
		}

		public IArrayReader doRead(int row) {
			// Returns the raw aggregation buffer of the row, not the evaluated value.
			return getChunk(row).read(row & this.chunkMask);
		}

		@Override
		public void copy(int row, IPositionalReader value) {
			getChunk(row).copy(row & this.chunkMask, value);
		}
	}
}
