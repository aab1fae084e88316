/*
 * Takes a snapshot of the JVM's heap, threads, garbage collectors and direct memory when the
 * report is built, then serves those figures through getters. The level and tags are not stored in
 * the report; they are read from JvmHealthCheck constants. toString(previous) prints each figure
 * next to its change against an earlier report, so that reports taken one after another show how
 * things moved. accept sends Composer-aware handlers to onJvmMemoryReport, and the inherited
 * default sends every other handler to onUnknownEvent.
 */
package com.ixdaro.tech.observability.api.health;

import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.memory.DirectMemoryTracker;
import com.ixdaro.tech.observability.internal.health.AHealthEvent;
import com.ixdaro.tech.observability.internal.health.JvmHealthCheck;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import java.util.logging.Level;

/**
 * {@link IHealthEvent Health Event} containing reports on the JVM (memory and garbage collections).
 */
public final class JvmMemoryReport extends AHealthEvent implements IComposerHealthEventHandler.IComposerHealthEvent {

	private final long maxHeap;
	private final long committedHeap;
	private final long usedHeap;
	private final long directMemoryUsed;
	private final long directMemoryReserved;
	private final long maxDirectMemory;
	private final long directAllocations;
	private final int threadCount;
	private final int peakThreadCount;

	/**
	 * Keyed by collector name in the order the beans were listed. Each array holds {collection
	 * count, total collection time in ms}. The getter hands out this same map instance, so callers
	 * can change it.
	 */
	private final Map<String, long[]> garbageCollections;

	/** Extract data from the current heap and threads. */
	public JvmMemoryReport() {
		// Each getHeapMemoryUsage() call takes a fresh sample, so used, committed and max may come
		// from slightly different moments.
		final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
		// MemoryUsage.getMax() returns -1 when no maximum is defined, and that -1 is stored as is.
		this.maxHeap = memoryBean.getHeapMemoryUsage().getMax();
		this.committedHeap = memoryBean.getHeapMemoryUsage().getCommitted();
		this.usedHeap = memoryBean.getHeapMemoryUsage().getUsed();
		final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
		this.threadCount = threadBean.getThreadCount();
		this.peakThreadCount = threadBean.getPeakThreadCount();

		final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
		// Sized so that every collector fits without a rehash. Insertion order keeps the
		// collectors in the same order in toString output.
		this.garbageCollections = LinkedHashMap.newLinkedHashMap(gcBeans.size());
		for (final GarbageCollectorMXBean gcBean : gcBeans) {
			final String name = gcBean.getName();
			// Both bean values can be -1 when the collector does not define them.
			final long collectionCount = gcBean.getCollectionCount();
			final long collectionTime = gcBean.getCollectionTime();
			this.garbageCollections.put(name, new long[] { collectionCount, collectionTime });
		}

		this.directAllocations = DirectMemoryTracker.getTotalCount();
		this.directMemoryUsed = DirectMemoryTracker.getTotalUsedMemory();
		this.directMemoryReserved = DirectMemoryTracker.getTotalReservedMemory();

		this.maxDirectMemory = JvmHealthCheck.getDirectMemorySize();
	}

	@Override
	public Level getLevel() {
		// Every report shares the check's level and tags instead of holding its own.
		return JvmHealthCheck.CHECK_LEVEL;
	}

	@Override
	public Set<String> getTags() {
		return JvmHealthCheck.TAGS;
	}

	/**
	 * @return the maxHeap
	 */
	public long getMaxHeap() {
		return this.maxHeap;
	}

	/**
	 * @return the committedHeap
	 */
	public long getCommittedHeap() {
		return this.committedHeap;
	}

	/**
	 * @return the usedHeap
	 */
	public long getUsedHeap() {
		return this.usedHeap;
	}

	/**
	 * @return the maxDirectMemory
	 */
	public long getMaxDirectMemory() {
		return this.maxDirectMemory;
	}

	/**
	 * @return the directMemoryUsed
	 */
	public long getUsedDirectMemory() {
		return this.directMemoryUsed;
	}

	/**
	 * @return the directMemoryReserved
	 */
	public long getReservedDirectMemory() {
		return this.directMemoryReserved;
	}

	/**
	 * @return the direct allocations count
	 */
	public long getDirectAllocationsCount() {
		return this.directAllocations;
	}

	/**
	 * @return the peakThreadCount
	 */
	public int getPeakThreadCount() {
		return this.peakThreadCount;
	}

	/**
	 * @return the threadCount
	 */
	public int getThreadCount() {
		return this.threadCount;
	}

