package com.ixdaro.tech.dictionaries.private_.impl;

import com.ixdaro.tech.chunks.internal.IConcurrentChunkInteger;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.concurrency.internal.impl.SharedBoundedTask;
import com.ixdaro.tech.concurrency.internal.impl.SharedTaskQueue;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DefaultMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import sun.misc.Unsafe;

/**
 * Base open-addressing hash storing, for each slot, a 32-bit address into an external dictionary.
 * Collisions are solved by probing the next slot (linear probing).
 */
public abstract class AbstractHash implements Externalizable, IInternalMemoryMonitored {

  /** UID */
  private static final long serialVersionUID = -123169515624038509L;

  /** The logger. */
  private static final Logger LOGGER = TechLoggerConstants.DICTIONARY_LOGGER;

  /** The old logger. */
  private static final Logger OLD_LOGGER = Logger.getLogger(AbstractHash.class.getName());

  /** Address indicating a free slot. */
  protected static final int FREE_ADDRESS = -1;

  /** The number of elements in this hash. */
  private volatile int size;

  /** Hash table containing slot addresses. */
  protected HashTable hashTable;

  /** Keep this data structure transient */
  protected final boolean isTransient;

  /** Constructs an empty transient hash. */
  protected AbstractHash() {
    this(true);
  }

  /**
   * Constructs an empty hash with the default initial capacity.
   *
   * @param isTransient Whether the hash is transient.
   */
  protected AbstractHash(boolean isTransient) {
    this(16L, isTransient);
  }

  /**
   * Constructs an empty hash.
   *
   * @param initialCapacity An estimation of the expected number of elements indexed by this hash.
   * @param isTransient Whether the hash is transient.
   */
  protected AbstractHash(long initialCapacity, boolean isTransient) {
    if (initialCapacity <= 0) {
      throw new IllegalArgumentException(
          "Illegal initial capacity (must be strictly positive): " + initialCapacity);
    }

    this.isTransient = isTransient;

    size = 0;

    // The requested count is doubled before rounding up to a power of two, so the table starts at
    // most half full. For example, 16 becomes 32 and gives 32 slots, and 100 becomes 200 and gives
    // 256 slots. The power of two lets probing use a bit mask in place of a modulo.
    hashTable = createHashTable(1L << computeOrder(initialCapacity << 1));
  }

  /**
   * Returns the ceiled power of two order of the specified non-negative {@code long} value (at
   * least 1).
   *
   * <p>{@code 1L << (order - 1) < n <= 1L << order}
   *
   * @param n the non-negative {@code long} value
   * @return the ceiled power of two order of the specified non-negative {@code long} value
   */
  protected static int computeOrder(final long n) {
    // The loop runs at least once, so the result is never below 1, even when n is 0 or 1. For
    // example, n = 200 gives 8, since 128 < 200 <= 256.
    int p = 0;
    do {
      p++;
    } while ((1L << p) < n);
    return p;
  }

  /** Removes all of the elements from this hash. The hash will be empty after this call returns. */
  public synchronized void clear() {
    // The size is reset before the slots are freed, under the instance lock. HashTable.clear
    // itself is not thread safe, so callers must not run writers at the same time.
    setSize(0);
    hashTable.clear();
  }

  /**
   * Returns the number of elements in this hash.
   *
   * @return the number of elements in this hash
   */
  public int size() {
    return size;
  }

  /**
   * Set the size of the structure.
   *
   * @param newSize The new size.
   */
  protected void setSize(int newSize) {
    // This is an ordered (lazy) store. It is never reordered before earlier writes, but readers of
    // the volatile field may see the new value slightly later than with a volatile write.
    UNSAFE.putOrderedInt(this, SIZE_OFFSET, newSize);
  }

  /**
   * Returns the hash code associated to a specified {@code address}.
   *
   * @param address the address which hash code is to be retrieved.
   * @return The hash code.
   */
  public abstract int readHashCode(int address);

  /**
   * Returns the maximum capacity before resize.
   *
   * @return the maximum capacity.
   */
  public abstract int keyCapacity();

