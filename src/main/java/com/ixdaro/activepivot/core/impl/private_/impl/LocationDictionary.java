package com.ixdaro.activepivot.core.impl.private_.impl;

import com.ixdaro.activepivot.core.intf.api.location.IIndexProcedure;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationList;
import com.ixdaro.activepivot.core.intf.api.location.ILocationProcedure;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;
import com.ixdaro.tech.dictionaries.private_.impl.AbstractHash;

/**
 *
 * {@link ILocationList}
 *
 */
public class LocationDictionary extends Dictionary<ILocation> implements ILocationList {

	/** Constructor. */
	public LocationDictionary() {
		super();
	}

	/**
	 * Optimized to create a dictionary with the specified number of locations. The dictionary will
	 * be able to map exactly <code>initialCapacity</code> different locations, else if will be
	 * inefficient.
	 *
	 * @param initialCapacity Number of locations in the dictionary.
	 */
	public LocationDictionary(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * Constructor that takes the union of the specified {@link ILocationList}s to create the
	 * dictionary. It is assumed that the lists have disjoint locations.
	 *
	 * @param uniqueLocations The location lists.
	 */
	public LocationDictionary(ILocationList... uniqueLocations) {
		// Assumes the lists are disjoint; duplicates would be inserted twice.
		super();
		int locationCount = 0;

		final int listCount = uniqueLocations.length;
		for (int k = 0; k < listCount; k++) {
			locationCount += uniqueLocations[k].getLocationCount();
		}

		// The number of different locations is not necessarily equal to
		// capacity so we create a new hash table here just big enough
		// for the data
		final ILocation[] keys = new ILocation[locationCount];
		int order = 0;
		// Finds the smallest order with 2^order at least the count, then the table gets twice
		// that. Example: 5 locations give order 3 and 16 slots.
		while (locationCount > 1 << order) {
			order++;
		}
		final AbstractHash.HashTable hashTable = createHashTable(1L << (order + 1));
		final int[] hashes = new int[locationCount];

		int l = 0;

		for (int k = 0; k < listCount; k++) {
			final int localCount = uniqueLocations[k].getLocationCount();

			for (int i = 0; i < localCount; i++) {
				ILocation location = uniqueLocations[k].getLocation(i);

				keys[l] = location;
				hashes[l] = hashCode(location);

				l++;
			}
		}

		// Linear probing: on a taken slot, try the next one, wrapping through the mask.
		for (int i = 0; i < locationCount;) {
			final int mask = hashTable.mask();
			int slot = hashes[i];
			// Find an empty slot
			for (;;) {
				slot &= mask;
				final int recordedAddress = hashTable.read(slot);

				// -1 marks an empty slot.
				if (recordedAddress == -1) {
					// Empty slot found: fill it
					hashTable.write(slot, i);

					break;
				}

				slot++;
			}

			i++;
		}

		// The internal arrays are replaced directly rather than mapped one by one.
		this.hashTable = hashTable;
		this.keys = keys;
		this.hashes = hashes;
		this.order = order;

		setSize(locationCount);
	}

	@Override
	public int hashCode(final ILocation location) {
		int h = location.hashCode();

		// Finalizer
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;

		return h;
	}

	@Override
	public int getLocationCount() {
		return size();
	}

	@Override
	public int getHierarchyCount(int position) {
		return read(position).getHierarchyCount();
	}

	@Override
	public int getLevelDepth(int position, int hierarchyIdx) {
		return read(position).getLevelDepth(hierarchyIdx);
	}

	@Override
	public Object getCoordinate(int position, int hierarchyIdx, int levelIdx) {
		return read(position).getCoordinate(hierarchyIdx, levelIdx);
	}

	@Override
	public ILocation getLocation(int position) {
		return read(position);
	}

	@Override
	public void forEachLocation(ILocationProcedure procedure) {
		final int size = size();

		for (int l = 0; l < size; l++) {
			ILocation location = read(l);
			// Iteration stops as soon as the procedure returns false.
			if (!procedure.execute(location, l)) {
				break;
			}
		}
	}

	@Override
	public void forEachLocation(IIndexProcedure procedure) {
		final int size = size();

		for (int l = 0; l < size; l++) {
			if (!procedure.execute(l)) {
				break;
			}
		}
	}

}
