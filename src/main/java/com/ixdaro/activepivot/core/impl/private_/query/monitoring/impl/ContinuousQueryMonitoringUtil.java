package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Utility methods sharing logic in Continuous Query components for timing queries logs. */
public class ContinuousQueryMonitoringUtil {

  /** Base indentation string. */
  public static final String INDENT = "    ";

  /** Template for information entries. */
  public static final String INFO_ENTRY = "%s: %s\n";

  /** Template for statistic entries. */
  public static final String STATISTIC_ENTRY = "%s: %d ms\n";

  /** Template for the Top K timing title. */
  public static final String TOP_K_TITLE = "Top %d %s with the longest %s %s\n";

  /** A separator to make dumps prettier. */
  public static final String SEPARATOR = "-----------------------------------------------\n";

  /** Default value for when an integer k is expected. */
  public static final int DEFAULT_TOPK = 5;

  private ContinuousQueryMonitoringUtil() {
    // no-op
  }

  /**
   * Creates a title for the Top K timing data inside a timing query log.
   *
   * @param topK The K value.
   * @param component The name of the component the top K is sorted by.
   * @param aggregationType The {@link TimingAggregationType aggregation type} used for the
   *     timings.
   * @param processingStepTiming The {@link ProcessingStepTiming processing step timing} to sort on.
   * @return The title of the Top K.
   */
  public static String makeTopKTitle(
      int topK,
      String component,
      TimingAggregationType aggregationType,
      ProcessingStepTiming processingStepTiming) {
    // The aggregation type and the step are formatted with their toString values.
    return String.format(TOP_K_TITLE, topK, component, aggregationType, processingStepTiming);
  }

  /**
   * Returns a {@link String} with each timing of the Top K result on its own indented line, or
   * "No top K" when the result is empty.
   *
   * @param nbTabs The number of indentations.
   * @param topKResult The timing with their identifier.
   * @return The Top K result in {@link String} format.
   */
  public static String makeTopKString(int nbTabs, List<TimingWithIdentifier> topKResult) {
    final StringBuilder sb = new StringBuilder();
    if (topKResult.isEmpty()) {
      // An empty result still yields one indented line, so the log layout stays the same.
      sb.append(indent(nbTabs)).append("No top K\n");
    } else {
      for (final TimingWithIdentifier topTiming : topKResult) {
        sb.append(indent(nbTabs)).append(topTiming).append("\n");
      }
    }
    return sb.toString();
  }

  /**
   * Returns the map given as a {@link String}, one statistic entry per stream identifier.
   *
   * @param timingByStreams The aggregated (or not) timings.
   * @return The map in {@link String} format.
   */
  public static String makeTimingByStreamString(Map<String, Long> timingByStreams) {
    final StringBuilder sb = new StringBuilder();

    for (final Map.Entry<String, Long> entry : timingByStreams.entrySet()) {
      // The value is formatted with %d, so a null timing in the map throws instead of printing.
      sb.append(String.format(STATISTIC_ENTRY, entry.getKey(), entry.getValue()));
    }

    return sb.toString();
  }

  /**
   * Extracts the part of the {@code identifier} following its first {@code -}.
   *
   * <p>{@code identifier} is expected to have the form:
   *
   * <pre>
   *   &lt;queryId> - &lt;pluginKey></pre>
   *
   * or:
   *
   * <pre>
   *   &lt;queryId> - &lt;pluginContext></pre>
   *
   * @param identifier The system identifier.
   * @return The plugin key.
   */
  public static String getPluginKey(String identifier) {
    // Only the text between the first and second dashes is kept, with its surrounding spaces. An
    // identifier with no dash throws ArrayIndexOutOfBoundsException, and a plugin key that
    // contains a dash is cut short.
    return identifier.split("-")[1];
  }

  /**
   * Generates {@code nbTabs} number of indentations in {@link String} format.
   *
   * <p>e.g.: if {@code nbTabs} is {@code 2}, the result returned will be {@link
   * ContinuousQueryMonitoringUtil#INDENT ContinuousQueryMonitoringUtil.INDENT} {@code *}
   * {@link ContinuousQueryMonitoringUtil#INDENT ContinuousQueryMonitoringUtil.INDENT}
   *
   * @param nbTabs The number of indentations.
   * @return The indentation.
   */
  public static String indent(int nbTabs) {
    final StringBuilder sb = new StringBuilder();

    // A zero or negative count gives an empty string.
    for (int i = 0; i < nbTabs; i++) {
      sb.append(INDENT);
    }

    return sb.toString();
  }

  /**
   * Utility method to update the maxima and the latest crossed stream statistics.
   *
   * @param newTimingWithStream The new potential timing coming from a stream.
   * @param newAvgTimingWithStream The new potential average timing coming from a stream.
   * @param latestTimingWithStream The current reference to update arbitrarily.
   * @param maxTimingWithStream The current reference to update if the new timing is a maxima.
   * @param maxAvgTimingWithStream The current reference to update if the new average timing is a
   *     maxima.
   */
  public static void updateCrossedStreamStatistics(
      TimingWithIdentifier newTimingWithStream,
      TimingWithIdentifier newAvgTimingWithStream,
      AtomicReference<TimingWithIdentifier> latestTimingWithStream,
      AtomicReference<TimingWithIdentifier> maxTimingWithStream,
      AtomicReference<TimingWithIdentifier> maxAvgTimingWithStream) {
    // Latest: always replaced
    latestTimingWithStream.getAndSet(newTimingWithStream);

    // Max
    TimingWithIdentifier latestMax;
    // The compare-and-set loop keeps the larger timing under concurrent updates. It retries only
    // when the new timing is at least the current one, and a tie still replaces the identifier.
    do {
      // The reference must already hold a value, or getTiming throws on null.
      latestMax = maxTimingWithStream.get();
    } while (
    // Success condition
    latestMax.getTiming() <= newTimingWithStream.getTiming()
            // If fail, retry
            && !maxTimingWithStream.compareAndSet(latestMax, newTimingWithStream));

    // Avg max
    TimingWithIdentifier latestMaxAvg;
    // The same lock-free max update as above, applied to the average timings.
    do {
      latestMaxAvg = maxAvgTimingWithStream.get();
    } while (
    // Success condition
    latestMaxAvg.getTiming() <= newAvgTimingWithStream.getTiming()
            // If fail, retry
            && !maxAvgTimingWithStream.compareAndSet(latestMaxAvg, newAvgTimingWithStream));
  }

  /**
   * Converts a list of strings into a single string containing each element of the input on its
   * own line with the desired amount of indentations.
   *
   * @param list The list of string to convert.
   * @param nbIndentations The number of indentations to apply to each string.
   * @return The indented string.
   */
  public static String listToStringWithIndentation(final List<String> list, int nbIndentations) {
    StringBuilder sb = new StringBuilder();
    String indent = indent(nbIndentations);
    for (String str : list) {
      // Every element gets the same indentation and is ended by a newline, including the last one.
      sb.append(indent).append(str).append("\n");
    }
    return sb.toString();
  }
}
