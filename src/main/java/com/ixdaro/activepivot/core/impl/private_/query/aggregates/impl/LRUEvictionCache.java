package com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IEvictionCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A least recently used {@link IEvictionCache} which maintains a queue of recently accessed keys
 * and merges these into the main queue periodically.
 */
public class LRUEvictionCache implements IEvictionCache {

  /**
   * An {@link IEvictionCacheEntry} used as a flag to indicate that the {@link IEvictionCacheEntry}
   * has been removed.
   */
  protected static final IEvictionCacheEntry NULL_ENTRY = new NullEvictionCacheEntry();

  /** The cache capacity. */
  protected final int capacity;

  /** The current number of cache entries. */
  protected final AtomicInteger numElements;

  /** The default number of elements to evict when {@link #evict()} is called. */
  protected final int defaultNumToEvict;

  /** The sentinel head of the eviction queue. */
  protected final IEvictionCacheEntry evictionHead;

  /** Recently accessed keys, producers add to this concurrently on access. */
  protected final ConcurrentLinkedQueue<IEvictionCacheEntry> recentAccessQueue =
      new ConcurrentLinkedQueue<>();

  /**
   * Tracks the access queue length so deciding to drain does not need to count the concurrent
   * queue.
   */
  protected final AtomicInteger accessQueueSize = new AtomicInteger(0);
  protected final int accessQueueThreshold;

  /**
   * Constructor.
   *
   * @param capacity The cache capacity
   * @param accessQueueThreshold The access queue size above which the queue is drained
   * @param defaultNumToEvict The default number of entries to evict when {@link #evict()} is called
   */
  public LRUEvictionCache(int capacity, int accessQueueThreshold, int defaultNumToEvict) {
    this.accessQueueThreshold = accessQueueThreshold;
    // The head links to itself, making an empty circular list; its next entry is the least
    // recently used and its previous the most recent.
    this.evictionHead = new HeadEvictionCacheEntry();
    this.capacity = capacity;
    this.numElements = new AtomicInteger(0);
    this.defaultNumToEvict = defaultNumToEvict;
  }

  @Override
  public int getCapacity() {
    return capacity;
  }

  @Override
  public boolean addNewEntry(final IEvictionCacheEntry entry) {
    // Reset in case we're adding an old cache entry to the end of the queue
    entry.setNextEntry(null);
    entry.setPreviousEntry(null);
    final int entrySize = entry.getEntrySize();
    // Reserves the size optimistically and rolls it back if over capacity, so no lock is taken on
    // the add path.
    final int newSize = numElements.addAndGet(entrySize);
    if (newSize <= capacity) {
      markAccessed(entry);
      return true;
    }

    /*
      Here, another thread could have called evict() between the first addAndGet and the following numElements.addAndGet,
      which means that the new size might continuously oscillate between above and below the limit. However, the eviction will
      occur the next time an element is added, bringing the size back to a nominal value. Thus,
      some evictions might be conducted even if the limit is not reached, which does not impair correctness.
    */

    numElements.addAndGet(-entrySize); // Get back to previous value
    return false;
  }

  @Override
  public synchronized List<IEvictionCacheEntry> evict() {
    return evict(defaultNumToEvict);
  }

  @Override
  public synchronized List<IEvictionCacheEntry> evict(final int numToEvict) {
    // merge the access queue into the main queue
    drainQueue();

    final List<IEvictionCacheEntry> evictedList = new ArrayList<>(numToEvict);
    IEvictionCacheEntry evictedElement = null;
    IEvictionCacheEntry nextElement = evictionHead.getNextEntry();
    int numElementsEvicted = 0;
    // Counts by entry size, so the last entry taken may overshoot the requested amount; stops
    // early if the list empties.
    while (numElementsEvicted < numToEvict && nextElement != evictionHead) {
      evictedElement = nextElement;
      nextElement = evictedElement.getNextEntry();
      numElementsEvicted += evictedElement.getEntrySize();
      evictedList.add(evictedElement);
      markRemoved(evictedElement);
    }
    // Relinks the head past all evicted entries in one step; on an empty list this links the head
    // to itself.
    evictionHead.setNextEntry(nextElement);
    nextElement.setPreviousEntry(evictionHead);

    numElements.addAndGet(-numElementsEvicted);
    return evictedList;
  }

