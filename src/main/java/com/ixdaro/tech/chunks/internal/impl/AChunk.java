package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IIntIterator;
import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.ChunkStatistic;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

/**
 * Base of the chunks.
 *
 * <p>It gives each chunk its id and its memory statistic, and writes once, in terms of
 * {@link #read(int)}, the row searches; the typed chunks replace them with their own. A row search
 * scans the rows of the chunk (translated through the row mapping, if any) and sets in the result
 * the rows, offset by the base of the chunk, whose value matches. A limit of 0 means no limit; otherwise the rows already in the
 * result count toward it. A negative version marks a row removed: in an epoch search such a row
 * {@code ~e} stays visible when {@code ~epoch > ~e}; in a transaction search it is skipped, as are
 * the rows of the deletions.
 *
 * @param <K> the type of the values of the chunk
 */
public abstract class AChunk<K> extends AWritableArray implements IChunk<K>, Serializable {

	/**
	 * Changing this value makes chunks serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 60100L;

	/** The id of this chunk, from the sequence of {@link AChunkAllocator#createChunkId()}. */
	private final long chunkId = AChunkAllocator.nextChunkId();

	/** @return the memory this chunk holds on the heap, in bytes */
	protected abstract long getOnHeapMemoryUsed();

	/** @return the memory this chunk holds off the heap, in bytes */
	protected abstract long getOffHeapMemoryUsed();

