package com.ixdaro.tech.observability.internal.apm;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import io.opentelemetry.api.trace.Span;

import java.util.ArrayList;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.event.KeyValuePair;
import org.slf4j.event.Level;
import org.slf4j.spi.LoggingEventBuilder;

/**
 * Encapsulates the common monitoring logic.
 *
 */
public abstract class AActionMonitor {

    /** "Application Performance Monitoring" java MBean type. */
    public static final String MONITORING_TYPE = "Monitoring";

    /** "Application Performance Monitoring" java MBean node path. */
    public static final String MONITORING_NODE = "type=" + MONITORING_TYPE;

    /** OS dependent line separator. */
    public static final String LINE_SEPARATOR = System.lineSeparator();

    /** One millisecond = this number of nanoseconds. */
    public static final long ONE_MILLISEC_INTO_NANOSEC = 1000000L;

    /** Initial size of the {@link StringBuilder} built to hold the report of a monitored action. */
    private static final int DEFAULT_STRING_BUILDER_SIZE = 1000;

    /** Status of an action not started yet. */
    private static final String STATUS_NOT_STARTED = "not started";

    /** Status of an action started but not completed yet. */
    private static final String STATUS_IN_PROGRESS = "in progress";

    /** Status of an action completed without any exception. */
    private static final String STATUS_COMPLETED_OK = "completed OK";

    /** Status format of an action completed with an exception. */
    private static final String STATUS_COMPLETED_KO_FORMAT = "completed KO [(%s) %s]";

    /**
     * Values separator in report. E.g. <code>start=12, completion=13, status=success</code>
     */
    protected static final String VALUES_SEP = ", ";

    /**
     * Values separator in header. E.g. <code>12|13|success</code>
     */
    protected static final String HEADER_VALUES_SEP = "|";

    /**
     * Separator between a context key and a context value in report. E.g.
     * <code>start=12</code>
     */
    protected static final String CONTEXT_VALUE_KEY_VAL_SEP = "=";

    /**
     * Indicator of the beginning of a square bracketed value like "[&lt;details of value&gt;]"
     */
    protected static final String START_SQUARE_BRACKET = "[";

    /**
     * Indicator of the end of a square bracketed value like "[&lt;details of value&gt;]"
     */
    protected static final String END_SQUARE_BRACKET = "]";

    /** The format of the {@link ObjectName} of service monitoring mBeans. */
    public static final String SERVICE_OBJECT_NAME_FORMAT = "com.ixdaro:node1=%s," + MONITORING_NODE;

    /** Flag indicating if the action need to report memory management infos in report. */
    protected final boolean reportMemoryStats;

    /** Flag indicating if the action need to report additional details in report. */
    protected final boolean reportDetails;

    /** The fields used to log information on action start. */
    protected final List<KeyValuePair> startLogFields =
            new ArrayList<>();

    /** The fields used to log information on action stop. */
    protected final List<KeyValuePair> stopLogFields =
            new ArrayList<>();

    /** Set when the action ends with an exception. */
    protected Throwable exception = null;

    /** Flag indicating that this object has been started, i.e. the action is in progress. */
    protected boolean actionStarted = false;

    /** Flag indicating that the action has been completed, may it be with or without exceptions. */
    protected boolean actionCompleted = false;

    /** The start time, set when started. */
    private long startTime = -1L;

    /** The completion time, set when started and completed. */
    private long completionTime = -1L;

    /** The memory management infos at action start. */
    private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStartStats = null;

    /** The memory management infos at action completion. */
    private MemoryMonitoringUtils.MemoryManagementStats memoryManagementStopStats = null;

    /**
     * Returns a tag describing the start status of the monitored operation. This will be used as
     * prefix when generating a report of the operation's start status, and as event type of the
     * start log.
     *
     * @return the tag
     * @see #getStopTag()
     */
    public abstract String getStartTag();

