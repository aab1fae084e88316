package com.ixdaro.tech.dictionaries.private_.impl;

import com.ixdaro.tech.concurrency.internal.impl.BoundedTask;

/** Action which rehashes the partitioned hash tables in parallel. */
public class ParallelRehash extends BoundedTask<Integer> {

	/** The minimum number of slots to rehash per task. */
	static final int MINIMUM_BLOCK_SIZE = 4096;

	/** The hashes. */
	final AbstractHash hashes;

	/** The old table which must be rehashed. */
	final AbstractHash.HashTable oldHashTable;

	/** The new table which shall be filled with the old ones. */
	final AbstractHash.HashTable newHashTable;

	ParallelRehash(
			AbstractHash hashes,
			AbstractHash.HashTable oldHashTable,
			AbstractHash.HashTable newHashTable) {
		this.hashes = hashes;
		this.oldHashTable = oldHashTable;
		this.newHashTable = newHashTable;
	}

	@Override
	public Integer execute(int from, int to) {

		// Copy every slot of the blocks "from" to "to" of the oldTable into the new table
		final int mask = this.newHashTable.mask();

		int count = 0;
		// Block indices are scaled to slots: blocks 2 to 3 cover slots 8192 to 12287.
		for (int h = from * MINIMUM_BLOCK_SIZE; h < to * MINIMUM_BLOCK_SIZE; h++) {
			// A value of -1 marks an empty slot in both tables.
			final int address = this.oldHashTable.read(h);
			if (address != -1) {
				count++;
				int slot = this.hashes.readHashCode(address);
				while (true) {
					// Masking each probe wraps linear probing back to slot 0 at the end of the
					// table.
					slot &= mask;
					// The read before the CAS skips occupied slots cheaply; the CAS settles races
					// between tasks writing into the same new table.
					if ((this.newHashTable.read(slot) == -1)
							&& (this.newHashTable.compareAndSet(slot, -1, address))) {
						break;
					}
					slot++;
				}
			}
		}

		// The number of entries moved; merge sums these over all blocks.
		return count;
	}

	@Override
	public int getSize() {
		// Truncates, so trailing slots beyond a whole multiple of 4096 are not covered.
		return (int) (this.oldHashTable.length() / MINIMUM_BLOCK_SIZE);
	}

	@Override
	public int getThreshold() {
		// One block is the smallest unit a task may handle.
		return 1;
	}

	@Override
	public Integer merge(Integer left, Integer right) {
		return left.intValue() + right.intValue();
	}
}