  @Override
  public void markAccessed(final IEvictionCacheEntry entry) {

    recentAccessQueue.add(entry);
    // Accesses are only queued here; list order is updated in batches under the lock once the
    // threshold is passed.
    if (accessQueueSize.incrementAndGet() > accessQueueThreshold) {
      drainQueue();
    }
  }

  @Override
  public synchronized void remove(final IEvictionCacheEntry entry) {

    // merge the access queue into the main queue
    drainQueue();

    // Assumes the entry is linked; after draining, a removed or never-queued entry has no
    // neighbours to relink.
    entry.getPreviousEntry().setNextEntry(entry.getNextEntry());
    entry.getNextEntry().setPreviousEntry(entry.getPreviousEntry());
    markRemoved(entry);
    numElements.addAndGet(-entry.getEntrySize());
  }

  protected synchronized void drainQueue() {
    // merge the access queue into the main queue
    int drained = 0;
    IEvictionCacheEntry e;
    while ((e = recentAccessQueue.poll()) != null) {
      // Entries removed or evicted while still queued are skipped so they are not linked back into
      // the list.
      if (!isMarkRemoved(e)) {
        addToEvictionTail(e);
      }
      drained++;
    }
    // The size is tracked separately so that knowing when to drain the queue does not require
    // counting its elements.
    accessQueueSize.addAndGet(-drained);
  }

  /**
   * protected by lock
   *
   * @param e The {@link IEvictionCacheEntry} to add to the tail
   */
  protected void addToEvictionTail(final IEvictionCacheEntry e) {
    // Already at the tail.
    if (e.getNextEntry() == evictionHead) {
      return;
    }
    // If the entry already is in the queue
    if (e.getNextEntry() != null) {
      // Unlinks the entry from its current place before moving it to the tail.
      e.getPreviousEntry().setNextEntry(e.getNextEntry());
      e.getNextEntry().setPreviousEntry(e.getPreviousEntry());
    }
    evictionHead.getPreviousEntry().setNextEntry(e);
    e.setPreviousEntry(evictionHead.getPreviousEntry());
    e.setNextEntry(evictionHead);
    evictionHead.setPreviousEntry(e);
  }

  /**
   * Marks that the entry has been removed.
   *
   * @param entry The entry to mark as removed.
   */
  protected void markRemoved(final IEvictionCacheEntry entry) {
    // Pointing at a shared marker rather than null lets removed entries be told apart from new
    // ones, which have null links.
    entry.setNextEntry(NULL_ENTRY);
    entry.setPreviousEntry(NULL_ENTRY);
  }

  /**
   * Checks if the provided entry has been marked as removed.
   *
   * @param entry The entry to consider.
   * @return {@code true} if the entry has been marked as removed, {@code false} otherwise.
   */
  protected boolean isMarkRemoved(final IEvictionCacheEntry entry) {
    return entry.getNextEntry() == NULL_ENTRY || entry.getPreviousEntry() == NULL_ENTRY;
  }

  /** A class used as a flag to indicate that the {@link IEvictionCacheEntry} has been removed. */
  public static class NullEvictionCacheEntry extends AEvictionCacheEntry {}

  /**
   * An {@link AEvictionCacheEntry} for the head of the queue which keeps a self reference, hence
   * the need for its own class.
   */
  public static class HeadEvictionCacheEntry extends AEvictionCacheEntry {

    /**
     * Constructor.
     */
    public HeadEvictionCacheEntry() {
      this.previousEntry = this;
      this.nextEntry = this;
    }
  }
}