    /**
     * Returns a tag describing the completion status of the monitored operation. This will be used
     * as prefix when generating a report of the operation's completion status, and as event type of
     * the stop log.
     *
     * @return the tag
     * @see #getStartTag()
     */
    public abstract String getStopTag();

    /**
     * Constructor.
     */
    protected AActionMonitor() {
        // Memory statistics and extra details are both off by default.
        this(false, false);
    }

    /**
     * Constructor.
     *
     * @param reportMemoryStats flag indicating whether the action need to report memory
     * management infos in report or not
     * @param reportDetails flag indicating if the action need to report additional details in report
     * or not
     */
    protected AActionMonitor(final boolean reportMemoryStats, final boolean reportDetails) {
        // The tags come from the abstract getters, so subclasses must be able to return them
        // before their own fields are initialized.
        this.reportMemoryStats = reportMemoryStats;
        this.reportDetails = reportDetails;

        // By default the event type field is set with the start tag on start, and stop tag on stop
        this.startLogFields.add(new KeyValuePair(
                LoggingConstants.KEY_EVENT_TYPE,
                this.getStartTag()
        ));
        // Each list starts with an event-type entry. Markers added later are appended after it.
        this.stopLogFields.add(new KeyValuePair(
                LoggingConstants.KEY_EVENT_TYPE,
                this.getStopTag()
        ));
    }

    /**
     * Starts the monitored action.
     *
     * @return the report associated to the action start.
     */
    public String start() {
        // A second start() returns a fixed message and leaves the start time and statistics
        // untouched.
        if (this.actionStarted) {
            // Actions cannot be re-started
            return "Action already started a while ago!";
        }

        // The flag is set before generateReport runs, so the start report shows the "in progress"
        // status.
        this.actionStarted = true;

        // Build default report
        final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);

        reportBuilder.append(START_SQUARE_BRACKET)
                .append(this.getStartTag())
                .append(END_SQUARE_BRACKET)
                .append(" ");

        // The memory snapshot is taken before the start time is recorded, so its cost is not
        // counted in the completion time.
        if (this.reportMemoryStats) {
            // Start stats of the memory management
            this.memoryManagementStartStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
        }

        // Building the report adds a query_status marker to the start log fields.
        this.generateReport(reportBuilder);

        final String report = reportBuilder.toString();

        // Stores start time
        this.startTime = System.nanoTime();

