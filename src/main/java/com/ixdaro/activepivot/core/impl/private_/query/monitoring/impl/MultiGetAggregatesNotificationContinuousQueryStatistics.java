package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.impl.MultiSourcesQuantityMonitor;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

/**
 * Statistics of the continuous <b>notification</b> queries: impact computation, query evaluation,
 * update publication and total timings, recorded per stream that generated the updates.
 */
public class MultiGetAggregatesNotificationContinuousQueryStatistics extends ACrossedStreamContinuousQueryStatistics {

	/**
	 * The breakdown of the on-going processed events' processing time, per processing step.
	 */
	protected final Map<Object, LongAdder> eventComputeImpactsTiming = new ConcurrentHashMap<>();
	/**
	 * Each map holds per-event running sums in ns for one step, keyed by the event object until
	 * that event is finished.
	 */
	protected final Map<Object, LongAdder> eventQueryEvaluationTiming = new ConcurrentHashMap<>();
	protected final Map<Object, LongAdder> eventQueryPublicationTiming = new ConcurrentHashMap<>();
	protected final Map<Object, LongAdder> eventQueryTotalTiming = new ConcurrentHashMap<>();

	/**
	 * Null until a first publication finishes; the "latest" getters return a timing of -1 while it
	 * stays null.
	 */
	protected final AtomicReference<String> latestProcessedEventStream = new AtomicReference<>(null);
	/** The event origins for this query, with their registration count. */
	protected final TObjectIntHashMap<String> streams = new TObjectIntHashMap<>();

	/** The compute impacts timings per stream. */
	protected final MultiSourcesQuantityMonitor computeImpactsTimingMonitor = new MultiSourcesQuantityMonitor("impact computation timing");
	/** The query evaluation timings per stream. */
	protected final MultiSourcesQuantityMonitor queryEvaluationTimingMonitor = new MultiSourcesQuantityMonitor("query evaluation timing");
	/** The query update publication timings per stream. */
	protected final MultiSourcesQuantityMonitor queryUpdatePublificationTimingMonitor = new MultiSourcesQuantityMonitor("query update publication timing");
	/** The total query timings per stream. */
	protected final MultiSourcesQuantityMonitor queryTotalTimingMonitor = new MultiSourcesQuantityMonitor("query total timing");

	/** The epoch id of the latest query update publication, per origin stream. */
	protected final Map<String, Long> latestQueryUpdatePublicationEpochIdByStream = new ConcurrentHashMap<>();

	/** The epoch id of the maximum query update publication, overall origin streams. */
	protected AtomicLong maxQueryUpdatePublicationEpochId = new AtomicLong(-1L);

	/** Constructor.*/
	public MultiGetAggregatesNotificationContinuousQueryStatistics() {
		// Delegates to the named constructor with a default display name.
		this("Statistics for continuous multi query");
	}

	/**
	 * Constructor.
	 *
	 * @param name the name
	 */
	public MultiGetAggregatesNotificationContinuousQueryStatistics(final String name) {
		super(name);
	}

	@Override
	protected void reset() {
		// reset the monitors
		this.computeImpactsTimingMonitor.reset();
		// Order matters little here, but the parent reset runs last so subclass state is cleared
		// before any shared monitors.
		this.queryEvaluationTimingMonitor.reset();
		this.queryUpdatePublificationTimingMonitor.reset();
		this.queryTotalTimingMonitor.reset();

		// reset pending stats (not processed yet)
		this.eventComputeImpactsTiming.clear();
		this.eventQueryEvaluationTiming.clear();
		this.eventQueryPublicationTiming.clear();
		this.eventQueryTotalTiming.clear();

		// reset the statistics
		this.latestProcessedEventStream.set(null);

		this.latestQueryUpdatePublicationEpochIdByStream.clear();
		this.maxQueryUpdatePublicationEpochId.set(-1L);

		// reset the remaining monitors
		super.reset();
	}

