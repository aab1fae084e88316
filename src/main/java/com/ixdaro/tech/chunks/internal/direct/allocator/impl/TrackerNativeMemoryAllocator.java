/*
 * Wraps another INativeMemoryAllocator and forwards each allocate and free to it. Around each call
 * it emits a MemoryEvents allocation or release event and keeps a count of live allocations per
 * order, where order N covers sizes up to 2^N. When sampling is on, a random subset of allocations
 * also records its call stack into one prefix tree per order, and each node counts the samples
 * that pass through it. JMX operations start and stop sampling and build two text reports: the
 * sampled stack trees filtered by a percentage threshold, and a histogram of live allocations with
 * an estimated byte total.
 */
package com.ixdaro.tech.chunks.internal.direct.allocator.impl;

import com.ixdaro.tech.chunks.internal.direct.allocator.MemoryEvents;
import com.ixdaro.tech.chunks.internal.memory.INativeMemoryAllocator;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.ui.impl.HistogramBuilder;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Allocator of {@link INativeMemoryAllocator} that stores basic metrics on the chunks, like JFR
 * events and histograms of allocations.
 */
public class TrackerNativeMemoryAllocator implements INativeMemoryAllocator {

  /**
   * Performs the real allocation and release; every call is forwarded to it with the same
   * arguments.
   */
  private final INativeMemoryAllocator underlying;

  // <editor-fold defaultstate="collapsed" desc="Memory tracker fields">
  /** Default maximum depth of the recorded stack traces. */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private static final int MAX_STACKTRACE_DEPTH_DEFAULT = 30;

  /**
   * Number of frames kept per sampled stack after the skipped ones, read once from the property
   * registry with 30 as the fallback.
   */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private static final int MAX_STACKTRACE_DEPTH =
      PropertyRegistry.getInteger(
          IxdaRoProperty.MAX_STACKTRACE_DEPTH_PROPERTY, MAX_STACKTRACE_DEPTH_DEFAULT);

  /**
   * Sampling percentage used when the start-on-init path or the JMX start operation has no usable
   * value; 1.0 means about one allocation in a hundred.
   */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private static final double DEFAULT_SAMPLING_PERCENT = 1.0;
  /** How many frames are really needed to identify an allocation. */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private static final int SAMPLING_STACKTRACE_DEPTH = 3;

  /**
   * Index N holds the tree for order N, and each tree's root value is the total number of samples
   * taken for that order.
   */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  // Contains the stack traces that led to allocations of a certain power of 2
  // trees[N] -> allocations of size at most 2^N
  private final Tree<StackTraceElement, LongAdder>[] trees;

  /** Tracker to sample only a random portion of allocations. */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private final AtomicInteger samplingModulo = new AtomicInteger();

  /**
   * Modulo that the running allocation count is tested against; it is redrawn at random after each
   * sample so sampled allocations are not evenly spaced.
   */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private final AtomicInteger nextSamplingModulo = new AtomicInteger();

  /**
   * Counts allocations seen while sampling is on and is never reset, so the modulo test works on
   * the total since the first start.
   */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private final AtomicLong currentAllocs = new AtomicLong();

  /**
   * Volatile so that a start or stop issued from a JMX thread is seen by allocating threads
   * without taking a lock.
   */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private volatile boolean sampleMemoryAllocs = false;

