package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.activepivot.core.intf.internal.query.IMultiGetAggregatesNotificationQuery;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesContinuousQueryEngine;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.log.QueryTimingCollector;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.impl.SimpleCallOperationInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Monitor for multi continuous query.
 *
 */
public class MultiGetAggregatesNotificationContinuousQueryMonitor extends AContinuousQueryMonitor {

    /** The real query. */
    protected final IMultiGetAggregatesNotificationContinuousQuery multiQuery;
    /** Statistics. */
    protected final MultiGetAggregatesNotificationContinuousQueryStatistics statistics;
    /** Cache for the query info. */
    protected String queryInfo;

    /** The MDX as a single line. */
    protected final String oneLineMdx;

    /** A snapshot of the context values at the creation of the query as a String array. */
    protected final String[] contextValuesString;

    /** Supported operations list. */
    protected static final List<IOperationInfo> availableOperations;

    static {
        final List<IOperationInfo> _availableOperations = new ArrayList<>();
        _availableOperations.add(
                new SimpleCallOperationInfo(
                        "getMdx",
                        "The continuous mdx query",
                        String.class));
        _availableOperations.add(
                new SimpleCallOperationInfo(
                        "report",
                        "Report all statistics of the continuous mdx query",
                        String.class));
        availableOperations = Collections.unmodifiableList(_availableOperations);
    }

