package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Interface representing the information fetched from retrieval tasks.
 */
public interface IRetrievalInfo extends Serializable {

  /** Represents the different timings to trace. */
  public enum TimingDescription {
    /**
     * toString returns the external name instead of the constant name, so it can be used directly
     * as a key in output.
     */
    START("startTime"),
    ELAPSED("elapsedTime"),
    BROADCASTING("broadcastingTime"),
    EXECUTION("executionTime"),
    PROCESSING("processingTime"),
    AGGREGATION_PROCEDURE("aggregationProcedureTime"),
    EXECUTION_CONTEXT_START("executionContextStartTime"),
    EXECUTION_CONTEXT_ELAPSED("executionContextElapsedTime");

    /** Name of the time info */
    protected final String description;

    private TimingDescription(final String description) {
      this.description = description;
    }

    /** @return {@code true} if {@code otherDescription} equals this {@link #description}. */
    public boolean equalsName(final String otherDescription) {
      return this.description.equals(otherDescription);
    }

    @Override
    public String toString() {
      return this.description;
    }
  }

  /**
   * Appends the header of this retrieval.
   *
   * @param level Level of indentation.
   * @param builder The builder to write into.
   */
  public void appendRetrievalHeader(final int level, final StringBuilder builder);

  /**
   * Appends the details of this retrieval that are not written by
   * {@link IRetrievalInfo#appendRetrievalHeader(int, StringBuilder)}.
   *
   * @param level Level of indentation.
   * @param builder The builder to write into.
   */
  public void appendRetrievalDetail(final int level, final StringBuilder builder);

  /**
   * Appends the timing information of this retrieval.
   *
   * @param level Level of indentation.
   * @param builder The builder to write into.
   */
  public void appendTiming(final int level, final StringBuilder builder);

  /** @return the id of the retrieval. */
  public int getRetrievalId();

  /** @return the type of the retrieval. */
  public String getType();

  /** @return result sizes. */
  public int[] getResultSizes();

  /** @return the timing info. */
  public Map<TimingDescription, long[]> getTimingInfo();

  /** @return The timings (start and elapsed, in milliseconds) of the given retrievals. */
  public static EnumMap<TimingDescription, long[]> buildTimingDetails(
      final IRetrieval[] subtaskRetrievals,
      final long executionStartTime) {
    final EnumMap<TimingDescription, long[]> data =
        new EnumMap<>(TimingDescription.class);
    // Entries for retrievals that are not printed stay at zero, so the indexes still line up with
    // the input array.
    final long[] start = new long[subtaskRetrievals.length];
    final long[] elapsed = new long[subtaskRetrievals.length];
    for (int i = 0, len = subtaskRetrievals.length; i < len; i++) {
      if (subtaskRetrievals[i].shouldBePrinted()) {
        // Gives the start time in milliseconds relative to the start of execution; for example,
        // starting 5,000,000 ns after it gives 5.
        start[i] = TimeUnit.NANOSECONDS.toMillis(subtaskRetrievals[i].getStartTime() - executionStartTime);
        elapsed[i] = TimeUnit.NANOSECONDS.toMillis(subtaskRetrievals[i].getElapsedTime());
      }
    }

    data.put(TimingDescription.START, start);
    data.put(TimingDescription.ELAPSED, elapsed);
    return data;
  }
}