  /**
   * Resize the primary key data array.
   *
   * <p>This method is to be overridden by subclasses.
   *
   * @param newCapacity The new size of the data array.
   */
  protected abstract void expandKeys(int newCapacity);

  /**
   * Rehashes in parallel through a shared task queue of the current fork/join pool.
   *
   * @param previousHashTable The hash table prior expansion.
   * @param newHashTable The next hash table.
   * @return The number of relocated entries.
   */
  protected int rehashParallel(HashTable previousHashTable, HashTable newHashTable) {
    // This must run inside a fork/join pool, because getPool() gives the pool of the current
    // worker. The caller checks this before choosing the parallel path.
    final SharedTaskQueue<Integer> queue = new SharedTaskQueue<>(ForkJoinTask.getPool());
    final SharedBoundedTask<Integer> rootTask =
        new SharedBoundedTask<>(queue, new ParallelRehash(this, previousHashTable, newHashTable));

    queue.submit(rootTask);

    queue.invoke();

    // The raw result of the shared queue is the total count of moved entries, matching what rehash
    // returns.
    return queue.getRawResult();
  }

  /**
   * Proceed to rehash operation.
   *
   * @param previousHashTable The hash table prior expansion.
   * @param newHashTable The next hash table.
   * @return The number of relocated entries.
   */
  protected int rehash(HashTable previousHashTable, HashTable newHashTable) {
    final int from = previousHashTable.first();
    final int to = previousHashTable.last();
    final int mask = newHashTable.mask();

    // Tables of at least 2^30 slots take long enough to rehash that the start is logged. The
    // matching end message is logged in expandHashTable.
    if (newHashTable.length() >= (1L << 30)) {
      LoggerSwitcher.info(
          OLD_LOGGER, LOGGER, () -> "Starting rehash operation on large hash table.");
    }

    int count = 0;
    // The counter is a long because last() can be Integer.MAX_VALUE: an int counter would wrap
    // after it and never end the loop. first() is Integer.MIN_VALUE for the 2^32 table, so the int
    // cast below covers every slot, negative positions included.
    for (long h = from; h <= to; h = h + 1L) {
      int address = previousHashTable.read((int) h);
      if (address != FREE_ADDRESS) {
        // Only occupied slots are counted, so the result equals the number of entries moved, not
        // the number of slots scanned.
        count++;
        int slot = readHashCode(address);
        while (true) {
          // Masking on each probe wraps the slot back into the table. With the 2^32 table the mask
          // keeps all bits, and slot++ past Integer.MAX_VALUE wraps to Integer.MIN_VALUE, which is
          // still a valid position there.
          slot = slot & mask;
          // The probe ends only on a free slot. The new table is twice the size of the previous
          // one, so it always has free slots for every entry being moved.
          if (newHashTable.read(slot) == FREE_ADDRESS) {
            // A plain write is used because the new table is not yet visible to other threads
            // while it is being filled.
            newHashTable.write(slot, address);
            break;
          }

          slot++;
        }
      }
    }
    return count;
  }

  /**
   * Expand the hash table.
   *
   * @param previousTable The previous hash table.
   * @return The new hash table.
   */
  protected HashTable expandHashTable(HashTable previousTable) {
    // Each expansion doubles the slot count. This keeps a power of two, which the masks and the
    // table selection in createStandardHashTable rely on.
    final long newCapacity = previousTable.length() << 1;
    final HashTable newHashTable = createHashTable(newCapacity);

    final long before = System.nanoTime();

    int count;
    // The parallel path needs a concurrent table, because workers write to it at the same time. It
    // also needs a current fork/join pool, because the task queue is built on
    // ForkJoinTask.getPool(). Tables under 4096 slots are rehashed on the calling thread, where
    // splitting the work is not worth it.
    if (newHashTable.isConcurrent()
        && ForkJoinTask.inForkJoinPool()
        && previousTable.length() >= 4096L) {
      count = rehashParallel(previousTable, newHashTable);
    } else {
      count = rehash(previousTable, newHashTable);
    }

    // Elapsed time is measured only around the rehash, not around the allocation, which logs its
    // own timing for the large table types.
    if (newHashTable.length() >= (1L << 30)) {
      final long elapsed = System.nanoTime() - before;

      LoggerSwitcher.info(
          OLD_LOGGER,
          LOGGER,
          () ->
              MessageUtil.formMessage(
                  "Rehash operation completed in {0} ms. ({1} has entries have been relocated)",
                  TimeUnit.NANOSECONDS.toMillis(elapsed), count));
    }

    return newHashTable;
  }

