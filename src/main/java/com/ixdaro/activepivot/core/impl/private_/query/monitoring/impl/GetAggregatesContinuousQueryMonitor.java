package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IGetAggregatesContinuousQuery;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.log.QueryTimingCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementation of a monitor for a {@link ContinuousQueryNode}.
 *
 */
public class GetAggregatesContinuousQueryMonitor extends AContinuousGAQMonitor {

    /** Associated {@link ContextGroupMonitor}. */
    protected final ContextGroupMonitor contextGroup;

    /** Reference to the parent {@link MultiGetAggregatesNotificationContinuousQueryMonitor}. */
    protected MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor;

    /** Associated {@link GetAggregatesContinuousQueryStatistics}. */
    protected final GetAggregatesContinuousQueryStatistics statistics;

    /** Boolean indicating if the query is the child of a multi query. */
    protected boolean hasMultiQuery;

    /**
     * Constructor.
     *
     * @param query           Underlying {@link IGetAggregatesContinuousQuery}
     * @param contextGroup {@link ContextGroupMonitor} associated to the context to which the monitored query is bound
     */
    public GetAggregatesContinuousQueryMonitor(IGetAggregatesContinuousQuery query, ContextGroupMonitor contextGroup) {
        super(query);
        this.contextGroup = contextGroup;
        // A query starts with no parent multi query; setMultiQuery attaches one later.
        this.hasMultiQuery = false;

        // statistics
        this.statistics = new GetAggregatesContinuousQueryStatistics("Statistics for continuous query " + query.getName());

        // A query created while its context group's statistics are enabled starts enabled,
        // matching the rest of that group.
        if (this.contextGroup.getStatistics().isEnabled()) {
            statistics.enableAll();
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<IProperty> getAvailableAttributes() {
        List<IProperty> props = new ArrayList<>(super.getAvailableAttributes());
        props.add(new Property("Streams"));
        return props;
    }

    /**
     * Gives the keys of the streams the query is registered on.
     *
     * @return the stream keys
     */
    public String[] getStreams() {
        return this.statistics.getStreams().toArray(new String[0]);
    }

    /** {@inheritDoc} */
    @Override
    public String getMultiQuery() {
        if (!this.hasMultiQuery) {
            return "No parent continuous mdx query";
        } else {
            // multiQueryMonitor is non-null whenever hasMultiQuery is true, since setMultiQuery
            // sets both together.
            return this.multiQueryMonitor.getMultiQuery().getName();
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getMdx() {
        if (!this.hasMultiQuery) {
            return "No Mdx";
        } else {
            return this.multiQueryMonitor.getMdx();
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getContextGroup() {
        return "Context-" + contextGroup.getContextGroupId();
    }

    /** {@inheritDoc} */
    @Override
    public String[] getContextValues() {
        return this.contextGroup.getContextValues();
    }

    /** {@inheritDoc} */
    @Override
    public GetAggregatesContinuousQueryStatistics getStatistics() {
        return this.statistics;
    }

    /**
     * Callback on registration finished at the query node level.
     *
     * @param stream Key of the associated stream
     */
    public void onRegistrationFinished(String stream) {
        this.statistics.onRegistrationFinished(stream);
    }

    /**
     * Callback on compute impacts finished at the query node level.
     *
     * @param stream Key of the associated stream
     * @param event Just consumed event
     * @param duration Duration of the compute impacts task
     */
    public void onComputeImpactsFinished(String stream, Object event, long duration) {
        this.statistics.onComputeImpactsFinished(stream);

        // Timings are forwarded to the parent multi query only when one is attached; a standalone
        // query keeps them locally.
        if (this.hasMultiQuery) {
            this.multiQueryMonitor.onComputeImpactsFinished(event, duration);
        }
    }

    /**
     * Callback on query evaluation finished at the query node level.
     *
     * @param stream Key of the associated stream
     * @param event Just consumed event
     * @param duration Duration of the query evaluation task
     */
    public void onQueryEvaluationFinished(String stream, Object event, long duration) {
        this.statistics.onQueryEvaluationFinished(stream);

        if (this.hasMultiQuery) {
            this.multiQueryMonitor.onQueryEvaluationFinished(event, duration);
        }
    }

    /**
     * Callback on update publication finished at the query node level.
     *
     * @param stream Key of the associated stream
     * @param event Just consumed event
     * @param duration Duration of the update publication task
     * @param updateId ID of the update published
     */
    public void onUpdatePublicationFinished(String stream, Object event, long duration, long updateId) {
        this.statistics.onUpdatePublicationFinished(stream, updateId);

        if (this.hasMultiQuery) {
            this.multiQueryMonitor.onChildUpdatePublicationFinished(event, duration);
        }

        // The timing record is built only when collection is enabled, sparing the per-publication
        // cost otherwise.
        if (QueryTimingCollector.isQueryTimingCollectingEnabled()) {
            // Log the current timing to collect
            logContinuousQueryTiming(updateId);
        }
    }

    /**
     * Logs the current timing of the query.
     *
     * @param epochId Last epoch id
     */
    protected void logContinuousQueryTiming(long epochId) {
        // The supplier runs inside the collector and reads the latest statistics at that moment,
        // so it reflects the publication just recorded above.
        QueryTimingCollector.collectTiming(QueryTimingCollector.QueryCategory.PIVOT_CONTINUOUS, () -> {
            long computeImpactsDuration = this.statistics.getLatestComputeImpactsDuration().getTiming();
            long computeUpdatesDuration = this.statistics.getLatestQueryEvaluationDuration().getTiming();
            long notifyUpdatesDuration = this.statistics.getLatestQueryUpdatePublicationDuration().getTiming();

            ContinuousGaqTiming queryTime = new ContinuousGaqTiming();
            queryTime.setComputeImpactTiming(computeImpactsDuration);
            queryTime.setComputeUpdatesTiming(computeUpdatesDuration);
            queryTime.setNotifyUpdatesTiming(notifyUpdatesDuration);
            queryTime.setQueryId(this.continuousQuery.getName());
            queryTime.setContextValues(this.getContextValues());
            queryTime.setPivot(this.continuousQuery.getPivotId());
            queryTime.setLocations(this.continuousQuery.getUnderlyingQuery()
                    .getLocations()
                    .stream()
                    .map(InternalLocationUtil::locationToString)
                    .collect(Collectors.toList()));

            queryTime.setMeasures(this.continuousQuery.getUnderlyingQuery().getMeasureSelections());
            Collection<IMeasureMemberDescription> additionalMeasures = this.continuousQuery.getUnderlyingQuery().getAdditionalMeasures();
            // Additional measures are optional and may be null; the field is then left unset
            // rather than set to an empty list.
            if (additionalMeasures != null) {
                queryTime.setAdditionalMeasures(additionalMeasures
                        .stream()
                        .map(IMeasureMemberDescription::getName)
                        .collect(Collectors.toList()));
            }

            // The MDX text is attached only for queries under a multi query; a standalone query
            // has none.
            if (this.hasMultiQuery) {
                queryTime.setMdx(this.multiQueryMonitor.getMdx());
            }

            // The update ID of the publication is logged as the epoch ID.
            queryTime.setEpochId(epochId);
            return queryTime;
        });
    }

    /**
     * Registers a new query node under local {@link GetAggregatesContinuousQueryStatistics}.
     *
     * @param stream Key of the associated stream
     * @param continuousQueryNodeMonitor {@link ContinuousQueryNodeMonitor} to register
     */
    public void registerContinuousQueryNode(String stream, ContinuousQueryNodeMonitor continuousQueryNodeMonitor) {
        this.statistics.registerContinuousQueryNode(stream, continuousQueryNodeMonitor.getStatistics());
    }

    /**
     * Unregisters a query node of local {@link GetAggregatesContinuousQueryStatistics}.
     *
     * @param stream Key of the associated stream
     */
    public void unregisterContinuousQueryNode(String stream) {
        this.statistics.unregisterContinuousQueryNode(stream);

        // The parent is told about the unregistration so its stream bookkeeping stays in step with
        // its children.
        if (this.hasMultiQuery) {
            this.multiQueryMonitor.onUnregisteredFromStream(stream);
        }
    }

    /**
     * Sets the reference to the parent {@link MultiGetAggregatesNotificationContinuousQueryMonitor}.
     * Method must be called once.
     *
     * @param multiQueryMonitor Parent {@link MultiGetAggregatesNotificationContinuousQueryMonitor}. Can be <em>null</em>
     *                          to reinitialize the reference.
     *
     * @throws IllegalStateException if the query monitor already has a set parent.
     */
    public void setMultiQuery(MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor)
            throws IllegalStateException {
        // Only the first non-null parent is accepted; passing null clears the parent and allows a
        // later one to be set again.
        if (null == this.multiQueryMonitor && multiQueryMonitor != null) {
            this.hasMultiQuery = true;
            this.multiQueryMonitor = multiQueryMonitor;

            // Warn the parent gaq that children was already registered on some streams
            for (String streamKey : this.statistics.getStreams()) {
                this.multiQueryMonitor.onRegisteredOnStream(streamKey);
            }
        } else if (multiQueryMonitor != null) {
            // Attaching a second parent without clearing first is rejected rather than silently
            // replacing the current one.
            throw new IllegalStateException("The parent multi query monitor of a continuous GAQ monitor should be set once.");
        } else {
            this.hasMultiQuery = false;
            this.multiQueryMonitor = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasRegisteredOnStream(String stream) {
        return this.statistics.getStreams().contains(stream);
    }

    /**
     * Gives a string describing all the statistics of the query.
     *
     * @return a String
     */
    public String report() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%s: %s\n", "Query name", this.continuousQuery.getName()))
                .append("\n")
                .append(String.format("%s: %s\n", "Registered on streams", this.statistics.getStreams()))
                .append(String.format("%s: %s\n", "Parent mdx", this.getMdx()))
                .append("-----------------------------------------------\n")
                .append("LATEST:\n")
                .append(String.format("%s: %s\n", "Compute impacts - latest (ms)", this.statistics.getLatestComputeImpactsDuration()))
                .append(String.format("%s: %s\n", "Evaluation - latest (ms)", this.statistics.getLatestQueryEvaluationDuration()))
                .append(String.format("%s: %s\n", "Publication - latest (ms)", this.statistics.getLatestQueryUpdatePublicationDuration()))
                .append(String.format("%s: %s\n", "Epoch ID - latest", this.statistics.getLatestQueryUpdatePublicationEpochId()))
                .append(String.format("%s: %s\n", "Total - latest (ms)", this.statistics.getLatestQueryTotalDuration()))
                .append("-----------------------------------------------\n")
                .append("MAX:\n")
                .append(String.format("%s: %s\n", "Compute impacts - max (ms)", this.statistics.getMaxComputeImpactsDuration()))
                .append(String.format("%s: %s\n", "Evaluation - max (ms)", this.statistics.getMaxQueryEvaluationDuration()))
                .append(String.format("%s: %s\n", "Publication - max (ms)", this.statistics.getMaxQueryUpdatePublicationDuration()))
                .append(String.format("%s: %s\n", "Epoch ID - max", this.statistics.getMaxQueryUpdatePublicationEpochId()))
                .append(String.format("%s: %s\n", "Total - max (ms)", this.statistics.getMaxQueryTotalDuration()))
                .append("-----------------------------------------------\n")
                .append("MAX AVG:\n")
                .append(String.format("%s: %s\n", "Compute impacts - max avg (ms)", this.statistics.getMaxAvgComputeImpactsDuration()))
                .append(String.format("%s: %s\n", "Evaluation - max avg (ms)", this.statistics.getMaxAvgQueryEvaluationDuration()))
                .append(String.format("%s: %s\n", "Publication - max avg (ms)", this.statistics.getMaxAvgQueryUpdatePublicationDuration()))
                .append(String.format("%s: %s\n", "Total - max avg (ms)", this.statistics.getMaxAvgQueryTotalDuration()));
        return sb.toString();
    }
}
