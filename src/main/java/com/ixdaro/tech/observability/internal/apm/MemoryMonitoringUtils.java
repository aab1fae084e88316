package com.ixdaro.tech.observability.internal.apm;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for monitoring Java Virtual Machine heap status and garbage collector
 * behavior. Provides detailed memory statistics and formatting capabilities for log messages.
 * 
 * <p>This class captures comprehensive JVM memory management metrics including:
 * <ul>
 *   <li>Heap memory usage (used, committed, maximum)</li>
 *   <li>Garbage collection statistics (count and time per collector)</li>
 *   <li>Memory usage comparisons between time points</li>
 *   <li>Formatted log message generation</li>
 * </ul>
 * 
 * <p>Memory values are reported in megabytes (MB). GC collection times are reported in seconds.</p>
 * 
 * <p>Example usage:
 * <pre>{@code
 * // Capture current memory state
 * MemoryManagementStats startStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
 * 
 * // Perform operations that might affect memory
 * performMemoryIntensiveOperation();
 * 
 * // Capture updated memory state
 * MemoryManagementStats endStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
 * 
 * // Generate comparison log message
 * StringBuilder logMessage = new StringBuilder();
 * MemoryMonitoringUtils.appendMemoryManagementInfo(logMessage, endStats, startStats);
 * logger.info("Memory impact: " + logMessage.toString());
 * }</pre>
 */
public class MemoryMonitoringUtils {

	/** One megabyte in bytes for memory conversion calculations. */
	private static final long ONE_MB = 1024L * 1024L;

	/**
	 * Private constructor to prevent instantiation of utility class.
	 */
	private MemoryMonitoringUtils() {
	}

	/**
	 * Captures a snapshot of the current JVM memory management state including heap statistics 
	 * and garbage collector metrics for all available collectors.
	 * 
	 * <p>The returned {@link MemoryManagementStats} object contains:
	 * <ul>
	 *   <li><b>Heap Statistics:</b> Maximum, used, and committed heap memory in MB</li>
	 *   <li><b>GC Collection Counts:</b> Number of collections per garbage collector</li>
	 *   <li><b>GC Collection Times:</b> Total collection time per garbage collector in seconds</li>
	 * </ul>
	 * 
	 * <p><b>Performance Considerations:</b> This method performs system calls to collect
	 * JVM management information and should not be called excessively in performance-critical paths.</p>
	 * 
	 * <p><b>Memory Units:</b> Heap memory values are converted to MB, GC times to seconds
	 * for better readability.</p>
	 * 
	 * @return a comprehensive memory management statistics snapshot
	 */
	public static MemoryManagementStats snapshotMemoryManagementInfo() {
		// The snapshot is built field by field, so each value is read at a slightly different
		// moment and the heap figures are not mutually consistent to the byte.
		final MemoryManagementStats result = new MemoryManagementStats();

		final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		// One entry per collector bean; names are used as map keys, so two beans with the same
		// name would keep only the last one's values.
		final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
		for (final GarbageCollectorMXBean gcBean : gcBeans) {
			final String gcName = gcBean.getName();
			final long collectionCount = gcBean.getCollectionCount();
			// Integer division truncates, so 1999 ms becomes 1 s and any collector with under 1000
			// ms of total pause reports 0 s. A value of -1 (time not supported) also becomes 0.
			final long collectionTime = gcBean.getCollectionTime() / 1000; // Convert ms to seconds for better readability
			result.getGcCollectionCounts().put(gcName, collectionCount);
			result.getGcCollectionTimes().put(gcName, collectionTime);
		}

		// Capture heap memory usage in MB
		result.setHeapMaxMb(memoryBean.getHeapMemoryUsage().getMax() / ONE_MB);
		// Division truncates toward zero: 1572863 bytes (1.5 MB minus one byte) reports as 1 MB.
		// getMax() may be -1 when undefined, which divides to 0 MB.
		result.setHeapUsedMb(memoryBean.getHeapMemoryUsage().getUsed() / ONE_MB);
		// Each call to getHeapMemoryUsage() takes a fresh reading, so used and committed come from
		// separate samples.
		result.setHeapCommittedMb(memoryBean.getHeapMemoryUsage().getCommitted() / ONE_MB);

		return result;
	}