  /** Number of live allocations per order. */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private final LongAdder[] memoryTracking;

  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Constructors">
  public TrackerNativeMemoryAllocator(final INativeMemoryAllocator underlying) {
    this.underlying = underlying;

    // 64 slots give one counter and one tree for each order from 0 to 63.
    memoryTracking = new LongAdder[64];
    trees = ArrayUtil.genericArray(Tree.class, 64);
    for (int i = 0; i < memoryTracking.length; i++) {
      memoryTracking[i] = new LongAdder();
      // Each tree starts with a keyless root whose LongAdder holds the sample total for that
      // order.
      trees[i] = new Tree<>(null, new LongAdder());
    }

    // Sampling can be turned on at construction through the start-on-init property; the percentage
    // is checked with the same bounds as the JMX operation, so a bad value makes construction
    // fail.
    if (PropertyRegistry.getBoolean(IxdaRoProperty.START_ON_INIT_PROPERTY, false)) {
      final double percent =
          PropertyRegistry.getDouble(
              IxdaRoProperty.SAMPLING_PERCENT_PROPERTY, DEFAULT_SAMPLING_PERCENT);
      if (percent <= 0.0 || percent > 100.0) {
        throw new IllegalArgumentException("The sampling percent should be between 0.0 and 100.0.");
      }
      startMemorySampling(percent);
    }
  }
  // </editor-fold>

  @Override
  public long allocateMemory(final long bytes, final int numaNodeId) {
    // The event is begun before tracking and the underlying call, so its duration covers the real
    // allocation; the address is filled in only once the underlying allocator returns it.
    final MemoryEvents.MemoryAllocation event = new MemoryEvents.MemoryAllocation();
    event.begin();

    event.bytes = bytes;
    event.numaNodeId = numaNodeId;

    // Update the allocation tracking (non durable)
    trackAlloc(bytes);

    // Do the actual allocation
    final long address = underlying.allocateMemory(bytes, numaNodeId);

    event.address = address;

    event.commit();
    return address;
  }

  @Override
  public void freeMemory(final long address, final long bytes, final int numaNodeId) {
    // The release event records address and size before the memory is freed, and is committed only
    // after the live count has been lowered.
    final MemoryEvents.MemoryRelease event = new MemoryEvents.MemoryRelease();
    event.begin();

    event.address = address;
    event.bytes = bytes;
    event.numaNodeId = numaNodeId;

    // Do the actual release
    underlying.freeMemory(address, bytes, numaNodeId);

    // Update the allocation tracking (non durable)
    trackFree(bytes);

    event.commit();
  }

  @Override
  public int getNode() {
    // Reports node 0 whatever node ids are passed to allocate and free.
    return 0;
  }

  /**
   * The order is ceil(log2(bytes)): for 1000 bytes, 999 has 54 leading zeros, giving order 10
   * (1000 ≤ 1024); 1024 also gives 10, 1025 gives 11, and 1 byte gives 0. The live count is raised
   * before the underlying allocation runs.
   */
  @Deprecated(since = "6.1.12", forRemoval = true)
  private void trackAlloc(final long bytes) {
    // order N => bytes <= 2^N
    final int order = 64 - Long.numberOfLeadingZeros(bytes - 1);
    memoryTracking[order].increment();
    sampleAlloc(order);
  }

  /**
   * Only allocations whose count hits the current modulo take the lock, and the test is repeated
   * inside it because another thread may have redrawn the modulo in between.
   */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private void sampleAlloc(final int order) {
    if (!sampleMemoryAllocs) {
      return;
    }
    final long nbrAllocs = currentAllocs.getAndIncrement();
    if ((nbrAllocs % nextSamplingModulo.get()) == 0) {
      // At 1% the base modulo is 100 and the next one is drawn uniformly from 1 to 199, averaging
      // 100; at 100% the base is 1, the draw can only return 1, and every allocation is sampled.
      // Math.min keeps the doubled bound within int range.
      synchronized (this) {
        // go back through the condition that might have changed
        if ((nbrAllocs % nextSamplingModulo.get()) == 0) {
          // update the modulo to randomize the sampling
          // do this before taking the stacktrace to not include sampling overhead
          nextSamplingModulo.set(
              ThreadLocalRandom.current()
                      .nextInt(1, (int) Math.min(2L * samplingModulo.get(), Integer.MAX_VALUE))
                  // mean == modulo
              // value
              );

          // Update the tree:
          final Tree<StackTraceElement, LongAdder> tree = trees[order];
          // The returned array starts with the most recent call, so after the skipped frames the
          // tree's first level holds the frames nearest the allocation and deeper levels move
          // towards the thread's entry point.
          final StackTraceElement[] fullStack = Thread.currentThread().getStackTrace();
          // The 3 first elements of the stack represent the sampling logic
          contributeStackTraceToTree(
              fullStack, tree, SAMPLING_STACKTRACE_DEPTH, MAX_STACKTRACE_DEPTH, 1L);
        }
      }
    }
  }

