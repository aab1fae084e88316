/*
 * Wraps a single-threaded writable dictionary so several threads can share it: reads and lookups
 * go straight to the wrapped dictionary without locking, while every map variant goes through one
 * ReentrantLock. Each map method tries the lock without blocking, and while another thread holds
 * it, keeps looking the key up and returns an existing position as soon as one appears. Only the
 * thread holding the lock calls the wrapped map. clear waits for the lock, while destroy and
 * compress pass through unlocked. The lock can be supplied, so several wrappers may share one.
 */
package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.core.api.cell.ICellWriter;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.IConcurrentDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatistic;
import com.ixdaro.tech.observability.internal.memory.IInternalMemoryMonitored;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Decorator thread-safe class.
 * 
 * @param <K> Type of the dictionaryed values
 */
public class SharedDelegateDictionary<K> implements IConcurrentDictionary<K> {

  private static final long serialVersionUID = 4751679631725493155L;

  /**
   * the underlying unsafe dictionary
   */
  protected final IWritableDictionary<K> underlying;

  /**
   * lock used to edit the underlying dictionary
   */
  protected final ReentrantLock lock;

  /**
   * The id of this dictionary, see {@link #getDictionaryId()}
   */
  protected final long dictionaryId;

  /**
   * Creates a new Dictionary with a new lock.
   * 
   * @param underlying the underlying unsafe dictionary.
   */
  public SharedDelegateDictionary(final IWritableDictionary<K> underlying) {
    this(underlying, new ReentrantLock());
  }

  /**
   * Creates a new Dictionary with a given lock.
   * 
   * @param underlying the underlying unsafe dictionary.
   * @param lock       the lock to protect this code.
   */
  public SharedDelegateDictionary(final IWritableDictionary<K> underlying, final ReentrantLock lock) {
    // Wrapping a dictionary that already implements IConcurrentDictionary is rejected, so the lock
    // is only placed over a dictionary without its own concurrency.
    if (underlying instanceof IConcurrentDictionary)
      throw new IllegalArgumentException(
          "The underlying dictionary is already safe. Synchronizing it is pure loss.");

    this.underlying = underlying;
    this.lock = lock;
    // Each wrapper draws a fresh id from the shared generator instead of reporting the underlying
    // dictionary's id.
    dictionaryId = IConcurrentDictionary.ID_GENERATOR.getAsLong();
  }

  /**
   * Safely creates a {@link SharedDelegateDictionary} from the given dictionary if not already.
   */
  public static <T> SharedDelegateDictionary<T> share(IWritableDictionary<T> dictionary) {
    // An existing SharedDelegateDictionary is returned as is, so calling share twice does not
    // stack wrappers; any other dictionary gets a new wrapper with its own lock, and an
    // IConcurrentDictionary makes the constructor throw.
    return dictionary instanceof SharedDelegateDictionary
        ? (SharedDelegateDictionary<T>) dictionary
        : new SharedDelegateDictionary<>(dictionary);
  }

  /**
   * Exposing the lock lets callers hold it across several operations; because it is reentrant, map
   * calls made by the holder then take the lock at once.
   */
  public ReentrantLock getLock() {
    return lock;
  }

  public IWritableDictionary<K> getUnderlying() {
    return underlying;
  }

  @Override
  public K read(final int position) {
    return underlying.read(position);
  }

  @Override
  public double readDouble(final int position) {
    return underlying.readDouble(position);
  }

  @Override
  public float readFloat(final int position) {
    return underlying.readFloat(position);
  }

  @Override
  public int readInt(final int position) {
    return underlying.readInt(position);
  }

  @Override
  public long readLong(final int position) {
    return underlying.readLong(position);
  }

  @Override
  public void copyInto(final int position, final ICellWriter cell) {
    underlying.copyInto(position, cell);
  }

  @Override
  public int size() {
    return underlying.size();
  }

  @Override
  public int getOrder() {
    return underlying.getOrder();
  }

