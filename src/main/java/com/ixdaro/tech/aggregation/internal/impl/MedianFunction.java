/*
 * Computes a running median over values that can be both added and removed, with one history
 * object per aggregated cell. createHistory picks a history class from the source content type.
 * Each history splits its values between a max-heap holding the lower half and a min-heap holding
 * the upper half. Every contribute or merge routes values into or out of a heap by comparing them
 * with the lower heap's top, then rebalances so that the lower heap holds as many elements as the
 * upper heap or exactly one more. getContent then reads the median from the heap tops as a
 * nullable double.
 */
package com.ixdaro.tech.aggregation.internal.impl;

import com.ixdaro.tech.aggregation.api.IAggregation;
import com.ixdaro.tech.aggregation.api.history.HistoryAggregation;
import com.ixdaro.tech.aggregation.api.history.IHistory;
import com.ixdaro.tech.aggregation.api.history.IHistoryAggregationFunction;
import com.ixdaro.tech.aggregation.api.impl.AAggregationFunction;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMaxHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMaxHeapFloat;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMaxHeapInteger;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMaxHeapLong;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMinHeapDouble;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMinHeapFloat;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMinHeapInteger;
import com.ixdaro.tech.chunks.internal.heap.impl.ResizableMinHeapLong;

/**
 * Returns the median of all the past and current values of a field.
 */
public class MedianFunction extends AAggregationFunction implements IHistoryAggregationFunction {

  private static final long serialVersionUID = 60100L;

  /** Key to use for this plugin. */
  public static final String PLUGIN_KEY = "MEDIAN";

  /** Constructor. */
  protected MedianFunction() {
    super(PLUGIN_KEY);
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  public IHistory createHistory(final int sourceType) {
    // DOUBLE and OBJECT sources share the double history, whose contribute only needs a Number, so
    // any numeric object can feed it; other content types are rejected here.
    switch (ContentType.fromType(sourceType)) {
      case INTEGER:
        return new MedianHeapHistoryInt();
      case LONG:
        return new MedianHeapHistoryLong();
      case FLOAT:
        return new MedianHeapHistoryFloat();
      case DOUBLE:
      case OBJECT:
        return new MedianHeapHistoryDouble();
      default:
        throw unsupportedSourceType(sourceType);
    }
  }

  @Override
  protected int getAggregatedType(final int sourceType) {
    // Dictionarized sources are rejected before the content type is checked, even when that type
    // is numeric.
    if (Types.isDictionarized(sourceType)) {
      throw unsupportedSourceType(sourceType);
    }
    switch (ContentType.fromType(sourceType)) {
      case INTEGER:
      case LONG:
      case FLOAT:
      case DOUBLE:
      case OBJECT:
        // Every accepted input type gives a nullable double, because the mean of two middle values
        // need not be a whole number and an empty history yields null.
        return Types.TYPE_DOUBLE_NULLABLE;
      default:
        throw unsupportedSourceType(sourceType);
    }
  }

  @Override
  protected IAggregation createAggregation(final String fieldName, final int inputDataType) {
    final int aggregatedType = getAggregatedType(inputDataType);
    // The aggregated type is derived through getAggregatedType first, so an unsupported input type
    // fails here before any aggregation object is built.
    return new HistoryAggregation(fieldName, this, inputDataType, aggregatedType);
  }

  /**
   * Builds the exception thrown when a removal names a value that neither heap contains; the value
   * is put in the message.
   */
  private static RuntimeException removalException(Object value) {
    return new NullPointerException(
        "Attempting to remove " + value + " from history, but this element was not found.");
  }

  /**
   * Invariants kept after each public call: every value in lowerHeap is less than or equal to
   * every value in upperHeap, and lowerHeap.size() equals upperHeap.size() or upperHeap.size() +
   * 1. So lowerHeap's top is always the median or the lower of the two middle values.
   */
  private static class MedianHeapHistoryDouble implements IHistory {

    private static final long serialVersionUID = 60100L;

    /**
     * Max-heap of the lower half; its top is the dividing point used to route inserts and
     * removals.
     */
    ResizableMaxHeapDouble lowerHeap;
    ResizableMinHeapDouble upperHeap;

    public MedianHeapHistoryDouble() {
      this.lowerHeap = new ResizableMaxHeapDouble();
      this.upperHeap = new ResizableMinHeapDouble();
    }

    @Override
    public void contribute(final boolean toRemove, final Object... parameters) {
      // Only the first parameter is read; a null input leaves the history unchanged and skips
      // rebalancing.
      final Object input = parameters[0];
      if (input == null) {
        return;
      }
      // Widening through Number lets Integer, Long, Float or other Number inputs from an OBJECT
      // source share this history.
      final double inputDouble = ((Number) input).doubleValue();
      if (toRemove) {
        if (!removeFromHeap(inputDouble)) {
          throw removalException(inputDouble);
        }
      } else {
        insertIntoHeap(inputDouble);
      }
      balanceHeaps();
    }

    private void insertIntoHeap(final double input) {
      // An empty lowerHeap takes the first value; afterwards anything not above its top goes low.
      // Example with 5, 1, 9: 5 goes low; 1 goes low, then balancing moves 5 up (lower [1], upper
      // [5]); 9 goes up, then balancing moves 5 back down (lower [5, 1], upper [9]), so the median
      // is 5.
      if (!lowerHeap.hasNext() || input <= lowerHeap.peek()) {
        lowerHeap.add(input);
      } else {
        upperHeap.add(input);
      }
    }

    private void balanceHeaps() {
      // Moving the smallest upper value to the lower heap, or the largest lower value to the upper
      // heap, keeps the halves ordered while fixing the size rule.
      while (lowerHeap.size() < upperHeap.size()) {
        lowerHeap.add(upperHeap.poll());
      }
      while (lowerHeap.size() > upperHeap.size() + 1) {
        upperHeap.add(lowerHeap.poll());
      }
    }

    @Override
    public void merge(final boolean toRemove, final IHistory historyToMerge) {
      // The other history must be of this same class; a history of a different element type makes
      // the cast fail.
      final MedianHeapHistoryDouble otherHistory = (MedianHeapHistoryDouble) historyToMerge;
      if (toRemove) {
        removeFromHistory(otherHistory);
      } else {
        insertIntoHistory(otherHistory);
      }
      balanceHeaps();
    }

    private void removeFromHistory(final MedianHeapHistoryDouble otherHistory) {
      // Each stored value of the other history is removed one at a time, and the heaps are
      // rebalanced after every removal so that lowerHeap's top stays a valid dividing point and
      // lowerHeap stays non-empty while values remain.
      for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
        if (!removeFromHeap(otherHistory.lowerHeap.getRawValue(i))) {
          throw removalException(otherHistory.lowerHeap.getRawValue(i));
        }
        balanceHeaps();
      }
      for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
        if (!removeFromHeap(otherHistory.upperHeap.getRawValue(i))) {
          throw removalException(otherHistory.upperHeap.getRawValue(i));
        }
        balanceHeaps();
      }
    }