	/**
	 * Callback for latest query registration.
	 *
	 * @param durationInMs the latest registration duration
	 */
	public void endRegistrationWithDuration(final long durationInMs){
		// The registration duration is in ms, unlike the per-event step timings, which are in ns.
		this.registrationTimingStatistics.recordDuration(durationInMs);
	}

	/**
	 * Callback for latest impact computation duration, initiated by an event.
	 *
	 * @param event the event to record
	 * @param durationInNs the duration in ns
	 */
	public void onComputeImpactsFinished(final Object event, final long durationInNs) {
		// Several calls for the same event add up, so an event that computes impacts in chunks
		// reports the sum.
		getOrCreateEventTiming(event, this.eventComputeImpactsTiming).add(durationInNs);
	}

	/**
	 * Returns the timing object defined for the given event.
	 *
	 * @param event the event id
	 * @param eventsTiming the collection of timing of the related step
	 * @return the LongAdder for the given event
	 */
	protected LongAdder getOrCreateEventTiming(final Object event, final Map<Object, LongAdder> eventsTiming) {
		// A plain get first avoids allocating an adder on the common path; putIfAbsent settles
		// races so that all threads share one adder per event. The cast assumes the map passed in
		// is a ConcurrentHashMap, which holds for all four event maps.
		LongAdder eventTiming = eventsTiming.get(event);
		if (eventTiming == null) {
			final LongAdder newValue = new LongAdder();
			eventTiming = ((ConcurrentHashMap<Object, LongAdder>) eventsTiming).putIfAbsent(event, newValue);
			if (eventTiming == null) {
				eventTiming = newValue;
			}
		}
		return eventTiming;
	}

	/**
	 * Callback for latest query evaluation duration, initiated by an event.
	 *
	 * @param event the event to record
	 * @param durationInNs the duration in ns
	 */
	public void onQueryEvaluationFinished(final Object event, final long durationInNs) {
		getOrCreateEventTiming(event, this.eventQueryEvaluationTiming).add(durationInNs);
	}

	/**
	 * Callback for latest event full processing.
	 *
	 * @param event the event to record
	 * @param streamKey the name of the current stream being processed
	 */
	public void onEventProcessingFinished(final Object event, final String streamKey) {
		// Removing the entries ends the event's pending state; a later call for the same event
		// finds nothing and records 0.
		final LongAdder streamComputeImpactsDuration = this.eventComputeImpactsTiming.remove(event);
		final LongAdder streamQueryEvaluationDuration = this.eventQueryEvaluationTiming.remove(event);
		// Despite their names, these flags are true when no timing was recorded, and the recorded
		// value is then 0.
		final boolean hasComputeImpactsTiming = streamComputeImpactsDuration == null;
		final boolean hasQueryEvaluationTiming = streamQueryEvaluationDuration == null;
		this.computeImpactsTimingMonitor.recordQuantity(streamKey, hasComputeImpactsTiming ? 0: streamComputeImpactsDuration.longValue());
		this.queryEvaluationTimingMonitor.recordQuantity(streamKey, hasQueryEvaluationTiming ? 0: streamQueryEvaluationDuration.longValue());

		// Compute the total compute duration
		final LongAdder streamQueryTotalDuration = new LongAdder();
		// Example: 3,000,000 ns of impacts plus 2,000,000 ns of evaluation stores 5,000,000 ns,
		// which is kept until the publication step adds its own time.
		streamQueryTotalDuration.add((hasComputeImpactsTiming ? 0: streamComputeImpactsDuration.longValue())
				+ (hasQueryEvaluationTiming ? 0: streamQueryEvaluationDuration.longValue()));

		// The partial total waits here, because the total monitor is only fed once publication
		// finishes for this event.
		this.eventQueryTotalTiming.put(event, streamQueryTotalDuration);
	}