  /**
   * @param capacity The requested capacity.
   * @return the newly created hash table.
   */
  public HashTable createHashTable(long capacity) {
    // This is an override point. Subclasses may return other table types, for example the
    // chunk-backed tables from createBufferHashTable.
    return createStandardHashTable(capacity);
  }

  /**
   * @param capacity The requested capacity.
   * @return the newly created hash table.
   */
  protected HashTable createStandardHashTable(long capacity) {
    if (capacity <= 0L) {
      throw new IllegalArgumentException("Cannot create table with negative capacity: " + capacity);
    }

    // LENGTH << 1 is 2^32 slots, the largest table: every int value is then a position.
    if (capacity > LargeHashTable.LENGTH << 1) {
      throw new IllegalArgumentException(
          "Hash capacity overflow (maximum hash capacity is 4,294,967,296): " + capacity);
    }

    // Up to 2^30 slots fit in one Java int array.
    if (capacity <= LargeHashTable.LENGTH / 2) {
      return new StandardHashTable(capacity);
    }

    // Above 2^30 slots only the exact sizes 2^31 and 2^32 have a table type. Any other value falls
    // through to the exception.
    if (capacity == LargeHashTable.LENGTH) {
      return new LargeHashTable();
    } else if (capacity == LargeHashTable.LENGTH << 1) {
      return new VeryLargeHashTable();
    }

    throw new IllegalArgumentException(
        "Cannot create table, capacity is invalid (not a power of 2?): " + capacity);
  }

  /**
   * Create a hash table on native chunks.
   *
   * @param capacity The table capacity.
   * @return the newly created hash table.
   */
  protected HashTable createBufferHashTable(long capacity) {
    if (capacity <= 0L) {
      throw new IllegalArgumentException("Cannot create table with negative capacity: " + capacity);
    }

    // The 2^31 and 2^32 sizes have no chunk-backed table, so any capacity beyond int range is
    // refused here.
    if (capacity > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(
          "Hash capacity overflow (maximum hash table capacity is 2147483647 ): " + capacity);
    }

    // 2^30 slots are split into four chunks of 2^28, and 2^29 slots into two chunks of 2^28. No
    // single chunk is ever larger than 2^28.
    if (capacity == 1L << 30) {
      return new LargeBufferHashTable(4, 28, isTransient);
    } else if (capacity == 1L << 29) {
      return new LargeBufferHashTable(2, 28, isTransient);
    }

    // This holds for the powers of two produced by doubling. At most 2^28 slots fit in a single
    // BufferHashTable.
    assert capacity <= 1L << 28;

    return new BufferHashTable(capacity, isTransient);
  }

  /** Interface to which all hash tables should comply to. */
  public interface HashTable extends IInternalMemoryMonitored {

    /**
     * @return the first possible slot for this hash.
     */
    int first();

    /**
     * @return the last possible slot for this hash.
     */
    int last();

    /**
     * @return the mask associated to the capacity of this table.
     */
    int mask();

    /**
     * @return the capacity of this table as long.
     */
    long length();

    /**
     * Read a value from the hash table.
     *
     * @param position The slot index.
     * @return The value within the hash table.
     */
    int read(int position);

    /**
     * Volatile read of a value from the hash table.
     *
     * @param position The slot index.
     * @return The value within the hash table.
     */
    int readVolatile(int position);

