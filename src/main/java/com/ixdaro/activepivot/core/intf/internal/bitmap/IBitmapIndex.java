package com.ixdaro.activepivot.core.intf.internal.bitmap;

import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.IMatchProcedure;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;

/**
 * Index of points (one dictionarized value per level) by bitmaps: for each level and each value,
 * the bitmap of the points having that value. A pattern gives a value per level, {@code -1}
 * matching any value.
 */
public interface IBitmapIndex extends IInternalMemoryMonitored {

	/**
	 * @param pattern a value per level, {@code -1} for any
	 * @param filter the points to consider
	 * @return the points of the filter matching the pattern
	 */
	IBitmap matchBitmap(int[] pattern, IBitmap filter);

	/**
	 * @param pattern a value per level, {@code -1} for any
	 * @param filter the points to consider
	 * @param cloneResult whether the result must be a new bitmap even when it is a bitmap of the
	 *     index or the filter
	 * @return the points of the filter matching the pattern
	 */
	IBitmap matchBitmap(int[] pattern, IBitmap filter, boolean cloneResult);

	/**
	 * @param pattern a value per level, {@code -1} for any
	 * @param cloneResult whether the result must be a new bitmap even when it is a bitmap of the
	 *     index
	 * @return the points matching the pattern
	 */
	IBitmap matchBitmap(int[] pattern, boolean cloneResult);

	/**
	 * @param pattern a value per level, {@code -1} for any
	 * @return the points matching the pattern
	 */
	IBitmap matchBitmap(int[] pattern);

	/**
	 * @param compositePattern the accepted values of each level; a level whose values hold {@code -1} matches any
	 * @return the points matching the pattern
	 */
	IBitmap matchBitmap(int[][] compositePattern);

	/**
	 * @param compositePattern the accepted values of each level; a level whose values hold {@code -1} matches any
	 * @param filter the points to consider
	 * @return the points of the filter matching the pattern
	 */
	IBitmap matchBitmap(int[][] compositePattern, IBitmap filter);

	/**
	 * Runs the procedure on the points matching a pattern and every filter.
	 *
	 * @param pattern a value per level, {@code -1} for any
	 * @param procedure the procedure
	 * @param filters filters of the points
	 */
	void matchProcedure(int[] pattern, IMatchProcedure procedure, IBitmap... filters);

	/**
	 * Runs the procedure on the points matching a pattern and every filter.
	 *
	 * @param pattern the accepted values of each level; a level whose values hold {@code -1} matches any
	 * @param procedure the procedure
	 * @param filters filters of the points
	 */
	void matchProcedure(int[][] pattern, IMatchProcedure procedure, IBitmap... filters);

	/** @return the number of points indexed */
	int size();

	/**
	 * @param level a level
	 * @return the number of values indexed at that level
	 */
	int getLevelCardinality(int level);

	/**
	 * @param level a level
	 * @param value a value
	 * @return the points having that value at that level
	 */
	IBitmap getBitmap(int level, int value);

	/**
	 * @param level a level
	 * @param positions values of the level
	 * @return the bitmap of each of those values
	 */
	List<? extends IBitmap> getBitmaps(int level, TIntArrayList positions);

	/**
	 * @param level a level
	 * @param positions values of the level
	 * @return the bitmaps of the other values of the level
	 */
	List<? extends IBitmap> getOtherBitmaps(int level, TIntArrayList positions);

	/**
	 * @param level a level
	 * @param values values of the level
	 * @param trueBitmap returned when every point has one of the values
	 * @param falseBitmap returned when no point has one of the values
	 * @return the points having one of the values at the level
	 */
	default IBitmap matchInCondition(
			final int level,
			final TIntArrayList values,
			final IBitmap trueBitmap,
			final IBitmap falseBitmap) {
		// The union covers the points having any of the values at this level. It is a new bitmap
		// computed on every call.
		final IBitmap result = or(getBitmaps(level, values));
		final int cardinality = result.cardinality();
		// The zero check comes first. On an empty index, where size is 0, falseBitmap is returned,
		// not trueBitmap.
		if (cardinality == 0) {
			return falseBitmap;
		} else if (cardinality == size()) {
			return trueBitmap;
		}
		// Only a partial match returns the computed union.
		return result;
	}

	/**
	 * @param bitmaps bitmaps of the index
	 * @return their intersection
	 */
	IBitmap and(IBitmap... bitmaps);

	/**
	 * Runs the procedure on the intersection of bitmaps of the index.
	 *
	 * @param procedure the procedure
	 * @param filters the bitmaps
	 */
	void and(IMatchProcedure procedure, IBitmap[] filters);

	/**
	 * @param bitmaps bitmaps of the index
	 * @return their union
	 */
	IBitmap or(List<? extends IBitmap> bitmaps);

	/** @return a new empty bitmap of the kind of the index */
	IBitmap createBitmap();

	/**
	 * @param initialBufferSize the initial size of its buffer
	 * @return a new empty bitmap of the kind of the index
	 */
	IBitmap createBitmap(int initialBufferSize);

	/**
	 * @param size a number of points
	 * @return a new bitmap holding the points from 0 to that number, excluded
	 */
	IBitmap createOnesBitmap(int size);

	/** @return the number of levels */
	int getLevels();

	/** @return the size of the index in bytes */
	long sizeInBytes();

	/** @return the size of the bitmaps of the index in bytes */
	long dataSizeInBytes();

}