	/**
	 * Callback for latest query update publication duration, initiated by an event.
	 *
	 * @param event the event to record
	 * @param durationInNs the duration in ns
	 */
	public void recordUpdatePublicationDuration(final Object event, final long durationInNs) {
		getOrCreateEventTiming(event, this.eventQueryPublicationTiming).add(durationInNs);
	}

	/**
	 * Callback for latest query update publication measure, for a previous event.
	 *
	 * @param event the event to record
	 * @param streamKey the name of the current stream being processed
	 * @param epochId the epoch related to the publication
	 */
	public void onUpdatePublicationFinished(final Object event, final String streamKey, final long epochId) {
		// The publication timing is read before the epoch update so that the max-epoch check can
		// compare this publication's duration.
		final LongAdder streamQueryPublicationDuration = this.eventQueryPublicationTiming.remove(event);

		updateQueryUpdatePublicationEpochId(streamKey, epochId, streamQueryPublicationDuration);

		final boolean hasPublicationTiming = streamQueryPublicationDuration == null;
		this.queryUpdatePublificationTimingMonitor.recordQuantity(streamKey, hasPublicationTiming ? 0: streamQueryPublicationDuration.longValue());

		// Compute the total compute duration
		final LongAdder streamQueryTotalDuration = this.eventQueryTotalTiming.remove(event);
		// Total is publication time plus the pending impacts and evaluation sum; a missing part
		// counts as 0.
		this.queryTotalTimingMonitor.recordQuantity(streamKey, (hasPublicationTiming ? 0: streamQueryPublicationDuration.longValue())
			+ (streamQueryTotalDuration == null ? 0L:streamQueryTotalDuration.longValue()));

		// Store that at least something has been published.
		this.latestProcessedEventStream.getAndSet(streamKey);
	}

	/**
	 * The max epoch moves only when this duration, converted from ns to ms, is larger than the current max from
	 * getMaxQueryUpdatePublicationDuration, which is in ms and is -1 when nothing is recorded.
	 */
	protected void updateQueryUpdatePublicationEpochId(final String streamKey, final long epochId,
			final LongAdder streamQueryPublicationDuration) {
		this.latestQueryUpdatePublicationEpochIdByStream.put(streamKey, epochId);
		final long publicationDuration = null == streamQueryPublicationDuration ?
				0L : streamQueryPublicationDuration.longValue();
		if(TimeUnit.NANOSECONDS.toMillis(publicationDuration) > getMaxQueryUpdatePublicationDuration().getTiming()) {
			this.maxQueryUpdatePublicationEpochId.set(epochId);
		}
	}

	public void onRegisteredOnStream(final String streamKey) {
		// This is a reference count: each registration on a stream adds 1, starting at 1.
		this.streams.adjustOrPutValue(streamKey, 1, 1);
	}

	public void onUnregisteredFromStream(final String streamKey) {
		// The stream is dropped only when the count reaches 0; only the impacts monitor source is
		// removed then, and the other monitors keep their entries for that stream.
		this.streams.adjustValue(streamKey, -1);
		if (this.streams.get(streamKey) == 0) {
			this.streams.remove(streamKey);

			this.computeImpactsTimingMonitor.removeSource(streamKey);
			this.eventQueryEvaluationTiming.remove(streamKey);
		}
	}

	@Override
	public Set<String> getStreams() {
		return this.streams.keySet();
	}

	///////////////////////////////////   DERIVED (MONITORED) STATISTICS   /////////////////////////////////

	@Override
	public long getRegistrationDuration() {
		return this.registrationTimingStatistics.getLatestDuration();
	}

	@Override
	public TimingWithIdentifier getLatestComputeImpactsDuration() {
		// The raw casts assume the indicator is a map from stream to Long ns values.
		return getLatestQueryDuration((Map) this.computeImpactsTimingMonitor.getIndicator("LATEST"));
	}

	@Override
	public long getLatestComputeImpactsDuration(final String streamKey) {
		// The value is in ms; -1 means the stream has no recorded value.
		return getLatestComputeImpactsDurationByStream().getOrDefault(streamKey, -1L);
	}

