package com.ixdaro.tech.mvcc.internal.array.impl;

import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.mvcc.internal.array.IMultiVersionIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.IWritableIntegerArray;
import com.ixdaro.tech.mvcc.internal.array.squash.IIntegerArrayTransition;
import com.ixdaro.tech.mvcc.internal.array.squash.ISquashableIntegerArrayVersion;
import com.ixdaro.tech.mvcc.internal.impl.TransactionalBase;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * Base array of integers shared by the {@link IntegerArrayVersion versions} of a multi-version
 * array. It holds the values of the latest version: the versions it replaced keep theirs in the
 * deltas of their transitions.
 *
 * <p>Cells at or after {@link #largestSize} were never seen by any version, so a transaction writes
 * them directly; it writes the others through its deltas.
 */
public abstract class AIntegerArray extends TransactionalBase<IntegerArrayVersion>
		implements IWritableIntegerArray {

	/** Value of an empty cell. */
	protected final int emptyValue;

	/** Size of the latest committed version. */
	protected volatile int size;

	/** Largest size of the versions upon this base. */
	protected volatile int largestSize;

	/** Called with each value no version holds anymore, may be null. */
	protected IMultiVersionIntegerArray.IDiscardProcedure discardProcedure;

	/**
	 * Constructor.
	 *
	 * @param emptyValue the value of an empty cell
	 */
	protected AIntegerArray(final int emptyValue) {
		this.emptyValue = emptyValue;
	}

	/**
	 * Creates a new array with only the selected rows, packed in their order.
	 *
	 * @param selectedRows the rows to keep
	 * @param oldSize the number of rows of this array to consider
	 * @param newSize the number of rows kept
	 * @param mapping receives the new row of each kept row
	 * @return the new array
	 */
	public abstract AIntegerArray rebuild(ChunkedBitmap selectedRows, int oldSize, int newSize, TIntIntMap mapping);

	/**
	 * Writes a value in the array, growing it if needed.
	 *
	 * @param index the index
	 * @param value the value
	 */
	protected abstract void quickSet(int index, int value);

	/**
	 * Writes a value in a range of cells.
	 *
	 * @param from the first index (inclusive)
	 * @param to the last index (exclusive)
	 * @param value the value
	 */
	protected abstract void fill(int from, int to, int value);

	/**
	 * Reads the values at the given keys, the keys out of [0, limit) reading as empty.
	 *
	 * @param keys the keys
	 * @param valuesBuffer receives the values
	 * @param numKeys the number of keys
	 * @param limit the limit
	 */
	public abstract void transferValuesInLimits(int[] keys, int[] valuesBuffer, int numKeys, int limit);

	/**
	 * Reads a value, the keys out of [0, limit) reading as empty.
	 *
	 * @param key the key
	 * @param limit the limit
	 * @return the value
	 */
	public abstract int readInLimits(int key, int limit);

	/** @return the number of cells allocated. */
	protected abstract int getCapacity();

	/**
	 * Grows the array.
	 *
	 * @param capacity the capacity needed
	 * @return the new capacity
	 */
	protected abstract int ensureCapacity(int capacity);

	/**
	 * @param key the key
	 * @return whether the cell holds the empty value
	 */
	public abstract boolean isEmptyValue(int key);

	/** @return the action freeing the memory of the array. */
	public abstract Runnable destroy();

	/** @return whether the array holds only transient data. */
	public abstract boolean isTransient();

	/** @return a new empty array of the same kind. */
	public abstract AIntegerArray spawnEmpty();

	/**
	 * @param version the version, may be null
	 * @param blockIdsCollector the collector
	 * @return the memory statistic of the cells
	 */
	protected abstract AMemoryStatistic getBaseMemoryStatistic(
			IntegerArrayVersion version, IInternalMemoryMonitored.IMemoryCollector blockIdsCollector);

	@Override
	public int getValue(final int index) {
		// Reads are bounded by the allocated capacity rather than the size, so an index past the
		// capacity reads as empty without growing the array.
		return readInLimits(index, getCapacity());
	}

	@Override
	public void transferValues(final int[] indexes, final int[] values, final int numIndexes) {
		transferValuesInLimits(indexes, values, numIndexes, getCapacity());
	}

	@Override
	public void set(final int index, final int value) {
		quickSet(index, value);
		// The size grows only when a non-empty value is written at or past it: with size 5, set(9,
		// v) makes it 10. Writing the empty value never shrinks it.
		if (index >= this.size && value != this.emptyValue) {
			this.size = index + 1;
			if (this.size > this.largestSize) {
				this.largestSize = this.size;
			}
		}
	}

	@Override
	public int size() {
		return this.size;
	}

	/**
	 * Sets the size of the array, the cells after it becoming empty.
	 *
	 * @param newSize the new size
	 */
	public void setSize(final int newSize) {
		final int previousLargestSize = this.largestSize;
		// Cells between the new size and the largest size are cleared, so that later growth reads
		// them as empty. The clearing stops at the capacity because no cell past it was allocated.
		if (newSize < previousLargestSize) {
			fill(newSize, Math.min(previousLargestSize, getCapacity()), this.emptyValue);
		}
		this.size = newSize;
		// The largest size drops as well, so cells at or after the new size count again as never
		// seen and are written directly.
		this.largestSize = newSize;
	}

	@Override
	public int getEmptyValue() {
		return this.emptyValue;
	}

	/**
	 * Sets the procedure called with each value no version holds anymore.
	 *
	 * @param discardProcedure the procedure
	 */
	public void setDiscardProcedure(final IMultiVersionIntegerArray.IDiscardProcedure discardProcedure) {
		this.discardProcedure = discardProcedure;
	}

	/**
	 * Writes the values of a committed transaction: the version it replaced already holds the
	 * previous values in its transition.
	 *
	 * @param transaction the transaction
	 */
	public void merge(final IntegerArrayTransaction transaction) {
		transaction.getNewDelta().forEachEntry((index, value) -> {
			quickSet(index, value);
			return true;
		});
		final int newSize = transaction.size();
		// The size follows the transaction even when it shrinks. The largest size only grows, so
		// cells an older version saw stay written through deltas.
		this.size = newSize;
		if (newSize > this.largestSize) {
			this.largestSize = newSize;
		}
	}

	/**
	 * Copies the selected rows of this array into a new one, packed in their order.
	 *
	 * @param newArray the new array
	 * @param selectedRows the rows to keep
	 * @param oldSize the number of rows of this array to consider
	 * @param mapping receives the new row of each kept row
	 */
	protected void transferTo(
			final AIntegerArray newArray,
			final ChunkedBitmap selectedRows,
			final int oldSize,
			final TIntIntMap mapping) {
		final int baseSize = this.size;
		// A two-cell array lets the lambda update the counters. The first counts the kept rows;
		// the second is one past the last kept row that lay within the size.
		final int[] next = new int[2]; // next new row, new size
		selectedRows.forEachBit(row -> {
			if (row >= oldSize) {
				return false;
			}
			final int newRow = next[0]++;
			mapping.put(row, newRow);
			newArray.quickSet(newRow, getValue(row));
			if (row < baseSize) {
				next[1] = newRow + 1;
			}
			return true;
		});
		// With selected rows 1, 4 and 7 and a size of 5, the new rows are 0, 1 and 2: the new size
		// is 2 and the largest size is 3.
		newArray.size = next[1];
		newArray.largestSize = next[0];
	}

	/**
	 * Finds the rows holding a value in at least one version between two versions.
	 *
	 * @param oldestVersion the oldest version
	 * @param latestVersion the latest version
	 * @return the rows holding a value
	 */
	public static ChunkedBitmap extractValidIndexes(
			final ISquashableIntegerArrayVersion oldestVersion,
			final ISquashableIntegerArrayVersion latestVersion) {
		final int emptyValue = latestVersion.getEmptyValue();
		// The bitmap is given at least one bit even when the latest version is empty.
		final ChunkedBitmap valid = new ChunkedBitmap(Math.max(latestVersion.size(), 1));
		// The values replaced between the two versions are in the deltas of their transitions.
		for (ISquashableIntegerArrayVersion v = oldestVersion; v != latestVersion; ) {
			final IIntegerArrayTransition t = v.getTransition();
			if (null == t) {
				break;
			}
			final int versionSize = v.size();
			t.getDelta().forEachEntry((index, value) -> {
				// Delta entries at or past the size of their version are ignored, since that
				// version reads those cells as empty.
				if (index < versionSize && value != emptyValue) {
					valid.set(index);
				}
				return true;
			});
			v = t.getVersion();
		}
		final int latestSize = latestVersion.size();
		for (int i = 0; i < latestSize; ++i) {
			if (latestVersion.getValue(i) != emptyValue) {
				valid.set(i);
			}
		}
		return valid;
	}

	/**
	 * Discards the versions from the oldest one up to a version, which becomes the oldest one: the
	 * values only these versions held are given to the discard procedure.
	 *
	 * @param oldestVersion the current oldest version
	 * @param newOldestVersion the version that becomes the oldest one
	 */
	public void discardAllBefore(final IntegerArrayVersion oldestVersion, final IntegerArrayVersion newOldestVersion) {
		final IMultiVersionIntegerArray.IDiscardProcedure procedure = this.discardProcedure;
		if (null != procedure) {
			final TIntSet discarded = new TIntHashSet();
			for (IntegerArrayVersion v = oldestVersion; v != newOldestVersion; ) {
				final IntegerArrayVersion.IntegerArrayTransition t = v.getTransition();
				if (null == t) {
					break;
				}
				t.getDelta().forEachEntry((index, value) -> {
					// A replaced value is kept when the new oldest version still holds it at the
					// same index. The set passes each value to the procedure once, even when
					// several versions replaced it.
					if (value != this.emptyValue && newOldestVersion.getValue(index) != value) {
						discarded.add(value);
					}
					return true;
				});
				v = t.getVersion();
			}
			discarded.forEach(procedure);
		}
		// The oldest version moves even when no discard procedure is set.
		setOldestVersion(newOldestVersion);
	}

	/**
	 * Discards the versions strictly between two versions: the values only these versions held
	 * are given to the discard procedure.
	 *
	 * @param versionBefore the version before the discarded ones
	 * @param versionAfter the version after the discarded ones
	 * @param mergedDelta the values of {@code versionBefore} that differ in {@code versionAfter}
	 */
	public void discardBetween(
			final IntegerArrayVersion versionBefore,
			final IntegerArrayVersion versionAfter,
			final TIntIntMap mergedDelta) {
		final IMultiVersionIntegerArray.IDiscardProcedure procedure = this.discardProcedure;
		if (null == procedure) {
			return;
		}
		final int sizeBefore = versionBefore.size();
		final TIntSet discarded = new TIntHashSet();
		// The walk starts after versionBefore: the delta of its own transition holds its values,
		// which stay held.
		IntegerArrayVersion v = versionBefore.getTransition().getVersion();
		while (v != versionAfter) {
			final IntegerArrayVersion.IntegerArrayTransition t = v.getTransition();
			t.getDelta().forEachEntry((index, value) -> {
				if (value == this.emptyValue) {
					return true;
				}
				final int valueAfter = versionAfter.getValue(index);
				final int valueBefore;
				// This is the value versionBefore holds at the index: empty past its size, the
				// merged delta where versionAfter differs, and otherwise the same value as
				// versionAfter.
				if (index >= sizeBefore) {
					valueBefore = this.emptyValue;
				} else if (null != mergedDelta && mergedDelta.containsKey(index)) {
					valueBefore = mergedDelta.get(index);
				} else {
					valueBefore = valueAfter;
				}
				// A value is discarded only if neither surrounding version holds it at that index.
				// The set passes each value to the procedure once.
				if (value != valueBefore && value != valueAfter) {
					discarded.add(value);
				}
				return true;
			});
			v = t.getVersion();
		}
		discarded.forEach(procedure);
	}

	/**
	 * @param version the version whose memory is measured, may be null
	 * @param blockIdsCollector the collector
	 * @return the memory statistic of the array and of the transitions of the version
	 */
	public AMemoryStatistic getMemoryStatistic(
			final IntegerArrayVersion version,
			final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		final AMemoryStatistic statistic = getBaseMemoryStatistic(version, blockIdsCollector);
		if (null != version) {
			statistic.append(version.getTransitionMemoryStatistic());
		}
		return statistic;
	}

	/**
	 * @param blockIdsCollector the collector
	 * @return the memory statistic of the whole array
	 */
	public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return getMemoryStatistic(null, blockIdsCollector);
	}

	/**
	 * The cells of the array are rewritten in place, so there is nothing to compress.
	 *
	 * @param destroyOnly whether only destroying is asked
	 * @return no task
	 */
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return TasksPerNumaNode.empty();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [size=" + this.size + ", largestSize=" + this.largestSize + "]";
	}
}
