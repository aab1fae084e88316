package com.ixdaro.tech.concurrency.internal.timing.impl;

import com.ixdaro.tech.concurrency.internal.timing.IStopWatch;
import com.ixdaro.tech.concurrency.internal.timing.IStopWatchLoggingPolicy;
import com.ixdaro.tech.concurrency.internal.timing.ITimer;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.graph.IConcurrentDirectedGraph;
import com.ixdaro.tech.core.internal.graph.IDirectedGraphVisitor;
import com.ixdaro.tech.core.internal.graph.impl.ConcurrentDirectedGraph;
import com.ixdaro.tech.core.internal.graph.impl.DirectedGraphVisitOrganizer;
import com.ixdaro.tech.core.internal.graph.impl.VisitException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.ui.ITableBuilder;
import com.ixdaro.tech.core.internal.ui.impl.TableBuilder;
import com.ixdaro.tech.core.private_.ordering.StringComparator;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility to measure and log the time spent in named timers.
 *
 * <p>A timer is started with {@link #start(String)}, stopped with {@link #stop(String)}, and its
 * accumulated values can be read with {@link #getCumulatedDuration(String)} or appended as a table
 * with {@link #appendTimings(StringBuilder)}.
 *
 * <p>Timers are organized in a hierarchy and durations are measured in nanoseconds.
 */
public class StopWatch implements IStopWatch {

  private static final Logger LOGGER = TechLoggerConstants.STOP_WATCH_LOGGER;

  /** Legacy logger named after this class. */
  private static final Logger OLD_LOGGER = Logger.getLogger(StopWatch.class.getName());

  /** Names for the different levels printed when we transform time in string. */
  protected static final String[] durationsNames = {"day", "hour", "minute", "second", "millisec"};

  protected static final String[] durationsShortNames = {"d", "h", "mn", "s", "ms"};

  /** Length of each level in nanoseconds. */
  protected static final long[] ratios = {
    TimeUnit.DAYS.toNanos(1),
    TimeUnit.HOURS.toNanos(1),
    TimeUnit.MINUTES.toNanos(1),
    TimeUnit.SECONDS.toNanos(1),
    TimeUnit.MILLISECONDS.toNanos(1)
  };

  /** Names for the different factors printed when we print hit counters. */
  protected static final String[] factorsNames = {"", "K", "M", "G", "T", "P", "E", "Z", "Y"};

  /** Ratio between 2 successive factors in {@link #factorsNames}. */
  protected static final int FACTOR_RATIO = 1_000;

  protected static final String NO_LEGEND = "(no legend)";

  /** The global instance returned by {@link #get()}. */
  protected static final StopWatch mainInstance = new StopWatch();

  /** The singleton instance returned when getTimer is called and the StopWatch is not enabled. */
  protected static final ITimer NOOP_TIMER = new NoopTimer();

  /** The accumulated timers. */
  protected final IConcurrentDirectedGraph<String, ITimer, Boolean> timers;

  /** Textual description of the different timers. */
  protected final Map<String, String> legends;

  /** The timers that should display the sum of their children instead of their accumulated timer. */
  protected final Set<String> pureSums;

  /** The default logging policy if is none is provided. */
  protected volatile IStopWatchLoggingPolicy defaultLoggingPolicy =
      new TwoLevelLoggingPolicy(Level.FINE, Level.INFO, 2_000_000_000);

  /** Whether this StopWatch is enabled; it is disabled when the disable property is set. */
  final boolean enabled;

  /** Gets the singleton instance of the main stop watch. */
  public static IStopWatch get() {
    return StopWatch.mainInstance;
  }

  @Override
  public ITimer getTimer(final String timer) {
    return getOrCreate(timer);
  }

  /** Creates a new {@link StopWatch}. */
  public StopWatch() {
    super();
    this.timers = new ConcurrentDirectedGraph<>();
    this.legends = new ConcurrentHashMap<>();
    this.pureSums = Collections.synchronizedSet(new HashSet<>());
    // Read once per instance: any value at all for the disable property, even empty, turns the
    // watch off for its whole life.
    this.enabled = PropertyRegistry.getString(IxdaRoProperty.STOPWATCH_DISABLE_PROPERTY) == null;
  }

  @Override
  public void start(final String timerName) {
    final ITimer t = getOrCreate(timerName);
    if (enabled) LoggerSwitcher.finest(OLD_LOGGER, LOGGER, () -> String.format("Starting timer %s", timerName));
    t.start();
  }

  @Override
  public Long stop(final String timerName) {
    // When disabled no timer was stored, so the lookup below would fail; return null instead.
    if (!enabled) return null;
    final ITimer t = this.timers.getNode(timerName);
    if (t == null) {
      throw new IllegalStateException(
          "Timer " + timerName + " should be started before being stopped.");
    }
    try {
      final long duration = t.stop();
      // -1 from stop is treated as "no duration to report" and nothing is logged.
      if (duration == -1) {
        return null;
      }
      final Level loggingLevel = t.getLoggingPolicy().getLevel(duration);
      LoggerSwitcher.log(OLD_LOGGER, LOGGER, loggingLevel, () -> StopWatch.this.createMessage(timerName, duration));
      return duration;
    } catch (final IllegalStateException e) {
      LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () ->
          "Timer " + timerName + " was stopped more time than it was started, resulting timings will be inconsistent.");
      return null;
    }
  }

  @Override
  public void recordTiming(final String timerName, final Duration duration) {
    final ITimer t = getOrCreate(timerName);
    t.recordTiming(duration);
    final Level loggingLevel = t.getLoggingPolicy().getLevel(duration.toNanos());
    LoggerSwitcher.log(OLD_LOGGER, LOGGER, loggingLevel, () -> StopWatch.this.createMessage(timerName, duration.toNanos()));
  }

  protected String createMessage(final String timerName, final long durationNs) {
    return "Timer [" + timerName + "] took " + prettyPrintNs(durationNs, false);
  }

  /**
   * Splits the duration into days down to milliseconds, dropping the sub-millisecond rest.
   * Example: 3_723_004_000_000 ns gives "1 hour 2 minutes 3 seconds 4 millisecs"; under 1 ms gives
   * "< 1millisec", or "< 1ms" when small.
   */
  protected static String prettyPrintNs(final long durationNs, final boolean small) {
    final long[] values = new long[durationsNames.length];
    long rest = durationNs;
    for (int i = 0; i < durationsNames.length; i++) {
      values[i] = rest / ratios[i];
      rest -= values[i] * ratios[i];
    }
    final StringBuilder sb = new StringBuilder();
    boolean nonNullValue = false;
    for (int i = 0; i < values.length; i++) {
      // A space is added before every later unit, zero or not, so zero units between non-zero ones
      // leave extra spaces.
      if (nonNullValue) {
        sb.append(" ");
      }
      if (values[i] != 0L) {
        nonNullValue = true;
        sb.append(values[i]).append(" ");
        if (small) {
          sb.append(durationsShortNames[i]);
        } else {
          sb.append(durationsNames[i]).append(getPluralSuffix(values[i]));
        }
      }
    }
    if (!nonNullValue) {
      return "< 1"
          + (small
              ? durationsShortNames[durationsShortNames.length - 1]
              : durationsNames[durationsNames.length - 1]);
    }
    return sb.toString();
  }

  /**
   * Gives the plural suffix for a value: empty for 1, "s" otherwise.
   *
   * @param value the value we should print the plural for.
   * @return the plural ending.
   */
  protected static String getPluralSuffix(final long value) {
    return value == 1L ? "" : "s";
  }

  @Override
  public void clearAccumulated(final String timerName) {
    final ITimer t = this.timers.getNode(timerName);
    if (t == null) {
      // Nothing to clear
      return;
    }
    t.clearAccumulated();
  }

  @Override
  public void setChild(final String timer, final String parentTimer) {
    // Make sure both nodes exist in the graph.
    getOrCreate(parentTimer);
    getOrCreate(timer);
    this.timers.setEdge(parentTimer, timer, Boolean.TRUE);
  }

  @Override
  public void setLegend(final String timer, final String description) {
    this.legends.put(timer, description);
  }

  /**
   * Retrieves the timer with the given name, creating it if needed. Returns a no-op timer when
   * this StopWatch is disabled.
   *
   * @param timerName The qualified name of the timer to retrieve.
   * @return The timer.
   */
  protected ITimer getOrCreate(final String timerName) {
    if (!enabled) {
      return NOOP_TIMER;
    }
    // A timer is built on every call and dropped when the name already exists, so concurrent
    // callers still all get the one stored timer.
    final ITimer t = createTimer(this.defaultLoggingPolicy);
    final ITimer value = this.timers.putIfAbsent(timerName, t);
    return value == null ? t : value;
  }

  /**
   * Creates a fresh new {@link ITimer}.
   *
   * @param loggingPolicy The policy defining when to log.
   * @return The new timer.
   */
  protected ITimer createTimer(final IStopWatchLoggingPolicy loggingPolicy) {
    return new Timer(loggingPolicy);
  }

  @Override
  public void setLoggingPolicy(final String timer, final IStopWatchLoggingPolicy policy) {
    final ITimer t = getOrCreate(timer);
    t.setLoggingPolicy(policy);
  }

  @Override
  public void setDefaultLoggingPolicy(final IStopWatchLoggingPolicy policy) {
    this.defaultLoggingPolicy = policy;
  }

  public boolean hasStats() {
    return false;
  }

  /**
   * The number of sizes must match the columns added in appendTimings and loggingVisitor: 9 with
   * min and max, 7 without.
   */
  public int[] getDefaultColumnsSizes() {
    if (hasStats()) {
      return new int[] {50, 3, 3, 20, 15, 15, 15, 6, 10};
    }
    return new int[] {50, 3, 3, 20, 15, 6, 10};
  }

  @Override
  public void printTimingLegend() {
    final ITableBuilder tb = new TableBuilder();
    tb.startTable(new int[] {8, 10, 81});
    tb.addCells(ITableBuilder.Orientation.LEFT, "Symbol", "Full Name", "Description");
    tb.addLineSeparator();
    tb.addCells(ITableBuilder.Orientation.LEFT, "T", "Timer", "The name of the timer for which we print the corresponding time.");
    tb.addCells(ITableBuilder.Orientation.LEFT, "", "", "Timer names are indented according to their hierarchy.");
    tb.addCells(ITableBuilder.Orientation.LEFT, "R", "Running", "Indicate if this timer is still running.");
    tb.addCells(ITableBuilder.Orientation.LEFT, "", "", "A timer can be used concurrently, the number of concurrent runs NCR is the");
    tb.addCells(ITableBuilder.Orientation.LEFT, "", "", "number of time we called start() minus the number of times we called stop().");
    tb.addCells(ITableBuilder.Orientation.LEFT, "", "", "If NCR is not null when printing the timings we will display a ! in this column,");
    tb.addCells(ITableBuilder.Orientation.LEFT, "", "", "indicating the printed timings are temporary.");
    tb.addCells(ITableBuilder.Orientation.LEFT, "P", "Parallelism", "The recorded maximum for NCR.");
    tb.addCells(ITableBuilder.Orientation.LEFT, "T", "Total", "The sum of all recorded time for this timer.");
    tb.addCells(ITableBuilder.Orientation.LEFT, "#", "Count", "Give how many times this timer was started.");
    tb.addCells(ITableBuilder.Orientation.LEFT, "M", "Mean", "The mean, equal to T / #");
    tb.addCells(ITableBuilder.Orientation.LEFT, "%", "% of parent", "The ratio of total time between this timer and its parent.");
    final StringBuilder stringBuilder = new StringBuilder();
    tb.endTableAndAppend(stringBuilder);
    LoggerSwitcher.info(OLD_LOGGER, LOGGER, stringBuilder::toString);

    final ITableBuilder operationTable = new TableBuilder();
    operationTable.startTable(new int[] {35, 80});
    operationTable.addCells(ITableBuilder.Orientation.LEFT, "Operation", "Details");
    operationTable.addLineSeparator();
    try {
      this.iterateOnTimers((key, value) -> {
        final String legend = this.legends.get(key);
        operationTable.addCells(ITableBuilder.Orientation.LEFT, key, legend != null ? legend : NO_LEGEND);
      });
    } catch (final VisitException e) {
      LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> "Failed to iterate over timers to get legends");
      return;
    }

    final StringBuilder builder = new StringBuilder();
    operationTable.endTableAndAppend(builder);
    LoggerSwitcher.info(OLD_LOGGER, LOGGER, builder::toString);
  }

  @Override
  public void appendTimings(final StringBuilder stringBuilder) {
    appendTimings(getDefaultColumnsSizes(), stringBuilder);
  }

  @Override
  public void appendTimings(final int[] columnSizes, final StringBuilder stringBuilder) {
    if (!enabled) {
      LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "StopWatch is disabled, timings not printed");
      return;
    }

    final ITableBuilder tb = new TableBuilder();
    tb.startTable(columnSizes);
    if (hasStats()) {
      tb.addCells(
          ITableBuilder.Orientation.LEFT,
          "Timer",
          "Parallelism",
          "Running",
          "Mean",
          "Total",
          "Min",
          "Max",
          "#",
          "% of parent");
    } else {
      tb.addCells(
          ITableBuilder.Orientation.LEFT, "Timer", "Parallelism", "Running", "Mean", "Total", "#", "% of parent");
    }
    final Map<String, Integer> depths = new HashMap<>();
    try {
      this.iterateOnTimers(
          (key, timer) -> {
            loggingVisitor(key, timer, depths, tb);
          });
    } catch (final VisitException e) {
      throw new IxdaRoRuntimeException(e);
    }
    tb.endTableAndAppend(stringBuilder);
  }

  private void loggingVisitor(
      final String key, final ITimer timer, final Map<String, Integer> depths, final ITableBuilder tb) {
    // Skip timers that recorded nothing and have no children.
    if (timer.getCumulatedDuration() == 0L) {
      if (this.timers.getEdgesFrom(key).isEmpty()) {
        return;
      }
    }
    final Set<String> parents = this.timers.getEdgesTo(key).keySet();
    // Only the first parent is used to compute the depth.
    final String parentKey = parents.isEmpty() ? null : parents.iterator().next();
    // Relies on the depth-first visit reaching the parent before the child; an unvisited or
    // skipped parent would make this get return null and throw on unboxing.
    final int depth = parentKey == null ? 0 : depths.get(parentKey) + 1;
    depths.put(key, Integer.valueOf(depth));
    final long cumulatedDuration = getCumulatedDuration(key);
    final String percentOfParent;
    if (parentKey != null) {
      final long parentCumul = getCumulatedDuration(parentKey);
      if (parentCumul == 0L) {
        percentOfParent = "N/A";
      } else {
        // Integer percentage, rounded down: 150 ms under a 400 ms parent gives "37 %". Values
        // above 100 can occur.
        percentOfParent = Long.toString((100 * cumulatedDuration) / parentCumul) + " %";
      }
    } else {
      percentOfParent = "";
    }
    // A separator line before each root timer, so each hierarchy forms its own block.
    if (depth == 0) {
      tb.addLineSeparator();
    }
    final Object[] cells = new Object[getDefaultColumnsSizes().length];
    int cellId = 0;
    cells[cellId++] = StopWatch.indentDepth(depth) + key;
    cells[cellId++] = printParallelism(timer);
    cells[cellId++] = timer.isRunning() ? "!" : "";
    cells[cellId++] = printMeanDuration(timer);
    cells[cellId++] = StopWatch.prettyPrintNs(cumulatedDuration, true);
    if (hasStats()) {
      cells[cellId++] = printMinDuration(timer);
      cells[cellId++] = printMaxDuration(timer);
    }
    cells[cellId++] = StopWatch.prettyPrintCount(timer.getCount());
    cells[cellId] = percentOfParent;
    tb.addCells(ITableBuilder.Orientation.LEFT, cells);
  }

  /**
   * Visits the timers depth first.
   *
   * @param action To execute for each timer.
   * @throws VisitException If the visit failed for some reason.
   */
  protected void iterateOnTimers(final IDirectedGraphVisitor<String, ITimer> action)
      throws VisitException {
    new DirectedGraphVisitOrganizer()
        .acceptDepthFirst(this.timers, action, new StringComparator());
  }

  /**
   * For pure-sum timers the children's totals are summed recursively and the timer's own recorded
   * time is ignored. A name with no timer and no pure-sum entry throws a NullPointerException.
   */
  public long getCumulatedDuration(final String timer) {
    if (this.pureSums.contains(timer)) {
      long childrenDurationSum = 0L;
      for (final String childName : this.timers.getEdgesFrom(timer).keySet()) {
        childrenDurationSum += getCumulatedDuration(childName);
      }
      return childrenDurationSum;
    }
    return this.timers.getNode(timer).getCumulatedDuration();
  }

  /**
   * "x" marks timers such as the no-op timer that cannot give this value.
   */
  public String printParallelism(final ITimer t) {
    try {
      return Integer.toString(t.getParallelism());
    } catch (final UnsupportedOperationException e) {
      return "x";
    }
  }

  public String printMeanDuration(final ITimer t) {
    try {
      return prettyPrintNs(t.getMeanDuration(), true);
    } catch (final UnsupportedOperationException e) {
      return "x";
    }
  }

  public String printMinDuration(final ITimer t) {
    try {
      return prettyPrintNs(t.getMinDuration(), true);
    } catch (final UnsupportedOperationException e) {
      return "x";
    }
  }

  public String printMaxDuration(final ITimer t) {
    try {
      return prettyPrintNs(t.getMaxDuration(), true);
    } catch (final UnsupportedOperationException e) {
      return "x";
    }
  }

  @Override
  public void setPureSum(final String name) {
    this.pureSums.add(name);
  }

  public static String indentDepth(final int depth) {
    final StringBuilder sb = new StringBuilder();
    for (int d = 0; d < depth; d++) {
      sb.append(" ");
    }
    return sb.toString();
  }

  /**
   * Pretty prints a large value using factors, 2 successive factors being in a ratio of {@link
   * #FACTOR_RATIO}. The number is suffixed by a letter indicating which factor has been used.
   *
   * <p>Ex : {@code prettyPrintCount(1_950_425)} will return "1M" (for megas).
   *
   * @param count The count to pretty print.
   * @return The formatted string.
   */
  public static String prettyPrintCount(long count) {
    // Divides by 1000 while the value is at least 1000, truncating: 1_950_425 becomes 1 with "M".
    // Long.MAX_VALUE reaches "E", inside the table's bounds.
    int letterId = 0;
    while (count >= FACTOR_RATIO) {
      count /= FACTOR_RATIO;
      letterId++;
    }
    return Long.toString(count) + factorsNames[letterId];
  }
}
