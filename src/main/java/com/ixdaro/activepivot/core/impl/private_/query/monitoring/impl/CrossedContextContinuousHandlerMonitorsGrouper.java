/*
 * Lists the handlers registered on one stream as monitored children and reports the stream's
 * handler count, reading both from the stream on every call, so registrations made or removed
 * since the last call show up without extra bookkeeping here.
 */
package com.ixdaro.activepivot.core.impl.private_.query.monitoring.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StreamNode;
import com.ixdaro.activepivot.core.intf.api.realtime.IAggregatesContinuousHandlerInfo;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A grouper for {@link CrossedContextContinuousHandlerMonitor}.
 */
public class CrossedContextContinuousHandlerMonitorsGrouper extends AContinuousHandlerMonitorsGrouper<CrossedContextContinuousHandlerMonitor>
        implements IMonitoredComponent {

    /** Associated {@link StreamNode}. */
    protected final StreamNode<?> stream;

    /**
     * Constructor.
     *
     * @param stream {@link StreamNode} of the grouper
     */
    public CrossedContextContinuousHandlerMonitorsGrouper(StreamNode<?> stream) {
        this.stream = stream;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, CrossedContextContinuousHandlerMonitor> getMonitoredChildren() {
        // A LinkedHashMap keeps the children in the order the stream returns its handler infos.
        Map<String, CrossedContextContinuousHandlerMonitor> children = new LinkedHashMap<>();
        for (IAggregatesContinuousHandlerInfo handlerInfo : this.stream.getRegisteredHandlerInfos()) {
            // Keys are "Handler-" plus the plugin key; if two handlers share a plugin key, put
            // keeps only the monitor of the later one.
            children.put("Handler-" + handlerInfo.getPluginKey(), this.stream.getHandlerMonitor(handlerInfo));
        }
        return children;
    }

    /** {@inheritDoc} */
    @Override
    public int getNbOfContinuousHandlers() {
        // Asks the stream for the count rather than using the size of the children map.
        return this.stream.getNbOfContinuousHandlers();
    }
}