	/**
	 * Generates a formatted log message describing garbage collection and heap memory statistics.
	 * When previous statistics are provided, the message includes differences (deltas) between
	 * the current and previous measurements to show memory usage changes over time.
	 * 
	 * <p>The generated message includes:
	 * <ul>
	 *   <li><b>GC Stats:</b> Collection counts and times per garbage collector with optional deltas</li>
	 *   <li><b>Heap Stats:</b> Used, committed, and maximum heap memory with optional deltas</li>
	 * </ul>
	 * 
	 * <p>Example output without previous stats:
	 * <pre>
	 * GC stats: G1 Young Generation [count=15; time=2s] | G1 Old Generation [count=3; time=5s], 
	 * Heap stats: [used=512MB; committed=1024MB; max=2048MB]
	 * </pre>
	 * 
	 * <p>Example output with previous stats showing deltas:
	 * <pre>
	 * GC stats: G1 Young Generation [count=15(diff=5); time=2s(diff=1s)], 
	 * Heap stats: [used=512MB(diff=128MB); committed=1024MB(diff=256MB); max=2048MB(diff=0MB)]
	 * </pre>
	 * 
	 * <p>If current statistics are {@code null}, the method outputs "n/a" values.</p>
	 * 
	 * @param message the StringBuilder to append the formatted memory information to; must not be {@code null}
	 * @param memoryManagementStats current memory management statistics to format; may be {@code null}
	 * @param previousMemoryManagementStats previous memory management statistics for delta calculation; may be {@code null}
	 * 
	 * @implNote This method modifies the input StringBuilder by appending to its current content.
	 */
	public static void appendMemoryManagementInfo(final StringBuilder message,
			final MemoryManagementStats memoryManagementStats, final MemoryManagementStats previousMemoryManagementStats) {

		// A null snapshot yields a fixed placeholder; a null previous snapshot with a non-null
		// current one only drops the deltas.
		if (memoryManagementStats == null) {
			message.append("GC stats: n/a, Heap stats: n/a");
		} else {
			// GC stats must come first, because appendHeapStats starts with ", " to separate
			// itself from this part.
			appendGcStats(message, memoryManagementStats, previousMemoryManagementStats);
			appendHeapStats(message, memoryManagementStats, previousMemoryManagementStats);
		}
	}

	/**
	 * Formats and appends garbage collection statistics to the provided StringBuilder.
	 * Includes collection counts and times for each garbage collector, with optional
	 * delta values when previous statistics are available.
	 * 
	 * <p>Output format: "GC stats: [GC Name [count=X(diff=Y); time=Ts(diff=Zs)]]"</p>
	 * 
	 * @param message the StringBuilder to append GC statistics to
	 * @param memoryManagementStats current memory management statistics containing GC data
	 * @param previousMemoryManagementStats previous statistics for delta calculation, may be {@code null}
	 */
	private static void appendGcStats(final StringBuilder message, final MemoryManagementStats memoryManagementStats,
			final MemoryManagementStats previousMemoryManagementStats) {
		
		message.append("GC stats: ");
		
		// Tracks whether a " | " separator is needed; with no collectors, only the "GC stats: "
		// prefix is written.
		boolean first = true;
		final boolean hasPrevious = previousMemoryManagementStats != null;
		
		// Format each garbage collector's statistics
		for (final Map.Entry<String, Long> gcCollectionEntry : memoryManagementStats.getGcCollectionCounts().entrySet()) {
			final String gcName = gcCollectionEntry.getKey();
			final long collectionCount = gcCollectionEntry.getValue();
			
			if (!first)
				message.append(" | ");
			else
				first = false;
			
			message.append(gcName);
			message.append(" [count=").append(collectionCount);
			
			if (hasPrevious) {
				// The previous snapshot must hold an entry for every collector in the current one;
				// a missing name makes get() return null and the unboxing throws
				// NullPointerException. Example: count 15, previous 10 gives "(diff=5)".
				message.append("(diff=").append(collectionCount - previousMemoryManagementStats.getGcCollectionCounts().get(gcName)).append(")");
			}
			
			// Unboxing assumes the times map has the same keys as the counts map, as
			// snapshotMemoryManagementInfo fills both together.
			final long collectionTime = memoryManagementStats.getGcCollectionTimes().get(gcName);
			message.append("; time=").append(collectionTime).append("s");
			
			if (hasPrevious) {
				// Both times are already truncated to seconds, so the delta can be 0 s even after
				// nearly a second of extra pause.
				message.append("(diff=").append(collectionTime - previousMemoryManagementStats.getGcCollectionTimes().get(gcName)).append("s)");
			}
			
			message.append("]");
		}
	}

