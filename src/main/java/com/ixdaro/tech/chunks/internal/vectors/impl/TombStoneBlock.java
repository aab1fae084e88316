/*
 * Stands in as one shared, stateless block for content that has been deleted, so any access to
 * that content fails loudly instead of returning stale values. Nearly every IBlock method throws
 * DiscardedDataException: reads, null checks, writes, bulk transfers, arithmetic, hashing,
 * quantiles, reference counting and metadata queries. Only three methods answer: isDead reports
 * true, getAllocation reports DIRECT, and getMemoryStatistic returns a statistic naming this
 * class. Liveness checks and memory reporting can therefore walk over a tombstone without
 * triggering the exception.
 */
package com.ixdaro.tech.chunks.internal.vectors.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.vectors.AllocationType;
import com.ixdaro.tech.chunks.api.vectors.util.IPrimitiveIterator;
import com.ixdaro.tech.chunks.internal.memory.DiscardedDataException;
import com.ixdaro.tech.chunks.internal.vectors.block.IBlock;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * An {@link IBlock} that is used to replace values when the content of a block has been deleted.
 */
public class TombStoneBlock implements IBlock {

	/** The only instance of this class. */
	public static final IBlock INSTANCE = new TombStoneBlock();

	/** Hidden constructor. */
	private TombStoneBlock() {
		// hidden
	}

