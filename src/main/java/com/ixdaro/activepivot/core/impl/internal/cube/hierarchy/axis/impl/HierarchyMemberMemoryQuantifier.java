package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.axis.impl.AHierarchyMemberMemoryQuantifier;

import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * {@link HierarchyMemberMemoryQuantifier Plugin} computing the heap memory footprint of a
 * hierarchy level based on its number of members.
 *
 *         <p>The size returned is an estimation based on heap dump measurements.
 */
public class HierarchyMemberMemoryQuantifier extends AHierarchyMemberMemoryQuantifier {

  /** Estimated size of a hierarchy member, in bytes. */
  protected static final int MEMBER_SIZE;

  static {
    // These two locals are not used; only MEMBER_SIZE enters the estimate.
    final int axisMemberSize = 60;
    final int rangeSize = 24;
    MEMBER_SIZE = 196;
  }

  @Override
  public String key() {
    return PLUGIN_KEY;
  }

  @Override
  public String description() {
    return "Plugin evaluating the on-heap size of a hierarchy level based on its number of members.";
  }

  @Override
  protected long estimate(final int memberCount) {
    return estimateSize(memberCount);
  }

  /**
   * @param memberCount The number of members of an axis hierarchy level.
   *
   * @return The on-heap memory size taken by this structure and all its members in bytes, for the
   *     given members.
   */
  public static long estimateSize(final int memberCount) {
    // log-log regression done from dump analysis
    final double slope = 0.962249399025046d;
    final double intercept = 4.656135327967050d;
    // Fixed shell of 28 bytes, plus the structure cost from the log-log fit, plus MEMBER_SIZE
    // bytes per member. For 1 member: 28 + round(e^4.656) + 196 = 28 + 105 + 196 = 329.
    final var propSize =
        28
            + Math.round(Math.exp(slope * Math.log(memberCount) + intercept))
            // Add the size of AxisMember objects
            + (long) memberCount * MEMBER_SIZE;

    return propSize;
  }

  public static final String PLUGIN_KEY = "HIERARCHY_MEMBER";


  /**
   * This builds skip-list maps of several sizes so a heap dump can measure them for the regression
   * above.
   */
  public static void main(String[] args) {
    final var maps = IntStream.of(1, 5, 10, 25, 50, 100, 250, 500, 1000, 5000)
        .mapToObj(i -> IntStream
            .range(0, i)
            .boxed()
            .collect(Collectors.toMap(
                j -> j,
                j -> 1 + 2 * j,
                (a, b) -> a,
                ConcurrentSkipListMap::new)))
        .collect(Collectors.toList());
    System.out.println("Done. Add a breakpoint here to run a heap-dump");
    maps.clear();
  }
}
