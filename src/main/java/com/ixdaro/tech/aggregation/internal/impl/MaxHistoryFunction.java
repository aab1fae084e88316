/*
 * Computes a maximum that can shrink again when values are removed, by keeping for each aggregate
 * a History: a TreeMap from each contributed value to its number of occurrences, whose greatest
 * key is the result. createAggregation wraps this function in a HistoryAggregation, and
 * createHistory supplies an empty History. Single values enter and leave through contribute, whole
 * histories are added or taken away with merge, and deepCopy gives an independent map. Keys use
 * natural ordering, so all values in one history must be mutually comparable.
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
 * Max aggregation function which supports removal.
 *
 */
public class MaxHistoryFunction extends AAggregationFunction implements IHistoryAggregationFunction {

  /** SUID */
  private static final long serialVersionUID = 60_000L;

  /** Plugin key */
  public static final String PLUGIN_KEY = "MAX_HISTORY";

  public MaxHistoryFunction() {
    super(PLUGIN_KEY);
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  public int getAggregatedType(int sourceType) {
    if (Types.isDictionarized(sourceType)) {
      throw unsupportedSourceType(sourceType);
    }

    final int aggregatedType;
    // Scalar numeric and object content keep their source type unchanged; array kinds and
    // dictionarized types throw.
    switch (ContentType.fromType(sourceType)) {
      case ContentType.INTEGER, ContentType.LONG, ContentType.FLOAT, ContentType.DOUBLE, ContentType.OBJECT:
        aggregatedType = sourceType;
        break;
      default:
        throw unsupportedSourceType(sourceType);
    }
    return aggregatedType;
  }

  @Override
  public IHistory createHistory(int sourceType) {
    return new History();
  }

  @Override
  public IAggregation createAggregation(String id, int sourceType) {
    int aggregatedType = getAggregatedType(sourceType);
    return new HistoryAggregation(id, this, sourceType, aggregatedType);
  }

  public static class History implements IHistory {

    private static final long serialVersionUID = 60_104L;

    /** The elements the {@link History} holds. The number of copies is the map value. */
    protected final NavigableMap<Comparable<?>, Integer> elementsHistory =
        new TreeMap<>();

    /** {@inheritDoc} */
    @Override
    public void contribute(boolean toRemove, Object... parameters) {
      // The first parameter is cast to Comparable, so a non-comparable value throws
      // ClassCastException here; null values are ignored on both add and remove.
      final Comparable<?> input = (Comparable<?>) parameters[0];
      if (input != null) {
        if (!toRemove) {
          Integer nb = elementsHistory.get(input);
          if (nb == null) {
            nb = 1;
          } else {
            nb++;
          }
          elementsHistory.put(input, nb);
        } else {
          // Removal expects the value to have been added before, since for an absent value the
          // count is null and unboxing it throws a NullPointerException; for example, {7:2}
          // becomes {7:1} after one removal of 7, and the key is dropped after the next.
          final Integer nb = elementsHistory.get(input);
          if (nb > 1) {
            elementsHistory.put(input, nb - 1);
          } else {
            elementsHistory.remove(input);
          }
        }
      }
    }

    @Override
    public Object getContent() {
      if (elementsHistory.isEmpty()) {
        return null;
      }
      // lastKey is the greatest value under natural ordering: after adding 3, 7 and 7 the map is
      // {3:1, 7:2} and the content is 7, and it stays 7 until both copies of 7 are removed.
      return elementsHistory.lastKey();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isNull() {
      return elementsHistory.isEmpty();
    }

    @Override
    public void merge(boolean toRemove, IHistory historyToMerge) {

      // The other history must be a History, otherwise this cast throws ClassCastException.
      final SortedMap<Comparable<?>, Integer> setToMerge =
          ((History) historyToMerge).elementsHistory;

      // The maps are compared by identity, because merging a history into itself would change the
      // map while iterating over it.
      if (elementsHistory == setToMerge) {
        throw new IllegalArgumentException(
            "Illegal merge operation: trying to merge history with itself.");
      }

      for (Map.Entry<Comparable<?>, Integer> inputValue : setToMerge.entrySet()) {
        if (toRemove) {
          removeFromHistory(inputValue);
        } else {
          addToHistory(inputValue);
        }
      }
    }

    /**
     * Removes a value from the history
     *
     * @param inputEntry the element to remove
     */
    private void removeFromHistory(Map.Entry<Comparable<?>, Integer> inputEntry) {
      final Comparable<?> inputKey = inputEntry.getKey();
      final Integer inputValue = inputEntry.getValue();

      final Integer nb = elementsHistory.get(inputKey);
      // Counts are subtracted: holding 5 copies and removing 2 leaves 3, removing exactly the held
      // count drops the key, and removing more, such as 3 from 2, throws.
      if (nb > inputValue) {
        elementsHistory.put(inputKey, nb - inputValue);
      } else {
        if (!inputValue.equals(nb)) {
          throw new IxdaRoRuntimeException( "For key " + inputKey + ", trying to remove " + inputValue
              + " occurrences while only " + nb + " are recorded.");
        }
        // delete the occurrence
        elementsHistory.remove(inputKey);
      }
    }

    /**
     * Adds a value to the history
     *
     * @param inputEntry the element to add
     */
    private void addToHistory(Map.Entry<Comparable<?>, Integer> inputEntry) {

      final Comparable<?> inputKey = inputEntry.getKey();
      final Integer inputValue = inputEntry.getValue();

      // Counts add up, so merging {4:2} into {4:1} gives {4:3}, and a key absent here simply takes
      // the incoming count.
      Integer nb = elementsHistory.get(inputKey);
      if (nb == null) {
        nb = inputValue;
      } else {
        nb = nb + inputValue;
      }
      elementsHistory.put(inputKey, nb);
    }

    @Override
    public IHistory deepCopy() {
      // putAll copies the entries into a new TreeMap, so later count changes in either history do
      // not affect the other, while the value objects themselves are shared.
      final History copy = new History();
      copy.elementsHistory.putAll(this.elementsHistory);
      return copy;
    }
  }

}
