package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Provides utility methods to analyze tasks trees with {@link CountedCompleter}.
 *
 * <h4>Sub-tasks graph</h4>
 * To visualize the graph of the sub tasks, two methods are available.
 * <ul>
 *   <li>{@link #collectTasks(Iterable)} to collect the tasks reachable from the given tasks, recursively;</li>
 *   <li>{@link #getSummary(Collection)} to get a summary.</li>
 * </ul>
 */
public class CompleterUtil {

  private CompleterUtil() {
  }

  /**
   * Collects the completers linked to the current completers, through parent or children.
   *
   * @param tasks The tasks at the base of the collect
   * @return the collection of all the visited tasks
   */
  public static List<CountedCompleter<?>> collectTasks(final Iterable<? extends CountedCompleter<?>> tasks) {
    final Set<CountedCompleter<?>> collectedTasks = new HashSet<>();
    collectTasks(tasks, collectedTasks);
    return new ArrayList<>(collectedTasks);
  }

  /**
   * Collects the completers linked to the current completers, through parent or children.
   *
   * @param tasks          The tasks at the base of the collect
   * @param collectedTasks The mutable collection to fill
   */
  public static void collectTasks(
      final Iterable<? extends CountedCompleter<?>> tasks,
      final Collection<CountedCompleter<?>> collectedTasks) {

    for (final CountedCompleter<?> task : tasks) {
      // Quits if the task has already been seen
      if (!collectedTasks.add(task)) {
        continue;
      }

      // Multi-parent completers are walked both ways; plain completers only upward, since they do
      // not expose children.
      if (task instanceof MultiCancellableCountedCompleter<?> multiTask) {
        // Analyze recursively its children
        collectTasks(multiTask.getChildren(), collectedTasks);
        collectTasks(multiTask.getParents(), collectedTasks);
      } else if (task.getCompleter() != null) {
        // Resolve the completer of the task
        collectTasks(Collections.singletonList(task.getCompleter()), collectedTasks);
      }
    }
  }

  /**
   * Computes a summary of the given tasks.
   *
   * @param completers The tasks to analyze
   * @return the summary
   */
  public static String getSummary(final Collection<? extends CountedCompleter<?>> completers) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    getSummary(completers, out);
    // The PrintStream uses the platform charset, so UTF-8 decoding matches only where that default
    // is UTF-8.
    return out.toString(StandardCharsets.UTF_8);
  }

  /**
   * Computes a summary of the given tasks, then prints it into the stream {@code outStream}.
   *
   * @param tasks     The tasks to analyze
   * @param outStream The stream to print in
   */
  public static void getSummary(
      final Collection<? extends CountedCompleter<?>> tasks,
      final OutputStream outStream) {

    int idx = 0;
    final PrintStream out = new PrintStream(outStream, true);

    final List<CountedCompleter<?>> parents = new ArrayList<>();

    // The cast is unchecked; a given List is used as is and must not change during the summary.
    final List<CountedCompleter<?>> taskIndex = tasks instanceof List
        ? (List<CountedCompleter<?>>) tasks
        : new ArrayList<>(tasks);

    for (final CountedCompleter<?> task : taskIndex) {
      // indexOf uses equals, so a duplicate reports the first position and is printed as an alias
      // instead of re-summarised.
      final int otherTaskIdx = taskIndex.indexOf(task);

      if (otherTaskIdx == idx) {
        firstVisitSummary(idx, task, out, parents, taskIndex);
      } else {
        out.print("Task #");
        out.print(idx);
        out.print(" is task ");
        out.println(otherTaskIdx);
      }
      ++idx;
      // The buffer is shared across iterations and must be emptied before the next task.
      parents.clear();
    }
  }

  private static void firstVisitSummary(
      final int idx,
      final CountedCompleter<?> task,
      final PrintStream out,
      final List<CountedCompleter<?>> parents,
      final List<CountedCompleter<?>> taskIndex) {

    out.append("Task #").print(idx);

    if (task instanceof MultiCancellableCountedCompleter<?> multiTask) {
      parents.addAll(multiTask.getParents());
    } else if (task.getCompleter() != null) {
      parents.add(task.getCompleter());
    }

    if (!parents.isEmpty()) {
      out.print(": execute before { ");
      for (final CountedCompleter<?> parent : parents) {
        // Parents absent from the list are printed by class, pending count and identity hash,
        // since they have no index.
        final int childId = taskIndex.indexOf(parent);
        if (childId == -1) {
          out.print(parent.getClass().getSimpleName());
          out.print("-");
          out.print(parent.getPendingCount());
          out.print("-");
          out.print(System.identityHashCode(parent));
          out.print(" ");
        } else {
          out.append("#").print(childId);
          out.print(" ");
        }
      }
      out.print(" }");
    }

    out.print(" : ");
    out.print("pendingCount ");
    out.print(task.getPendingCount());
    out.print(" ");
    out.println(task);
  }

}