    /**
     * Write a value to the hash table
     *
     * @param position The slot index.
     * @param value The value to write.
     */
    void write(int position, int value);

    /**
     * Volatile write of a value to the hash table
     *
     * @param position The slot index.
     * @param value The value to write.
     */
    void writeVolatile(int position, int value);

    /**
     * Proceed to an atomic compare and swap operation.
     *
     * @param position The slot index.
     * @param expectedValue the expected value.
     * @param updatedValue the updated value.
     * @return <code>true</code> if the operation was successful, <code>false</code> otherwise.
     */
    boolean compareAndSet(int position, int expectedValue, int updatedValue);

    /**
     * Purge the hash table.
     *
     * <p><em>Warning:</em> this method is not thread safe.
     */
    void clear();

    /**
     * Check if the hash table associated to this data structure is mono or multi-threaded.
     *
     * @return <code>true</code> if the data structure is safe to use in concurrent operations,
     *     <code>false</code> otherwise.
     */
    boolean isConcurrent();
  }

  /** Default hash table. Simple wrap of a Java int array. */
  public static final class StandardHashTable implements HashTable {

    /** The hash table. */
    final int[] hashTable;

    /** The length of the map. */
    final int length;

    /**
     * Construct a new hash table.
     *
     * @param capacity The hash table maximum capacity.
     */
    private StandardHashTable(long capacity) {
      // This guard keeps the int cast below from wrapping when the constructor is given too large
      // a capacity.
      if (capacity > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Maximum capacity exceeded: " + capacity);
      }

      length = (int) capacity;
      hashTable = new int[(int) capacity];
      // Every slot starts free. Leaving the array at its default of 0 would make each slot look
      // like it holds address 0.
      Arrays.fill(hashTable, FREE_ADDRESS);
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
      Arrays.fill(hashTable, FREE_ADDRESS);
    }

    /** {@inheritDoc} */
    @Override
    public int first() {
      return 0;
    }

    /** {@inheritDoc} */
    @Override
    public int last() {
      return length - 1;
    }

    /** {@inheritDoc} */
    @Override
    public int mask() {
      return length - 1;
    }

    /** {@inheritDoc} */
    @Override
    public long length() {
      return length;
    }

    /** {@inheritDoc} */
    @Override
    public int read(int position) {
      return hashTable[position];
    }

    /** {@inheritDoc} */
    @Override
    public int readVolatile(int position) {
      // Wraps the operation to a static internal call.
      return UnsafeUtil.getIntVolatile(
          hashTable, ((long) position << HASH_TABLE_INDEX_SHIFT) + HASH_TABLE_BASE_OFFSET);
    }

    /** {@inheritDoc} */
    @Override
    public void write(int position, int value) {
      hashTable[position] = value;
    }

