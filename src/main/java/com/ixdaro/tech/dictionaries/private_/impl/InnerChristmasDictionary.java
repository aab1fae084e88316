package com.ixdaro.tech.dictionaries.private_.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkAllocator;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IConcurrentChunkLong;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.memory.ICompressible;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.chunks.internal.pool.impl.TasksPerNumaNode;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.DictionaryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;
import com.ixdaro.tech.observability.internal.memory.IMemoryStatisticBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Inner storage of a Christmas dictionary.
 * <p>
 * Keys are stored in chunks at consecutive addresses. The hash table uses open addressing with linear
 * probing: each slot packs the hash of the key in its 32 most significant bits, and the address of the key
 * together with the {@link #VALID_BIT}, {@link #RESERVED_FLAG}, {@link #ABORTED_FLAG} and
 * {@link #SIGNAL_FLAG} flags in its least significant bits.
 * <p>
 * Once an entry has been inserted in the hash table, its slot is never moved, so addresses stay stable
 * while other keys are inserted concurrently.
 */
public class InnerChristmasDictionary<K> implements IInternalMemoryMonitored, ICompressible {

    /** Value marking an empty slot in the address array. */
    protected static final long EMPTY_SLOT = 0L;
    /**
     * Maximum number of keys stored in a chunk of keys, expressed in order of magnitude: 2^20 ~= 1M
     */
    protected static final int KEYS_CHUNK_ORDER = 20;
    /**
     * Maximum number of slots in a chunk of the hash table, expressed in order of magnitude: 2^27 ~= 134M
     */
    protected static final int HT_CHUNK_ORDER = 27;
    /**
     * Number of attempts to access a key before yielding. This is because between 2 attempts at
     * reading a new array might have been allocated if the dictionary has been resized.
     */
    protected static final int SPIN_WAITS = 100;
    /** Number of bits to shift to get the hash value from a map key. */
    protected static final int HASH_SHIFT = 32;
    /** Bitmask of the address from a map key. */
    protected static final long ADDR_MASK = 0x7FFFFFFF;
    /** Bit signaling that the entry is valid. */
    protected static final long VALID_BIT = 1L << 31;
    /**
     * Flag set by a thread waiting on a reserved slot, asking the thread that writes the slot to notify
     * the waiting threads.
     */
    protected static final long SIGNAL_FLAG = 1L;
    /**
     * Flag of a slot reserved by an inserting thread which has not yet written the address of the key.
     */
    protected static final long RESERVED_FLAG = 1L << 1;
    /**
     * Bit signaling that inserting a new slot aborted due to resize to prevent threads adding
     * elements to this dictionary.
     */
    protected static final long ABORTED_FLAG = 1L << 2;

    /** Unique identifier defining the type of the primitive keys handled by this dictionary. */
    protected final int keyType;

    /** Parent dictionary. */
    protected final AChristmasDictionary<K> parent;

    /** Hash table. */
    protected final IConcurrentChunkLong[] hashTable;
    /**
     * Order of the chunks of keys.
     *
     * <p>
     * It is the order of the dictionary, bounded by {@link #KEYS_CHUNK_ORDER}.
     */
    protected final int keysChunkOrder;
    /**
     * Order of chunks in the hash table.
     * <p>
     * It is the order of the hash table (the order of the dictionary plus one), bounded by
     * {@link #HT_CHUNK_ORDER}.
     */
    protected final int htChunkOrder;

    /**
     * Log2 of the maximum capacity of the dictionary.
     * If the dictionary is not allowed to resize, this is also the initial capacity.
     */
    protected final int order;
    /**
     * Keys for the objects being mapped to positions.
     * <p>
     * The keys array is made of 2^(order - keysChunkOrder) chunks of order {@link #keysChunkOrder}.
     * See {@link #expandKeys(InnerChristmasDictionary)} for the way it grows upon resize.
     */
    protected IChunk<K>[] keys;

    /**
     * Constructor.
     *
     * @param parent  Parent {@link AChristmasDictionary} for the inner dictionary.
     * @param order  Order of the future inner ditionary.
     * @param keyType  Unique identifier for type of the keys that will be stored in the inner dictionary.
     * @param nullValue  Value for empty slots.
     */
    public InnerChristmasDictionary(
        AChristmasDictionary<K> parent,
        int order,
        int keyType,
        K nullValue
    ) {
        this.parent = parent;
        this.order = order;
        this.keyType = keyType;
        // Keys chunks hold at most 2^20 keys; e.g. order 22 gives 4 chunks of 2^20, order 10 a
        // single chunk of 2^10.
        this.keysChunkOrder = Math.min(this.order, KEYS_CHUNK_ORDER);
        // The hash table has twice as many slots as key capacity, in chunks of at most 2^27 slots.
        this.htChunkOrder = Math.min(this.order + 1, HT_CHUNK_ORDER);
        // The table is allocated empty; all slots start at EMPTY_SLOT.
        this.hashTable = createChunkedHashTableArray(this.order + 1, this.htChunkOrder, parent.allocator);
        this.keys = createChunkedKeysArray(order, this.keysChunkOrder, nullValue);
    }

    /**
     * Allocates a new chunk for the keys array of this dictionary by invoking the
     * {@link IChunkAllocator} of the parent.
     *
     * @param chunkSize  Size of the chunk.
     * @param nullValue  Value for empty slots.
     * @return The new key chunk.
     */
    protected IChunk<K> allocateKeyChunk(int chunkSize, K nullValue) {
        final IChunk<K> chunk = (IChunk<K>) parent.allocator.allocateChunk(this.keyType, chunkSize);
        this.parent.initializeKeyChunk(chunk, nullValue);
        return chunk;
    }

    /**
     * Creates and returns an array of key chunks according to the requested order.
     *
     * <p>
     * There will be 2^(order - chunkOrder) chunks of order chunkOrder.
     *
     * @param order  Order of the requested array.
     * @param chunkOrder  Order of the chunks, if the array is larger than a single one.
     * @param nullValue  Value for empty slots.
     * @return The created array.
     */
    protected IChunk<K>[] createChunkedKeysArray(int order, int chunkOrder, K nullValue) {
        assert order >= chunkOrder;
        // Example: order 22 and chunkOrder 20 give 4 chunks of 2^20 keys.
        final int numChunks = 1 << (order - chunkOrder);
        final int chunkSize = 1 << chunkOrder;
        final IChunk<K>[] arr = new IChunk[numChunks];
        for (int i = 0; i < numChunks; i++) {
            arr[i] = this.allocateKeyChunk(chunkSize, nullValue);
        }
        return arr;
    }

    /**
     * Reads the key at a given address.
     *
     * @param keys  Original array of keys.
     * @param chunkId  ID of the chunk of keys to read.
     * @param chunkAddr  Address of the key once the chunk is found.
     * @return The read key.
     */
    protected K readKey(IChunk<K>[] keys, int chunkId, int chunkAddr) {
        return keys[chunkId].read(chunkAddr);
    }

    /**
     * Sets the new value of a key at a given address.
     *
     * @param keys  Original array of keys.
     * @param chunkId  ID of the chunk of keys to write.
     * @param chunkAddr  Address of the key once the chunk is found.
     * @param value  New value for said key.
     */
    protected void writeKey(IChunk<K>[] keys, int chunkId, int chunkAddr, K value) {
        keys[chunkId].write(chunkAddr, value);
    }

    /**
     * Expands the keys chunks array of this dictionary from the one of the old dictionary.
     * <p>
     * While a single chunk holds all the keys, a larger chunk is allocated and the content of the old
     * chunk is copied into it. Otherwise, the old chunks are reused and as many new chunks are appended.
     *
     * @param old  The old InnerChristmasDictionary that needs to be resized.
     */
    protected void expandKeys(InnerChristmasDictionary<K> old) {
        // keysChunkOrder equals order only while the keys fit one chunk, i.e. order is at most
        // KEYS_CHUNK_ORDER; then a single larger chunk replaces the old one.
        if (this.keysChunkOrder == this.order) {
            // First resize
            final IChunk<K>[] newKeys = new IChunk[1];

            final IChunk<K> oldChunk = old.keys[0];
            IChunk<K> newChunk;

            newChunk = newKeys[0] = this.allocateKeyChunk(
                1 << this.keysChunkOrder,
                this.parent.getNullValue()
            );
            // Simple copy from a chunk to the next one
            Chunks.bind(oldChunk, newChunk).copy(0, 0, oldChunk.capacity());

            // Replace old array
            this.keys = newKeys;
        } else {
            // Regular resize
            final int oldNumChunks = old.keys.length;
            // Doubling the chunk count assumes this dictionary's order is one more than the old
            // one.
            final int newNumChunks = oldNumChunks << 1;
            // Once keys span several chunks, the old chunks are shared with the new array, so
            // existing keys stay in place and the array doubles; e.g. 4 chunks of 2^20 become 8.
            final IChunk<K>[] newKeys = Arrays.copyOf(old.keys, newNumChunks);
            // Allocate slots left empty
            final int chunkSize = 1 << this.keysChunkOrder;
            for (int i = oldNumChunks; i < newNumChunks; i++) {
                newKeys[i] = this.allocateKeyChunk(chunkSize, this.parent.getNullValue());
            }
            // Replace old array
            this.keys = newKeys;
        }
    }

    /**
     * Hash table resize procedure: copies all valid entries of the hash table of the parameterized map into
     * the hash table of this map.
     * <p>
     * The new hash table is written with non-volatile reads and writes, so it must not be accessed concurrently.
     *
     * @param old
     *          The old InnerChristmasDictionary that needs to be resized.
     */
    protected void rehash(InnerChristmasDictionary<K> old) {
        final IConcurrentChunkLong[] oldHt = old.hashTable;
        final IConcurrentChunkLong[] newHt = this.hashTable;
        final int chunkOrder = this.htChunkOrder;
        final int htOrder = this.order + 1;
        final int chunkLen = 1 << chunkOrder;
        final int chunkMask = chunkLen - 1;
        final int chunkIdMask = newHt.length - 1;
        final long mask = (1L << htOrder) - 1;

        int oldSlot;
        int chunkId, slotId;
        IConcurrentChunkLong oldChunk, chunk;
        long slotVal, hash, initialSlot;
        // All chunks of the old table share one capacity, so the size of the first chunk is used
        // for every chunk.
        final int oldHtChunkLen = oldHt[0].capacity();
        // For all entries in the old array...
        for (final IConcurrentChunkLong element : oldHt) {
            oldChunk = element;
            for (oldSlot = 0; oldSlot < oldHtChunkLen; oldSlot++) {
                // Only consider the non-zero values
                if ((slotVal = oldChunk.readLongVolatile(oldSlot)) != EMPTY_SLOT) {
                    // A slot that is not valid is either reserved or aborted; reserved slots are
                    // waited on so that keys being inserted during the resize are carried over.
                    if (!isValid(slotVal)) {
                        // The slot is either being inserted or the thread inserting the slot has
                        // aborted the insertion.
                        if ((slotVal & ABORTED_FLAG) == 0L) {
                            // The slot is currently being inserted
                            slotVal = waitForAddress(old, oldChunk, oldSlot);
                        }
                        // Aborted reservations hold no key and are dropped from the new table.
                        if (isAborted(slotVal)) {
                            // The thread that reserved the slot has aborted the insertion
                            continue;
                        }
                    }

                    // The probe position is rebuilt from the stored hash with the new, larger
                    // mask, so entries spread over twice as many slots.
                    hash = this.parent.getHash(slotVal);
                    initialSlot = hash & mask;
                    chunkId = (int) (initialSlot >>> chunkOrder);
                    slotId = (int) (initialSlot & chunkMask);
                    chunk = newHt[chunkId];

                    // Get to the next 0-valued entry
                    while (true) {
                        // Plain reads and writes are only correct while no other thread writes
                        // this new table; partialRehash is the concurrent variant.
                        if (chunk.readLong(slotId) == EMPTY_SLOT) {
                            // Insert the valid value in the slot
                            chunk.writeLong(slotId, slotVal);
                            break;
                        }
                        // Increment the slot ID and if we reached the end of the current chunk
                        if (++slotId >= chunkLen) {
                            chunkId = (chunkId + 1) & chunkIdMask;
                            chunk = newHt[chunkId];
                            // Continue from the first slot in the new chunk
                            slotId = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rehash procedure for concurrent inserts: copies the values of the slots from {@code from} to {@code to}
     * of a chunk of the old hash table into this map.
     * This method is similar to {@link #rehash(InnerChristmasDictionary)}, but without the assumption that there will
     * not be any concurrent inserts, hence this method cannot use non-volatile reads and writes.
     *
     * @param old  The old InnerChristmasDictionary that needs to be resized.
     * @param oldHtChunk
     *          Chunk of the old hash table that is copied to this map.
     * @param from
     *          Start index of the slots to be copied.
     * @param to
     *          End index (inclusive) of the slots to be copied.
     */
    protected void partialRehash(
        InnerChristmasDictionary<K> old,
        IConcurrentChunkLong oldHtChunk,
        int from,
        int to
    ) {
        final IConcurrentChunkLong[] newHt = this.hashTable;
        final int chunkOrder = this.htChunkOrder;
        final int htOrder = this.order + 1;
        final int chunkLen = 1 << chunkOrder;
        final int chunkMask = chunkLen - 1;
        final int chunkIdMask = newHt.length - 1;
        final long mask = (1L << htOrder) - 1;

        int oldSlot;
        int chunkId, slotId;
        IConcurrentChunkLong chunk;
        long slotVal, hash, initialSlot;
        // For all entries in the old array chunk...
        for (oldSlot = from; oldSlot <= to; oldSlot++) {
            // Only consider the non-zero values
            if ((slotVal = oldHtChunk.readLongVolatile(oldSlot)) != EMPTY_SLOT) {
                if (!isValid(slotVal)) {
                    // The slot is either being inserted or the thread inserting the slot has aborted
                    // the insertion.
                    if ((slotVal & ABORTED_FLAG) == 0L) {
                        // The slot is currently being inserted
                        slotVal = waitForAddress(old, oldHtChunk, oldSlot);
                    }
                    if (isAborted(slotVal)) {
                        // The thread that reserved the slot has aborted the insertion
                        continue;
                    }
                }

                hash = this.parent.getHash(slotVal);
                initialSlot = hash & mask;
                chunkId = (int) (initialSlot >>> chunkOrder);
                slotId = (int) (initialSlot & chunkMask);
                chunk = newHt[chunkId];

                // Get to the next 0-valued entry
                while (true) {
                    // The volatile read filters occupied slots cheaply; the compareAndSet can
                    // still fail if another thread fills the slot in between, in which case
                    // probing continues.
                    if ((chunk.readLongVolatile(slotId) == EMPTY_SLOT)
                        && chunk.compareAndSet(slotId, EMPTY_SLOT, slotVal)) {
                        break;
                    }
                    // Increment the slot ID and if we reached the end of the current chunk
                    if (++slotId >= chunkLen) {
                        chunkId = (chunkId + 1) & chunkIdMask;
                        chunk = newHt[chunkId];
                        // Continue from the first slot in the new chunk
                        slotId = 0;
                    }
                }
            }
        }
    }

    /**
     * Maps an Object to a position: the mapped position will be interpreted as an address and read in the dictionary.
     *
     * @param key
     *          Object to be mapped to a position.
     * @param hash
     *          Precalculated representation of the hashcode of the Object to be mapped.
     * @param mappingAction
     *          Action executed when the pair (key,position) is mapped (when the key is not already in the map).
     *          Does not get notified if an existing item is modified.
     * @param existingKeyAction
     *          Action executed when the key has already been mapped to a position in the map.
     * @return A representation of the resulting map operation:
     *         <ul>
     *         <li>the address of the object being mapped is in the least significant 32 bits;</li>
     *         <li>the action is in the 32nd bit: {@code true} means the key is new and {@code false} means that it
     *             existed.</li>
     *         </ul>
     */
    public long mapObject(
        K key,
        int hash,
        IConcurrentDictionary.IDictionaryAction<K> mappingAction,
        IConcurrentDictionary.IDictionaryAction<K> existingKeyAction
    ) {
        IChunk<K>[] currentKeys = this.keys;
        final int keysChunkMask = (1 << this.keysChunkOrder) - 1;
        final IConcurrentChunkLong[] ht = this.hashTable;
        final int htChunkLen = 1 << this.htChunkOrder;
        final int htChunkMask = htChunkLen - 1;
        final int chunkIdMask = ht.length - 1;
        final long mask = (1L << (this.order + 1)) - 1;
        // Example: with order 3 the table has 16 slots, so mask is 15 and hash 0x2B starts at slot
        // 11.
        final long initialSlot = hash & mask;
        // With htChunkOrder 4 here, slot 11 is in chunk 0 at index 11; when the table spans
        // several chunks, the high bits of the slot select the chunk.
        int chunkId = (int) (initialSlot >>> this.htChunkOrder);
        int slotId = (int) (initialSlot & htChunkMask);
        IConcurrentChunkLong htChunk = ht[chunkId];
        long slotVal, maxSize, addr;
        int currentSize;
        K storedKey;

        while (true) {
            if ((slotVal = htChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
                // We have the array in which we can reserve a slot.
                // Reserve the slot (kind of a RESERVED state) before incrementing the size (kind of
                // an ALLOCATED state) in order to prevent other threads from proceeding in the
                // array until the insertion has been made (otherwise, other threads could
                // reserve a slot where this thread could not be able to go, and this thread would
                // be unable to re-probe the slot exactly where it was).
                // Otherwise, search for the value in the array.
                // If we successfully reserve the slot then maybe insert the key and value.
                if (tryReserveSlot(htChunk, slotId, hash)) {
                    // Reserve the array slot by writing a non-zero value.
                    maxSize = 1L << this.order;

                    // Add the value. But first check we're not exceeding the capacity
                    do {
                        currentSize = this.parent.size;

                        // When full, the reserved slot is released as aborted before resizing, so
                        // threads waiting on it wake up and follow to the resized dictionary
                        // instead of blocking.
                        if (currentSize >= maxSize) {
                            // Full, cannot add (insertion must be done into another dic)
                            // Release the slot (with ABORTED)
                            releaseSlot(htChunk, slotId, hash);
                            // The dic needs to be resized. After that, call the resized dictionary
                            // again
                            return this.parent.resize(this).mapObject(key, hash, mappingAction, existingKeyAction);
                        }

                        // Proceed with the addition
                        try {
                            // This call is guarded: if it throws, the reservation is released
                            // as aborted before rethrowing, so waiters on this slot are not left
                            // blocked.
                            if (!AChristmasDictionary.tryIncrementSize(this.parent, currentSize)) {
                                // The size was not incremented, another insert in the size array
                                // was done by another thread: retry (until we've successfully
                                // incremented the size or the capacity is reached)
                                continue;
                            }
                        } catch (RuntimeException e) {
                            // The key has not been added successfully. Release the hash slot
                            // before returning with the exception
                            releaseSlot(htChunk, slotId, hash);
                            throw e;
                        }
                        // The size has been successfully incremented
                        addr = currentSize;
                        // The key is written before writeNewHash sets VALID_BIT, so any thread
                        // that sees the slot as valid can read the key at its address.
                        writeKey(currentKeys, (int) (addr >>> this.keysChunkOrder), (int) (addr & keysChunkMask), key);

                        // The mapping action runs while the slot is still only reserved, so
                        // threads probing for the same hash wait until it returns.
                        try {
                            if (mappingAction != null) {
                                // Execute the action on the value that is being inserted
                                mappingAction.execute(key, hash, (int) addr);
                            }
                        } finally {
                            // Set the new hash (update the hash slot and set the VALID bit), signal
                            // threads waiting on this slot
                            writeNewHash(htChunk, slotId, hash, (int) addr);
                        }

                        // The key has been added
                        return ((1L << HASH_SHIFT) | addr);
                    } while (true);
                }
                // Another thread has just reserved the slot.
                // Re-read its value.
                slotVal = htChunk.readLongVolatile(slotId);
            }
            // The slot is in use by a key which has the same hash: if it is only reserved, wait until
            // it is either valid or aborted.
            if ((hash == getHash(slotVal))
                && (isValid(slotVal) || isValid(slotVal = waitForAddress(this, htChunk, slotId)))) {
                // The slot is valid, read the key at the address
                addr = getAddress(slotVal);
                storedKey = readKey(currentKeys, (int) (addr >>> this.keysChunkOrder), (int) (addr & keysChunkMask));
                // Reference equality is tried first as a shortcut before the parent's equality
                // test.
                if ((storedKey == key) || this.parent.equalsKeys(storedKey, key)) {
                    if (existingKeyAction != null) {
                        existingKeyAction.execute(
                            storedKey,
                            hash,
                            (int) addr
                        );
                    }
                    // There was already the key in the store
                    return addr;
                }
            } else if (isAborted(slotVal)) {
                // A previous thread has failed to insert its entry. It means the
                // table is full. Call the call in the resized dictionary.
                return this.parent.resize(this).mapObject(key, hash, mappingAction, existingKeyAction);
            }

            // Increment the slot ID and if we reached the end of the current chunk
            if (++slotId >= htChunkLen) {
                // Chunk count is a power of two, so masking wraps the probe from the last chunk
                // back to the first.
                chunkId = (chunkId + 1) & chunkIdMask;
                htChunk = ht[chunkId];
                // Continue from the first slot in the new chunk
                slotId = 0;
            }
        }
    }

    /**
     * Set the new content of a hash slot: insert the new hash and valid bit, then signal threads waiting on this slot.
     *
     * @param htChunk
     *          The chunk of the hash table.
     * @param slotId
     *          The index of the slot in the chunk to write on.
     * @param hash
     *          The new hash to write on the hash slot.
     * @param addr
     *          The address to be associated to the key for this hash slot.
     */
    protected void writeNewHash(IConcurrentChunkLong htChunk, int slotId, long hash, int addr) {
        // The value packs the hash in the high 32 bits, VALID_BIT at bit 31 and the address below;
        // the address must stay under 2^31 or it would overlap VALID_BIT.
        setAndSignalHashSlot(this, htChunk, slotId, (hash << HASH_SHIFT) | VALID_BIT | addr);
    }

    /**
     * Reserve slot action.
     *
     * @param htChunk
     *          The chunk of the hash table.
     * @param slotId
     *          The index of the slot to reserve in the hash chunk.
     * @param hash
     *          The hash of the key being inserted.
     * @return {@code true} if this thread could successfully reserve the slot.
     */
    protected boolean tryReserveSlot(IConcurrentChunkLong htChunk, int slotId, long hash) {
        // Reserving stores the hash with RESERVED_FLAG so that concurrent probes for the same hash
        // stop and wait on this slot rather than skipping past it and inserting a duplicate.
        return htChunk.compareAndSet(slotId, EMPTY_SLOT, (hash << HASH_SHIFT) | RESERVED_FLAG);
    }

    /**
     * Maps a primitive long to a position: the mapped position will be interpreted as an address and read in the
     * dictionary.
     *
     * @param key
     *          Long to be mapped to a position.
     * @param hash
     *          Precalculated representation of the hashcode of the long to be mapped.
     * @param mappingAction
     *          Action executed when the pair (key,position) is mapped (when the key is not already in the map).
     *          Does not get notified if an existing item is modified.
     * @param existingKeyAction
     *          Action executed when the key has already been mapped to a position in the map.
     * @return A representation of the resulting map operation:
     *         <ul>
     *         <li>the address of the object being mapped is in the least significant 32 bits;</li>
     *         <li>the action is in the 32nd bit: {@code true} means the key is new and {@code false} means that it
     *             existed.</li>
     *         </ul>
     */
    public long mapLong(
        long key,
        int hash,
        IConcurrentDictionary.IDictionaryAction<Long> mappingAction,
        IConcurrentDictionary.IDictionaryAction<Long> existingKeyAction
    ) {
        IChunk<K>[] currentKeys = this.keys;
        final int keysChunkMask = (1 << this.keysChunkOrder) - 1;
        final IConcurrentChunkLong[] ht = this.hashTable;
        final int htChunkLen = 1 << this.htChunkOrder;
        final int htChunkMask = htChunkLen - 1;
        final int chunkIdMask = ht.length - 1;
        final long mask = (1L << (this.order + 1)) - 1;
        final long initialSlot = hash & mask;
        int chunkId = (int) (initialSlot >>> this.htChunkOrder);
        int slotId = (int) (initialSlot & htChunkMask);
        IConcurrentChunkLong htChunk = ht[chunkId];
        long slotVal, maxSize, addr;
        int currentSize;

        while (true) {
            if ((slotVal = htChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
                // We have the array in which we can reserve a slot.
                // Reserve the slot (kind of a RESERVED state) before incrementing the size (kind of
                // an ALLOCATED state) in order to prevent other threads from proceeding in the
                // array until the insertion has been made (otherwise, other threads could
                // reserve a slot where this thread could not be able to go, and this thread would
                // be unable to re-probe the slot exactly where it was).
                // Otherwise, search for the value in the array.
                // If we successfully reserve the slot then maybe insert the key and value.
                if (tryReserveSlot(htChunk, slotId, hash)) {
                    // Reserve the array slot by writing a non-zero value.
                    maxSize = 1L << this.order;

                    // Add the value. But first check we're not exceeding the capacity
                    do {
                        currentSize = this.parent.size;

                        if (currentSize >= maxSize) {
                            // Full, cannot add (insertion must be done into another dic). So
                            // release the slot (with ABORTED).
                            releaseSlot(htChunk, slotId, hash);
                            // The dic needs to be resized. After that, call the resized dictionary
                            // again
                            return this.parent.resize(this).mapLong(key, hash, mappingAction, existingKeyAction);
                        }

                        // Proceed with the addition
                        if (AChristmasDictionary.tryIncrementSize(this.parent, currentSize)) {
                            // The size has been successfully incremented
                            break;
                        }
                        // The size was not incremented, another insert in the size array
                        // was done by another thread: retry (until we've successfully
                        // incremented the size or the capacity is reached)
                    } while (true);

                    addr = currentSize;
                    currentKeys[(int) (addr >>> this.keysChunkOrder)].writeLong((int) (addr & keysChunkMask), key);

                    try {
                        if (mappingAction != null) {
                            // Execute the action on the value that is being inserted
                            mappingAction.execute(key, hash, (int) addr);
                        }
                    } finally {
                        // Set the new hash (update the hash slot and set the VALID bit), signal
                        // threads waiting on this slot
                        writeNewHash(htChunk, slotId, hash, (int) addr);
                    }

                    // The key has been added
                    return ((1L << HASH_SHIFT) | addr);
                }
                // Another thread has just reserved the slot.
                // Re-read its value.
                slotVal = htChunk.readLongVolatile(slotId);
            }
            // The slot is in use by a key which has the same hash: if it is only reserved, wait until
            // it is either valid or aborted.
            if ((hash == getHash(slotVal))
                && (isValid(slotVal) || isValid(slotVal = waitForAddress(this, htChunk, slotId)))) {
                // The slot is valid, read the key at the address
                addr = getAddress(slotVal);
                long storedKey = currentKeys[(int) (addr >>> this.keysChunkOrder)].readLong(
                    (int) (addr & keysChunkMask)
                );
                if (storedKey == key) {
                    if (existingKeyAction != null) {
                        existingKeyAction.execute(
                            storedKey,
                            hash,
                            (int) addr
                        );
                    }
                    // There was already the key in the store
                    return addr;
                }
            } else if (isAborted(slotVal)) {
                // A previous thread has failed to insert its entry. It means the
                // table is full. Call the call in the resized dictionary.
                return this.parent.resize(this).mapLong(key, hash, mappingAction, existingKeyAction);
            }

            // Increment the slot ID and if we reached the end of the current chunk
            if (++slotId >= htChunkLen) {
                chunkId = (chunkId + 1) & chunkIdMask;
                htChunk = ht[chunkId];
                // Continue from the first slot in the new chunk
                slotId = 0;
            }
        }
    }

    /**
     * Maps a primitive double to a position: the position will be interpreted as an address and read in
     * the dictionary.
     *
     * @param key
     *          Double to be mapped to a position.
     * @param hash
     *          Precalculated representation of the hashcode of the double to be
     *          mapped.
     * @param mappingAction
     *          Action executed when the pair (key,position) is mapped (when the key
     *          is not already in the map). Does not get notified if an existing
     *          item is modified.
     * @param existingKeyAction
     *          Action executed when the key has already been mapped to a position
     *          in the map.
     * @return A representation of the resulting map operation:
     *         <ul>
     *         <li>the address of the object being mapped is in the least significant 32 bits;</li>
     *         <li>the action is in the 32nd bit: {@code true} means the key is new and {@code false} means that it
     *             existed.</li>
     *         </ul>
     */
    public long mapDouble(
        double key,
        int hash,
        IConcurrentDictionary.IDictionaryAction<Double> mappingAction,
        IConcurrentDictionary.IDictionaryAction<Double> existingKeyAction
    ) {
        IChunk<K>[] currentKeys = this.keys;
        final int keysChunkMask = (1 << this.keysChunkOrder) - 1;
        final IConcurrentChunkLong[] ht = this.hashTable;
        final int htChunkLen = 1 << this.htChunkOrder;
        final int htChunkMask = htChunkLen - 1;
        final int chunkIdMask = ht.length - 1;
        final long mask = (1L << (this.order + 1)) - 1;
        final long initialSlot = hash & mask;
        int chunkId = (int) (initialSlot >>> this.htChunkOrder);
        int slotId = (int) (initialSlot & htChunkMask);
        IConcurrentChunkLong htChunk = ht[chunkId];
        long slotVal, maxSize, addr;
        int currentSize;

        while (true) {
            if ((slotVal = htChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
                // We have the array in which we can reserve a slot.
                // Reserve the slot (kind of a RESERVED state) before incrementing the size (kind of
                // an ALLOCATED state) in order to prevent other threads from proceeding in the
                // array until the insertion has been made (otherwise, other threads could
                // reserve a slot where this thread could not be able to go, and this thread would
                // be unable to re-probe the slot exactly where it was).
                // Otherwise, search for the value in the array.
                // If we successfully reserve the slot then maybe insert the key and value.
                if (tryReserveSlot(htChunk, slotId, hash)) {
                    // Reserve the array slot by writing a non-zero value.
                    maxSize = 1L << this.order;

                    // Add the value. But first check we're not exceeding the capacity
                    do {
                        currentSize = this.parent.size;

                        if (currentSize >= maxSize) {
                            // Full, cannot add (insertion must be done into another dic). So
                            // release the slot (with ABORTED).
                            releaseSlot(htChunk, slotId, hash);
                            // The dic needs to be resized. After that, call the call in the
                            // resized dictionary
                            return this.parent.resize(this).mapDouble(key, hash, mappingAction, existingKeyAction);
                        }

                        // Proceed with the addition
                        if (AChristmasDictionary.tryIncrementSize(this.parent, currentSize)) {
                            // The size has been successfully incremented
                            break;
                        }
                        // The size was not incremented, another insert in the size array
                        // was done by another thread: retry (until we've successfully
                        // incremented the size or the capacity is reached)
                    } while (true);

                    addr = currentSize;
                    // Write the key
                    currentKeys[(int) (addr >>> this.keysChunkOrder)].writeDouble((int) (addr & keysChunkMask), key);

                    try {
                        if (mappingAction != null) {
                            // Execute the action on the value that is being inserted
                            mappingAction.execute(key, hash, (int) addr);
                        }
                    } finally {
                        // Set the new hash (update the hash slot and set the VALID bit), signal
                        // threads waiting on this slot
                        writeNewHash(htChunk, slotId, hash, (int) addr);
                    }

                    // The key has been added
                    return ((1L << HASH_SHIFT) | addr);
                }
                // Another thread has just reserved the slot.
                // Re-read its value.
                slotVal = htChunk.readLongVolatile(slotId);
            }
            // The slot is in use by a key which has the same hash: if it is only reserved, wait until
            // it is either valid or aborted.
            if ((hash == getHash(slotVal))
                && (isValid(slotVal) || isValid(slotVal = waitForAddress(this, htChunk, slotId)))) {
                // The slot is valid, read the key at the address
                addr = getAddress(slotVal);
                double storedKey = currentKeys[(int) (addr >>> this.keysChunkOrder)].readDouble(
                    (int) (addr & keysChunkMask)
                );
                if (storedKey == key) {
                    if (existingKeyAction != null) {
                        existingKeyAction.execute(
                            storedKey,
                            hash,
                            (int) addr
                        );
                    }
                    // There was already the key in the store
                    return addr;
                }
            } else if (isAborted(slotVal)) {
                // A previous thread has failed to insert its entry. It means the
                // table is full. Call the call in the resized dictionary.
                return this.parent.resize(this).mapDouble(key, hash, mappingAction, existingKeyAction);
            }

            // Increment the slot ID and if we reached the end of the current chunk
            if (++slotId >= htChunkLen) {
                chunkId = (chunkId + 1) & chunkIdMask;
                htChunk = ht[chunkId];
                // Continue from the first slot in the new chunk
                slotId = 0;
            }
        }
    }

    /**
     * Maps a primitive float to a position: the position will be interpreted as an address and read in the
     * dictionary.
     *
     * @param key
     *          Float to be mapped to a position.
     * @param hash
     *          Precalculated representation of the hashcode of the float to be
     *          mapped.
     * @param mappingAction
     *          Action executed when the pair (key,position) is mapped (when the key
     *          is not already in the map). Does not get notified if an existing
     *          item is modified.
     * @param existingKeyAction
     *          Action executed when the key has already been mapped to a position
     *          in the map.
     * @return A representation of the resulting map operation:
     *         <ul>
     *         <li>the address of the object being mapped is in the least significant 32 bits;</li>
     *         <li>the action is in the 32nd bit: {@code true} means the key is new and {@code false} means that it
     *             existed.</li>
     *         </ul>
     */
    public long mapFloat(
        float key,
        int hash,
        IConcurrentDictionary.IDictionaryAction<Float> mappingAction,
        IConcurrentDictionary.IDictionaryAction<Float> existingKeyAction
    ) {
        IChunk<K>[] currentKeys = this.keys;
        final int keysChunkMask = (1 << this.keysChunkOrder) - 1;
        final IConcurrentChunkLong[] ht = this.hashTable;
        final int htChunkLen = 1 << this.htChunkOrder;
        final int htChunkMask = htChunkLen - 1;
        final int chunkIdMask = ht.length - 1;
        final long mask = (1L << (this.order + 1)) - 1;
        final long initialSlot = hash & mask;
        int chunkId = (int) (initialSlot >>> this.htChunkOrder);
        int slotId = (int) (initialSlot & htChunkMask);
        IConcurrentChunkLong htChunk = ht[chunkId];
        long slotVal, maxSize, addr;
        int currentSize;

        while (true) {
            if ((slotVal = htChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
                // We have the array in which we can reserve a slot.
                // Reserve the slot (kind of a RESERVED state) before incrementing the size (kind of
                // an ALLOCATED state) in order to prevent other threads from proceeding in the
                // array until the insertion has been made (otherwise, other threads could
                // reserve a slot where this thread could not be able to go, and this thread would
                // be unable to re-probe the slot exactly where it was).
                // Otherwise, search for the value in the array.
                // If we successfully reserve the slot then maybe insert the key and value.
                if (tryReserveSlot(htChunk, slotId, hash)) {
                    // Reserve the array slot by writing a non-zero value.
                    maxSize = 1L << this.order;

                    // Add the value. But first check we're not exceeding the capacity
                    do {
                        currentSize = this.parent.size;

                        if (currentSize >= maxSize) {
                            // Full, cannot add (insertion must be done into another dic). So
                            // release the slot (with ABORTED).
                            releaseSlot(htChunk, slotId, hash);
                            // The dic needs to be resized. After that, call the call in the
                            // resized dictionary
                            return this.parent.resize(this).mapFloat(key, hash, mappingAction, existingKeyAction);
                        }

                        // Proceed with the addition
                        if (AChristmasDictionary.tryIncrementSize(this.parent, currentSize)) {
                            // The size has been successfully incremented
                            break;
                        }
                        // The size was not incremented, another insert in the size array
                        // was done by another thread: retry (until we've successfully
                        // incremented the size or the capacity is reached)
                    } while (true);

                    addr = currentSize;

                    // Write the key
                    currentKeys[(int) (addr >>> this.keysChunkOrder)].writeFloat((int) (addr & keysChunkMask), key);

                    try {
                        if (mappingAction != null) {
                            // Execute the action on the value that is being inserted
                            mappingAction.execute(key, hash, (int) addr);
                        }
                    } finally {
                        // Set the new hash (update the hash slot and set the VALID bit), signal
                        // threads waiting on this slot
                        writeNewHash(htChunk, slotId, hash, (int) addr);
                    }

                    // The key has been added
                    return ((1L << HASH_SHIFT) | addr);
                }
                // Another thread has just reserved the slot.
                // Re-read its value.
                slotVal = htChunk.readLongVolatile(slotId);
            }
            // The slot is in use by a key which has the same hash: if it is only reserved, wait until
            // it is either valid or aborted.
            if ((hash == getHash(slotVal))
                && (isValid(slotVal) || isValid(slotVal = waitForAddress(this, htChunk, slotId)))) {
                // The slot is valid, read the key at the address
                addr = getAddress(slotVal);
                float storedKey = currentKeys[(int) (addr >>> this.keysChunkOrder)].readFloat(
                    (int) (addr & keysChunkMask)
                );
                if (storedKey == key) {
                    if (existingKeyAction != null) {
                        existingKeyAction.execute(
                            storedKey,
                            hash,
                            (int) addr
                        );
                    }
                    // There was already the key in the store
                    return addr;
                }
            } else if (isAborted(slotVal)) {
                // A previous thread has failed to insert its entry. It means the
                // table is full. Call the call in the resized dictionary.
                return this.parent.resize(this).mapFloat(key, hash, mappingAction, existingKeyAction);
            }

            // Increment the slot ID and if we reached the end of the current chunk
            if (++slotId >= htChunkLen) {
                chunkId = (chunkId + 1) & chunkIdMask;
                htChunk = ht[chunkId];
                // Continue from the first slot in the new chunk
                slotId = 0;
            }
        }
    }

    /**
     * Maps a primitive int to a position: the position will be interpreted as an address and read in the
     * dictionary.
     *
     * @param key
     *          Int to be mapped to a position.
     * @param hash
     *          Precalculated representation of the hashcode of the int to be
     *          mapped.
     * @param mappingAction
     *          Action executed when the pair (key,position) is mapped (when the key
     *          is not already in the map). Does not get notified if an existing
     *          item is modified.
     * @param existingKeyAction
     *          Action executed when the key has already been mapped to a position
     *          in the map.
     * @return A representation of the resulting map operation:
     *         <ul>
     *         <li>the address of the object being mapped is in the least significant 32 bits;</li>
     *         <li>the action is in the 32nd bit: {@code true} means the key is new and {@code false} means that it
     *             existed.</li>
     *         </ul>
     */
    public long mapInt(
        int key,
        int hash,
        IConcurrentDictionary.IDictionaryAction<Integer> mappingAction,
        IConcurrentDictionary.IDictionaryAction<Integer> existingKeyAction
    ) {
        // No need to access the chunked array here: the int key itself is stored in the hash part
        // of its slot.
        final IConcurrentChunkLong[] ht = this.hashTable;
        final int htChunkLen = 1 << this.htChunkOrder;
        final int htChunkMask = htChunkLen - 1;
        final int chunkIdMask = ht.length - 1;
        final long mask = (1L << (this.order + 1)) - 1;
        final long initialSlot = hash & mask;
        int chunkId = (int) (initialSlot >>> this.htChunkOrder);
        int slotId = (int) (initialSlot & htChunkMask);
        IConcurrentChunkLong htChunk = ht[chunkId];
        long slotVal, maxSize, addr;
        int currentSize;
        int storedKey;

        while (true) {
            if ((slotVal = htChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
                // We have the array in which we can reserve a slot.
                // Reserve the slot (kind of a RESERVED state) before incrementing the size (kind of
                // an ALLOCATED state) in order to prevent other threads from proceeding in the
                // array until the insertion has been made (otherwise, other threads could
                // reserve a slot where this thread could not be able to go, and this thread would
                // be unable to re-probe the slot exactly where it was).
                // Otherwise, search for the value in the array.
                // If we successfully reserve the slot then maybe insert the key and value.
                if (tryReserveSlot(htChunk, slotId, key)) {
                    // Reserve the array slot by writing a non-zero value.
                    maxSize = 1L << this.order;

                    // Add the value. But first check we're not exceeding the capacity
                    do {
                        // Reads the shared size; tryIncrementSize compares it with currentSize, so
                        // a concurrent insert makes the increment fail and the loop reads the size
                        // again.
                        currentSize = this.parent.size;

                        // Capacity is 2^order keys while the hash table has 2^(order+1) slots, so
                        // the table is never more than half full and probing always finds an empty
                        // slot.
                        if (currentSize >= maxSize) {
                            // Full, cannot add (insertion must be done into another dic). So
                            // release the slot (with ABORTED).
                            releaseSlot(htChunk, slotId, key);
                            // The dic needs to be resized. After that, call the call in the
                            // resized dictionary
                            return this.parent.resize(this).mapInt(key, hash, mappingAction, existingKeyAction);
                        }

                        // Proceed with the addition
                        if (AChristmasDictionary.tryIncrementSize(this.parent, currentSize)) {
                            // The size has been successfully incremented
                            break;
                        }
                        // The size was not incremented, another insert in the size array
                        // was done by another thread: retry (until we've successfully
                        // incremented the size or the capacity is reached)
                    } while (true);

                    // The address is the size before the increment, so addresses are handed out
                    // densely from 0 in insertion order; e.g. with size 5 the key goes to address
                    // 5 and the size becomes 6.
                    addr = currentSize;

                    // Write the key
                    int keysChunkMask = (1 << this.keysChunkOrder) - 1;
                    // Writes through this.keys, read at this point, rather than a copy taken on
                    // entry; this.keys can be replaced by expandKeys.
                    this.keys[(int) (addr >>> this.keysChunkOrder)].writeInt((int) (addr & keysChunkMask), key);

                    try {
                        if (mappingAction != null) {
                            // Execute the action on the value that is being inserted
                            mappingAction.execute(key, hash, (int) addr);
                        }
                    } finally {
                        // Set the new hash (update the hash slot and set the VALID bit), signal
                        // threads waiting on this slot
                        writeNewHash(htChunk, slotId, key, (int) addr);
                    }

                    // The key has been added
                    return ((1L << HASH_SHIFT) | addr);
                }
                // Another thread has just reserved the slot.
                // Re-read its value.
                slotVal = htChunk.readLongVolatile(slotId);
            }
            // The slot is in use by the same key: if it is only reserved, wait until it is either
            // valid or aborted.
            storedKey = getHash(slotVal);
            // Comparing the int key stored in the slot settles equality without reading the keys
            // chunks.
            if ((key == storedKey)
                && (isValid(slotVal) || isValid(slotVal = waitForAddress(this, htChunk, slotId)))) {
                // The slot is valid, read the address of the key
                addr = getAddress(slotVal);
                if (existingKeyAction != null) {
                    existingKeyAction.execute(
                        key,
                        hash,
                        (int) addr
                    );
                }
                // There was already the key in the store
                return addr;
            } else if (isAborted(slotVal)) {
                // A previous thread has failed to insert its entry. It means the
                // table is full. Call the call in the resized dictionary.
                return this.parent.resize(this).mapInt(key, hash, mappingAction, existingKeyAction);
            }

            // Increment the slot ID and if we reached the end of the current chunk
            if (++slotId >= htChunkLen) {
                chunkId = (chunkId + 1) & chunkIdMask;
                htChunk = ht[chunkId];
                // Continue from the first slot in the new chunk
                slotId = 0;
            }
        }
    }

    /**
     * Release slot action. See {@link #ABORTED_FLAG}.
     *
     * @param htChunk
     *          The chunk of the hash table.
     * @param slotId
     *          The index of the slot to release in the hash chunk.
     * @param hash
     *          The hash of the key which could not be inserted.
     */
    protected void releaseSlot(IConcurrentChunkLong htChunk, int slotId, long hash) {
        // The hash is kept in the released slot so that probes for the same hash notice the abort
        // and move on to the resized dictionary; the slot stays non-empty so probe chains through
        // it remain intact.
        setAndSignalHashSlot(this, htChunk, slotId, (hash << HASH_SHIFT) | ABORTED_FLAG);
    }

    /**
     * Returns the address of a mapped Object: the position will be interpreted as an address and read in the
     * dictionary.
     *
     * @param key
     *          Object to be mapped to a position.
     * @param hash
     *          Precalculated representation of the hashcode of the Object to be mapped.
     * @return The address of the Object being mapped or {@code -1} if it's not mapped.
     */
    public int getObjectPosition(K key, int hash) {
        IChunk<K>[] currentKeys = this.keys;
        final int keysChunkMask = (1 << this.keysChunkOrder) - 1;
        final IConcurrentChunkLong[] ht = this.hashTable;
        final int htChunkLen = 1 << this.htChunkOrder;
        final int htChunkMask = htChunkLen - 1;
        final int chunkIdMask = ht.length - 1;
        final long mask = (1L << (this.order + 1)) - 1;
        final int size = this.parent.size;
        final long initialSlot = hash & mask;
        int chunkId = (int) (initialSlot >>> this.htChunkOrder);
        int slotId = (int) (initialSlot & htChunkMask);
        IConcurrentChunkLong htChunk = ht[chunkId];
        long slotVal;
        K storedKey;
        int addr;

        // globalSlot tracks the position over the whole table so the loop stops after one full
        // cycle instead of probing forever.
        long globalSlot = initialSlot;

        do {
            // An empty slot ends the probe chain: slots are never cleared or moved, so the key
            // cannot lie further along.
            if ((slotVal = htChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
                // Empty slot: the key is not mapped
                return -1;
            }
            if ((hash == getHash(slotVal)) && (isValid(slotVal) || isValid(slotVal = waitForAddress(this, htChunk, slotId)))) {
                addr = getAddress(slotVal);
                storedKey = readKey(currentKeys, (addr >>> this.keysChunkOrder), (addr & keysChunkMask));
                if ((storedKey == key) || this.parent.equalsKeys(storedKey, key)) {
                    return addr;
                }
            }

            // Increment the global slot ID for testing
            globalSlot = (globalSlot + 1L) & mask;

            // Increment the slot ID and if we reached the end of the current chunk
            if (++slotId >= htChunkLen) {
                chunkId = (chunkId + 1) & chunkIdMask;
                htChunk = ht[chunkId];
                // Continue from the first slot in the new chunk
                slotId = 0;
            }
        } while (globalSlot != initialSlot);
        // If all the slots have been tested.

        return -1;
    }

    /**
     * Returns the address of a mapped primitive long: the position will be interpreted as an address and read in the
     * dictionary.
     *
     * @param key
     *          Long to be mapped to a position.
     * @param hash
     *          Precalculated representation of the hashcode of the long to be mapped.
     * @return The address of the long being mapped or {@code -1} if it's not mapped.
     */
    public int getLongPosition(long key, int hash) {
        IChunk<K>[] currentKeys = this.keys;
        final int keysChunkMask = (1 << this.keysChunkOrder) - 1;
        final IConcurrentChunkLong[] ht = this.hashTable;
        final int htChunkLen = 1 << this.htChunkOrder;
        final int htChunkMask = htChunkLen - 1;
        final int chunkIdMask = ht.length - 1;
        final long mask = (1L << (this.order + 1)) - 1;
        final int size = this.parent.size;
        final long initialSlot = hash & mask;
        int chunkId = (int) (initialSlot >>> this.htChunkOrder);
        int slotId = (int) (initialSlot & htChunkMask);
        IConcurrentChunkLong htChunk = ht[chunkId];
        long slotVal;
        long storedKey;
        int addr;

        long globalSlot = initialSlot;

        do {
            if ((slotVal = htChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
                // Empty slot: the key is not mapped
                return -1;
            }
            if ((hash == getHash(slotVal)) && (isValid(slotVal) || isValid(slotVal = waitForAddress(this, htChunk, slotId)))) {
                addr = getAddress(slotVal);
                storedKey = currentKeys[(addr >>> this.keysChunkOrder)].readLong((addr & keysChunkMask));
                if (storedKey == key) {
                    return addr;
                }
            }

            // Increment the global slot ID for testing
            globalSlot = (globalSlot + 1L) & mask;

            // Increment the slot ID and if we reached the end of the current chunk
            if (++slotId >= htChunkLen) {
                chunkId = (chunkId + 1) & chunkIdMask;
                htChunk = ht[chunkId];
                // Continue from the first slot in the new chunk
                slotId = 0;
            }
        } while (globalSlot != initialSlot);
        // If all the slots have been tested.

        return -1;
    }

    /**
     * Returns the address of a mapped primitive double: the position will be interpreted as an address and read in
     * the dictionary.
     *
     * @param key
     *          Double to be mapped to a position.
     * @param hash
     *          Precalculated representation of the hashcode of the double to be
     *          mapped.
     * @return The address of the double being mapped or {@code -1} if it's not mapped.
     */
    public int getDoublePosition(double key, int hash) {
        IChunk<K>[] currentKeys = this.keys;
        final int keysChunkMask = (1 << this.keysChunkOrder) - 1;
        final IConcurrentChunkLong[] ht = this.hashTable;
        final int htChunkLen = 1 << this.htChunkOrder;
        final int htChunkMask = htChunkLen - 1;
        final int chunkIdMask = ht.length - 1;
        final long mask = (1L << (this.order + 1)) - 1;
        final int size = this.parent.size;
        final long initialSlot = hash & mask;
        int chunkId = (int) (initialSlot >>> this.htChunkOrder);
        int slotId = (int) (initialSlot & htChunkMask);
        IConcurrentChunkLong htChunk = ht[chunkId];
        long slotVal;
        double storedKey;
        int addr;

        long globalSlot = initialSlot;

        do {
            if ((slotVal = htChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
                // Empty slot: the key is not mapped
                return -1;
            }
            if ((hash == getHash(slotVal)) && (isValid(slotVal) || isValid(slotVal = waitForAddress(this, htChunk, slotId)))) {
                addr = getAddress(slotVal);
                storedKey = currentKeys[(addr >>> this.keysChunkOrder)].readDouble((addr & keysChunkMask));
                if (storedKey == key) {
                    return addr;
                }
            }

            // Increment the global slot ID for testing
            globalSlot = (globalSlot + 1L) & mask;

            // Increment the slot ID and if we reached the end of the current chunk
            if (++slotId >= htChunkLen) {
                chunkId = (chunkId + 1) & chunkIdMask;
                htChunk = ht[chunkId];
                // Continue from the first slot in the new chunk
                slotId = 0;
            }
        } while (globalSlot != initialSlot);
        // If all the slots have been tested.

        return -1;
    }

    /**
     * Returns the address of a mapped primitive float: the position will be interpreted as an address and read in the
     * dictionary.
     *
     * @param key
     *          Float to be mapped to a position.
     * @param hash
     *          Precalculated representation of the hashcode of the float to be
     *          mapped.
     * @return The address of the float being mapped or {@code -1} if it's not mapped.
     */
    public int getFloatPosition(float key, int hash) {
        IChunk<K>[] currentKeys = this.keys;
        final int keysChunkMask = (1 << this.keysChunkOrder) - 1;
        final IConcurrentChunkLong[] ht = this.hashTable;
        final int htChunkLen = 1 << this.htChunkOrder;
        final int htChunkMask = htChunkLen - 1;
        final int chunkIdMask = ht.length - 1;
        final long mask = (1L << (this.order + 1)) - 1;
        final int size = this.parent.size;
        final long initialSlot = hash & mask;
        int chunkId = (int) (initialSlot >>> this.htChunkOrder);
        int slotId = (int) (initialSlot & htChunkMask);
        IConcurrentChunkLong htChunk = ht[chunkId];
        long slotVal;
        float storedKey;
        int addr;

        long globalSlot = initialSlot;

        do {
            if ((slotVal = htChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
                // Empty slot: the key is not mapped
                return -1;
            }
            if ((hash == getHash(slotVal)) && (isValid(slotVal) || isValid(slotVal = waitForAddress(this, htChunk, slotId)))) {
                addr = getAddress(slotVal);
                storedKey = currentKeys[(addr >>> this.keysChunkOrder)].readFloat((addr & keysChunkMask));
                if (storedKey == key) {
                    return addr;
                }
            }

            // Increment the global slot ID for testing
            globalSlot = (globalSlot + 1L) & mask;

            // Increment the slot ID and if we reached the end of the current chunk
            if (++slotId >= htChunkLen) {
                chunkId = (chunkId + 1) & chunkIdMask;
                htChunk = ht[chunkId];
                // Continue from the first slot in the new chunk
                slotId = 0;
            }
        } while (globalSlot != initialSlot);
        // If all the slots have been tested.

        return -1;
    }

    /**
     * Returns the address of a mapped primitive int: the position will be interpreted as an address and read in
     * the dictionary.
     *
     * @param key
     *          Int to be mapped to a position.
     * @param hash
     *          Precalculated representation of the hashcode of the int to be
     *          mapped.
     * @return The address of the int being mapped or {@code -1} if it's not mapped.
     */
    public int getIntPosition(int key, int hash) {
        final IConcurrentChunkLong[] ht = this.hashTable;
        final int htChunkLen = 1 << this.htChunkOrder;
        final int htChunkMask = htChunkLen - 1;
        final int chunkIdMask = ht.length - 1;
        final long mask = (1L << (this.order + 1)) - 1;
        final int size = this.parent.size;
        final long initialSlot = hash & mask;
        int chunkId = (int) (initialSlot >>> this.htChunkOrder);
        int slotId = (int) (initialSlot & htChunkMask);
        IConcurrentChunkLong htChunk = ht[chunkId];
        long slotVal;
        int storedKey;

        long globalSlot = initialSlot;

        do {
            if ((slotVal = htChunk.readLongVolatile(slotId)) == EMPTY_SLOT) {
                // Empty slot: the key is not mapped
                return -1;
            }
            storedKey = getHash(slotVal);
            // A same-key slot that is only reserved is waited on; if the insertion was aborted,
            // the probe goes on.
            if ((key == storedKey) && (isValid(slotVal) || isValid(slotVal = waitForAddress(this, htChunk, slotId)))) {
                return getAddress(slotVal);
            }

            // Increment the global slot ID for testing
            globalSlot = (globalSlot + 1L) & mask;

            // Increment the slot ID and if we reached the end of the current chunk
            if (++slotId >= htChunkLen) {
                chunkId = (chunkId + 1) & chunkIdMask;
                htChunk = ht[chunkId];
                // Continue from the first slot in the new chunk
                slotId = 0;
            }
        } while (globalSlot != initialSlot);
        // If all the slots have been tested.

        return -1;
    }

    /**
     * Retrieves the key at the requested positions. Works with any kind of keys.
     *
     * @param   addr    Position to retrieve the key to.
     * @return          The key associated with the requested address.
     * @throws IndexOutOfBoundsException  Thrown if the position is invalid.
     */
    public K readObject(int addr) throws IndexOutOfBoundsException {
        // Be sure for every read that the array is still valid
        IChunk<K>[] currentKeys = this.keys;
        final int chunkId = addr >>> this.keysChunkOrder;
        final int chunkAddr = addr & ((1 << this.keysChunkOrder) - 1);

        int retries = 0;
        K key;
        do {
            // After SPIN_WAITS attempts each further retry yields the CPU first.
            if (++retries > SPIN_WAITS) {
                // Reduce CPU load by yielding. This otherwise unnecessary overhead is worth it when
                // high hashing and high thread contention slows down threads enough that one of
                // them could be unlucky in waiting on a array reallocation that never occurs or
                // unnecessarily rehashing an array again.
                Thread.yield();
            }

            // If the range is valid, then the array is not being reallocated and the key is readable.
            checkRange(addr, this.parent);
            key = readKey(currentKeys, chunkId, chunkAddr);

            // Spin till not null
        } while (key == null); // NOSONAR
        return key;
    }

    /**
     * Returns the value of the long mapped to the requested positions.
     *
     * @param addr
     *            Position to retrieve the key to.
     * @param nullValue
     *            The long value marking an empty key; the read is retried until the key differs from it.
     * @return The key associated with the requested address.
     * @throws IndexOutOfBoundsException
     *             Thrown if the position is invalid.
     */
    public long readLong(int addr, long nullValue) throws IndexOutOfBoundsException {
        // The chunk is taken once on entry; chunks are reused across resizes once keys span
        // several chunks, so the key stays readable there.
        final IChunkLong keyChunk = (IChunkLong) this.keys[addr >>> this.keysChunkOrder];
        final int chunkAddr = addr & ((1 << this.keysChunkOrder) - 1);

        int retries = 0;
        long key;
        do {
            if (++retries > SPIN_WAITS) {
                // Reduce CPU load by yielding.
                Thread.yield();
            }

            // If the range is valid then the key array will either by the old or new one and therefore valid
            checkRange(addr, this.parent);
            key = keyChunk.readLong(chunkAddr);

            // Spin till not null
        } while (key == nullValue);
        return key;
    }

    /**
     * Checks that the address is valid for reading in the dictionary.
     *
     * @param addr  The address to check.
     * @param parentToCheck The parent dictionary whose size bounds the readable addresses.
     */
    protected void checkRange(int addr, AChristmasDictionary<?> parentToCheck) {
        int size = parentToCheck.size;
        // Addresses below the size have been handed out to a key; e.g. with size 10, addresses 0
        // to 9 pass and 10 throws.
        if (addr >= size) {
            throw new IndexOutOfBoundsException("Cannot read address " + addr + " >= " + size);
        }
    }

    /**
     * Retrieves the key at the requested positions. Works with integer keys.
     *
     * @param   addr    Position to retrieve the key to.
     * @param   nullValue  The int value marking an empty key; the read is retried until the key differs from it.
     * @return          The key associated with the requested address.
     * @throws IndexOutOfBoundsException  Thrown if the position is invalid.
     */
    public int readInt(int addr, int nullValue) throws IndexOutOfBoundsException {
        // Be sure for every read that the array is still valid
        final IChunk<?> keyChunk = this.keys[addr >>> this.keysChunkOrder];
        final int chunkAddr = addr & ((1 << this.keysChunkOrder) - 1);

        int retries = 0;
        int key;
        do {
            if (++retries > SPIN_WAITS) {
                // Reduce CPU load by yielding. This otherwise unnecessary overhead is worth it when
                // high hashing and high thread contention slows down threads enough that one of
                // them could be unlucky in waiting on a array reallocation that never occurs or
                // unnecessarily rehashing an array again.
                Thread.yield();
            }

            // If the range is valid, then the array is not being reallocated and the key is readable.
            checkRange(addr, this.parent);
            key = keyChunk.readInt(chunkAddr);


            // Spin till not null
        } while (key == nullValue);
        return key;
    }

    /**
     * Retrieves the double key at the requested position.
     *
     * @param   addr    Position to retrieve the key to.
     * @param   nullValue  The double value marking an empty key; the read is retried until the key differs from it.
     * @return          The key associated with the requested address.
     * @throws IndexOutOfBoundsException  Thrown if the position is invalid.
     */
    public double readDouble(int addr, double nullValue) throws IndexOutOfBoundsException {
        final IChunkDouble keyChunk = (IChunkDouble) this.keys[addr >>> this.keysChunkOrder];
        final int chunkAddr = addr & ((1 << this.keysChunkOrder) - 1);

        int retries = 0;
        double key;
        do {
            if (++retries > SPIN_WAITS) {
                // Reduce CPU load by yielding.
                Thread.yield();
            }
            checkRange(addr, this.parent);
            key = keyChunk.readDouble(chunkAddr);
            // Spin till not null
        } while (key == nullValue);
        return key;
    }

    /**
     * Retrieves the float key at the requested position.
     *
     * @param   addr    Position to retrieve the key to.
     * @param   nullValue  The float value marking an empty key; the read is retried until the key differs from it.
     * @return          The key associated with the requested address.
     * @throws IndexOutOfBoundsException  Thrown if the position is invalid.
     */
    public Float readFloat(int addr, float nullValue) throws IndexOutOfBoundsException {
        final IChunkFloat keyChunk = (IChunkFloat) this.keys[addr >>> this.keysChunkOrder];
        final int chunkAddr = addr & ((1 << this.keysChunkOrder) - 1);

        int retries = 0;
        float key;
        do {
            if (++retries > SPIN_WAITS) {
                // Reduce CPU load by yielding.
                Thread.yield();
            }
            checkRange(addr, this.parent);
            key = keyChunk.readFloat(chunkAddr);
            // Spin till not null
        } while (key == nullValue);
        return key;
    }

    /**
     * Writes the keys of this dictionary to an output: the number of key chunks, then each key chunk.
     *
     * @param out  The output to write all the serialized keys to.
     * @throws IOException Thrown when writing to the output fails.
     */
    public void writeSerializedKeys(ObjectOutput out) throws IOException {
        final IChunk<K>[] currentKeys = this.keys;
        final int numKeyChunks = currentKeys.length;
        // The chunk count comes first so the reader knows how many chunk objects follow.
        out.writeInt(numKeyChunks);
        for (IChunk<K> key : currentKeys) {
            out.writeObject(key);
        }
    }

    /**
     * Reads the object key chunks written by {@link #writeSerializedKeys(ObjectOutput)} and maps their keys
     * into this dictionary. Only the first numKeys keys are mapped, further entries are ignored.
     *
     * @param in  The input to read the serialized keys from.
     * @param numKeys  The number of keys to be read.
     * @throws IOException Thrown when reading from the input fails.
     * @throws ClassNotFoundException Thrown when the class of a serialized chunk cannot be found.
     */
    public void readAndMapSerializedObjectKeys(ObjectInput in, int numKeys) throws IOException, ClassNotFoundException {
        int numKeyChunks = in.readInt();
        int k = 0;
        for (int c = 0; c < numKeyChunks; c++) {
            IChunk<K> chunk = (IChunk<K>) in.readObject();
            int chunkCapacity = chunk.capacity();
            // k counts keys over all chunks, so the unused tail of the last chunk, beyond numKeys,
            // is not mapped.
            for (int i = 0; (i < chunkCapacity) && (k < numKeys); i++, k++) {
                K key = chunk.read(i);
                // The hash is regularized as for any insert, so lookups after deserialization find
                // the same slots.
                int h = AChristmasDictionary.regularizeHash(this.parent.hash(key));
                // Keys are mapped in their stored order, so with an empty dictionary each key gets
                // back its former address.
                mapObject(key, h, null, null);
            }
        }
    }

    /**
     * Reads the long key chunks written by {@link #writeSerializedKeys(ObjectOutput)} and maps their keys
     * into this dictionary. Only the first numKeys keys are mapped, further entries are ignored.
     *
     * @param in  The input to read the serialized keys from.
     * @param numKeys  The number of keys to be read.
     * @throws IOException Thrown when reading from the input fails.
     * @throws ClassNotFoundException Thrown when the class of a serialized chunk cannot be found.
     */
    public void readAndMapSerializedLongKeys(ObjectInput in, int numKeys) throws IOException, ClassNotFoundException {
        int numKeyChunks = in.readInt();
        int k = 0;
        for (int c = 0; c < numKeyChunks; c++) {
            IChunkLong chunk = (IChunkLong) in.readObject();
            int chunkCapacity = chunk.capacity();
            for (int i = 0; (i < chunkCapacity) && (k < numKeys); i++, k++) {
                long key = chunk.readLong(i);
                int h = AChristmasDictionary.regularizeHash(this.parent.hashLong(key));
                mapLong(key, h, null, null);
            }
        }
    }

    /**
     * Reads the double key chunks written by {@link #writeSerializedKeys(ObjectOutput)} and maps their keys
     * into this dictionary. Only the first numKeys keys are mapped, further entries are ignored.
     *
     * @param in  The input to read the serialized keys from.
     * @param numKeys  The number of keys to be read.
     * @throws IOException Thrown when reading from the input fails.
     * @throws ClassNotFoundException Thrown when the class of a serialized chunk cannot be found.
     */
    public void readAndMapSerializedDoubleKeys(ObjectInput in, int numKeys) throws IOException, ClassNotFoundException {
        int numKeyChunks = in.readInt();
        int k = 0;
        for (int c = 0; c < numKeyChunks; c++) {
            IChunkDouble chunk = (IChunkDouble) in.readObject();
            int chunkCapacity = chunk.capacity();
            for (int i = 0; (i < chunkCapacity) && (k < numKeys); i++, k++) {
                double key = chunk.readDouble(i);
                int h = AChristmasDictionary.regularizeHash(this.parent.hashDouble(key));
                mapDouble(key, h, null, null);
            }
        }
    }

    /**
     * Reads the float key chunks written by {@link #writeSerializedKeys(ObjectOutput)} and maps their keys
     * into this dictionary. Only the first numKeys keys are mapped, further entries are ignored.
     *
     * @param in  The input to read the serialized keys from.
     * @param numKeys  The number of keys to be read.
     * @throws IOException Thrown when reading from the input fails.
     * @throws ClassNotFoundException Thrown when the class of a serialized chunk cannot be found.
     */
    public void readAndMapSerializedFloatKeys(ObjectInput in, int numKeys) throws IOException, ClassNotFoundException {
        int numKeyChunks = in.readInt();
        int k = 0;
        for (int c = 0; c < numKeyChunks; c++) {
            IChunkFloat chunk = (IChunkFloat) in.readObject();
            int chunkCapacity = chunk.capacity();
            for (int i = 0; (i < chunkCapacity) && (k < numKeys); i++, k++) {
                float key = chunk.readFloat(i);
                int h = AChristmasDictionary.regularizeHash(this.parent.hashFloat(key));
                mapFloat(key, h, null, null);
            }
        }
    }

    /**
     * Reads the int key chunks written by {@link #writeSerializedKeys(ObjectOutput)} and maps their keys
     * into this dictionary. Only the first numKeys keys are mapped, further entries are ignored.
     *
     * @param in  The input to read the serialized keys from.
     * @param numKeys  The number of keys to be read.
     * @throws IOException Thrown when reading from the input fails.
     * @throws ClassNotFoundException Thrown when the class of a serialized chunk cannot be found.
     */
    public void readAndMapSerializedIntKeys(ObjectInput in, int numKeys) throws IOException, ClassNotFoundException {
        int numKeyChunks = in.readInt();
        int k = 0;
        for (int c = 0; c < numKeyChunks; c++) {
            IChunkInteger chunk = (IChunkInteger) in.readObject();
            int chunkCapacity = chunk.capacity();
            for (int i = 0; (i < chunkCapacity) && (k < numKeys); i++, k++) {
                int key = chunk.readInt(i);
                // Int keys use the key itself as the raw hash, unlike the other types, which hash
                // through the parent.
                int h = AChristmasDictionary.regularizeHash(key);
                mapInt(key, h, null, null);
            }
        }
    }

    /**
     * Destroys the chunks of the hash table of this dictionary.
     */
    public void destroy() {
        for (IConcurrentChunkLong hashChunk : this.hashTable) {
            // Only hash table chunks are destroyed; the key chunks are left alone since later
            // dictionaries may reuse them.
            hashChunk.destroy().run();
        }
    }

    /** {@inheritDoc} */
    @Override
    public ATasksPerNumaNode compress(boolean destroyOnly) {
        // No compression or destruction work is produced for this inner storage.
        return TasksPerNumaNode.empty();
    }

    /**
     * Creates and returns an array of chunks according to the requested order, from the provided allocator.
     *
     * <p>
     * There will be 2^(order - chunkOrder) chunks of order chunkOrder, so a single chunk if both orders are equal.
     *
     * @param order  Order of the requested array.
     * @param chunkOrder  Order of the chunks, if the array is larger than a single one.
     * @param allocator The allocator to use to create the chunks.
     * @return The created array.
     */
    protected static IConcurrentChunkLong[] createChunkedHashTableArray(
            int order,
            int chunkOrder,
            IChunkAllocator allocator) {
        assert order >= chunkOrder;


        // Example: order 28 and chunkOrder 27 give 2 chunks of 2^27 slots; the chunk count is a
        // power of two, as the probing masks require.
        final int numChunks = 1 << (order - chunkOrder);
        final int chunkSize = 1 << chunkOrder;
        final IConcurrentChunkLong[] arr = new IConcurrentChunkLong[numChunks];
        for (int i = 0; i < numChunks; i++) {
            // Every slot of the chunk starts as an empty slot
            arr[i] = allocator.allocateConcurrentChunkLong(chunkSize, 0);
        }
        return arr;
    }

    /**
     * Signals that the content of a hash slot has changed.
     *
     * <p>
     * Notifies all threads waiting on the <code>signal</code> monitor.
     *
     * @param signal  The signal that the address has been set.
     */
    protected static void signalAddress(Object signal) {
        synchronized (signal) {
            signal.notifyAll();
        }
    }

    /**
     * Atomically sets the raw value of a slot and, if a thread asked for it with the {@link #SIGNAL_FLAG},
     * signals the waiting threads.
     *
     * @param innerDic  The innerDic containing the htChunk.
     * @param ht  The hash table which contains the slot to be set atomically and signaled.
     * @param slot  The slot to be set atomically.
     * @param value  The new value of the slot.
     */
    protected static void setAndSignalHashSlot(
        InnerChristmasDictionary<?> innerDic,
        IConcurrentChunkLong ht,
        int slot,
        long value
    ) {
        long slotVal;
        while (!ht.compareAndSet(slot, (slotVal = ht.readLongVolatile(slot)), value));
        // Only the value that was replaced is inspected: waiters set SIGNAL_FLAG before blocking,
        // so notifying only when it was present avoids taking the monitor on every uncontended
        // insert.
        if ((slotVal & SIGNAL_FLAG) != 0L) {
            // Ensures a spinning thread is notified of the address update
            signalAddress(innerDic);
        }
    }

    /**
     * Waits until a reserved slot holds a valid address.
     *
     * <p>
     * Waits for either a valid address (see {@link #setAndSignalHashSlot(InnerChristmasDictionary,
     * IConcurrentChunkLong, int, long)}) or an aborted flag caused by exceeding the capacity of the
     * dictionary.
     *
     * @param signal  The unique value which all threads sharing the hash-slot use as a notify address.
     * @param ht  The hash table which contains the process-shared array.
     * @param slot  The slot to get the hash from.
     * @return The value of the slot once it is valid or aborted.
     */
    protected static long waitForAddress(Object signal, IConcurrentChunkLong ht, int slot) {
        long slotVal;
        // Most contentious slots will have reservers spinning on the reserve address
        // i.e. read and test until satisfied, into this tight loop only one or two threads
        // should spin:
        // Can't read/wait without checking VALID first incase address is set before this thread
        // even starts
        final long exitFlags = VALID_BIT | ABORTED_FLAG;
        // Spins until the slot is valid, aborted or already carries SIGNAL_FLAG, or until this
        // thread manages to add SIGNAL_FLAG; a failed compareAndSet means the slot changed and is
        // read again.
        do {
            slotVal = ht.readLongVolatile(slot);
        } while (
            ((slotVal & (exitFlags | SIGNAL_FLAG)) == 0L)
            && !(ht.compareAndSet(slot, slotVal, slotVal | SIGNAL_FLAG))
        );
        // Neither VALID_BIT nor ABORTED_FLAG was seen, so SIGNAL_FLAG is now set on the slot and
        // the writer is bound to call signalAddress once it replaces the value.
        if ((slotVal & (exitFlags)) == 0L) {
            // Must synchronize on object and test address again before waiting as the synchronized
            // block add address valid barrier and check against setting address and broadcasting
            // when the thread is not waiting, i.e. address is valid setting completed before
            // entering synchronize. This only delays readers if reserver thread is descheduled (not
            // frequent).
            synchronized (signal) {
                try {
                    // The slot is re-read under the monitor because the writer may have completed
                    // and notified between the spin loop and entering the synchronized block;
                    // waiting without this check could block forever.
                    while (((slotVal = ht.readLongVolatile(slot)) & exitFlags) == 0L) {
                        // Notifications are shared by every slot of this dictionary, so a wake-up
                        // may concern another slot; the loop condition re-checks this slot before
                        // returning.
                        signal.wait();
                    }
                } catch (InterruptedException e) {
                    // Reset interrupt bit
                    Thread.currentThread().interrupt();
                }
            }
        }
        return slotVal;
    }

    /**
     * Returns whether the reserved slot was aborted because the capacity of the dictionary was exceeded.
     *
     * @param slotVal  The value of the slot (pair hash/address).
     * @return true if the flag that the reserved slot was aborted is on.
     */
    protected static boolean isAborted(long slotVal) {
        // VALID_BIT is tested together with ABORTED_FLAG, so only a slot that is aborted and not
        // valid counts as aborted.
        return (slotVal & (VALID_BIT | ABORTED_FLAG)) == ABORTED_FLAG;
    }

    /**
     * Returns whether the address of a slot is valid.
     *
     * @param slotVal  The value of the slot (pair hash/address).
     * @return true if the {@link #VALID_BIT} of the {@code slotVal} is on.
     */
    protected static boolean isValid(long slotVal) {
        return (slotVal & VALID_BIT) != 0;
    }

    /**
     * Retrieves the hashcode from a hash and address slot.
     *
     * @param slotVal
     *          The value of the slot (pair hash/address).
     * @return The hashcode stored at the relevant slot (the hash is the 32 most significant bits of the
     * {@code slotVal}).
     */
    public static int getHash(long slotVal) {
        // The arithmetic shift keeps the sign of the stored hash, so the result compares equal to
        // the int hash that was shifted in by writeNewHash or tryReserveSlot.
        return (int) (slotVal >> HASH_SHIFT);
    }

    /**
     * Retrieves the address from a hash/address slot.
     *
     * @param slotVal
     *          The value of the slot (hash/address).
     * @return The address stored at the relevant slot (the address is the 31 least significant bits of the
     * {@code slotVal}).
     */
    protected static int getAddress(long slotVal) {
        // ADDR_MASK keeps the 31 low bits, which include the flag bits 0 to 2; this is only
        // meaningful on valid slots, where writeNewHash stored the address without flags.
        return (int) (slotVal & ADDR_MASK);
    }

    /** {@inheritDoc} */
    @Override
    public AMemoryStatistic getMemoryStatistic(IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
        AMemoryStatisticBuilder<DefaultMemoryStatistic> builderHashTable = new DefaultMemoryStatistic.Builder()
            .withName("HashTables")
            .withCreatorClasses(this.getClass());
        for (IConcurrentChunkLong c : this.hashTable) {
            builderHashTable.withChild(c.getMemoryStatistic(blockIdsCollector));
        }

        IMemoryStatisticBuilder builderKey = new DefaultMemoryStatistic.Builder()
                .withName("Keys")
                .withCreatorClasses(this.getClass());

        for (IChunk<K> c : this.keys) {
            builderKey.withChild(c.getMemoryStatistic(blockIdsCollector));
        }

        DictionaryStatistic.Builder builder = new DictionaryStatistic.Builder();
        return builder
            .withChildren(builderHashTable.build(), builderKey.build())
            .withName("InnerDictionary")
            .withCreatorClasses(this.getClass())
            .build();
    }
}