    private void insertIntoHistory(final MedianHeapHistoryDouble otherHistory) {
      // Inserts need no rebalancing between steps: routing by lowerHeap's top keeps the halves
      // ordered even when their sizes drift, and merge restores the size rule afterwards.
      for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
        insertIntoHeap(otherHistory.lowerHeap.getRawValue(i));
      }
      for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
        insertIntoHeap(otherHistory.upperHeap.getRawValue(i));
      }
    }

    private boolean removeFromHeap(final double value) {
      // A value equal to lowerHeap's top is looked up in lowerHeap; this matches insertIntoHeap,
      // which sends ties low, and balanceHeaps, which keeps both halves ordered.
      return value <= lowerHeap.peek() ? lowerHeap.remove(value) : upperHeap.remove(value);
    }

    @Override
    public Double getContent() {
      if (lowerHeap.size() == upperHeap.size()) {
        // With equal sizes the median is the mean of both tops, for example lower top 1 and upper
        // top 5 give 3.0; equal sizes with an empty lowerHeap means no values, so null is
        // returned.
        return lowerHeap.hasNext() ? (lowerHeap.peek() + upperHeap.peek()) / 2.0 : null;
      }
      // With odd size lowerHeap holds the extra element, so its top is the median.
      return lowerHeap.peek();
    }

    @Override
    public IHistory deepCopy() {
      MedianHeapHistoryDouble cloned = new MedianHeapHistoryDouble();
      // The heaps made by the constructor are replaced by heaps built from this history's heaps
      // through their copy constructors.
      cloned.lowerHeap = new ResizableMaxHeapDouble(lowerHeap);
      cloned.upperHeap = new ResizableMinHeapDouble(upperHeap);
      return cloned;
    }
  }

  /**
   * Same two-heap scheme as the double history, using int heaps for INTEGER sources.
   */
  private static class MedianHeapHistoryInt implements IHistory {

    private static final long serialVersionUID = 60100L;

    ResizableMaxHeapInteger lowerHeap;
    ResizableMinHeapInteger upperHeap;

    public MedianHeapHistoryInt() {
      this.lowerHeap = new ResizableMaxHeapInteger();
      this.upperHeap = new ResizableMinHeapInteger();
    }

    @Override
    public void contribute(final boolean toRemove, final Object... parameters) {
      final Object input = parameters[0];
      if (input == null) {
        return;
      }
      // The cast unboxes the input, so it must be an Integer.
      final int inputInt = (int) input;
      if (toRemove) {
        if (!removeFromHeap(inputInt)) {
          throw removalException(inputInt);
        }
      } else {
        insertIntoHeap(inputInt);
      }
      balanceHeaps();
    }

    private void insertIntoHeap(final int input) {
      if (!lowerHeap.hasNext() || input <= lowerHeap.peek()) {
        lowerHeap.add(input);
      } else {
        upperHeap.add(input);
      }
    }

    private void balanceHeaps() {
      while (lowerHeap.size() < upperHeap.size()) {
        lowerHeap.add(upperHeap.poll());
      }
      while (lowerHeap.size() > upperHeap.size() + 1) {
        upperHeap.add(lowerHeap.poll());
      }
    }

    @Override
    public void merge(final boolean toRemove, final IHistory historyToMerge) {
      final MedianHeapHistoryInt otherHistory = (MedianHeapHistoryInt) historyToMerge;
      if (toRemove) {
        removeFromHistory(otherHistory);
      } else {
        insertIntoHistory(otherHistory);
      }
      balanceHeaps();
    }

    private void removeFromHistory(final MedianHeapHistoryInt otherHistory) {
      for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
        if (!removeFromHeap(otherHistory.lowerHeap.getRawValue(i))) {
          throw removalException(otherHistory.lowerHeap.getRawValue(i));
        }
        balanceHeaps();
      }
      for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
        if (!removeFromHeap(otherHistory.upperHeap.getRawValue(i))) {
          throw removalException(otherHistory.upperHeap.getRawValue(i));
        }
        balanceHeaps();
      }
    }

    private void insertIntoHistory(final MedianHeapHistoryInt otherHistory) {
      for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
        insertIntoHeap(otherHistory.lowerHeap.getRawValue(i));
      }
      for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
        insertIntoHeap(otherHistory.upperHeap.getRawValue(i));
      }
    }

    private boolean removeFromHeap(final int value) {
      return value <= lowerHeap.peek() ? lowerHeap.remove(value) : upperHeap.remove(value);
    }

    @Override
    public Double getContent() {
      if (lowerHeap.size() == upperHeap.size()) {
        // Sum in double to avoid int overflow
        return lowerHeap.hasNext() ? ((double) lowerHeap.peek() + upperHeap.peek()) / 2.0 : null;
      }
      // With odd size the lower top is the median, widened to double to match the aggregated type.
      return (double) lowerHeap.peek();
    }

    @Override
    public IHistory deepCopy() {
      MedianHeapHistoryInt copy = new MedianHeapHistoryInt();
      copy.lowerHeap = new ResizableMaxHeapInteger(lowerHeap);
      copy.upperHeap = new ResizableMinHeapInteger(upperHeap);
      return copy;
    }
  }

  /**
   * Same two-heap scheme as the double history, using long heaps for LONG sources.
   */
  private static class MedianHeapHistoryLong implements IHistory {

    private static final long serialVersionUID = 60100L;

    ResizableMaxHeapLong lowerHeap;
    ResizableMinHeapLong upperHeap;

    public MedianHeapHistoryLong() {
      this.lowerHeap = new ResizableMaxHeapLong();
      this.upperHeap = new ResizableMinHeapLong();
    }

    @Override
    public void contribute(final boolean toRemove, final Object... parameters) {
      final Object input = parameters[0];
      if (input == null) {
        return;
      }
      // The cast unboxes the input, so it must be a Long.
      final long inputLong = (long) input;
      if (toRemove) {
        if (!removeFromHeap(inputLong)) {
          throw removalException(inputLong);
        }
      } else {
        insertIntoHeap(inputLong);
      }
      balanceHeaps();
    }

    private void insertIntoHeap(final long input) {
      if (!lowerHeap.hasNext() || input <= lowerHeap.peek()) {
        lowerHeap.add(input);
      } else {
        upperHeap.add(input);
      }
    }

    private void balanceHeaps() {
      while (lowerHeap.size() < upperHeap.size()) {
        lowerHeap.add(upperHeap.poll());
      }
      while (lowerHeap.size() > upperHeap.size() + 1) {
        upperHeap.add(lowerHeap.poll());
      }
    }

    @Override
    public void merge(final boolean toRemove, final IHistory historyToMerge) {
      final MedianHeapHistoryLong otherHistory = (MedianHeapHistoryLong) historyToMerge;
      if (toRemove) {
        removeFromHistory(otherHistory);
      } else {
        insertIntoHistory(otherHistory);
      }
      balanceHeaps();
    }

    private void removeFromHistory(final MedianHeapHistoryLong otherHistory) {
      for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
        if (!removeFromHeap(otherHistory.lowerHeap.getRawValue(i))) {
          throw removalException(otherHistory.lowerHeap.getRawValue(i));
        }
        balanceHeaps();
      }
      for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
        if (!removeFromHeap(otherHistory.upperHeap.getRawValue(i))) {
          throw removalException(otherHistory.upperHeap.getRawValue(i));
        }
        balanceHeaps();
      }
    }

    private void insertIntoHistory(final MedianHeapHistoryLong otherHistory) {
      for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
        insertIntoHeap(otherHistory.lowerHeap.getRawValue(i));
      }
      for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
        insertIntoHeap(otherHistory.upperHeap.getRawValue(i));
      }
    }

    private boolean removeFromHeap(final long value) {
      return value <= lowerHeap.peek() ? lowerHeap.remove(value) : upperHeap.remove(value);
    }

    @Override
    public Double getContent() {
      if (lowerHeap.size() == upperHeap.size()) {
        // Sum in double to avoid long overflow
        return lowerHeap.hasNext() ? ((double) lowerHeap.peek() + upperHeap.peek()) / 2.0 : null;
      }
      return (double) lowerHeap.peek();
    }

    @Override
    public IHistory deepCopy() {
      MedianHeapHistoryLong copy = new MedianHeapHistoryLong();
      copy.lowerHeap = new ResizableMaxHeapLong(lowerHeap);
      copy.upperHeap = new ResizableMinHeapLong(upperHeap);
      return copy;
    }
  }

  /**
   * Same two-heap scheme as the double history, using float heaps for FLOAT sources.
   */
  private static class MedianHeapHistoryFloat implements IHistory {

    private static final long serialVersionUID = 60100L;

    ResizableMaxHeapFloat lowerHeap;
    ResizableMinHeapFloat upperHeap;

    public MedianHeapHistoryFloat() {
      this.lowerHeap = new ResizableMaxHeapFloat();
      this.upperHeap = new ResizableMinHeapFloat();
    }

    @Override
    public void contribute(final boolean toRemove, final Object... parameters) {
      final Object input = parameters[0];
      if (input == null) {
        return;
      }
      // The cast unboxes the input, so it must be a Float.
      final float inputFloat = (float) input;
      if (toRemove) {
        if (!removeFromHeap(inputFloat)) {
          throw removalException(inputFloat);
        }
      } else {
        insertIntoHeap(inputFloat);
      }
      balanceHeaps();
    }

    private void insertIntoHeap(final float input) {
      if (!lowerHeap.hasNext() || input <= lowerHeap.peek()) {
        lowerHeap.add(input);
      } else {
        upperHeap.add(input);
      }
    }

    private void balanceHeaps() {
      while (lowerHeap.size() < upperHeap.size()) {
        lowerHeap.add(upperHeap.poll());
      }
      while (lowerHeap.size() > upperHeap.size() + 1) {
        upperHeap.add(lowerHeap.poll());
      }
    }

    @Override
    public void merge(final boolean toRemove, final IHistory historyToMerge) {
      final MedianHeapHistoryFloat otherHistory = (MedianHeapHistoryFloat) historyToMerge;
      if (toRemove) {
        removeFromHistory(otherHistory);
      } else {
        insertIntoHistory(otherHistory);
      }
      balanceHeaps();
    }

    private void removeFromHistory(final MedianHeapHistoryFloat otherHistory) {
      for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
        if (!removeFromHeap(otherHistory.lowerHeap.getRawValue(i))) {
          throw removalException(otherHistory.lowerHeap.getRawValue(i));
        }
        balanceHeaps();
      }
      for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
        if (!removeFromHeap(otherHistory.upperHeap.getRawValue(i))) {
          throw removalException(otherHistory.upperHeap.getRawValue(i));
        }
        balanceHeaps();
      }
    }

    private void insertIntoHistory(final MedianHeapHistoryFloat otherHistory) {
      for (int i = 0; i < otherHistory.lowerHeap.size(); i++) {
        insertIntoHeap(otherHistory.lowerHeap.getRawValue(i));
      }
      for (int i = 0; i < otherHistory.upperHeap.size(); i++) {
        insertIntoHeap(otherHistory.upperHeap.getRawValue(i));
      }
    }

    private boolean removeFromHeap(final float value) {
      return value <= lowerHeap.peek() ? lowerHeap.remove(value) : upperHeap.remove(value);
    }

    @Override
    public Double getContent() {
      if (lowerHeap.size() == upperHeap.size()) {
        return lowerHeap.hasNext() ? (lowerHeap.peek() + upperHeap.peek()) / 2.0 : null;
      }
      // The float top is widened to double to match the nullable double aggregated type.
      return (double) lowerHeap.peek();
    }

    @Override
    public IHistory deepCopy() {
      MedianHeapHistoryFloat copy = new MedianHeapHistoryFloat();
      copy.lowerHeap = new ResizableMaxHeapFloat(lowerHeap);
      copy.upperHeap = new ResizableMinHeapFloat(upperHeap);
      return copy;
    }
  }
}