  @Override
  public long getDictionaryId() {
    return dictionaryId;
  }

  @Override
  public boolean isNullable() {
    return underlying.isNullable();
  }

  @Override
  public int getPosition(final K key) {
    return underlying.getPosition(key);
  }

  @Override
  public int getDoublePosition(final double key) {
    return underlying.getDoublePosition(key);
  }

  @Override
  public int getFloatPosition(final float key) {
    return underlying.getFloatPosition(key);
  }

  @Override
  public int getIntPosition(final int key) {
    return underlying.getIntPosition(key);
  }

  @Override
  public int getLongPosition(final long key) {
    return underlying.getLongPosition(key);
  }

  @Override
  public int map(final K object) {
    // tryLock never blocks: while another thread holds the lock this loops, returning as soon as
    // the key becomes visible. For example, if two threads map the same new key, the loser spins
    // until the winner's insert shows up and returns that position. An absent key keeps the loop
    // spinning until the lock is free.
    while (!lock.tryLock()) {
      final int pos = this.getPosition(object);
      if (pos != -1)
        return pos;
    }

    try {
      // Only the lock holder reaches the underlying map, so inserts never run at the same time as
      // each other.
      return underlying.map(object);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public long map(final K key, final IConcurrentDictionary.IDictionaryAction<K> mappingAction,
      final IConcurrentDictionary.IDictionaryAction<K> existingKeyAction) {
    // Only the plain form is supported: with both actions null it acts as map and widens the int
    // position to long; any non-null action makes it throw.
    if (mappingAction == null && existingKeyAction == null) {
      return map(key);
    } else {
      throw new UnsupportedOperationException("This dictionary only supports standard map.");
    }
  }

  @Override
  public int mapDouble(final double key) {
    // Same spin-then-lock scheme as map(K), using the double lookup for the fast path; the float,
    // int and long variants below follow the same pattern.
    while (!lock.tryLock()) {
      final int pos = this.getDoublePosition(key);
      if (pos != -1)
        return pos;
    }

    try {
      return underlying.mapDouble(key);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public int mapFloat(final float key) {
    while (!lock.tryLock()) {
      final int pos = this.getFloatPosition(key);
      if (pos != -1)
        return pos;
    }

    try {
      return underlying.mapFloat(key);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public int mapInt(final int key) {
    while (!lock.tryLock()) {
      final int pos = this.getIntPosition(key);
      if (pos != -1)
        return pos;
    }

    try {
      return underlying.mapInt(key);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public int mapLong(final long key) {
    while (!lock.tryLock()) {
      final int pos = this.getLongPosition(key);
      if (pos != -1)
        return pos;
    }

    try {
      return underlying.mapLong(key);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public int mapFromCell(final IReadableCell cell) {
    // The key is read once from the cell for the lock-free lookups, while the locked path hands
    // the cell itself to the underlying mapFromCell.
    final K key = (K) cell.read();

    while (!lock.tryLock()) {
      final int pos = this.getPosition(key);
      if (pos != -1)
        return pos;
    }

    try {
      return underlying.mapFromCell(cell);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void clear() {
    // Unlike the map methods, clear blocks on the lock, so it waits for any insert in progress
    // before emptying the dictionary.
    lock.lock();
    try {
      underlying.clear();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void destroy() {
    // destroy and compress are passed through without taking the lock.
    underlying.destroy();
  }

  @Override
  public ATasksPerNumaNode compress(final boolean destroyOnly) {
    return underlying.compress(destroyOnly);
  }

  @Override
  public AMemoryStatistic getMemoryStatistic(final IInternalMemoryMonitored.IMemoryCollector blockIdsCollector) {
    // The wrapper's default statistic carries the underlying dictionary's statistic as a child
    // named Underlying.
    return DictionaryUtil.createDefaultMemoryStatistics(this)
        .withChild(underlying.getMemoryStatistic(blockIdsCollector).setName("Underlying"))
        .build();
  }
}