	/**
	 * Even null checks throw: a deleted position has no value, null or not, so callers must catch
	 * DiscardedDataException or test isDead first.
	 */
	@Override
	public boolean isNull(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public Object read(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public double readDouble(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public float readFloat(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public long readLong(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public int readInt(int position) {
		throw new DiscardedDataException();
	}

	@Override
	public boolean readBoolean(int position) {
		throw new DiscardedDataException();
	}

	/**
	 * Writes throw too, so nothing can be stored into a block whose content is gone; the add,
	 * fill, scale, divide and translate operations below follow the same rule.
	 */
	@Override
	public void writeDouble(int position, double value) {
		throw new DiscardedDataException();
	}

	@Override
	public void writeFloat(int position, float value) {
		throw new DiscardedDataException();
	}

	@Override
	public void writeLong(int position, long value) {
		throw new DiscardedDataException();

	}

	@Override
	public void writeInt(int position, int value) {
		throw new DiscardedDataException();
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		throw new DiscardedDataException();
	}

	@Override
	public void addDouble(int position, double addedValue) {
		throw new DiscardedDataException();
	}

	@Override
	public void addFloat(int position, float addedValue) {
		throw new DiscardedDataException();
	}

	@Override
	public void addLong(int position, long addedValue) {
		throw new DiscardedDataException();
	}

	@Override
	public void addInt(int position, int addedValue) {
		throw new DiscardedDataException();
	}

	/**
	 * Identity and layout queries throw as well; no id, binding id, capacity or component type is
	 * reported for deleted content.
	 */
	@Override
	public int getId() {
		throw new DiscardedDataException();
	}

	@Override
	public int getBlockBindingId() {
		throw new DiscardedDataException();
	}

	@Override
	public int capacity() {
		throw new DiscardedDataException();
	}

	@Override
	public int getComponentType() {
		throw new DiscardedDataException();
	}

	/**
	 * acquire and release throw, so this shared instance is never reference-counted like a live
	 * block.
	 */
	@Override
	public void acquire() {
		throw new DiscardedDataException();
	}

	@Override
	public void release(int amount) {
		throw new DiscardedDataException();
	}

	/**
	 * transfer throws before copying anything, leaving dst untouched.
	 */
	@Override
	public void transfer(int baseIndex, double[] dst) {
		throw new DiscardedDataException();
	}

	@Override
	public void transfer(int baseIndex, float[] dst) {
		throw new DiscardedDataException();
	}

	@Override
	public void transfer(int baseIndex, long[] dst) {
		throw new DiscardedDataException();
	}

	@Override
	public void transfer(int baseIndex, int[] dst) {
		throw new DiscardedDataException();
	}

	@Override
	public void write(int baseIndex, Object o) {
		throw new DiscardedDataException();
	}

	@Override
	public void write(int accessIndex, double[] a) {
		throw new DiscardedDataException();
	}

	@Override
	public void write(int accessIndex, float[] a) {
		throw new DiscardedDataException();
	}

	@Override
	public void write(int accessIndex, long[] a) {
		throw new DiscardedDataException();
	}

	@Override
	public void write(int accessIndex, int[] a) {
		throw new DiscardedDataException();
	}

	@Override
	public void fillDouble(int accessIndex, int length, double fillValue) {
		throw new DiscardedDataException();
	}

	@Override
	public void fillFloat(int accessIndex, int length, float fillValue) {
		throw new DiscardedDataException();
	}

	@Override
	public void fillLong(int accessIndex, int length, long fillValue) {
		throw new DiscardedDataException();
	}

	@Override
	public void fillInt(int accessIndex, int length, int fillValue) {
		throw new DiscardedDataException();
	}

	@Override
	public void scale(int accessIndex, int length, double scale) {
		throw new DiscardedDataException();
	}

	@Override
	public void scale(int accessIndex, int length, float scale) {
		throw new DiscardedDataException();
	}

	@Override
	public void scale(int accessIndex, int length, long scale) {
		throw new DiscardedDataException();
	}

	@Override
	public void scale(int accessIndex, int length, int scale) {
		throw new DiscardedDataException();
	}

	@Override
	public void divide(int accessIndex, int length, long dividend) {
		throw new DiscardedDataException();
	}

	@Override
	public void divide(int accessIndex, int length, int dividend) {
		throw new DiscardedDataException();
	}

	@Override
	public void translate(int accessIndex, int length, double translate) {
		throw new DiscardedDataException();
	}

	@Override
	public void translate(int accessIndex, int length, float translate) {
		throw new DiscardedDataException();
	}

	@Override
	public void translate(int accessIndex, int length, long translate) {
		throw new DiscardedDataException();
	}

	@Override
	public void translate(int accessIndex, int length, int translate) {
		throw new DiscardedDataException();
	}

	/**
	 * Hashing a range throws, so a tombstone can't be compared by content.
	 */
	@Override
	public int hashCode(int accessIndex, int length) {
		throw new DiscardedDataException();
	}

	/**
	 * Ranking and quantile queries throw like reads, since they would have to read the deleted
	 * values.
	 */
	@Override
	public IPrimitiveIterator topK(int accessIndex, int length, int k) {
		throw new DiscardedDataException();
	}

	@Override
	public IPrimitiveIterator bottomK(int accessIndex, int length, int k) {
		throw new DiscardedDataException();
	}

	@Override
	public int[] topKIndices(int accessIndex, int length, int k) {
		throw new DiscardedDataException();
	}

	@Override
	public int[] bottomKIndices(int accessIndex, int length, int k) {
		throw new DiscardedDataException();
	}

	@Override
	public double quantileDouble(int accessIndex, int length, double r) {
		throw new DiscardedDataException();
	}

	@Override
	public float quantileFloat(int accessIndex, int length, double r) {
		throw new DiscardedDataException();
	}

	@Override
	public long quantileLong(int accessIndex, int length, double r) {
		throw new DiscardedDataException();
	}

	@Override
	public int quantileInt(int accessIndex, int length, double r) {
		throw new DiscardedDataException();
	}

	@Override
	public int quantileIndex(int accessIndex, int length, double r) {
		throw new DiscardedDataException();
	}

	/**
	 * Builds a fresh statistic on each call, naming only this class as creator and ignoring the
	 * collector; because it does not throw, memory reporting can include tombstones.
	 */
	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		return new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(getClass())
				.build();
	}

	/**
	 * Garbage ratio is undefined for deleted content and throws, unlike isDead just below.
	 */
	@Override
	public double getPercentGarbage() {
		throw new DiscardedDataException();
	}

	/**
	 * Constant true: lets callers detect a tombstone without risking the exception.
	 */
	@Override
	public boolean isDead() {
		return true;
	}

	@Override
	public AllocationType getAllocation() {
		// Fixed answer, the same for every block this instance replaces.
		return AllocationType.DIRECT;
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		// Allocation settings are not reported and throw like the other metadata queries.
		throw new DiscardedDataException();
	}
}