  /**
   * Adds one sampled stack to a tree under that tree's own lock, which the report walk also takes.
   * Every node from the root to the last kept frame gets the increment, so a node's value is the
   * number of samples whose stack begins with that prefix.
   */
  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private static void contributeStackTraceToTree(
      final StackTraceElement[] fullStack,
      final Tree<StackTraceElement, LongAdder> tree,
      final int start,
      final int max,
      final long increment) {
    synchronized (tree) {
      final int totalMax = start + max;
      // Keeps frames from start up to start + max, or fewer for a short stack; a 40-frame stack
      // with start 3 and max 30 keeps indexes 3 to 32.
      final StackTraceElement[] stackToSave =
          Arrays.copyOfRange(fullStack, start, Math.min(fullStack.length, totalMax));
      if (stackToSave.length > max) {
        stackToSave[max] =
            new StackTraceElement(
                (fullStack.length - start) + " more elements", "...", "", -1 // line number
                );
      }

      Node<StackTraceElement, LongAdder> parent = tree.root;
      for (StackTraceElement childKey : stackToSave) {
        parent.value.add(increment);
        // addChild returns the previous mapping from HashMap.put, which is null for a new key, so
        // the new node is looked up again afterwards.
        Node<StackTraceElement, LongAdder> child = parent.getChild(childKey);
        if (child == null) {
          parent.addChild(childKey, new LongAdder());
          child = parent.getChild(childKey);
        }
        parent = child;
      }
      // The loop increments each node before stepping to its child, so the last node reached is
      // incremented here.
      parent.value.add(increment);
    }
  }

  /**
   * Uses the same order formula as trackAlloc, so the size passed to free must match the one given
   * at allocation for the matching counter to go down.
   */
  @Deprecated(since = "6.1.12", forRemoval = true)
  private void trackFree(final long bytes) {
    // order N => bytes <= 2^N
    final int order = 64 - Long.numberOfLeadingZeros(bytes - 1);
    memoryTracking[order].decrement();
  }

  /**
   * @param samplingFreq The sampling frequency as a percentage. Must be between 0-100.
   */
  @Deprecated(since = "6.1.12", forRemoval = true)
  private void startMemorySampling(final double samplingFreq) {
    TechLoggerConstants.MEMORY_LOGGER.warning(
        "Memory sampling is a"
            + " deprecated feature and will be removed in future versions. Please consider using the"
            + " dedicated events in the Java Flight Recorder (JFR) for memory allocation tracking.");
    // A second start while one is running throws, so a stop must come first.
    if (sampleMemoryAllocs) {
      throw new IllegalStateException(
          "Memory sampling is currently running. Please stop the current one.");
    }
    // clean the previous run
    synchronized (this) {
      // The base modulo is 100 divided by the percentage, truncated to an int: 2.5% gives 40 and
      // 3% gives 33. The first modulo equals the base, and every tree is emptied before the flag
      // is set, so a new run starts from zero samples.
      samplingModulo.set((int) (100.0 / samplingFreq));
      nextSamplingModulo.set(samplingModulo.get());
      for (int i = 0; i < trees.length; i++) {
        trees[i].root.children.clear();
        trees[i].root.value.reset();
      }
      sampleMemoryAllocs = true;
    }
  }

  @Deprecated(since = "6.1.12", forRemoval = true)
  @JmxOperation(
      desc = "Start the memory sampling",
      name = "startMemorySampling",
      params = {
        "The frequency at which to sample, in % of allocations."
            + " "
            + "Default to 1."
      })
  public void jmxStartMemorySampling(String samplingFreq) {
    // A null or unparsable argument falls back to 1%, and out-of-range values are rejected before
    // sampling starts.
    final double freq = tryParseDouble(samplingFreq, DEFAULT_SAMPLING_PERCENT);
    if (freq <= 0.0 || freq > 100.0) {
      throw new IllegalArgumentException("The sampling percent should be between 0.0 and 100.0.");
    }
    startMemorySampling(freq);
  }

