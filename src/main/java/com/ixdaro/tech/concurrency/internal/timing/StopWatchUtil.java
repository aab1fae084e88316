/*
 * Renders an IStopWatch's timings into a fresh StringBuilder through appendTimings, and can also
 * print that text to standard output.
 */
package com.ixdaro.tech.concurrency.internal.timing;

public final class StopWatchUtil {

  private StopWatchUtil() {}

  public static void printTimings(final IStopWatch stopWatch) {
    System.out.println(buildTimingsString(stopWatch));
  }

  public static StringBuilder buildTimingsString(final IStopWatch stopWatch) {
    final StringBuilder stringBuilder = new StringBuilder();
    stopWatch.appendTimings(stringBuilder);
    return stringBuilder;
  }
}