        return report;
    }

    /**
     * Starts the monitored action and immediately log the corresponding report in INFO level.
     *
     * @param logger The logger to use
     */
    public void startAndLog(final Logger logger) {
        final String report = this.start();
        this.log(logger, Level.INFO, this.startLogFields, report);
    }

    /**
     * Stops the monitored action.
     *
     * @return the report associated to the action stop.
     */
    public String stop() {
        // A second stop() returns a fixed message and keeps the first completion time.
        if (this.actionCompleted) {
            // Actions can not be stopped twice
            return "Action already completed a while ago!";
        }

        // The end time is read before the memory snapshot, so the snapshot is not included in the
        // measured duration.
        final long endTime = System.nanoTime();

        if (this.reportMemoryStats) {
            // Stop stats of the memory management
            this.memoryManagementStopStats = MemoryMonitoringUtils.snapshotMemoryManagementInfo();
        }

        this.actionCompleted = true;
        // Integer division truncates. For example, 2,999,999 ns gives 2 ms.
        this.completionTime = (endTime - this.startTime) / ONE_MILLISEC_INTO_NANOSEC;

        // Build default report
        final StringBuilder reportBuilder = new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);

        reportBuilder.append(START_SQUARE_BRACKET)
                .append(this.getStopTag())
                .append(END_SQUARE_BRACKET)
                .append(" ");

        // Building the report adds status and completion-time markers to the stop log fields.
        this.generateReport(reportBuilder);

        return reportBuilder.toString();
    }

    /**
     * Stops the monitored action and immediately logs the corresponding report in INFO level.
     *
     * @param logger The logger to use
     */
    public void stopAndLog(final Logger logger) {
        final String report = this.stop();
        this.log(logger, Level.INFO, this.stopLogFields, report);
    }

    private void log(Logger logger, Level level, List<KeyValuePair> fields, String report) {
        // Returns before the MDC propagation and key-value building when the level is disabled.
        if (!logger.isEnabledForLevel(level)) {
            return;
        }
        // The span context stays in the MDC only for the duration of the log call, and
        // try-with-resources closes the propagator afterwards.
        try (final SpanContextMdcPropagator propagator = new SpanContextMdcPropagator(Span.current().getSpanContext())) {
            LoggingEventBuilder builder = logger.atLevel(level);
            for (KeyValuePair field : fields) {
                builder = builder.addKeyValue(field.key, field.value);
            }
            builder.log(report);
        }
    }

    /**
     * Generates the action report.
     *
     * @param reportBuilder the target report builder
     */
    public void generateReport(final StringBuilder reportBuilder) {
        // Default fields
        reportBuilder.append("Action: ");
        this.buildActionDesc(reportBuilder);

        // Three states decide which status, time and result texts are shown: not started, in
        // progress, and completed.
        if (!this.actionStarted) {
            reportBuilder.append(VALUES_SEP)
                    .append("Status: ")
                    .append(STATUS_NOT_STARTED);

            reportBuilder.append(VALUES_SEP)
                    .append("CompletionTime: n/a");

            reportBuilder.append(VALUES_SEP)
                    .append("Result: n/a");

        } else {
            // An action already started doesn't mean it is completed
            if (!this.actionCompleted) {
                reportBuilder.append(VALUES_SEP)
                        .append("Status: ")
                        .append(STATUS_IN_PROGRESS);

                reportBuilder.append(VALUES_SEP)
                        .append("CompletionTime: n/a");

                reportBuilder.append(VALUES_SEP)
                        .append("Result: n/a");

                // Result end of action log
                this.addStartMarker(LoggingConstants.KEY_QUERY_STATUS, STATUS_IN_PROGRESS);

            } else {
                // The completion status depends on whether an exception was set
                if (this.exception == null) {
                    reportBuilder.append(VALUES_SEP)
                            .append("Status: ")
                            .append(STATUS_COMPLETED_OK);

                    // Result end of action log
                    this.addStopMarker(LoggingConstants.KEY_QUERY_STATUS, STATUS_COMPLETED_OK);
                } else {
                    // A cause chain is reported up to its root cause. Otherwise only the
                    // exception's own message is shown.
                    final String status = String.format(
                            STATUS_COMPLETED_KO_FORMAT,
                            this.exception.getClass().getSimpleName(),
                            this.exception.getCause() == null ?
                                    this.exception.getMessage() :
                                    LoggingUtils.getMessageWithRootCauseDetail(this.exception)
                    );
                    reportBuilder.append(VALUES_SEP)
                            .append("Status: ")
                            .append(status);

                    // Result end of action log
                    this.addStopMarker(LoggingConstants.KEY_QUERY_STATUS, status);
                }

                reportBuilder.append(VALUES_SEP)
                        .append("CompletionTime: ");
                // The same millisecond value is shown adaptively in the report and logged raw as a
                // marker.
                LoggingUtils.buildAdaptiveTimeDesc(reportBuilder, this.completionTime);
                // Result end of action log
                this.addStopMarker(LoggingConstants.KEY_QUERY_COMPLETION_TIME, this.completionTime);

                reportBuilder.append(VALUES_SEP)
                        .append("Result: ");
                this.buildResultDesc(reportBuilder);
            }
        }
        // The separator is always appended, so the memory information is placed at the end of the
        // report.
        reportBuilder.append(VALUES_SEP);

        // Memory management stats
        MemoryMonitoringUtils.appendMemoryManagementInfo(
                reportBuilder, this.memoryManagementStartStats, this.memoryManagementStopStats
        );
    }

    @Override
    public String toString() {
        final StringBuilder reportBuilder =
                new StringBuilder(DEFAULT_STRING_BUILDER_SIZE);

        // Unlike start() and stop(), there is no tag prefix here, but the report may still add
        // markers.
        this.generateReport(reportBuilder);

        return reportBuilder.toString();
    }

    /**
     * Sets the exception which caused the completion of the monitored operation.
     *
     * @param exception The exception which caused the completion of the monitored operation.
     */
    public void setException(final Throwable exception) {
        // Only changes the reported status if it is set before stop() or before the report is
        // generated.
        this.exception = exception;
    }

    /**
     * Generates a description for the action.
     *
     * @param bldr the builder used to generate the description
     */
    public void buildActionDesc(final StringBuilder bldr) {
        bldr.append("n/a");
    }

    /**
     * Generates a description for the result.
     *
     * @param bldr the builder used to generate the description
     */
    public void buildResultDesc(final StringBuilder bldr) {
        bldr.append("n/a");
    }

    /**
     * Register a contextual marker to log on the start event.
     *
     * @param markerName the marker name
     * @param value the marker value, must implement {@link Object#toString()} otherwise the
     *         identifier returned by {@link Object#toString()} will be logged
     */
    public void addStartMarker(final String markerName, final Object value) {
        // The list allows duplicate keys, so adding the same key twice logs it twice.
        this.startLogFields.add(new KeyValuePair(markerName, value));
    }

    /**
     * Register a contextual marker to log on the stop event.
     *
     * @param markerName the marker name
     * @param value the marker value, must implement {@link Object#toString()} otherwise the
     *         identifier returned by {@link Object#toString()} will be logged
     */
    public void addStopMarker(final String markerName, final Object value) {
        this.stopLogFields.add(new KeyValuePair(markerName, value));
    }

    /**
     * Register a contextual marker to log on both the start and stop event.
     *
     * @param markerName the marker name
     * @param value the marker value, must implement {@link Object#toString()} otherwise the
     *         identifier returned by {@link Object#toString()} will be logged
     */
    public void addGeneralMarker(final String markerName, final Object value) {
        // Adds the marker to the start list and to the stop list.
        this.addStartMarker(markerName, value);
        this.addStopMarker(markerName, value);
    }

    /**
     * Returns true if the action has been started, false if not.
     *
     * @return true if the action has been started, false if not
     */
    public boolean isActionStarted() {
        return this.actionStarted;
    }

    /**
     * Returns true if the action has been completed, false if not.
     *
     * @return true if the action has been completed, false if not
     */
    public boolean isActionCompleted() {
        return this.actionCompleted;
    }

    /**
     * Returns true if an exception has been raised during the action, false if not.
     *
     * @return true if an exception has been raised during the action, false if not
     */
    public boolean isActionWithException() {
        // Reflects only setException, not whether the action actually threw.
        return this.exception != null;
    }

    /**
     * Returns the action completion time in milliseconds.
     *
     * @return the action completion time in milliseconds, or -1 if the action is not completed
     */
    public long getCompletionTime() {
        // Stays -1 until stop() runs.
        return this.completionTime;
    }

    /**
     * Creates an {@link ObjectName} for service monitoring with the service name as path.
     *
     * @param sourceServiceName name of the service, preferably the name of the service's mBean.
     * @return the {@link ObjectName}.
     */
    public static ObjectName createServiceObjectName(final String sourceServiceName) {
        try {
            // The service name is inserted as-is, so characters that are not legal in an
            // ObjectName value make this throw.
            return new ObjectName(String.format(SERVICE_OBJECT_NAME_FORMAT, sourceServiceName));
        } catch (final MalformedObjectNameException e) {
            // This exception is thrown iff name parameters do not comply with object name pattern ([domain]:[node]=[path])
            throw new IxdaRoRuntimeException(e);
        }
    }
}