  @Deprecated(since = "6.1.12", forRemoval = true)
  @JmxOperation(
      desc = "Stop the memory sampling",
      name = "stopMemorySampling",
      params = {})
  public void stopMemorySampling() {
    // The flag is cleared first so no new samples are added, then a report with the default 5%
    // threshold is produced; the trees keep their data until the next start.
    sampleMemoryAllocs = false;
    jmxReportMemorySampling(null);
  }

  @Deprecated(since = "6.1.12", forRemoval = true)
  @JmxOperation(
      desc = "Report the collected memory sampling.",
      name = "reportMemorySampling",
      params = {
        "Minimum percentage of contribution to the total for a stacktrace element"
            + " to be returned in the report (as a number between 0 and 100). Default to "
            + 5
      })
  public String jmxReportMemorySampling(String thresholdStr) {
    // Orders are reported from 0 up to the highest order that has live allocations, taken from the
    // live counts rather than the trees, so with no live allocation the report is empty.
    double threshold = tryParseDouble(thresholdStr, 5);
    final int lastNonZero = maxAllocatedOrder();
    final StringBuilder sb = new StringBuilder();

    for (int i = 0; i <= lastNonZero; i++) {
      final Tree<StackTraceElement, LongAdder> tree = trees[i];
      sb //
          .append(System.lineSeparator())
          .append("===============================================================")
          .append(System.lineSeparator())
          .append("For order ")
          .append(i)
          .append(':')
          .append(System.lineSeparator())
          .append(System.lineSeparator());
      treeToString(tree, threshold, sb);
      sb //
          .append(System.lineSeparator())
          .append("===============================================================")
          .append(System.lineSeparator());
    }
    String res = sb.toString();
    // The report is written to standard output as well as returned to the JMX caller.
    PrintStream printerToKeepReportInLogs = System.out;
    printerToKeepReportInLogs.println(res);
    return res;
  }

