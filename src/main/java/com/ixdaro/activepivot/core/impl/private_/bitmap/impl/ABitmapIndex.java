package com.ixdaro.activepivot.core.impl.private_.bitmap.impl;

import com.ixdaro.activepivot.core.intf.internal.bitmap.IWritableBitmapIndex;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.dictionaries.internal.impl.ColumnarIntegerArrayDictionary;

import gnu.trove.list.array.TIntArrayList;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the bitmap indexes: for each level, the bitmap of the points (their positions in the
 * indexed point dictionary) having each value (dictionarized coordinate) of the level. The kind of
 * bitmap, and the logical operations on many bitmaps at once, are left to the subclasses.
 *
 * @param <B> the type of the bitmaps
 */
public abstract class ABitmapIndex<B extends IBitmap> implements IWritableBitmapIndex, Serializable {

	private static final long serialVersionUID = 60100L;

	/** The index of each level. */
	protected final LevelBitmapIndex[] index;

	/** The number of points indexed. */
	protected int size;

	/**
	 * @param levels the number of levels of the indexed points
	 */
	@SuppressWarnings("unchecked")
	protected ABitmapIndex(final int levels) {
		// A generic array of the inner class cannot be created with new, because LevelBitmapIndex
		// carries the type parameter B. The array is therefore made by reflection and then cast.
		this.index = (LevelBitmapIndex[]) Array.newInstance(LevelBitmapIndex.class, levels);
		for (int level = 0; level < levels; level++) {
			// createLevelIndex runs during this constructor, before any subclass constructor body.
			// So does createBitmapArray, through the LevelBitmapIndex field initializer. Overrides
			// of either must not rely on subclass fields.
			this.index[level] = createLevelIndex(level);
		}
		this.size = 0;
	}

	/**
	 * @param size a size
	 * @return an array of bitmaps of that size, which the logical operations of the subclass accept
	 */
	protected abstract B[] createBitmapArray(int size);

	@Override
	public abstract B createBitmap();

	@Override
	public abstract B createBitmap(int bufferSize);

	/** @return a new bitmap to hold the result of an operation */
	protected abstract B createCacheBitmap();

	/** @return a new bitmap holding no point */
	protected abstract B createEmptyBitmap();

	@Override
	public abstract B createOnesBitmap(int size);

	/**
	 * @param level a level
	 * @return the index of that level
	 */
	protected LevelBitmapIndex createLevelIndex(final int level) {
		return new LevelBitmapIndex();
	}

	/**
	 * @param level a level
	 * @return the index of that level
	 */
	protected LevelBitmapIndex getLevelIndex(final int level) {
		return this.index[level];
	}

	/**
	 * @param level a level
	 * @param value a value of the level
	 * @return the bitmap of the points having that value, created if there is none yet
	 */
	protected B getOrCreateBitmap(final int level, final int value) {
		return getLevelIndex(level).getOrCreate(value);
	}

	/** The bitmap of a value that no point has is a new empty bitmap. */
	@Override
	public B getBitmap(final int level, final int value) {
		final B bitmap = getLevelIndex(level).get(value);
		// A value that no point has gets a fresh empty bitmap on each call, and it is never
		// stored. A stored value returns the index's own bitmap, which callers must not modify.
		return bitmap != null ? bitmap : createEmptyBitmap();
	}

	@Override
	public List<? extends IBitmap> getBitmaps(final int level, final TIntArrayList positions) {
		final List<B> bitmaps = new ArrayList<>(positions.size());
		for (int i = 0; i < positions.size(); i++) {
			bitmaps.add(getBitmap(level, positions.getQuick(i)));
		}
		return bitmaps;
	}

	@Override
	public List<? extends IBitmap> getOtherBitmaps(final int level, final TIntArrayList positions) {
		final LevelBitmapIndex levelIndex = getLevelIndex(level);
		final List<B> bitmaps = new ArrayList<>();
		// Only values holding a bitmap are returned, in ascending value order. Values beyond the
		// array were never set by any point.
		for (int value = 0; value < levelIndex.bitmaps.length; value++) {
			final B bitmap = levelIndex.bitmaps[value];
			if (bitmap != null && !positions.contains(value)) {
				bitmaps.add(bitmap);
			}
		}
		return bitmaps;
	}

