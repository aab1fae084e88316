package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.query.monitoring.impl.EventStatistics;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.core.internal.monitoring.impl.AbstractStatistics;

/**
 * Statistics of a node in a {@link AAggregatesContinuousQueryEngine query engine}.
 *
 */
public class StreamNodeStatistics extends AbstractStatistics implements IStatistics {

    /**
     * How many times the stream has been registered since statistics have been enabled.
     */
    public static final String REGISTRATIONS_COUNT = "Registrations - Count since statistics enabled";
    /**
     * Duration in milliseconds of the latest query registration on this stream.
     */
    public static final String LATEST_TIME_OF_REGISTRATIONS = "Registrations - latest (ms)";
    /**
     * Average duration in milliseconds of a query registration on this stream.
     */
    public static final String AVG_TIME_OF_REGISTRATIONS = "Registrations - avg (ms)";
    /**
     * How many times the stream has been unregistered since statistics have been enabled.
     */
    public static final String UNREGISTRATIONS_COUNT = "Unregistrations - Count since statistics enabled";
    /**
     * Duration in milliseconds of the latest query unregistration on this stream.
     */
    public static final String LATEST_TIME_OF_UNREGISTRATIONS = "Unregistrations - latest (ms)";
    /**
     * Average duration in milliseconds of a query unregistration on this stream.
     */
    public static final String AVG_TIME_OF_UNREGISTRATIONS = "Unregistrations - avg (ms)";
    /**
     * How many time an event has been received by this stream since statistics have been enabled.
     */
    public static final String EVENTS_COUNT = "Events - Count since statistics enabled";
    /**
     * Duration in milliseconds of the latest event on this stream.
     */
    public static final String LATEST_EVENT_DURATION = "Events - latest (ms)";
    /**
     * Average duration in milliseconds of the event received by this stream.
     */
    public static final String AVG_EVENT_DURATION = "Events - avg (ms)";
    /**
     * Maximum duration in milliseconds of the event received by this stream.
     */
    public static final String MAX_EVENT_DURATION = "Events - max (ms)";

    /** Full statistics on query registrations. */
    protected EventStatistics registrationStatistics = new EventStatistics("Registration timing statistics");

    /** Full statistics on query unregistrations. */
    protected EventStatistics unregistrationStatistics =
            new EventStatistics("Unregistration timing statistics");

    /** Full statistics on triggered events. */
    protected EventStatistics eventTimingStatistics =
            new EventStatistics("Total event timing statistics");

    /**
     * Constructor.
     */
    public StreamNodeStatistics() {
        // Delegates to the named constructor so that both constructors register the same ten
        // statistics.
        this("Stream node statistics");
    }

    /**
     * Constructor.
     *
     * @param name the name of the statistics
     */
    public StreamNodeStatistics(String name) {
        super(name);

        // Each name registered here must also be matched in getType and getValue, or it falls
        // through to the superclass lookup.
        registerStandaloneStatistic(REGISTRATIONS_COUNT);
        registerStandaloneStatistic(LATEST_TIME_OF_REGISTRATIONS);
        registerStandaloneStatistic(AVG_TIME_OF_REGISTRATIONS);
        registerStandaloneStatistic(UNREGISTRATIONS_COUNT);
        registerStandaloneStatistic(LATEST_TIME_OF_UNREGISTRATIONS);
        registerStandaloneStatistic(AVG_TIME_OF_UNREGISTRATIONS);
        registerStandaloneStatistic(EVENTS_COUNT);
        registerStandaloneStatistic(LATEST_EVENT_DURATION);
        registerStandaloneStatistic(AVG_EVENT_DURATION);
        registerStandaloneStatistic(MAX_EVENT_DURATION);
    }

    @Override
    protected void enableStandaloneStatistics() {

        // All three underlying EventStatistics are toggled together, so the counts and durations
        // of registrations, unregistrations and events always start and stop at the same moment.
        this.registrationStatistics.enableAll();
        this.unregistrationStatistics.enableAll();
        this.eventTimingStatistics.enableAll();

        // The reset follows enabling, so counts read "since statistics enabled" and values from an
        // earlier enabled period are not carried over.
        reset();
    }

