package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.Getter;

/**
 * Class that keeps track of active listeners and their properties.
 */
public class ListenerTracker {

    /**
     * Map of listeners and their creation settings.
     */
    @Getter
    private final Map<IAsyncCompositeViewListener, ListenerProperties> registeredListeners = new ConcurrentHashMap<>();

    /**
     * Registers listeners and the associated settings.
     *
     * @param listenedViews     Views that are subscribed to
     * @param listener          Listener reference
     * @param sendInitialView   Whether there will be an initial view
     * @param branch            The branch of the listened views
     */
    public void register(final Map<IStreamedView, StreamingViewId> listenedViews,
                         final IAsyncCompositeViewListener listener,
                         final boolean sendInitialView,
                         final String branch) {
        // A second registration of the same listener replaces its earlier properties; the views
        // map is copied, so later changes by the caller do not show here.
        registeredListeners.put(listener,
                new ListenerProperties(Map.copyOf(listenedViews), sendInitialView, branch));
    }

    /**
     * Data only generates getters for the final fields, so these properties cannot change after
     * registration.
     */
    @Data
    public static class ListenerProperties {
        /** The listened views */
        final Map<IStreamedView, StreamingViewId> listenedViews;

        /** Whether the initial view is sent */
        final boolean sendInitialView;

        /**
         * The branch the listened views belong to.
         */
        final String branch;
    }
}
