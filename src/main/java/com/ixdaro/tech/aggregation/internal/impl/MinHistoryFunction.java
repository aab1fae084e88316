/*
 * Tracks the minimum of a field whose values can be added and removed, by keeping a count for each
 * distinct value in a sorted map. contribute and merge raise or lower those counts and drop a key
 * once its count reaches zero, so the map's first key is always the smallest value still present.
 * The aggregated type equals the source type, and histories of any accepted source type share the
 * same map-based class.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.history.HistoryAggregation;
import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.aggregation.api.history.IHistoryAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Finds the minimum of all values or the minimum of the current value (when present) and all past
 * values of a given field.
 */
public class MinHistoryFunction extends AAggregationFunction implements IHistoryAggregationFunction {

  private static final long serialVersionUID = 60000L;

  /** Key to use for this plugin. */
  public static final String PLUGIN_KEY = "MIN_HISTORY";

  /** Constructor. */
  public MinHistoryFunction() {
    super(PLUGIN_KEY);
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  public int getAggregatedType(final int sourceType) {
    if (Types.isDictionarized(sourceType)) {
      throw unsupportedSourceType(sourceType);
    }
    switch (ContentType.fromType(sourceType)) {
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
      case OBJECT:
        return sourceType;
      default:
        throw unsupportedSourceType(sourceType);
    }
  }

  @Override
  public IHistory createHistory(final int sourceType) {
    // One history class serves every source type, since values are only compared through their
    // natural ordering.
    return new History();
  }

  @Override
  public IAggregation createAggregation(final String id, final int sourceType) {
    final int aggregatedType = getAggregatedType(sourceType);
    return new HistoryAggregation(id, this, sourceType, aggregatedType);
  }

  /** {@link IHistory} for {@link MinHistoryFunction}. */
  public static class History implements IHistory {

    /** Serial version UID. */
    private static final long serialVersionUID = -60104L;

    /** Contains the count for every value in this history. */
    protected final NavigableMap<Comparable<?>, Integer> elementsHistory = new TreeMap<>();

    @Override
    public void contribute(final boolean toRemove, final Object... parameters) {
      // Values must be Comparable and mutually comparable, because the TreeMap orders them; a null
      // input is ignored.
      final Comparable<?> input = (Comparable<?>) parameters[0];
      if (input != null) {
        if (!toRemove) {
          Integer nb = this.elementsHistory.get(input);
          if (nb == null) {
            nb = 1;
          } else {
            nb = nb + 1;
          }
          this.elementsHistory.put(input, nb);
        } else {
          Integer nb = this.elementsHistory.get(input);
          // A removed value must already be recorded; a count above 1 is lowered, and a count of
          // exactly 1 removes the key so that firstKey never returns a value with zero
          // occurrences.
          if (nb > 1) {
            nb = nb - 1;
            this.elementsHistory.put(input, nb);
          } else {
            this.elementsHistory.remove(input);
          }
        }
      }
    }

    @Override
    public Object getContent() {
      if (this.elementsHistory.isEmpty()) {
        return null;
      } else {
        // The smallest key under natural ordering is the minimum, for example counts {3=2, 7=1}
        // give 3.
        return this.elementsHistory.firstKey();
      }
    }

    @Override
    public boolean isNull() {
      return this.elementsHistory.isEmpty();
    }

    @Override
    public void merge(final boolean toRemove, final IHistory historyToMerge) {
      final SortedMap<Comparable<?>, Integer> setToMerge = ((History) historyToMerge).elementsHistory;

      // Merging a history into itself is refused, because its map would be modified while it is
      // being iterated.
      if (this.elementsHistory == setToMerge) {
        throw new IllegalArgumentException(
            "Illegal merge operation: trying to merge history with itself.");
      }

      for (final Map.Entry<Comparable<?>, Integer> inputValue : setToMerge.entrySet()) {
        if (toRemove) {
          removeFromHistory(inputValue);
        } else {
          addToHistory(inputValue);
        }
      }
    }

    private void removeFromHistory(final Map.Entry<Comparable<?>, Integer> inputEntry) {
      final Comparable<?> inputKey = inputEntry.getKey();
      final Integer inputValue = inputEntry.getValue();

      final Integer nb = this.elementsHistory.get(inputKey);
      // The recorded count must cover the removed count: for example 5 recorded minus 2 leaves 3,
      // 2 minus 2 deletes the key, and 1 minus 2 throws.
      if (nb > inputValue) {
        this.elementsHistory.put(inputKey, nb - inputValue);
      } else if (inputValue.equals(nb)) {
        this.elementsHistory.remove(inputKey);
      } else {
        throw new IxdaRoRuntimeException(
            "For key "
                + inputKey
                + ", trying to remove "
                + inputValue
                + " occurrences while only "
                + nb
                + " are recorded.");
      }
    }

    private void addToHistory(final Map.Entry<Comparable<?>, Integer> inputEntry) {
      final Comparable<?> inputKey = inputEntry.getKey();
      final Integer inputValue = inputEntry.getValue();

      // Counts from the other history are added to existing counts, or become the count for a key
      // not yet present.
      Integer nb = this.elementsHistory.get(inputKey);
      if (nb == null) {
        nb = inputValue;
      } else {
        nb = nb + inputValue;
      }
      this.elementsHistory.put(inputKey, nb);
    }

    @Override
    public IHistory deepCopy() {
      History copy = new History();
      // putAll fills the fresh TreeMap with the same keys and counts, so later count changes in
      // either history do not touch the other.
      copy.elementsHistory.putAll(this.elementsHistory);
      return copy;
    }
  }
}