    @Override
    protected void disableStandaloneStatistics() {

        this.registrationStatistics.disableAll();
        this.unregistrationStatistics.disableAll();
        this.eventTimingStatistics.disableAll();

        // The reset also runs on disable, so values recorded before disabling are dropped rather
        // than kept until the next enable.
        reset();
    }

    /** Resets all the statistics.*/
    protected void reset() {
        // Each of the three statistics is reset independently; the order between them does not
        // matter.
        this.registrationStatistics.reset();
        this.unregistrationStatistics.reset();
        this.eventTimingStatistics.reset();
    }

    @Override
    protected Class<?> getType(String statisticName) {
        // Names are compared ignoring case, so a lookup with "events - avg (ms)" resolves the same
        // as the constant.
        if (statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
            return Long.class;
        }
        if (statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
            return Long.class;
        }
        if (statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
            return Long.class;
        }
        if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_REGISTRATIONS)) {
            return Long.class;
        }
        if (statisticName.equalsIgnoreCase(AVG_TIME_OF_REGISTRATIONS)) {
            return Long.class;
        }
        if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_UNREGISTRATIONS)) {
            return Long.class;
        }
        if (statisticName.equalsIgnoreCase(AVG_TIME_OF_UNREGISTRATIONS)) {
            return Long.class;
        }
        if (statisticName.equalsIgnoreCase(LATEST_EVENT_DURATION)) {
            return Long.class;
        }
        if (statisticName.equalsIgnoreCase(AVG_EVENT_DURATION)) {
            return Long.class;
        }
        if (statisticName.equalsIgnoreCase(MAX_EVENT_DURATION)) {
            return Long.class;
        }
        // Any name not listed above falls through to the superclass type lookup.
        return super.getType(statisticName);
    }

    @Override
    protected Object getValue(String statisticName) throws Exception {
        // Every listed statistic returns a primitive long that is boxed to Long, matching the type
        // declared in getType.
        if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_REGISTRATIONS)) {
            return getLatestRegistrationDuration();
        }
        if (statisticName.equalsIgnoreCase(AVG_TIME_OF_REGISTRATIONS)) {
            return getAvgRegistrationDuration();
        }
        if (statisticName.equalsIgnoreCase(LATEST_TIME_OF_UNREGISTRATIONS)) {
            return getLatestUnregistrationDuration();
        }
        if (statisticName.equalsIgnoreCase(AVG_TIME_OF_UNREGISTRATIONS)) {
            return getAvgUnregistrationDuration();
        }
        if (statisticName.equalsIgnoreCase(LATEST_EVENT_DURATION)) {
            return getLatestEventDuration();
        }
        if (statisticName.equalsIgnoreCase(AVG_EVENT_DURATION)) {
            return getAvgEventDuration();
        }
        if (statisticName.equalsIgnoreCase(MAX_EVENT_DURATION)) {
            return getMaxEventDuration();
        }
        if (statisticName.equalsIgnoreCase(REGISTRATIONS_COUNT)) {
            return getRegistrationCount();
        }
        if (statisticName.equalsIgnoreCase(UNREGISTRATIONS_COUNT)) {
            return getUnregistrationCount();
        }
        if (statisticName.equalsIgnoreCase(EVENTS_COUNT)) {
            return getEventCount();
        }
        // Any name not listed above falls through to the superclass value lookup.
        return super.getValue(statisticName);
    }

    /**
     * Method that end the registration timing starting at startTime.
     *
     * @param startTimeInNs the time in nanoseconds at which the registration started.
     */
    public void endRegistrationWithStartTime(final long startTimeInNs) {
        // The start time is in nanoseconds, while the getters without the InNs suffix report
        // milliseconds.
        this.registrationStatistics.endTimingWithStartTime((startTimeInNs));
    }

    /**
     * Method that end the unregistration timing starting at startTime.
     *
     * @param startTimeInNs the time in nanoseconds at which the unregistration started.
     */
    public void endUnregistrationWithStartTime(final long startTimeInNs) {
        this.unregistrationStatistics.endTimingWithStartTime((startTimeInNs));
    }

    /**
     * Method that end the event timing starting at startTime.
     *
     * @param startTimeInNs the time in nanoseconds at which the event started.
     */
    public void endEventTimingWithStartTime(final long startTimeInNs) {
        this.eventTimingStatistics.endTimingWithStartTime(startTimeInNs);
    }

    /**
     * Return the number of times the stream has been registered since the statistics have been
     * enabled.
     *
     * @return the registration count
     */
    public long getRegistrationCount() {
        // Registrations are counted as the number of durations recorded, so a registration only
        // counts once its timing has been ended.
        return this.registrationStatistics.getDurationCount();
    }

    /**
     * Return the duration in milliseconds of the latest query registration on this stream.
     *
     * @return the latest registration duration in milliseconds.
     */
    public long getLatestRegistrationDuration() {
        return this.registrationStatistics.getLatestDuration();
    }

    /**
     * Return the average duration in milliseconds of a query registration on this stream.
     *
     * @return the average registration duration in milliseconds.
     */
    public long getAvgRegistrationDuration() {
        return this.registrationStatistics.getAvgDuration();
    }

    /**
     * Return the number of times the stream has been unregistered since the statistics have been
     * enabled.
     *
     * @return the unregistration count
     */
    public long getUnregistrationCount() {
        return this.unregistrationStatistics.getDurationCount();
    }

    /**
     * Return the duration in milliseconds of the latest query unregistration on this stream.
     *
     * @return the latest unregistration duration in milliseconds.
     */
    public long getLatestUnregistrationDuration() {
        return this.unregistrationStatistics.getLatestDuration();
    }

    /**
     * Return the average duration in milliseconds of a query unregistration on this stream.
     *
     * @return the average unregistration duration in milliseconds.
     */
    public long getAvgUnregistrationDuration() {
        return this.unregistrationStatistics.getAvgDuration();
    }

    /**
     * Return the number of time an event has been received by this stream since the statistics have
     * been enabled.
     *
     * @return the event count
     */
    public long getEventCount() {
        // Events are counted as the number of durations recorded, so an event that never calls
        // endEventTimingWithStartTime is not counted.
        return this.eventTimingStatistics.getDurationCount();
    }

    /**
     * Return the duration in milliseconds of the latest event on this stream.
     *
     * @return the latest event duration in milliseconds.
     */
    public long getLatestEventDuration() {
        return this.eventTimingStatistics.getLatestDuration();
    }

    /**
     * Return the average duration in milliseconds of the event received by this stream.
     *
     * @return the average event duration in milliseconds.
     */
    public long getAvgEventDuration() {
        return this.eventTimingStatistics.getAvgDuration();
    }

    /**
     * Return the maximum duration in milliseconds of the event received by this stream.
     *
     * @return the maximum event duration in milliseconds.
     */
    public long getMaxEventDuration() {
        return this.eventTimingStatistics.getMaxDuration();
    }

    /**
     * Returns the latest duration of query registration in nanoseconds.
     *
     * @return the latest registration duration in nanoseconds.
     */
    public long getLatestRegistrationDurationInNs() {
        // The nanosecond variant gives finer resolution than getLatestRegistrationDuration, which
        // reports milliseconds.
        return this.registrationStatistics.getLatestDurationInNs();
    }

    /**
     * Returns the latest duration of query unregistration in nanoseconds.
     *
     * @return the latest unregistration duration in nanoseconds.
     */
    public long getLatestUnregistrationDurationInNs() {
        return this.unregistrationStatistics.getLatestDurationInNs();
    }

    /**
     * Returns the latest duration of event in nanoseconds.
     *
     * @return the latest event duration in nanoseconds.
     */
    public long getLatestEventDurationInNs() {
        return this.eventTimingStatistics.getLatestDurationInNs();
    }
}