	/**
	 * Formats and appends heap memory statistics to the provided StringBuilder.
	 * Includes used, committed, and maximum heap memory in MB, with optional
	 * delta values when previous statistics are available.
	 * 
	 * <p>Output format: "Heap stats: [used=XMB(diff=YMB); committed=XMB(diff=YMB); max=XMB(diff=YMB)]"</p>
	 * 
	 * @param message the StringBuilder to append heap statistics to
	 * @param memoryManagementStats current memory management statistics containing heap data
	 * @param previousMemoryManagementStats previous statistics for delta calculation, may be {@code null}
	 */
	private static void appendHeapStats(final StringBuilder message, final MemoryManagementStats memoryManagementStats,
			final MemoryManagementStats previousMemoryManagementStats) {
		
		final boolean hasPrevious = previousMemoryManagementStats != null;
		
		message.append(", Heap stats: ");
		
		// Format heap memory statistics with optional deltas
		message.append("[used=").append(memoryManagementStats.getHeapUsedMb()).append("MB");
		if (hasPrevious) {
			// Deltas may be negative when a collection freed memory between snapshots, e.g. 512 MB
			// now against 640 MB before gives "(diff=-128MB)".
			message.append("(diff=").append(memoryManagementStats.getHeapUsedMb() - previousMemoryManagementStats.getHeapUsedMb()).append("MB)");
		}
		
		message.append("; committed=").append(memoryManagementStats.getHeapCommittedMb()).append("MB");
		if (hasPrevious) {
			message.append("(diff=").append(memoryManagementStats.getHeapCommittedMb() - previousMemoryManagementStats.getHeapCommittedMb()).append("MB)");
		}
		
		message.append("; max=").append(memoryManagementStats.getHeapMaxMb()).append("MB");
		if (hasPrevious) {
			message.append("(diff=").append(memoryManagementStats.getHeapMaxMb() - previousMemoryManagementStats.getHeapMaxMb()).append("MB)");
		}
		
		message.append("]");
	}

	/**
	 * Container class for JVM memory management statistics including heap memory usage
	 * and garbage collector metrics. Stores memory values in megabytes and GC times
	 * in seconds for better readability.
	 * 
	 * <p>This class is used to capture point-in-time snapshots of JVM memory state
	 * that can be compared to measure memory usage changes over time.</p>
	 */
	public static class MemoryManagementStats {
		
		/** Maximum heap memory available in MB. */
		protected long heapMaxMb = 0;
		
		/** Currently used heap memory in MB. */
		protected long heapUsedMb = 0;
		
		/** Heap memory guaranteed to be available to the JVM in MB. */
		protected long heapCommittedMb = 0;

		/** Garbage collector names mapped to their collection counts. */
		protected Map<String, Long> gcCollectionCounts = new HashMap<>();
		
		/** Garbage collector names mapped to their total collection times in seconds. */
		protected Map<String, Long> gcCollectionTimes = new HashMap<>();

		/**
		 * Gets the maximum heap memory available to the JVM.
		 * 
		 * @return maximum heap memory in megabytes
		 */
		public long getHeapMaxMb() {
			return heapMaxMb;
		}

		/**
		 * Sets the maximum heap memory available to the JVM.
		 * 
		 * @param heapMaxMb maximum heap memory in megabytes
		 */
		public void setHeapMaxMb(long heapMaxMb) {
			this.heapMaxMb = heapMaxMb;
		}

		/**
		 * Gets the currently used heap memory by the JVM.
		 * 
		 * @return used heap memory in megabytes
		 */
		public long getHeapUsedMb() {
			return heapUsedMb;
		}

		/**
		 * Sets the currently used heap memory by the JVM.
		 * 
		 * @param heapUsedMb used heap memory in megabytes
		 */
		public void setHeapUsedMb(long heapUsedMb) {
			this.heapUsedMb = heapUsedMb;
		}

		/**
		 * Gets the heap memory guaranteed available to the JVM.
		 * This is the amount of memory actually allocated by the JVM,
		 * which may be less than the maximum but more than currently used.
		 * 
		 * @return committed heap memory in megabytes
		 */
		public long getHeapCommittedMb() {
			return heapCommittedMb;
		}

		/**
		 * Sets the heap memory guaranteed available to the JVM.
		 * 
		 * @param heapCommittedMb committed heap memory in megabytes
		 */
		public void setHeapCommittedMb(long heapCommittedMb) {
			this.heapCommittedMb = heapCommittedMb;
		}

		/**
		 * Gets the map of garbage collector names to their collection counts.
		 * 
		 * @return map where keys are GC names and values are collection counts
		 */
		public Map<String, Long> getGcCollectionCounts() {
			return gcCollectionCounts;
		}

		/**
		 * Sets the map of garbage collector names to their collection counts.
		 * 
		 * @param gcCollectionCounts map where keys are GC names and values are collection counts
		 */
		public void setGcCollectionCounts(Map<String, Long> gcCollectionCounts) {
			this.gcCollectionCounts = gcCollectionCounts;
		}

		/**
		 * Gets the map of garbage collector names to their total collection times.
		 * 
		 * @return map where keys are GC names and values are collection times in seconds
		 */
		public Map<String, Long> getGcCollectionTimes() {
			return gcCollectionTimes;
		}

		/**
		 * Sets the map of garbage collector names to their total collection times.
		 * 
		 * @param gcCollectionTimes map where keys are GC names and values are collection times in seconds
		 */
		public void setGcCollectionTimes(Map<String, Long> gcCollectionTimes) {
			this.gcCollectionTimes = gcCollectionTimes;
		}
	}
}
