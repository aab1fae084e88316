/*
 * Stores a nullable column of floats in native memory: the numbers live in an underlying
 * DirectChunkFloat, and the null flags are kept through the inherited isNull, markNull and
 * markNotNull. Writers clear the flag before storing a value. readFloat never looks at the flags,
 * so every scan checks isNull first. The findRows* variants walk chunk rows, map each one to a
 * local position through an IRowMapping, test it for null, equality or set membership, and set
 * global row numbers in a result bitmap. A nonzero limit stops a scan early. Compression and Java
 * serialization are handed to helpers or to a proxy object.
 */
package com.ixdaro.tech.chunks.internal.direct.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.api.table.IWritableTable;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkNullable;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.chunkset.impl.ChunkFactory;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.helpers.impl.ChunkCompressionUtil;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;

import gnu.trove.set.hash.TFloatHashSet;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * The underlying float chunk and the inherited null flags are indexed by the same positions. A
 * position counts as null only by its flag, whatever float is stored beneath it.
 */
public class DirectChunkFloatNullable extends ADirectChunkNullable<Float> implements IChunkFloat, Serializable,
        IChunkNullable<Float> {

	private static final long serialVersionUID = -8491694791436131862L;

	/**
	 * The same size goes to both the value chunk and the parent, so every position from 0 to
	 * size-1 has both a float slot and a null flag.
	 */
	public DirectChunkFloatNullable(int size, INativeMemoryAllocator allocator) {
		super(new DirectChunkFloat(size, allocator), size, allocator);
	}

	@Override
	public boolean isDead() {
		// This chunk reports itself live unconditionally.
		return false;
	}

	// Reading Operations

	@Override
	public Float read(int position) {
		// Only the boxed read turns a null flag into null. Callers of readFloat get a number even
		// for a null position.
		return (isNull(position)) ? null : readFloat(position);
	}

	@Override
	public float readFloat(int position) {
		// Reads the raw slot without consulting the null flags, so the result at a null position
		// means nothing unless isNull is checked first.
		return underlying.readFloat(position);
	}

	@Override
	public double readDouble(int position) {
		// Widening a float to a double is exact: 0.1f reads back as 0.10000000149011612, not 0.1.
		return readFloat(position);
	}

	// Writing operations

	@Override
	public void write(int position, Object value) {
		// A null value sets the null flag. Any other value must be a Float, because the cast
		// throws ClassCastException for an Integer or a Double.
		if (value == null)
			markNull(position);
		else
			writeFloat(position, (Float) value);
	}

	@Override
	public void writeInt(int position, int value) {
		// The int is converted to float, which can round: 16777217 is stored as 16777216.0f.
		writeFloat(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		// The long is converted to float and can lose precision the same way; for example,
		// Long.MAX_VALUE is stored as about 9.223372E18.
		writeFloat(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		// The flag is cleared first so that a position that was null becomes readable once the
		// value is stored.
		markNotNull(position);
		underlying.writeFloat(position, value);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		// A null cell acts as empty. Adding 2.5 to null stores 2.5 and clears the flag, while
		// adding 2.5 to a stored 1.0 stores 3.5.
		if (isNull(position)) {
			writeFloat(position, addedValue);
		} else {
			writeFloat(position, readFloat(position) + addedValue);
		}
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		// rowsMapping is read as consecutive (source, destination) pairs, so it needs at least
		// 2*numRows entries. With numRows 2 and {0,5,3,7}, row 0 goes to 5 and row 3 goes to 7.
		int j = 0;
		for (int i = 0; i < numRows; ++i) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			if (isNull(from)) {
				// Nulls go through the generic write so that the destination records a null rather
				// than whatever float sits under the flag.
				destination.write(to, destinationColumn, null);
			} else {
				destination.writeFloat(to, destinationColumn, readFloat(from));
			}
		}
	}

	@Override
	public void copyInto(int position, ICellWriter cell) {
		// The flag decides between writeNull and writeFloat, so a null is never written out as a
		// number.
		if (isNull(position)) {
			cell.writeNull();
		} else {
			cell.writeFloat(readFloat(position));
		}
	}

	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		// A null cell goes through write(position, null), which marks the position null. Otherwise
		// writeFloat stores the value and clears the flag.
		if (cell.isNull()) {
			write(position, null);
		} else {
			writeFloat(position, cell.readFloat());
		}
	}

	@Override
	public void fill(float value) {
		// Every position up to capacity, including null ones, ends up non-null and holding the
		// value.
		final int capacity = capacity();
		for (int i = 0; i < capacity; ++i) {
			writeFloat(i, value);
		}
	}

	// Filtering

	@Override
	public boolean equals(int position, float value) {
		// Uses primitive ==, so NaN matches nothing, not even NaN, and 0.0f equals -0.0f. Null
		// flags are ignored here, so callers test isNull first.
		return value == readFloat(position);
	}

	// Specialized filtering

	@Override
	public void findRowsEqualTo(
			final Object value,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Rows are scanned in order from 0 up to chunkLimit-1. A row is visible when its version
		// is non-negative, or when ~epoch is greater than its version. For epoch 5, ~epoch is -6,
		// so a version of -7 passes while -6 and -3 do not. Matches are recorded as chunkBase +
		// chunkRow.
		int chunkRow = 0;
		final long negEpoch = ~epoch;
		// A limit of 0 means no cap. The branch is chosen once, so the inner loops never test for
		// it.
		if (limit == 0) {
			if (value != null) {
				// A non-null value must be a Float. A null value switches the scan to finding null
				// rows.
				final float match = (Float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						// The version is read by chunk row, while the null flag and the value are
						// read at the mapped local row.
						final int localRow = localRow(chunkRow, mapping);
						// The null test comes first because equals reads the raw float even at a
						// null position.
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// The cap counts bits already in result, including those from earlier calls. If result
			// holds 8 bits and limit is 10, the scan stops after 2 more matches.
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (Float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							// The check runs only after a new match, so a result that already
							// holds limit bits still gets one more bit before the scan returns.
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Same as the versioned scan but with no visibility test: every row below chunkLimit is
		// examined.
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final float match = (Float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow)) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			// Starting from the existing cardinality makes the limit apply to the whole bitmap,
			// not only to this chunk's matches.
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (Float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && equals(localRow, match)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow)) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Filter entries are global row numbers. Subtracting chunkBase gives the chunk row, and
		// anything at or past the physical size belongs to a later chunk. The filter is expected
		// to be positioned at or after chunkBase.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int localRow;
		int globalRow;
		if (limit == 0) {
			if (value != null) {
				final float match = (Float) value;
				while (filter.hasNext()) {
					// peek is used so that a row past this chunk stays in the iterator. With
					// chunkBase 1000, capacity 256 and a next filter row of 1300, chunkRow is 300,
					// so the scan returns without consuming that row.
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						// next() consumes the row only after it is known to lie in this chunk. It
						// returns the same number peek showed, which is then used as the global
						// row.
						globalRow = filter.next();
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
						}
					} else {
						return;
					}
				}
			} else {
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (isNull(localRow)) {
							result.set(globalRow);
						}
					} else {
						return;
					}
				}
			}
		} else {
			// As in the scans above, bits already present count toward the limit.
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (Float) value;
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					} else {
						return;
					}
				}
			} else {
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (isNull(localRow)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					} else {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
			Set<Object> values,
			final long epoch,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The boxed values are copied into a primitive set. Non-null entries must be Float, and
		// only those that pass inRange are kept. A null entry means null rows also match.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		// If no value survived and null was not asked for, nothing can match, so result is left
		// unchanged. A set made only of out-of-range floats also ends here.
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;
		final long negEpoch = ~epoch;
		if (limit == 0) {
			// The null variant is picked once. Without null, null rows are excluded; with null,
			// they match alongside the set members.
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						// The short circuit accepts a null row without reading its float.
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// Bits already in result count toward limit, exactly as in the equality scans.
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final long rowVersion = version.readLong(chunkRow);
					if (rowVersion >= 0 || negEpoch > rowVersion) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
			Set<Object> values,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Same set building and early exit as the versioned form, followed by scans with no
		// version test.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && match.contains(readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			} else {
				// With null in the set, a row matches when it is null or its float is in the set.
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow) || match.contains(readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (!isNull(localRow) && match.contains(readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int localRow = localRow(chunkRow, mapping);
					if (isNull(localRow) || match.contains(readFloat(localRow))) {
						result.set(chunkBase + chunkRow);
						if (++resultSize >= limit) {
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInSet(
			Set<Object> values,
			final IIntIterator filter,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The set is built the same way, and the early return comes before getPhysicalSize is
		// computed.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		// Rows from the filter at or beyond this size stop the scan and are left unconsumed for
		// the next chunk.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int localRow;
		int globalRow;
		if (limit == 0) {
			if (!containsNull) {
				while (filter.hasNext()) {
					// peek, then next only for rows inside this chunk, as in the filtered equality
					// scan.
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(globalRow);
						}
					} else {
						return;
					}
				}
			} else {
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(globalRow);
						}
					} else {
						return;
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					} else {
						return;
					}
				}
			} else {
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					} else {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Only rows with a non-negative version are considered. No epoch applies here, and every
		// negative version is skipped.
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final float match = (Float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					// The version is read by chunk row before the mapping is consulted, so a
					// skipped row costs no value read.
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// A nonzero limit includes bits that result already held.
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (Float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong version,
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// deletions is indexed by global row, so chunkBase + chunkRow is computed before the test.
		// A row must have a non-negative version and must not be in deletions.
		int chunkRow = 0;
		if (limit == 0) {
			if (value != null) {
				final float match = (Float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					// The version test comes first, so deletions is consulted only for rows that
					// pass it.
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			// Same limit rule: existing bits count, and the scan returns as soon as the count
			// reaches limit.
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (Float) value;
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// This filtered form has no version chunk. Rows are excluded only by deletions, which is
		// tested first, followed by the null and value tests.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int localRow;
		int globalRow;
		if (limit == 0) {
			if (value != null) {
				final float match = (Float) value;
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						// The deletion test short-circuits, so a deleted row's float is never
						// read.
						if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
						}
					} else {
						return;
					}
				}
			} else {
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (!deletions.get(globalRow) && isNull(localRow)) {
							result.set(globalRow);
						}
					} else {
						return;
					}
				}
			}
		} else {
			// A nonzero limit counts the bits result already held before this call.
			int resultSize = result.cardinality();
			if (value != null) {
				final float match = (Float) value;
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (!deletions.get(globalRow) && !isNull(localRow) && equals(localRow, match)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					} else {
						return;
					}
				}
			} else {
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (!deletions.get(globalRow) && isNull(localRow)) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					} else {
						return;
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			Set<Object> values,
			final IChunkLong version,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Same set building and early exit as findRowsInSet, but rows are admitted only when their
		// version is non-negative.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					// Rows with a negative version are skipped before any null flag or value is
					// read.
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
						}
					}
				}
			}
		} else {
			// The limit counts existing bits, so it applies across every call that shares this
			// result.
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					if (version.readLong(chunkRow) >= 0) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(chunkBase + chunkRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			Set<Object> values,
			final IChunkLong version,
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Set matching combined with both a non-negative version and absence from the global
		// deletions bitmap.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		int chunkRow = 0;
		if (limit == 0) {
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					// Both tests must pass before the mapped row's flag or value is read.
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(globalRow);
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(globalRow);
						}
					}
				}
			}
		} else {
			int resultSize = result.cardinality();
			if (!containsNull) {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (!isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			} else {
				for (; chunkRow < chunkLimit; ++chunkRow) {
					final int globalRow = chunkBase + chunkRow;
					if (version.readLong(chunkRow) >= 0 && !deletions.get(globalRow)) {
						final int localRow = localRow(chunkRow, mapping);
						if (isNull(localRow) || match.contains(readFloat(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void findRowsInTransactionInSet(
			Set<Object> values,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Set matching over filter rows. Deleted rows are skipped and no version is consulted.
		final TFloatHashSet match = new TFloatHashSet(values.size());
		boolean containsNull = false;
		for (final Object value : values) {
			if (value != null) {
				final float val = (Float) value;
				if (inRange(val)) {
					match.add(val);
				}
			} else {
				containsNull = true;
			}
		}
		if (match.isEmpty() && !containsNull) {
			return;
		}
		// Computed after the early return, so an empty match set never touches the mapping.
		final int capacity = getPhysicalSize(mapping);
		int chunkRow;
		int localRow;
		int globalRow;
		if (limit == 0) {
			if (!containsNull) {
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(globalRow);
						}
					} else {
						return;
					}
				}
			} else {
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						// The parentheses make the deletion test apply to both the null case and
						// the set case.
						if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(readFloat(localRow)))) {
							result.set(globalRow);
						}
					} else {
						return;
					}
				}
			}
		} else {
			// Bits already in result count toward the limit, as in every other scan here.
			int resultSize = result.cardinality();
			if (!containsNull) {
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (!deletions.get(globalRow) && !isNull(localRow) && match.contains(readFloat(localRow))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					} else {
						return;
					}
				}
			} else {
				while (filter.hasNext()) {
					chunkRow = filter.peek() - chunkBase;
					if (chunkRow < capacity) {
						localRow = localRow(chunkRow, mapping);
						globalRow = filter.next();
						if (!deletions.get(globalRow) && (isNull(localRow) || match.contains(readFloat(localRow)))) {
							result.set(globalRow);
							if (++resultSize >= limit) {
								return;
							}
						}
					} else {
						return;
					}
				}
			}
		}
	}

	// Compression

	@Override
	public IChunk<Float> compress(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Float> defaultChunkCreator) {
		// Nullable compression is handed entirely to ChunkCompressionUtil along with this chunk,
		// the mapping, the pair array and the target size.
		return ChunkCompressionUtil
				.compressChunkFloat(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
	}

	@Override
	public IChunk<Float> compressAsNotNullable(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<Float> defaultChunkCreator) {
		// With the identity mapping, the value chunk itself is returned, the same object and not a
		// copy. Positions that were null come back as whatever floats their slots hold.
		if (mapping == IdentityRowMapping.INSTANCE) {
			return this.underlying;
		} else {
			// Otherwise a factory is built from the default creator's allocator, transient flag
			// and allocation settings. It creates its float chunk through allocateChunkFloat(size,
			// false).
			final IChunkFactory<Float> floatFactory =
					new ChunkFactory<Float>(
							defaultChunkCreator.getChunkAllocator(),
							defaultChunkCreator.isTransient(),
							defaultChunkCreator.getAllocationSettings(),
							(allocator, settings, size) -> allocator.allocateChunkFloat(size, false));
			final IChunk<Float> compressed = floatFactory.createChunk(newChunkSize);
			// arrayMapping holds (source, destination) pairs, so its length over 2 is the number
			// of rows moved. A length of 6 moves 3 rows.
			Chunks.bind(this, compressed).transfer(arrayMapping, arrayMapping.length / 2);
			// The compacted chunk is wrapped with the same mapping, so reads still go through it.
			return new SparseChunk<>(compressed, mapping);
		}
	}

	/**
	 * Java serialization writes a Serializer in place of this chunk. When read back, its
	 * readResolve returns the rebuilt chunk.
	 */
	Object writeReplace() throws ObjectStreamException {
		return new Serializer(this);
	}

	/**
	 * Proxy that carries the chunk through Java serialization in a compact form.
	 */
	private static class Serializer implements Externalizable {

		/**
		 * Holds the chunk being written, or after readExternal the newly built one.
		 */
		DirectChunkFloatNullable chunk;

		/**
		 * Externalizable needs this public no-argument constructor to create the proxy before
		 * readExternal runs.
		 */
		public Serializer() {
		}

		Serializer(final DirectChunkFloatNullable chunk) {
			this.chunk = chunk;
		}

		/**
		 * Replaces the proxy with the chunk that readExternal rebuilt.
		 */
		Object readResolve() throws ObjectStreamException {
			return this.chunk;
		}

		@Override
		public void writeExternal(final ObjectOutput out) throws IOException {
			// The stream format is the capacity as an int, then the flags, then one float for each
			// non-null position in ascending order. With capacity 4 and positions 1 and 3 null,
			// two floats follow the flags.
			final DirectChunkFloatNullable chunk = this.chunk;
			final int length = chunk.capacity();
			out.writeInt(length);

			// The flags go before the values so the reader knows which positions have a float in
			// the stream.
			chunk.writeFlags(out);

			// Null positions write nothing, so the number of floats equals the count of non-null
			// flags.
			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i)) {
					out.writeFloat(chunk.readFloat(i));
				}
			}
		}

		@Override
		public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
			// Reads in the same order as writeExternal. The new chunk is allocated through
			// Chunks.allocator()'s native memory allocator.
			final int length = in.readInt();
			final DirectChunkFloatNullable chunk = new DirectChunkFloatNullable(
					length,
					Chunks.allocator().getNativeMemoryAllocator());

			// The flags must be restored before the loop, because isNull decides which positions
			// consume a float from the stream.
			chunk.readFlags(in);

			for (int i = 0; i < length; ++i) {
				if (!chunk.isNull(i)) {
					// writeFloat marks the position non-null, which matches the flag just read.
					chunk.writeFloat(i, in.readFloat());
				}
			}
			// Kept for readResolve to return.
			this.chunk = chunk;
		}

	}

}