    /** {@inheritDoc} */
    @Override
    public void writeVolatile(int position, int value) {
      // Wraps the operation to a static internal call.
      UnsafeUtil.putIntVolatile(
          hashTable, ((long) position << HASH_TABLE_INDEX_SHIFT) + HASH_TABLE_BASE_OFFSET, value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean compareAndSet(int position, int expectedValue, int updatedValue) {
      // Wraps the operation to a static internal call.
      return UnsafeUtil.compareAndSwapInt(
          hashTable,
          ((long) position << HASH_TABLE_INDEX_SHIFT) + HASH_TABLE_BASE_OFFSET,
          expectedValue,
          updatedValue);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConcurrent() {
      return true;
    }

    /** {@inheritDoc} */
    @Override
    public AMemoryStatistic getMemoryStatistic(IMemoryCollector ignored) {
      return new DefaultMemoryStatistic.Builder()
          .withMemoryFootPrint(0L, AMemoryStatistic.arrayHeapFootPrint(int.class, hashTable.length))
          .withCreatorClasses(this.getClass())
          .withAttribute("transient", true)
          .withAttribute("length", this.length())
          .build();
    }
  }

  /** Large hash table. Dedicated to hash table with capacity of 2^31 slots. */
  public static final class LargeHashTable implements HashTable {

    /** The length of the map. */
    static final long LENGTH = 1L << 31;

    /** The hash tables. */
    final int[][] tables;

    /** Construct a new hash table (capacity of 2^31). */
    private LargeHashTable() {
      LoggerSwitcher.info(
          OLD_LOGGER,
          LOGGER,
          () -> "Allocating 'large' dictionary hash table with capacity of 2,147,483,648 slots.");

      final long before = System.nanoTime();
      // Two arrays of 2^30 ints together hold 2^31 slots, which is beyond the size of one Java
      // array.
      tables = new int[2][1 << 30];
      Arrays.fill(tables[0], FREE_ADDRESS);
      Arrays.fill(tables[1], FREE_ADDRESS);

      final long elapsed = System.nanoTime() - before;

      LoggerSwitcher.info(
          OLD_LOGGER,
          LOGGER,
          () ->
              MessageUtil.formMessage(
                  "Large hash table allocation complete in {0} ms.",
                  TimeUnit.NANOSECONDS.toMillis(elapsed)));
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
      Arrays.fill(tables[0], FREE_ADDRESS);
      Arrays.fill(tables[1], FREE_ADDRESS);
    }

    /** {@inheritDoc} */
    @Override
    public int first() {
      return 0;
    }

    /** {@inheritDoc} */
    @Override
    public int last() {
      return Integer.MAX_VALUE;
    }

    /** {@inheritDoc} */
    @Override
    public int mask() {
      return Integer.MAX_VALUE;
    }

    /** {@inheritDoc} */
    @Override
    public long length() {
      return LENGTH;
    }

    /** {@inheritDoc} */
    @Override
    public int read(int position) {
      // The unsigned shift takes the top bits as the sub-array index, and the low 30 bits give the
      // index inside it. For example, position 2^30 + 7 reads tables[1][7].
      return tables[position >>> 30][position & 0x3fffffff];
    }

    /** {@inheritDoc} */
    @Override
    public int readVolatile(int position) {
      // Wraps the operation to a static internal call.
      return UnsafeUtil.getIntVolatile(
          tables[position >>> 30],
          ((long) (position & 0x3fffffff) << HASH_TABLE_INDEX_SHIFT) + HASH_TABLE_BASE_OFFSET);
    }

    /** {@inheritDoc} */
    @Override
    public void write(int position, int value) {
      tables[position >>> 30][position & 0x3fffffff] = value;
    }

    /** {@inheritDoc} */
    @Override
    public void writeVolatile(int position, int value) {
      // Wraps the operation to a static internal call.
      UnsafeUtil.putIntVolatile(
          tables[position >>> 30],
          ((long) (position & 0x3fffffff) << HASH_TABLE_INDEX_SHIFT) + HASH_TABLE_BASE_OFFSET,
          value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean compareAndSet(int position, int expectedValue, int updatedValue) {
      // Wraps the operation to a static internal call.
      return UnsafeUtil.compareAndSwapInt(
          tables[position >>> 30],
          ((long) (position & 0x3fffffff) << HASH_TABLE_INDEX_SHIFT) + HASH_TABLE_BASE_OFFSET,
          expectedValue,
          updatedValue);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConcurrent() {
      return true;
    }

    /** {@inheritDoc} */
    @Override
    public AMemoryStatistic getMemoryStatistic(IMemoryCollector ignored) {
      return new DefaultMemoryStatistic.Builder()
          .withMemoryFootPrint(0L, 8589934640L)
          .withCreatorClasses(this.getClass())
          .withAttribute("transient", true)
          .withAttribute("length", this.length())
          .build();
    }
  }

  /**
   * Very large hash table. Dedicated to hash table with capacity of 2^32 key slots, using 4 x 2^30
   * chunks.
   */
  public static final class VeryLargeHashTable implements HashTable {

    /** The length of the map. */
    static final long LENGTH = 1L << 32;

    /** The hash tables. */
    final int[][] tables;

    /** Construct a new hash table (capacity of 2^32). */
    private VeryLargeHashTable() {
      LoggerSwitcher.info(
          OLD_LOGGER,
          LOGGER,
          () ->
              "Allocating 'very large' dictionary hash table with capacity of 4,294,967,296 slots.");

      final long before = System.nanoTime();
      // Four arrays of 2^30 ints together hold 2^32 slots.
      tables = new int[4][1 << 30];
      Arrays.fill(tables[0], FREE_ADDRESS);
      Arrays.fill(tables[1], FREE_ADDRESS);
      Arrays.fill(tables[2], FREE_ADDRESS);
      Arrays.fill(tables[3], FREE_ADDRESS);

      final long elapsed = System.nanoTime() - before;

      LoggerSwitcher.info(
          OLD_LOGGER,
          LOGGER,
          () ->
              MessageUtil.formMessage(
                  "Very large hash table allocation complete in {0} ms.",
                  TimeUnit.NANOSECONDS.toMillis(elapsed)));
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
      Arrays.fill(tables[0], FREE_ADDRESS);
      Arrays.fill(tables[1], FREE_ADDRESS);
      Arrays.fill(tables[2], FREE_ADDRESS);
      Arrays.fill(tables[3], FREE_ADDRESS);
    }

    /** {@inheritDoc} */
    @Override
    public int first() {
      // Positions run over the whole int range, from MIN_VALUE to MAX_VALUE, to address 2^32 slots
      // with int indexes.
      return Integer.MIN_VALUE;
    }

    /** {@inheritDoc} */
    @Override
    public int last() {
      return Integer.MAX_VALUE;
    }

    /** {@inheritDoc} */
    @Override
    public int mask() {
      // All 32 bits are kept, so any int hash code is already a valid position in this table.
      return 0xffffffff;
    }

    /** {@inheritDoc} */
    @Override
    public long length() {
      return LENGTH;
    }

    /** {@inheritDoc} */
    @Override
    public int read(int position) {
      // With four sub-arrays, negative positions map to the upper halves. Position -1 has unsigned
      // bits 0xffffffff, so it reads tables[3][2^30 - 1].
      return tables[position >>> 30][position & 0x3fffffff];
    }

    /** {@inheritDoc} */
    @Override
    public int readVolatile(int position) {
      // Wraps the operation to a static internal call.
      return UnsafeUtil.getIntVolatile(
          tables[position >>> 30],
          ((long) (position & 0x3fffffff) << HASH_TABLE_INDEX_SHIFT) + HASH_TABLE_BASE_OFFSET);
    }

    /** {@inheritDoc} */
    @Override
    public void write(int position, int value) {
      tables[position >>> 30][position & 0x3fffffff] = value;
    }

    /** {@inheritDoc} */
    @Override
    public void writeVolatile(int position, int value) {
      // Wraps the operation to a static internal call.
      UnsafeUtil.putIntVolatile(
          tables[position >>> 30],
          ((long) (position & 0x3fffffff) << HASH_TABLE_INDEX_SHIFT) + HASH_TABLE_BASE_OFFSET,
          value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean compareAndSet(int position, int expectedValue, int updatedValue) {
      // Wraps the operation to a static internal call.
      return UnsafeUtil.compareAndSwapInt(
          tables[position >>> 30],
          ((long) (position & 0x3fffffff) << HASH_TABLE_INDEX_SHIFT) + HASH_TABLE_BASE_OFFSET,
          expectedValue,
          updatedValue);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConcurrent() {
      return true;
    }

    /** {@inheritDoc} */
    @Override
    public AMemoryStatistic getMemoryStatistic(IMemoryCollector ignored) {
      return new DefaultMemoryStatistic.Builder()
          .withMemoryFootPrint(0L, 17179869280L)
          .withCreatorClasses(this.getClass())
          .withAttribute("transient", true)
          .withAttribute("length", this.length())
          .build();
    }
  }

  /** Hash table backed by a concurrent integer chunk. Max value is 2^28 keys. */
  public static final class BufferHashTable implements HashTable {

    /** The hash table chunk. */
    final IConcurrentChunkInteger chunk;

    /** The length of the map. */
    final int length;

    /** Is the table transient or not */
    final boolean isTransient;

    /**
     * Construct a new hash table. The max value allowed is 2^28 (~ 1GB chunk).
     *
     * @param capacity The hash table maximum capacity.
     * @param isTransient If the table is transient or not
     */
    private BufferHashTable(long capacity, boolean isTransient) {
      if (capacity > 1L << 28) {
        throw new IllegalArgumentException("Maximum capacity exceeded: " + capacity);
      }

      this.length = (int) capacity;
      // The chunk is created already filled with FREE_ADDRESS, so every slot starts free.
      this.chunk = Chunks.allocator(isTransient).allocateConcurrentChunkInteger(length, FREE_ADDRESS);
      this.isTransient = isTransient;
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
      chunk.fill(FREE_ADDRESS);
    }

    /** {@inheritDoc} */
    @Override
    public int first() {
      return 0;
    }

    /** {@inheritDoc} */
    @Override
    public int last() {
      return length - 1;
    }

    /** {@inheritDoc} */
    @Override
    public int mask() {
      return length - 1;
    }

    /** {@inheritDoc} */
    @Override
    public long length() {
      return length;
    }

    /** {@inheritDoc} */
    @Override
    public int read(int position) {
      return chunk.readInt(position);
    }

    /** {@inheritDoc} */
    @Override
    public void write(int position, int value) {
      chunk.writeInt(position, value);
    }

    /** {@inheritDoc} */
    @Override
    public int readVolatile(int position) {
      return chunk.readIntVolatile(position);
    }

    /** {@inheritDoc} */
    @Override
    public void writeVolatile(int position, int value) {
      chunk.writeIntVolatile(position, value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean compareAndSet(int position, int expectedValue, int updatedValue) {
      return chunk.compareAndSet(position, expectedValue, updatedValue);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConcurrent() {
      return true;
    }

    /** {@inheritDoc} */
    @Override
    public AMemoryStatistic getMemoryStatistic(IMemoryCollector blockIdsCollector) {
      return new DefaultMemoryStatistic.Builder()
          .withChild(chunk.getMemoryStatistic(blockIdsCollector))
          .withCreatorClasses(this.getClass())
          .withAttribute("length", length)
          .withAttribute("transient", isTransient)
          .build();
    }
  }

  /** Hash table backed by several concurrent integer chunks. Max value is 2^30 keys. */
  public static final class LargeBufferHashTable implements HashTable {

    /** The length of the map. */
    final int length;

    /** The offset for hash position. */
    final int offset;

    /** The mask for position. */
    final int mask;

    /** The hash table chunks. */
    final IConcurrentChunkInteger[] tables;

    /** Is transient or not */
    final boolean isTransient;

    /**
     * Construct a new hash table. The max value allowed is 2^30 (~ 4GB in total).
     *
     * @param numChunks The number of chunk of 2^chunkOrder
     * @param chunkOrder The power of two order of each chunk's capacity
     * @param isTransient If the table is transient or not
     */
    public LargeBufferHashTable(int numChunks, int chunkOrder, boolean isTransient) {
      // The multiplication is done in long so that a large numChunks or chunkOrder cannot overflow
      // before the bound check.
      final long longLength = numChunks * (1L << chunkOrder);
      if (longLength > 1L << 30) {
        throw new IllegalArgumentException(
            "Cannot allocate hash table of size "
                + longLength
                + ". The maximum capacity supported is 1073741824");
      }

      LoggerSwitcher.info(
          OLD_LOGGER,
          LOGGER,
          () ->
              MessageUtil.formMessage(
                  "Allocating 'large' dictionary hash table with capacity of {0} slots.",
                  longLength));

      final long before = System.nanoTime();

      // The cast cannot lose bits, since the check above bounds the length to 2^30.
      this.length = (int) longLength;
      this.tables = new IConcurrentChunkInteger[numChunks];

      // mask here is the per-chunk mask used to index inside one chunk. The table-wide mask
      // returned by mask() is length - 1.
      mask = (1 << chunkOrder) - 1;
      offset = chunkOrder;

      for (int i = 0; i < numChunks; i++) {
        tables[i] = Chunks.allocator(isTransient).allocateConcurrentChunkInteger((1 << chunkOrder), FREE_ADDRESS);
      }

      this.isTransient = isTransient;

      final long elapsed = System.nanoTime() - before;

      LoggerSwitcher.info(
          OLD_LOGGER,
          LOGGER,
          () ->
              MessageUtil.formMessage(
                  "Large buffer hash table allocation complete in {0} ms.",
                  TimeUnit.NANOSECONDS.toMillis(elapsed)));
    }

    /** {@inheritDoc} */
    @Override
    public void clear() {
      for (IConcurrentChunkInteger table : tables) {
        table.fill(FREE_ADDRESS);
      }
    }

    /** {@inheritDoc} */
    @Override
    public int first() {
      return 0;
    }

    /** {@inheritDoc} */
    @Override
    public int last() {
      return length - 1;
    }

    /** {@inheritDoc} */
    @Override
    public int mask() {
      return length - 1;
    }

    /** {@inheritDoc} */
    @Override
    public long length() {
      return length;
    }

    /** {@inheritDoc} */
    @Override
    public int read(int position) {
      // The high bits above chunkOrder select the chunk, and the low bits index inside it. With
      // chunkOrder 28, position 3 * 2^28 + 5 reads chunk 3 at index 5.
      return tables[position >>> offset].readInt(position & mask);
    }

    /** {@inheritDoc} */
    @Override
    public int readVolatile(int position) {
      return tables[position >>> offset].readIntVolatile(position & mask);
    }

    /** {@inheritDoc} */
    @Override
    public void write(int position, int value) {
      tables[position >>> offset].writeInt(position & mask, value);
    }

    /** {@inheritDoc} */
    @Override
    public void writeVolatile(int position, int value) {
      tables[position >>> offset].writeIntVolatile(position & mask, value);
    }

    /** {@inheritDoc} */
    @Override
    public boolean compareAndSet(int position, int expectedValue, int updatedValue) {
      return tables[position >>> offset].compareAndSet(
          position & mask, expectedValue, updatedValue);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isConcurrent() {
      return true;
    }

    /** {@inheritDoc} */
    @Override
    public AMemoryStatistic getMemoryStatistic(IMemoryCollector blockIdsCollector) {
      final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder = new DefaultMemoryStatistic.Builder()
              .withAttribute("length", length)
              .withAttribute("transient", isTransient);

      for (IConcurrentChunkInteger table : tables) {
        builder.withChild(table.getMemoryStatistic(blockIdsCollector));
      }

      return builder.withCreatorClasses(this.getClass()).build();
    }
  }

  /** Index for base offset computation. */
  protected static final int HASH_TABLE_BASE_OFFSET = UnsafeUtil.arrayBaseOffset(int[].class);

  /** Index for shift computation. */
  protected static final int HASH_TABLE_INDEX_SHIFT = UnsafeUtil.arrayIndexShift(int[].class);

  /** Unsafe instance to use. */
  protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

  /** memory offset of {@link #size}. */
  protected static final long SIZE_OFFSET = UnsafeUtil.getFieldOffset(AbstractHash.class, "size");

  /** {@inheritDoc} */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {}

  /** {@inheritDoc} */
  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {}

  /** {@inheritDoc} */
  @Override
  public AMemoryStatistic getMemoryStatistic(IMemoryCollector blockIdsCollector) {

    final AMemoryStatisticBuilder<DefaultMemoryStatistic> builder =
        new DefaultMemoryStatistic.Builder().withCreatorClasses(this.getClass());

    // The table may be unset, for example before a subclass has set it, so in that case no child
    // statistic is added.
    if (hashTable != null) {
      builder.withChild(hashTable.getMemoryStatistic(blockIdsCollector).setName("HashTable"));
    }

    return builder.build();
  }
}