    /**
     * Constructor.
     *
     * @param multiQuery The actual query.
     * @param queryEngine Underlying query engine.
     */
    public MultiGetAggregatesNotificationContinuousQueryMonitor(
            final IMultiGetAggregatesNotificationContinuousQuery multiQuery,
            final IAggregatesContinuousQueryEngine queryEngine) {
        this.multiQuery = multiQuery;
        // As with handler monitors, statistics are enabled at creation only if the query engine's
        // statistics already are.
        this.statistics =
                new MultiGetAggregatesNotificationContinuousQueryStatistics("Statistics for continuous query " + multiQuery.getName());
        if (queryEngine.getStatistics().isEnabled()) {
            this.statistics.enableAll();
        }
        // String.valueOf turns a null MDX into the text "null" instead of failing. Platform line
        // separators are replaced so the query fits on one log line; other line endings are kept.
        this.oneLineMdx =
                String.valueOf(multiQuery.getUnderlyingQuery().getMdx())
                        .replace(System.lineSeparator(), " ");
        // The context values are converted once here, so later context changes do not alter what
        // this monitor reports.
        this.contextValuesString =
                ContextUtils.contextValuesToStrings(
                        multiQuery.getContextSnapshot().getContextValues());
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return Arrays.asList(
                new Property("Mdx"),
                new Property("Context values", "contextValues"),
                new Property("Continuous GAQ originated from this query", "GAQs"));
    }

    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return availableOperations;
    }

    /**
     * Provide the {@link MultiGetAggregatesNotificationContinuousQueryStatistics statistics monitor}
     * of the query.
     *
     * @return the statistics monitor.
     */
    @Override
    public MultiGetAggregatesNotificationContinuousQueryStatistics getStatistics() {
        return this.statistics;
    }

    /**
     * @return The children of this node: none since it is a leaf.
     */
    @Override
    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        return Collections.emptyMap();
    }

    @Override
    public String getMdx() {
        return this.multiQuery.getUnderlyingQuery().getMdx();
    }

    @Override
    public String[] getContextValues() {
        return this.contextValuesString;
    }

    /**
     * @return The names of the continuous GAQs originated from this query.
     */
    public String[] getGAQs() {
        final List<IGetAggregatesContinuousQuery> group =
                this.multiQuery.getUnderlyingQuery().getChildrenGAQs();
        // The array is sized from the list and filled in its iteration order.
        final String[] res = new String[group.size()];
        int i = 0;
        for (final IGetAggregatesContinuousQuery query : group) {
            res[i++] = query.getName();
        }
        return res;
    }

    /**
     * Records the time spent to compute the impacts of an event.
     *
     * @param event Object representing the (un)registration, the first evaluation, etc.
     * @param duration The time of the computation.
     * @see MultiGetAggregatesNotificationContinuousQueryStatistics#onComputeImpactsFinished(Object, long)
     */
    public void onComputeImpactsFinished(final Object event, long duration) {
        this.statistics.onComputeImpactsFinished(event, duration);
    }

    /**
     * Records the time spent to evaluate queries after an event affected records.
     *
     * @param event Object representing the (un)registration, the first evaluation, etc.
     * @param duration The time of the evaluation.
     * @see MultiGetAggregatesNotificationContinuousQueryStatistics#onQueryEvaluationFinished(Object,
     *     long)
     */
    public void onQueryEvaluationFinished(final Object event, long duration) {
        this.statistics.onQueryEvaluationFinished(event, duration);
    }

    /**
     * Performs all of the work required at the end of processing an event on a stream.
     *
     * @param event Object representing the (un)registration, the first evaluation, etc.
     * @param streamKey Key of the stream whose processing completed
     */
    public void onEventProcessingFinished(final Object event, final String streamKey) {
        this.statistics.onEventProcessingFinished(event, streamKey);
    }

    /**
     * Records the duration of the publication of an underlying continuous query's results.
     *
     * @param event Object representing the event causing the publication.
     * @param duration The time of the publication.
     */
    public void onChildUpdatePublicationFinished(
            final Object event,
            final long duration) {
        this.statistics.recordUpdatePublicationDuration(event, duration);
    }

    /**
     * Records the publication for the stream and epoch, then forwards the timings to the query
     * timing collector only when collection is enabled.
     */
    public void onUpdatePublicationFinished(
            final Object event,
            final String streamKey,
            final long epochId) {
        this.statistics.onUpdatePublicationFinished(event, streamKey, epochId);
        // Checking first avoids building the timing record when collection is off.
        if (QueryTimingCollector.isQueryTimingCollectingEnabled()) {
            logContinuousQueryTiming(epochId);
        }
    }

    /**
     * Collects the latest timings of this query.
     *
     * @param epochId id of the triggering epoch
     */
    protected void logContinuousQueryTiming(final long epochId) {
        QueryTimingCollector.collectTiming(
                QueryTimingCollector.QueryCategory.PIVOT_CONTINUOUS,
                () -> {
                    final long computeImpactsDuration =
                            this.statistics.getLatestComputeImpactsDuration().getTiming();
                    final long computeUpdatesDuration =
                            this.statistics.getLatestQueryEvaluationDuration().getTiming();
                    final long notifyUpdatesDuration =
                            this.statistics.getLatestQueryUpdatePublicationDuration().getTiming();

                    final ContinuousMdxTiming queryTime = new ContinuousMdxTiming();
                    queryTime.setComputeImpactTiming(computeImpactsDuration);
                    queryTime.setComputeUpdatesTiming(computeUpdatesDuration);
                    queryTime.setNotifyUpdatesTiming(notifyUpdatesDuration);
                    queryTime.setQueryId(this.multiQuery.getName());
                    queryTime.setMdx(this.oneLineMdx);
                    queryTime.setContextValues(getContextValues());
                    queryTime.setEpochId(epochId);
                    return queryTime;
                });
    }

    public void onRegisteredOnStream(final String streamKey) {
        this.statistics.onRegisteredOnStream(streamKey);
    }

    public void onUnregisteredFromStream(final String streamKey) {
        this.statistics.onUnregisteredFromStream(streamKey);
    }

    @Override
    public boolean hasRegisteredOnStream(String stream) {
        // Registration is tracked by the statistics object's stream set, so this answers from the
        // same data reported below.
        return this.statistics.getStreams().contains(stream);
    }

    /**
     * @return The underlying {@link IMultiGetAggregatesNotificationContinuousQuery}.
     */
    public IMultiGetAggregatesNotificationContinuousQuery getMultiQuery() {
        return this.multiQuery;
    }

    /**
     * Creates a String containing the statistics currently stored in the underlying
     * {@link MultiGetAggregatesNotificationContinuousQueryStatistics statistics object}.
     *
     * @return a {@link String} containing all the statistics this monitor was taking care of.
     * @see MultiGetAggregatesNotificationContinuousQueryStatistics
     */
    public String report() {
        final StringBuilder sb = new StringBuilder();

        final String SB_SEPARATOR = "-----------------------------------------------\n";

        sb.append(String.format("%s: %s\n", "Query name", this.multiQuery.getName()))
                .append("\n")
                .append(String.format("%s: %s\n", "Mdx", getMdx()))
                .append(String.format("%s: %s\n", "Registered on streams", this.statistics.getStreams()))
                .append(SB_SEPARATOR)
                .append("LATEST:\n")
                .append(
                        String.format(
                                "%s: %s\n",
                                "Compute impacts - latest (ms)",
                                this.statistics.getLatestComputeImpactsDuration()))
                .append(
                        String.format(
                                "%s: %s\n",
                                "Evaluation - latest (ms)",
                                this.statistics.getLatestQueryEvaluationDuration()))
                .append(
                        String.format(
                                "%s: %s\n",
                                "Publication - latest (ms)",
                                this.statistics.getLatestQueryUpdatePublicationDuration()))
                .append(
                        String.format(
                                "%s: %s\n",
                                "Epoch ID - latest",
                                this.statistics.getLatestQueryUpdatePublicationEpochId()))
                .append(
                        String.format(
                                "%s: %s\n",
                                "Total - latest (ms)",
                                this.statistics.getLatestQueryTotalDuration()))
                .append(SB_SEPARATOR)
                .append("MAX:\n")
                .append(
                        String.format(
                                "%s: %s\n",
                                "Compute impacts - max (ms)",
                                this.statistics.getMaxComputeImpactsDuration()))
                .append(
                        String.format(
                                "%s: %s\n",
                                "Evaluation - max (ms)",
                                this.statistics.getMaxQueryEvaluationDuration()))
                .append(
                        String.format(
                                "%s: %s\n",
                                "Publication - max (ms)",
                                this.statistics.getMaxQueryUpdatePublicationDuration()))
                .append(
                        String.format(
                                "%s: %s\n",
                                "Epoch ID - max",
                                this.statistics.getMaxQueryUpdatePublicationEpochId()))
                .append(
                        String.format(
                                "%s: %s\n",
                                "Total - max (ms)",
                                this.statistics.getMaxQueryTotalDuration()))
                .append(SB_SEPARATOR)
                .append("TIMING PER STREAMS:\n")
                .append("Latest query event processing time by stream").append("\n")
                .append(ContinuousQueryMonitoringUtil.makeTimingByStreamString(this.statistics.getLatestQueryTotalDurationByStream()))
                .append("Avg query event processing time by stream")
                .append("\n")
                .append(ContinuousQueryMonitoringUtil.makeTimingByStreamString(this.statistics.getAvgQueryTotalDurationByStream()));

        return sb.toString();
    }

    /**
     * Appends the latest statistics of this query to the given builder, if the query is registered
     * on the given stream.
     *
     * @param sb The builder to append to.
     * @param streamKey Key of the stream.
     */
    public void reportLastEventStatistics(final StringBuilder sb, final String streamKey) {
        // Queries not registered on the stream add nothing to the builder.
        if (this.statistics.getStreams().contains(streamKey)) {
            sb.append(String.format("%s: %s\n", "Query name", this.multiQuery.getName()))
                    .append(String.format("%s: %s\n", "Mdx", getMdx()))
                    .append(String.format("%s: %s\n", "Registered on streams", this.statistics.getStreams()))
                    .append(
                            String.format(
                                    "%s: %s\n",
                                    "Compute impacts - latest (ms)",
                                    this.statistics.getLatestComputeImpactsDuration()))
                    .append(
                            String.format(
                                    "%s: %s\n",
                                    "Evaluation - latest (ms)",
                                    this.statistics.getLatestQueryEvaluationDuration()))
                    .append(
                            String.format(
                                    "%s: %s\n",
                                    "Publication - latest (ms)",
                                    this.statistics.getLatestQueryUpdatePublicationDuration()))
                    .append(
                            String.format(
                                    "%s: %s\n",
                                    "Epoch ID - latest",
                                    this.statistics.getLatestQueryUpdatePublicationEpochId()))
                    .append(
                            String.format(
                                    "%s: %s\n",
                                    "Total - latest (ms)",
                                    this.statistics.getLatestQueryTotalDuration()));
        }
    }

    @Override
    public String getQueryInfo() {
        // The info is built lazily and cached; the field is not synchronized, so concurrent first
        // calls may each build it, with identical results.
        String info = this.queryInfo;
        if (info == null) {
            info = buildQueryInfo();
            this.queryInfo = info;
        }
        return info;
    }

    /**
     * @return String containing the information regarding the query
     */
    protected String buildQueryInfo() {
        final StringBuilder sb = new StringBuilder();

        final IMultiGetAggregatesNotificationQuery underlyingQuery = multiQuery.getUnderlyingQuery();
        sb.append(multiQuery.getName())
            .append(":\n")
            .append(ContinuousQueryMonitoringUtil.indent(2))
            .append(underlyingQuery.getMdx())
            .append("\n")
            .append(ContinuousQueryMonitoringUtil.indent(2)).append("Underlying GAQs: ");

        // Puts a comma separator between names only, so no separator leads or trails; with no GAQs
        // the line is left empty after its label.
        boolean first = true;
        for (final IGetAggregatesContinuousQuery gaq : underlyingQuery.getChildrenGAQs()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(gaq.getName());
        }
        sb.append("\n");

        return sb.toString();
    }
}