  @Deprecated(since = "6.1.12", forRemoval = true)
  @JmxOperation(
      desc = "Report the memory usage for this allocator.",
      name = "printMemoryUsage",
      params = {})
  public String jmxReportMemoryUsage() {
    // Each live allocation of order i counts as 2^i bytes, rounded up to PAGE_SIZE when 2^i is
    // above the mmap threshold but below a page; three live allocations at order 10 add 3 × 1024
    // bytes unless 1024 falls in that rounded range.
    final int lastNonZero = maxAllocatedOrder();
    long memoryUsage = 0L;
    final int[] histo = new int[lastNonZero + 1];
    for (int i = 0; i <= lastNonZero; i++) {
      histo[i] = memoryTracking[i].intValue();
      long nbrBytes = (1L << i);
      if ((nbrBytes > MmapNativeMemoryAllocator.MMAP_THRESHOLD) && (nbrBytes < PAGE_SIZE)) {
        nbrBytes = PAGE_SIZE;
      }
      memoryUsage += histo[i] * nbrBytes;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(
        HistogramBuilder.getStringHistogram(
            histo,
            "Allocation size in bytes",
            "Number of live allocations",
            value -> "2^" + value + " -- 2^" + (value + 1) + "-1"));
    sb.append('\n');
    sb.append("Total estimated memory usage = ").append(MessageUtil.printDataSize(memoryUsage));

    PrintStream printerToKeepReportInLogs = System.out;
    printerToKeepReportInLogs.println(sb);
    return sb.toString();
  }

  @Deprecated(since = "6.1.12", forRemoval = true)
  @JmxChildren
  public Map<String, Object> getChildren() {
    Map<String, Object> children = new HashMap<>();
    // Exposes the wrapped allocator as a JMX child, keyed by its simple class name.
    children.put(underlying.getClass().getSimpleName(), underlying);
    return children;
  }

  @Deprecated(since = "6.1.12", forRemoval = true)
  private int maxAllocatedOrder() {
    // Trim the sampling to the max order of allocation
    int lastNonZero = -1;
    // Scans from the top order down and stops at the first non-zero live count; it returns -1 when
    // all counts are zero, so the report loops run zero times.
    for (int i = memoryTracking.length - 1; i >= 0; i--) {
      if (memoryTracking[i].intValue() != 0) {
        lastNonZero = i;
        break;
      }
    }
    return lastNonZero;
  }

  @Deprecated(since = "6.1.12", forRemoval = true)
  private double tryParseDouble(String str, double defaultValue) {
    // A null or unparsable string yields the given default instead of an exception.
    if (str == null) {
      return defaultValue;
    }
    try {
      return Double.parseDouble(str);
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  @Deprecated(since = "6.1.12", forRemoval = true)
  private static void treeToString(
      final Tree<StackTraceElement, LongAdder> tree, double threshold, final StringBuilder res) {
    // The tree lock is held for the whole walk, so samples added concurrently cannot change the
    // children maps while they are iterated.
    synchronized (tree) {
      treeChildrenToString(tree, tree.root, 0, threshold, res);
    }
  }

  @Deprecated(since = "6.1.12", forRemoval = true)
  private static void treeChildrenToString(
      final Tree<StackTraceElement, LongAdder> tree,
      final Node<StackTraceElement, LongAdder> parent,
      final int level,
      final double threshold,
      final StringBuilder sb) {
    final List<Node<StackTraceElement, LongAdder>> list =
        new ArrayList<>(parent.children.values());
    // Children are sorted by descending sample count, so the loop can return at the first child
    // below the threshold because every later sibling is no larger.
    Collections.sort(
        list, (o1, o2) -> -1 * Long.compare(o1.value.longValue(), o2.value.longValue()));

    // T is a child's share of all samples in the tree and P its share of its parent; with 200
    // samples at the root, a parent of 80 and a child of 20, T is 10.00% and P is 25.00%.
    final double total = tree.root.value.doubleValue();
    for (Node<StackTraceElement, LongAdder> el : list) {
      final long value = el.value.longValue();
      final double percentTotal = 100.0 * value / total;
      if (percentTotal < threshold) {
        return;
      }
      indent(level, sb)
          .append(el.key)
          .append(" T ")
          .append(String.format("%.2f", percentTotal))
          .append("% P ")
          .append(String.format("%.2f", 100.0 * value / parent.value.doubleValue()))
          .append("% (")
          .append(value)
          .append(")")
          .append(System.lineSeparator());
      // Recurses depth first, so each frame's outer callers are printed directly beneath it,
      // indented one more step per level.
      treeChildrenToString(tree, el, level + 1, threshold, sb);
    }
  }

  @Deprecated(since = "6.1.12", forRemoval = true)
  private static StringBuilder indent(final int level, StringBuilder sb) {
    for (int i = 0; i < level; i++) {
      sb.append("|  ");
    }
    return sb;
  }

  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private static class Tree<K, V> {
    final Node<K, V> root;

    protected Tree(final K key, final V value) {
      root = new Node<>(key, value);
    }
  }

  @SuppressWarnings("java:S1133")
  @Deprecated(since = "6.1.12", forRemoval = true)
  private static class Node<K, V> {
    /**
     * Children are keyed by stack frame in a plain HashMap, so callers guard access with the
     * tree's lock.
     */
    final HashMap<K, Node<K, V>> children = new HashMap<>();
    final K key;
    final V value;

    protected Node(final K key, final V value) {
      this.key = key;
      this.value = value;
    }

    protected Node<K, V> addChild(final K key, final V value) {
      return children.put(key, new Node<>(key, value));
    }

    protected Node<K, V> getChild(final K key) {
      return children.get(key);
    }
  }
}
