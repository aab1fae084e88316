package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.dictionaries.internal.IPoint;
import com.ixdaro.tech.dictionaries.internal.IWritableIntegerArrayDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

/**
 * Dictionary that permutes dimensions, allowing to read a key as a column permutation of the underlying dictionary.
 */
public class IntegerArrayPermutationDictionary implements IWritableIntegerArrayDictionary {

	private static final long serialVersionUID = 3349879165850604462L;

	/**
	 * Underlying dictionary for which the columns are permuted.
	 * This dictionary must be the same for the whole list of permutation dictionaries.
	 */
	protected final AFixedLengthIntegerArrayDictionary underlying;
	/**
	 * Mapping from field index in this permutation to the field index in the underlying dictionary.
	 */
	protected final int[] mapping;
	protected final long dictionaryId;

	/**
	 * @param underlying Underlying dictionary.
	 * @param mapping Mapping from field index in this permutation to the field index in the underlying dictionary.
	 */
	public IntegerArrayPermutationDictionary(
			final AFixedLengthIntegerArrayDictionary underlying,
			final int[] mapping) {
		this.underlying = underlying;
		this.mapping = mapping;
		// Each wrapper gets its own id even when it shares the underlying dictionary with other
		// wrappers.
		this.dictionaryId = ID_GENERATOR.getAsLong();
	}

	/**
	 * @param underlying The first wrapper in the permutation dictionary unwrapping.
	 * @param mapping Mapping from field index in this permutation to the field index in the initial dictionary
	 */
	public IntegerArrayPermutationDictionary(
			final IntegerArrayPermutationDictionary underlying,
			final int[] mapping) {
		// Nested wrappers are flattened into one wrapper over the base dictionary. Reads then cost
		// one mapping lookup instead of one per level.
		this(underlying.getUnderlying(), mergeMappings(mapping, underlying.getMapping()));
		assert mapping.length == underlying.getMapping().length;
	}

	/**
	 * @param topMapping Top most dictionary mapping.
	 * @param lowMapping Mapping from field index in this permutation to the field index in the initial dictionary
	 * @return The composition of the permuted mappings.
	 */
	protected static int[] mergeMappings(
			final int[] topMapping,
			final int[] lowMapping) {
		final int[] newMapping = new int[topMapping.length];
		for (int i = 0; i < newMapping.length; i++) {
			// The top mapping is applied first. For example, top [1,0] with low [2,0,1] gives
			// [0,2].
			newMapping[i] = lowMapping[topMapping[i]];
		}
		return newMapping;
	}

	@Override
	public boolean supportConcurrentReads() {
		return this.underlying.supportConcurrentReads();
	}

	@Override
	public boolean supportConcurrentWrites() {
		return this.underlying.supportConcurrentWrites();
	}

	/**
	 * @return The initial unwrapped dictionary.
	 */
	public AFixedLengthIntegerArrayDictionary getUnderlying() {
		return underlying;
	}

	protected int[] getMapping() {
		return mapping;
	}

	@Override
	public int getColumnCount() {
		return mapping.length;
	}

	@Override
	public int[] read(int position) {
		// The base dictionary applies the mapping, so column i of the result is base column
		// mapping[i].
		return underlying.readKey(position, mapping);
	}

	@Override
	public int size() {
		return underlying.size();
	}

	@Override
	@JmxAttribute(desc = "The order of the dictionary.")
	public int getOrder() {
		return this.underlying.getOrder();
	}

	@Override
	@JmxAttribute(desc = "The unique identifier of the dictionary.")
	public long getDictionaryId() {
		return this.dictionaryId;
	}

	@Override
	public boolean isNullable() {
		return this.underlying.isNullable();
	}

	@Override
	public int getPosition(int[] key) {
		return underlying.getPosition(key, mapping);
	}

	@Override
	public int map(int[] key) {
		return underlying.map(key, mapping);
	}

	@Override
	public long mapAndHash(int[] key) {
		// The key is reordered into base column order first, as map and getPosition do through
		// the mapping.
		return underlying.mapAndHash(toUnderlyingOrder(key));
	}

	@Override
	public long mapWithFlags(int[] key) {
		// Like mapAndHash, the key is reordered into base column order first.
		return this.underlying.mapWithFlags(toUnderlyingOrder(key));
	}

	private int[] toUnderlyingOrder(int[] key) {
		final int[] baseKey = new int[key.length];
		for (int i = 0; i < key.length; i++) {
			baseKey[i] = key[mapping[i]];
		}
		return baseKey;
	}

	@Override
	public void clear() {
		// Clearing or destroying the base dictionary affects every wrapper that shares it.
		this.underlying.clear();
	}

	@Override
	public int readHashCode(int position) {
		return this.underlying.readHashCode(position);
	}

	@Override
	public void destroy() {
		this.underlying.destroy();
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		return this.underlying.compress(destroyOnly);
	}

	@Override
	public int[] readCoordinates(int pointPosition) {
		return read(pointPosition);
	}

	@Override
	public IPoint readPoint(int pointPosition) {
		return new Point(readCoordinates(pointPosition));
	}

	@Override
	public int readLength(int pointPosition) {
		return underlying.readLength(pointPosition);
	}

	@Override
	public int readCoordinate(int position, int coordinateIndex) {
		return underlying.readCoordinate(position, mapping[coordinateIndex]);
	}

	@Override
	public void transferCoordinates(int position, int[] coordinates) {
		underlying.transferCoordinates(position, mapping, coordinates);
	}

	@Override
	public void transferCoordinates(int position, int[] filter, int[] coordinates) {
		// The filter is translated into base column indices before the call.
		underlying.transferCoordinates(position, mergeMappings(filter, mapping), coordinates);
	}

	@Override
	public boolean equals(final int position, final int[] coordinates) {
		return this.underlying.equals(position, this.mapping, coordinates);
	}

	@Override
	public boolean equals(int position, int[] filter, int[] coordinates) {
		int[] translatedFilter = new int[filter.length];
		for (int i = 0; i < filter.length; i++) {
			// Each filter column is translated into its base column, and the coordinates stay in
			// filter order.
			translatedFilter[i] = mapping[filter[i]];
		}
		return underlying.equals(position, translatedFilter, coordinates);
	}

	@Override
	public boolean equals(int position1, int position2, int coordinateIndex) {
		return underlying.equals(position1, position2, mapping[coordinateIndex]);
	}

	@Override
	public boolean equals(int position1, int position2, int[] filter) {
		return underlying.equals(position1, position2, mergeMappings(filter, mapping));
	}

	@Override
	public IntegerArrayPermutationDictionary deepCopy() {
		throw new UnsupportedOperationException("Cannot clone a dictionary wrapper.");
	}

	@Override
	public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
		// Only the mapping array is counted as this wrapper's own memory. The base dictionary is
		// reported as a separate child.
		return DictionaryUtil.createDefaultMemoryStatistics(this)
				.withMemoryFootPrint(0L, AMemoryStatistic.arrayHeapFootPrint(int.class, mapping.length))
				.withChild(this.underlying.getMemoryStatistic(blockIdsCollector).setName("Underlying"))
				.build();
	}

	@Override
	public int mapDouble(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapFloat(float key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapInt(int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int mapLong(long key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public double readDouble(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public float readFloat(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int readInt(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long readLong(int position) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getDoublePosition(double key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFloatPosition(float key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getIntPosition(int key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getLongPosition(long key) {
		throw new UnsupportedOperationException();
	}

}
