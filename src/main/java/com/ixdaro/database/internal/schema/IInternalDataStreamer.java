package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.IDataStreamer;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IStreamListViewListener;
import com.ixdaro.database.api.query.IStreamedViewListenerRegistration;
import com.ixdaro.database.api.query.RegistrationOptions;
import com.ixdaro.database.internal.query.IInternalPreparedListQuery;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.SingleAggViewListener;
import com.ixdaro.database.internal.view.SingleListViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * The internal implementation of a data streamer.
 */
public interface IInternalDataStreamer extends IDataStreamer {

	@Override
	@SuppressWarnings("deprecation")
	default IStreamedViewListenerRegistration registerListStreamView(
			final IPreparedListQuery query,
			final IStreamListViewListener listener,
			final RegistrationOptions options) {
		// The cast assumes every prepared list query given here is an internal one; any other type
		// throws ClassCastException.
		return registerListView(
				(IInternalPreparedListQuery) query,
				StreamListViewListenerAdapter.adapt(listener),
				options);
	}

	/**
	 * Registers a view listener that will be recomputed on each transaction and that will give its result asynchronously.
	 * The listener might not be notified of all the possible values as the transactions can merge several updates
	 * on the same points.
	 *
	 * @param query The given prepared query.
	 * @param listener The listener that can react to the updates of the view.
	 * @param options The registration options.
	 * @return The registration of the listener, which also deletes the view when unregistered.
	 */
	default IStreamedViewListenerRegistration registerListView(
			final IInternalPreparedListQuery query,
			final IListViewListener listener,
			final RegistrationOptions options) {
		// The view is created before the listener is registered and is deleted again if
		// registration fails, so no view is left without a listener.
		final IStreamedView view = createStreamedView(query);
		final IStreamListenerRegistration registration;
		try {
			registration = registerListener(view, listener, RegistrationOptionsInternal.of(options));
		} catch (RuntimeException e) {
			deleteStreamedView(view);
			// The cause is wrapped, so callers see an IxdaRoRuntimeException, not the original
			// type.
			throw new IxdaRoRuntimeException(e);
		}
		return new IStreamedViewListenerRegistration() {
			@Override
			public CompletionStage<Void> getAttachmentProcess() {
				return registration.getAttachmentProcess();
			}

			@Override
			public void unregister() {
				// The listener is detached before its view is deleted.
				registration.unregister();
				IInternalDataStreamer.this.deleteStreamedView(view);
			}
		};
	}

	/**
	 * Creates a list view that will be updated when the store is refreshed.
	 *
	 * @param query The query that specifies the shape of the view.
	 * @return The streamed view that is now listened.
	 */
	IStreamedView createStreamedView(IInternalPreparedListQuery query);

	/**
	 * Creates an aggregate view that will be updated when the store is refreshed.
	 *
	 * @param query The query that specifies the shape of the view.
	 * @return The streamed view that is now listened.
	 */
	IStreamedView createStreamedView(IPreparedAggregateQuery query);

	/**
	 * Deletes a streamed view.
	 *
	 * @param view The streamed view to be deleted.
	 */
	void deleteStreamedView(IStreamedView view);

	/**
	 * Checks that the given listener can be attached to the given view.
	 * Otherwise, a meaningful exception is thrown.
	 *
	 * @param view The view to which the listener will be attached.
	 * @param listener The listener to attach.
	 */
	void checkCompatibility(final IStreamedView view, final IListViewListener listener);

	/**
	 * Checks that the given listener can be attached to the given view.
	 * Otherwise, a meaningful exception is thrown.
	 *
	 * @param view The view to which the listener will be attached.
	 * @param listener The listener to attach.
	 */
	void checkCompatibility(IStreamedView view, IAggregateViewListener listener);

	/**
	 * Listens to the given view, ie registers a listener and process future transactions against the view.
	 *
	 * @param view The view listened.
	 * @param listener The listener to notify.
	 * @param options The registration options.
	 * @return The registration of the listener, so it can be removed if necessary.
	 */
	default IStreamListenerRegistration registerListener(
			final IStreamedView view,
			final IListViewListener listener,
			final RegistrationOptionsInternal options) {
		// Checked before any id is created, so an incompatible listener fails without side
		// effects.
		checkCompatibility(view, listener);
		final StreamingViewId streamId = StreamingViewId.create();
		// LinkedHashMap because the composite registration keeps the map order as notification
		// order; capacity 1 fits the single view.
		final Map<IStreamedView, StreamingViewId> listenedViews = new LinkedHashMap<>(1);
		listenedViews.put(view, streamId);

		// The single listener is wrapped as a composite over one view, tagged with the stream id
		// so its updates can be routed.
		return registerListener(listenedViews, new SingleListViewListener(listener, streamId), options);
	}

	/**
	 * Listens to the given view, ie registers a listener and process future transactions against the view.
	 *
	 * @param view The view listened.
	 * @param listener The listener to notify.
	 * @param options The registration options.
	 * @return The registration of the listener, so it can be removed if necessary.
	 */
	default IStreamListenerRegistration registerListener(
			final IStreamedView view,
			final IAggregateViewListener listener,
			final RegistrationOptionsInternal options) {
		checkCompatibility(view, listener);
		final StreamingViewId streamId = StreamingViewId.create();
		final Map<IStreamedView, StreamingViewId> listenedViews = new LinkedHashMap<>(1);
		listenedViews.put(view, streamId);

		// Same single-view wrapping as the list case, for aggregate listeners.
		return registerListener(listenedViews, new SingleAggViewListener(listener, streamId), options);
	}

	/**
	 * Registers a {@link IAsyncCompositeViewListener listener} against a composite view, ie the result of multiple views.
	 *
	 * @param listenedViews The map to associate to each existing view where it should be publish data.
	 * 	The order of this map is preserved and corresponds to the order at which the listener will actually be notified in the same order.
	 * @param listener The inner listener.
	 * @param options The registration options.
	 * @return The registration of the listener, so it can be removed if necessary.
	 */
	IStreamListenerRegistration registerListener(
			Map<IStreamedView, StreamingViewId> listenedViews,
			IAsyncCompositeViewListener listener,
			RegistrationOptionsInternal options);
}