	@Override
	public IBitmap matchBitmap(final int[] pattern) {
		return matchBitmap(pattern, null, false);
	}

	@Override
	public IBitmap matchBitmap(final int[] pattern, final boolean cloneResult) {
		return matchBitmap(pattern, null, cloneResult);
	}

	@Override
	public IBitmap matchBitmap(final int[] pattern, final IBitmap filter) {
		return matchBitmap(pattern, filter, false);
	}

	@Override
	public IBitmap matchBitmap(final int[] pattern, final IBitmap filter, final boolean cloneResult) {
		final List<IBitmap> operands = new ArrayList<>();
		for (int level = 0; level < pattern.length; level++) {
			// Any negative value is a wildcard and adds no operand. Levels beyond the pattern
			// length are left unconstrained.
			if (pattern[level] >= 0) {
				operands.add(getBitmap(level, pattern[level]));
			}
		}
		if (filter != null) {
			operands.add(filter);
		}
		return intersect(operands, cloneResult);
	}

	@Override
	public IBitmap matchBitmap(final int[][] compositePattern) {
		return matchBitmap(compositePattern, null);
	}

	@Override
	public IBitmap matchBitmap(final int[][] compositePattern, final IBitmap filter) {
		final List<IBitmap> operands = compositeOperands(compositePattern);
		if (filter != null) {
			operands.add(filter);
		}
		return intersect(operands, false);
	}

	@Override
	public void matchProcedure(final int[] pattern, final IMatchProcedure procedure, final IBitmap... filters) {
		final List<IBitmap> operands = new ArrayList<>();
		for (int level = 0; level < pattern.length; level++) {
			if (pattern[level] >= 0) {
				operands.add(getBitmap(level, pattern[level]));
			}
		}
		runOnIntersection(operands, procedure, filters);
	}

	@Override
	public void matchProcedure(final int[][] pattern, final IMatchProcedure procedure, final IBitmap... filters) {
		runOnIntersection(compositeOperands(pattern), procedure, filters);
	}

	/**
	 * @return for each level of the pattern whose values do not hold {@code -1}, the union of the
	 *         bitmaps of its values
	 */
	private List<IBitmap> compositeOperands(final int[][] compositePattern) {
		final List<IBitmap> operands = new ArrayList<>();
		for (int level = 0; level < compositePattern.length; level++) {
			final int[] values = compositePattern[level];
			// A null array, or one holding -1 among other values, makes the whole level a
			// wildcard.
			if (values == null || contains(values, -1)) {
				continue;
			}
			// A single value skips the union and uses that value's bitmap as it is.
			if (values.length == 1) {
				operands.add(getBitmap(level, values[0]));
			} else {
				operands.add(or(getBitmaps(level, new TIntArrayList(values))));
			}
		}
		return operands;
	}

