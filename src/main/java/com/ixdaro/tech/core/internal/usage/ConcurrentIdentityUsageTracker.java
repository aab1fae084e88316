package com.ixdaro.tech.core.internal.usage;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * {@link IUsageTracker} implementation that tracks objects subject to equality by reference.
 *
 * @param <E> type of the tracked entities.
 */
public class ConcurrentIdentityUsageTracker<E> implements IUsageTracker<E> {

  /** Map to store the information on the tracked items. */
  private final Map<EqualityWrapper<E>, Integer> entries = new ConcurrentHashMap<>();

  @Override
  public void register(@NonNull final E item) {
    // Keys compare the wrapped item by reference, so a second item that is only equal, not
    // identical, registers separately.
    final Integer previous = entries.putIfAbsent(new EqualityWrapper<>(item), 0);
    if (previous != null) {
      throw new IllegalArgumentException("Item " + item + " is already present tracked");
    }
  }

  @Override
  public void deregister(@NonNull final E item) {
    final EqualityWrapper<E> key = keyOf(item);
    /*
    A negative count marks a deregistration in progress, so that concurrent calls to `acquire`
    or `release` on this item fail instead of using an entry about to be removed.
    */
    final Integer count =
        entries.computeIfPresent(
            key, (k, value) -> (value == 0 ? -1 : value)); // -1 => deregistration in progress.
    // The entry is absent, or was already removed by another deregistration.
    if (count == null) {
      throw new IllegalArgumentException("Cannot deregister an item that does not exist: " + item);
    }
    // Only a count of zero becomes -1; a positive count is left untouched and rejected below.
    if (count < 0) {
      entries.remove(key);
    } else {
      throw new IllegalStateException(
          "Cannot deregister an item with a positive count: " + item + " at " + count);
    }
  }

  @Override
  public long count(E item) {
    return checkCount(item, entries.get(keyOf(item)));
  }

  private Integer checkCount(E item, Integer count) {
    // A negative count means deregistration is under way, so the item is reported as unknown just
    // like an absent one.
    if (count == null || count < 0) {
      throw new IllegalArgumentException("Unknown item " + item);
    }
    return count;
  }

  @Override
  public void acquire(E item) {
    entries.compute(
        keyOf(item),
        (key, value) -> {
          // Throwing inside compute leaves the map unchanged, so acquiring an unknown or
          // deregistering item has no effect.
          final int c = checkCount(key.getValue(), value);
          return (c + 1);
        });
  }

  @Override
  public long release(E item) {
    return entries.compute(
            keyOf(item),
            (key, value) -> {
              final int c = checkCount(key.getValue(), value);
              // Releasing at zero stays at zero rather than going to -1, which would read as a
              // deregistration in progress.
              return (c == 0 ? 0 : c - 1);
            })
        .intValue();
  }

  @Override
  public Collection<E> getTrackedItems() {
    // The result is a snapshot list built from the concurrent key set and is not updated by later
    // calls.
    return entries.keySet().stream().map(EqualityWrapper::getValue).toList();
  }

  @Override
  public boolean isTracking(Object item) {
    return entries.containsKey(keyOf(item));
  }

  private static <E> EqualityWrapper<E> keyOf(E item) {
    return new EqualityWrapper<>(item);
  }

  /**
   * An object wrapper that enables strict equality by reference equality between instances
   * otherwise considered equal.
   */
  @RequiredArgsConstructor
  @Getter
  private static class EqualityWrapper<E> {
    /** Wrapped value. */
    private final E value;

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof ConcurrentIdentityUsageTracker.EqualityWrapper<?> that)) {
        return false;
      }
      // Equality is by reference and hashCode uses the value's identity hash; this is consistent
      // because identical references always share a hash.
      return value == that.value;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(value);
    }

    @Override
    public String toString() {
      return value.toString();
    }
  }
}