	/**
	 * Returns the duration of the latest processed event, taken from the given per-stream timings.
	 *
	 * @param queryTimingByStream the timings in ns, per stream
	 * @return the latest time in ms, or a timing of -1 if no event is known to have been processed
	 */
	protected TimingWithIdentifier getLatestQueryDuration(final Map<String, Long> queryTimingByStream) {
		// A timing of -1 with an empty identifier is the "nothing known" result.
		final TimingWithIdentifier res = new TimingWithIdentifier("", -1L);
		final String streamKey = this.latestProcessedEventStream.get();
		if (null != streamKey) {
			final Long latestQueryTiming = queryTimingByStream.get(streamKey);
			if (null != latestQueryTiming) {
				res.setIdentifier(streamKey);
				// Monitors record durations in ns.
				res.setTiming(TimeUnit.NANOSECONDS.toMillis(latestQueryTiming));
			}
		}
		return res;
	}

	@Override
	public TimingWithIdentifier getMaxComputeImpactsDuration() {
		return getMaxQueryDuration((Map) this.computeImpactsTimingMonitor.getIndicator("MAX"));
	}
	/**
	 * Returns a duration from the given per-stream maximum timings.
	 *
	 * @param queryTimingByStream the timings in ns, per stream.
	 * @return the time in ms, or a timing of -1 if no event is known to have been processed.
	 */
	protected TimingWithIdentifier getMaxQueryDuration(final Map<String, Long> queryTimingByStream) {
		final TimingWithIdentifier res = new TimingWithIdentifier("", -1L);
		// The loop keeps the largest non-negative entry and its stream.
		long max = -1L;
		for (Map.Entry<String, Long> entry : queryTimingByStream.entrySet()) {
			// Negative values are treated as "no value" and skipped.
			if (max < entry.getValue()) {
				max = entry.getValue();
				res.setIdentifier(entry.getKey());
				// Monitors record durations in ns.
				res.setTiming(TimeUnit.NANOSECONDS.toMillis(entry.getValue()));
			}
		}
		return res;
	}

	@Override
	public TimingWithIdentifier getLatestQueryEvaluationDuration() {
		return getLatestQueryDuration((Map) this.queryEvaluationTimingMonitor.getIndicator("LATEST"));
	}

	@Override
	public long getLatestQueryEvaluationDuration(final String streamKey) {
		return getLatestQueryEvaluationDurationByStream().getOrDefault(streamKey, -1L);
	}

	@Override
	public TimingWithIdentifier getMaxQueryEvaluationDuration() {
		return getMaxQueryDuration((Map) this.queryEvaluationTimingMonitor.getIndicator("MAX"));
	}

	@Override
	public TimingWithIdentifier getLatestQueryUpdatePublicationDuration() {
		return getLatestQueryDuration((Map) this.queryUpdatePublificationTimingMonitor.getIndicator("LATEST"));
	}

	@Override
	public TimingWithIdentifier getMaxQueryUpdatePublicationDuration() {
		return getMaxQueryDuration((Map) this.queryUpdatePublificationTimingMonitor.getIndicator("MAX"));
	}

	@Override
	public TimingWithIdentifier getLatestQueryTotalDuration() {
		return getLatestQueryDuration((Map) this.queryTotalTimingMonitor.getIndicator("LATEST"));
	}

	@Override
	public long getLatestQueryTotalDuration(final String streamKey) {
		return getLatestQueryTotalDurationByStream().getOrDefault(streamKey, -1L);
	}

	@Override
	public TimingWithIdentifier getMaxQueryTotalDuration() {
		return getMaxQueryDuration((Map) this.queryTotalTimingMonitor.getIndicator("MAX"));
	}

	@Override
	public long getLatestQueryUpdatePublicationEpochId() {
		// If nothing has been published, the identifier is empty and the lookup gives -1.
		final String streamKey = getLatestQueryUpdatePublicationDuration().getIdentifier();
		return getLatestQueryUpdateNotificationEpochId(streamKey);
	}