	@Override
	public long getChunkId() {
		return this.chunkId;
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(final IMemoryCollector collector) {
		// The statistic covers this chunk alone, with capacity() as its length; ChunkComposite
		// overrides it to report its buffers instead.
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.withAttribute("chunkId", getChunkId())
				.withAttribute("length", capacity())
				.withCreatorClasses(getClass())
				.build();
	}

	/**
	 * @param value a value
	 * @return whether this chunk can hold the value: a search for a value it cannot hold finds nothing
	 */
	protected boolean inRange(final K value) {
		return true;
	}

	/** @see #inRange(Object) */
	protected boolean inRange(final int value) {
		return true;
	}

	/** @see #inRange(Object) */
	protected boolean inRange(final long value) {
		return true;
	}

	/** @see #inRange(Object) */
	protected boolean inRange(final float value) {
		return true;
	}

	/** @see #inRange(Object) */
	protected boolean inRange(final double value) {
		return true;
	}

	/** @see #inRange(Object) */
	protected boolean inRange(final boolean value) {
		return true;
	}

	@Override
	public boolean isNull(final int position) {
		// Null is found by reading the row, so this costs as much as read(int).
		return read(position) == null;
	}

	/**
	 * @param localRow a row of this chunk
	 * @param value a value searched
	 * @return whether the row holds the value
	 */
	protected boolean rowEquals(final int localRow, final Object value) {
		// A null searched matches null rows. Equality is that of the stored value, so an Integer 1
		// does not match a Long 1.
		return Objects.equals(read(localRow), value);
	}

	/**
	 * @param localRow a row of this chunk
	 * @param values the values searched
	 * @return whether the row holds one of the values
	 */
	protected boolean matchesOneOf(final int localRow, final Set<Object> values) {
		final Object value = read(localRow);
		// Some sets refuse to be asked for null: a null row is matched by looking for null in them.
		return value == null ? values.stream().anyMatch(Objects::isNull) : values.contains(value);
	}

	/**
	 * Scans the rows of the chunk and sets the matching ones in the result.
	 *
	 * @param matcher tells whether a row of the chunk matches
	 * @param version the versions of the rows, null when all rows are visible
	 * @param epoch the epoch of an epoch search, or {@code null} for a transaction search
	 * @param deletions the rows deleted in the transaction, or null
	 */
	private void scan(
			final RowMatcher matcher,
			final IChunkLong version,
			final Long epoch,
			final IBitmap deletions,
			final int chunkBase,
			final int chunkLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The cardinality is taken only when a limit applies, because the rows already in the
		// result count toward it. With a limit of 10 and 7 rows already set, the scan stops after
		// 3 new matches.
		int resultSize = limit == 0 ? 0 : result.cardinality();
		for (int chunkRow = 0; chunkRow < chunkLimit; chunkRow++) {
			// Without versions every row is visible.
			if (version != null) {
				final long rowVersion = version.readLong(chunkRow);
				// A transaction search (null epoch) sees only live rows. An epoch search also sees
				// a row removed after its epoch. With epoch 5, a row removed at 7 holds ~7 = -8,
				// and ~5 = -6 > -8 keeps it. A row removed at 3 holds -4 and is hidden.
				final boolean visible = epoch == null ? rowVersion >= 0 : rowVersion >= 0 || ~epoch > rowVersion;
				if (!visible) {
					continue;
				}
			}
			// The deletions and the result are in global rows; the matcher works on local ones.
			final int globalRow = chunkBase + chunkRow;
			if (deletions != null && deletions.get(globalRow)) {
				continue;
			}
			// The matcher is given the row translated through the mapping, not chunkRow itself.
			if (matcher.test(localRow(chunkRow, mapping))) {
				result.set(globalRow);
				// Returning at the limit leaves any later matching rows out of the result.
				if (limit != 0 && ++resultSize >= limit) {
					return;
				}
			}
		}
	}

	/**
	 * Scans the rows of the filter that lie in this chunk and sets the matching ones in the result.
	 * The filter is sorted: the scan stops at the first row past this chunk.
	 */
	private void scan(
			final RowMatcher matcher,
			final IIntIterator filter,
			final IBitmap deletions,
			final int chunkBase,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// This is the bound of this chunk: filter rows at or past it belong to later chunks.
		final int capacity = getPhysicalSize(mapping);
		int resultSize = limit == 0 ? 0 : result.cardinality();
		int chunkRow;
		// Peeking before next leaves the first row past this chunk in the filter, for the scan of
		// the next chunk. Filter rows are global, so chunkBase is taken off before the bound is
		// tested.
		while (filter.hasNext() && (chunkRow = filter.peek() - chunkBase) < capacity) {
			final int localRow = localRow(chunkRow, mapping);
			final int globalRow = filter.next();
			// No version is read here; only the deletions and the matcher decide.
			if ((deletions == null || !deletions.get(globalRow)) && matcher.test(localRow)) {
				result.set(globalRow);
				// At the limit the filter is left just after the last row taken.
				if (limit != 0 && ++resultSize >= limit) {
					return;
				}
			}
		}
	}

	/** Tells whether a row of the chunk matches a search. */
	@FunctionalInterface
	private interface RowMatcher {
		boolean test(int localRow);
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final long epoch,
			final IChunkLong versioning,
			final int rowStart,
			final int rowUpperLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The long epoch is boxed and never null, so scan treats this as an epoch search. rowStart
		// is the base added to each row, and rowUpperLimit is the number of rows scanned.
		scan(row -> rowEquals(row, value), versioning, epoch, null, rowStart, rowUpperLimit, mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final int rowStart,
			final int rowUpperLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// Without versions, every row of the chunk is a candidate.
		scan(row -> rowEquals(row, value), null, null, null, rowStart, rowUpperLimit, mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final IIntIterator filter,
			final int offset,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The filter path reads no versions.
		scan(row -> rowEquals(row, value), filter, null, offset, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final long epoch,
			final IChunkLong versioning,
			final int rowStart,
			final int rowUpperLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		scan(row -> matchesOneOf(row, values), versioning, epoch, null, rowStart, rowUpperLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final int rowStart,
			final int rowUpperLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		scan(row -> matchesOneOf(row, values), null, null, null, rowStart, rowUpperLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final int offset,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		scan(row -> matchesOneOf(row, values), filter, null, offset, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong versioning,
			final int rowStart,
			final int rowUpperLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The null epoch makes the scan a transaction search, so removed rows are skipped.
		scan(row -> rowEquals(row, value), versioning, null, null, rowStart, rowUpperLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong versioning,
			final IBitmap deletions,
			final int rowStart,
			final int rowUpperLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		// The deletions hold global rows and are tested before the matcher runs.
		scan(row -> rowEquals(row, value), versioning, null, deletions, rowStart, rowUpperLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IIntIterator filter,
			final IBitmap deletions,
			final int offset,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		scan(row -> rowEquals(row, value), filter, deletions, offset, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IChunkLong versioning,
			final int rowStart,
			final int rowUpperLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		scan(row -> matchesOneOf(row, values), versioning, null, null, rowStart, rowUpperLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IChunkLong versioning,
			final IBitmap deletions,
			final int rowStart,
			final int rowUpperLimit,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		scan(row -> matchesOneOf(row, values), versioning, null, deletions, rowStart, rowUpperLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> values,
			final IIntIterator filter,
			final IBitmap deletions,
			final int offset,
			final IRowMapping mapping,
			final int limit,
			final IBitmap result) {
		scan(row -> matchesOneOf(row, values), filter, deletions, offset, mapping, limit, result);
	}

}