	/**
	 * @return the map linking each garbage collector name to an array containing the number of
	 *     collection performed by this garbage collector and the total time spent doing that (in ms).
	 */
	public Map<String, long[]> getGarbageCollections() {
		return this.garbageCollections;
	}

	@Override
	public String toString() {
		return toString(this);
	}

	/**
	 * Like {@link #toString()} but put the given report in "reference".
	 *
	 * @param previous the reference report, {@code null} to use this report
	 * @return the String representation based on the given {@link JvmMemoryReport}
	 */
	public String toString(final JvmMemoryReport previous) {
		// With null the report is compared with itself, so every delta prints as +0.
		final JvmMemoryReport previousReport = previous == null ? this : previous;
		final StringBuilder message = new StringBuilder();
		// The loop walks only this report's collectors, so a collector that appears only in the
		// previous report is never printed.
		for (final Map.Entry<String, long[]> entry : getGarbageCollections().entrySet()) {
			final String name = entry.getKey();
			final long collectionCount = entry.getValue()[0];
			final long collectionTime = entry.getValue()[1];
			// A collector missing from the previous report starts from 0, so its delta equals its
			// full current value. For example, a current count of 7 prints as "7 (+7)".
			final long previousCollectionCount =
					previousReport.getGarbageCollections().get(name) == null
							? 0
							: previousReport.getGarbageCollections().get(name)[0];
			final long previousCollectionTime =
					previousReport.getGarbageCollections().get(name) == null
							? 0
							: previousReport.getGarbageCollections().get(name)[1];
			message
					.append(name)
					.append("[")
					.append("count=");
			numberToString(message, previousCollectionCount, collectionCount);
			message
					.append(", time=");
			timeToString(message, previousCollectionTime, collectionTime);
			message
					.append("]")
					.append("  ");
		}
		message
				.append("Heap[")
				.append("used=");
		bytesToString(message, previousReport.usedHeap, this.usedHeap);
		message
				.append(", committed=");
		bytesToString(message, previousReport.committedHeap, this.committedHeap);
		message
				.append(", max=");
		bytesToString(message, previousReport.maxHeap, this.maxHeap);
		message
				.append("]")
				.append("  ")
				.append("Direct[")
				.append("used=");
		bytesToString(message, previousReport.directMemoryUsed, this.directMemoryUsed);
		message
				.append(", reserved=");
		bytesToString(message, previousReport.directMemoryReserved, this.directMemoryReserved);
		message
				.append(", count=");
		numberToString(message, previousReport.directAllocations, this.directAllocations);
		message
				.append(", max=");
		bytesToString(message, previousReport.maxDirectMemory, this.maxDirectMemory);
		message
				.append("]")
				.append("  ")
				.append("Threads[")
				.append("count=");
		numberToString(message, previousReport.threadCount, this.threadCount);
		message
				.append(", peak=");
		numberToString(message, previousReport.peakThreadCount, this.peakThreadCount);
		message
				.append("]");
		return message.toString();
	}

	@Override
	public void accept(IComposerHealthEventHandler handler) {
		// Second half of the double dispatch: the Composer-specific accept overload calls the
		// typed callback here.
		handler.onJvmMemoryReport(this);
	}

	private static void numberToString(
			final StringBuilder text, final long before, final long now) {
		// The sign is chosen separately and the magnitude goes through Math.abs, so zero prints as
		// "+0". For example, before=120 and now=100 give "100 (-20)".
		final long delta = now - before;
		text.append(now).append(" (").append(delta >= 0 ? "+" : "-").append(Math.abs(delta)).append(")");
	}

	private static void timeToString(final StringBuilder text, final long before, final long now) {
		// The delta is taken in milliseconds before conversion, and toSeconds truncates. For
		// example, before=1500 and now=2400 give a delta of 900 ms, printed as "2s (+0s)".
		final long delta = now - before;
		// Collection times are given in milliseconds
		text
				.append(TimeUnit.MILLISECONDS.toSeconds(now))
				.append("s")
				.append(" (")
				.append(delta >= 0 ? "+" : "-")
				.append(TimeUnit.MILLISECONDS.toSeconds(Math.abs(delta)))
				.append(")");
	}

	private static void bytesToString(final StringBuilder text, final long before, final long now) {
		// Both the current value and the absolute delta are formatted with
		// MessageUtil.printDataSize, while the sign is written separately, as in the other
		// formatters.
		final long delta = now - before;
		text
				.append(MessageUtil.printDataSize(now))
				.append(" (")
				.append(delta >= 0 ? "+" : "-")
				.append(MessageUtil.printDataSize(Math.abs(delta)))
				.append(")");
	}
}