	@Override
	public long getMaxQueryUpdatePublicationEpochId() {
		return this.maxQueryUpdatePublicationEpochId.get();
	}

	public Map<String, Long> getLatestComputeImpactsDurationByStream() {
		return getDurationInMsByStreamMapping((Map) this.computeImpactsTimingMonitor.getIndicator("LATEST"));
	}

	public Map<String, Long> getLatestQueryEvaluationDurationByStream() {
		return getDurationInMsByStreamMapping((Map) this.queryEvaluationTimingMonitor.getIndicator("LATEST"));
	}

	public Map<String, Long> getLatestQueryUpdatePublicationDurationByStream() {
		return getDurationInMsByStreamMapping((Map) this.queryUpdatePublificationTimingMonitor.getIndicator("LATEST"));
	}

	public Map<String, Long> getLatestQueryTotalDurationByStream() {
		return getDurationInMsByStreamMapping((Map) this.queryTotalTimingMonitor.getIndicator("LATEST"));
	}

	public Map<String, Long> getLatestQueryUpdatePublicationEpochIdByStream() {
		// Returns the live concurrent map rather than a copy, so callers see later updates.
		return this.latestQueryUpdatePublicationEpochIdByStream;
	}

	public Map<String, Long> getAvgComputeImpactsDurationByStream() {
		return getDurationInMsByStreamMapping((Map) this.computeImpactsTimingMonitor.getIndicator("AVG"));
	}

	public Map<String, Long> getAvgQueryEvaluationDurationByStream() {
		return getDurationInMsByStreamMapping((Map) this.queryEvaluationTimingMonitor.getIndicator("AVG"));
	}

	public Map<String, Long> getAvgQueryUpdatePublicationDurationByStream() {
		return getDurationInMsByStreamMapping((Map) this.queryUpdatePublificationTimingMonitor.getIndicator("AVG"));
	}

	public Map<String, Long> getAvgQueryTotalDurationByStream() {
		return getDurationInMsByStreamMapping((Map) this.queryTotalTimingMonitor.getIndicator("AVG"));
	}

	protected Map<String, Long> getDurationInMsByStreamMapping(final Map<String, Number> durationInNsByStream) {
		// Values are truncated to whole ms; for example, 1,999,999 ns gives 1 ms.
		final Map<String, Long> res = new HashMap<>(durationInNsByStream.size());
		for (Map.Entry<String, Number> entry: durationInNsByStream.entrySet()) {
			// Monitors record durations in ns.
			res.put(entry.getKey(), TimeUnit.NANOSECONDS.toMillis(entry.getValue().longValue()));
		}
		return res;
	}

	@Override
	public long getAvgComputeImpactsDuration(String streamKey) {
		return getAvgComputeImpactsDurationByStream().getOrDefault(streamKey, -1L);
	}

	@Override
	public long getAvgQueryEvaluationDuration(String streamKey) {
		return getAvgQueryEvaluationDurationByStream().getOrDefault(streamKey, -1L);
	}

	@Override
	public long getLatestQueryUpdateNotificationDuration(String streamKey) {
		return getLatestQueryUpdatePublicationDurationByStream().getOrDefault(streamKey, -1L);
	}

	@Override
	public long getAvgQueryUpdateNotificationDuration(String streamKey) {
		return getAvgQueryUpdatePublicationDurationByStream().getOrDefault(streamKey, -1L);
	}

	@Override
	public long getAvgQueryTotalDuration(String streamKey) {
		return getAvgQueryTotalDurationByStream().getOrDefault(streamKey, -1L);
	}

	@Override
	public long getLatestQueryUpdateNotificationEpochId(String streamKey) {
		return getLatestQueryUpdatePublicationEpochIdByStream().getOrDefault(streamKey, -1L);
	}
}