	private static boolean contains(final int[] values, final int value) {
		for (final int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	/** @return the intersection of the operands, every point if there are none */
	private IBitmap intersect(final List<IBitmap> operands, final boolean cloneResult) {
		if (operands.isEmpty()) {
			// With no constraint every point matches, so the ones bitmap covers positions 0 to
			// size-1.
			return createOnesBitmap(this.size);
		} else if (operands.size() == 1) {
			// Without cloneResult the caller receives the bitmap kept in the index, or the
			// caller's own filter, so it must stay unmodified.
			return cloneResult ? operands.get(0).deepCopy() : operands.get(0);
		} else if (operands.size() == 2) {
			// Two operands are intersected into a fresh cache bitmap, without building an operand
			// array.
			final B result = createCacheBitmap();
			operands.get(0).and(operands.get(1), result);
			return result;
		}
		return and(toArray(operands));
	}

	/** Runs the procedure on the intersection of the operands and the filters. */
	private void runOnIntersection(final List<IBitmap> operands, final IMatchProcedure procedure, final IBitmap... filters) {
		// Null filters and a null filter array are ignored, and the operand list is extended in
		// place.
		if (filters != null) {
			for (final IBitmap filter : filters) {
				if (filter != null) {
					operands.add(filter);
				}
			}
		}
		if (operands.isEmpty()) {
			// With no operands, every position from 0 to size-1 is passed to the procedure.
			createOnesBitmap(this.size).forEachBit(procedure);
		} else if (operands.size() == 1) {
			operands.get(0).forEachBit(procedure);
		} else {
			and(procedure, toArray(operands));
		}
	}

	private B[] toArray(final List<IBitmap> operands) {
		final B[] array = createBitmapArray(operands.size());
		for (int i = 0; i < array.length; i++) {
			@SuppressWarnings("unchecked")
			final B operand = (B) operands.get(i);
			// Every operand, filters included, is assumed to be of this index's bitmap type B.
			array[i] = operand;
		}
		return array;
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int getLevels() {
		return this.index.length;
	}

	@Override
	public int getLevelCardinality(final int level) {
		return getLevelIndex(level).cardinality();
	}

	@Override
	public void append(final ColumnarIntegerArrayDictionary points) {
		append(points, this.size, points.size());
	}

	@Override
	public void append(final ColumnarIntegerArrayDictionary points, final int from, final int to) {
		final int levels = this.index.length;
		for (int position = from; position < to; position++) {
			for (int level = 0; level < levels; level++) {
				final int value = points.readCoordinate(position, level);
				// A negative coordinate gets no bitmap, so such a point matches only patterns with
				// a wildcard at that level.
				if (value >= 0) {
					getOrCreateBitmap(level, value).set(position);
				}
			}
		}
		// max keeps size from shrinking when an earlier range is appended again. append(points)
		// relies on this to start after the last indexed point.
		this.size = Math.max(this.size, to);
	}

	@Override
	public long sizeInBytes() {
		long sizeInBytes = 0;
		for (final LevelBitmapIndex levelIndex : this.index) {
			for (final B bitmap : levelIndex.bitmaps) {
				if (bitmap != null) {
					sizeInBytes += bitmap.sizeInBytes();
				}
			}
		}
		return sizeInBytes;
	}

	@Override
	public long dataSizeInBytes() {
		long dataSizeInBytes = 0;
		for (final LevelBitmapIndex levelIndex : this.index) {
			for (final B bitmap : levelIndex.bitmaps) {
				if (bitmap != null) {
					dataSizeInBytes += bitmap.dataSizeInBytes();
				}
			}
		}
		return dataSizeInBytes;
	}

	/** The index of a level: the bitmap of each of its values, by value. */
	public class LevelBitmapIndex implements Serializable {

		private static final long serialVersionUID = 60100L;

		/** The bitmap of each value, null for a value no point has. */
		protected B[] bitmaps = createBitmapArray(0);

		/** Constructor. */
		protected LevelBitmapIndex() {
			// Starts empty
		}

		/**
		 * @param value a value
		 * @return the bitmap of the points having that value, null if there is none
		 */
		protected B get(final int value) {
			return value < this.bitmaps.length ? this.bitmaps[value] : null;
		}

		/**
		 * @param value a value
		 * @return the bitmap of the points having that value, created if there is none yet
		 */
		protected B getOrCreate(final int value) {
			if (value >= this.bitmaps.length) {
				// Growth at least doubles. With 4 slots, value 5 grows the array to 8 and value 20
				// grows it to 21.
				final B[] grown = createBitmapArray(Math.max(value + 1, 2 * this.bitmaps.length));
				System.arraycopy(this.bitmaps, 0, grown, 0, this.bitmaps.length);
				this.bitmaps = grown;
			}
			B bitmap = this.bitmaps[value];
			if (bitmap == null) {
				bitmap = createBitmap();
				this.bitmaps[value] = bitmap;
			}
			return bitmap;
		}

		/** @return the number of values some point has */
		protected int cardinality() {
			int cardinality = 0;
			// Only values holding a bitmap are counted, so the result can be lower than the array
			// length.
			for (final B bitmap : this.bitmaps) {
				if (bitmap != null) {
					cardinality++;
				}
			}
			return cardinality;
		}
	}
}
