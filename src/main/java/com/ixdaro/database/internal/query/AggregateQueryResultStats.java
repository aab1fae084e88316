package com.ixdaro.database.internal.query;

import java.util.concurrent.atomic.LongAdder;

/**
 * Execution statistics of the conversion of the result of an aggregate query run by an external
 * database: the tasks and rows processed, and the CPU time of each step. The tasks of one query add
 * to it concurrently.
 */
public class AggregateQueryResultStats {

  /** Number of processing tasks (one per downloaded batch of rows). */
  private final LongAdder tasks = new LongAdder();

  /** Number of downloaded rows. */
  private final LongAdder rows = new LongAdder();

  /** Time spent reading the rows of the result, in nanoseconds. */
  private final LongAdder rowReadingCpuTime = new LongAdder();

  /** Time spent dictionarizing the group-by values, in nanoseconds. */
  private final LongAdder dictionarizeCpuTime = new LongAdder();

  /** Time spent indexing the points, in nanoseconds. */
  private final LongAdder pointListContributingCpuTime = new LongAdder();

  /** Time spent contributing the aggregates, in nanoseconds. */
  private final LongAdder aggregateContributingCpuTime = new LongAdder();

  /** Counts one more processing task. */
  public void addTask() {
    // LongAdder lets the concurrent tasks of one query add to a counter without contending on one
    // value.
    this.tasks.increment();
  }

  /** @param count the number of rows downloaded in a batch */
  public void addRows(final long count) {
    this.rows.add(count);
  }

  /** @param nanos time spent reading rows */
  public void addRowReadingCpuTime(final long nanos) {
    // Times from concurrent tasks add up, so a total can exceed the elapsed wall-clock time.
    this.rowReadingCpuTime.add(nanos);
  }

  /** @param nanos time spent dictionarizing */
  public void addDictionarizeCpuTime(final long nanos) {
    this.dictionarizeCpuTime.add(nanos);
  }

  /** @param nanos time spent indexing points */
  public void addPointListContributingCpuTime(final long nanos) {
    this.pointListContributingCpuTime.add(nanos);
  }

  /** @param nanos time spent contributing aggregates */
  public void addAggregateContributingCpuTime(final long nanos) {
    this.aggregateContributingCpuTime.add(nanos);
  }

  @Override
  public String toString() {
    // The sums are not an atomic snapshot while tasks are still adding, so the fields may not
    // match each other.
    return "AggregateQueryResultStats{tasks=" + this.tasks.sum()
        + ", rows=" + this.rows.sum()
        + ", rowReadingCpuTimeNs=" + this.rowReadingCpuTime.sum()
        + ", dictionarizeCpuTimeNs=" + this.dictionarizeCpuTime.sum()
        + ", pointListContributingCpuTimeNs=" + this.pointListContributingCpuTime.sum()
        + ", aggregateContributingCpuTimeNs=" + this.aggregateContributingCpuTime.sum()
        + "}";
  }
}
