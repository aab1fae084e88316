package com.ixdaro.database.api.query;

/**
 * A data streamer is used to register streamed views, which are views receiving updates when the
 * database publishes new data.
 *
 * @see IStreamedViewListenerRegistration
 */
public interface IDataStreamer {

	/**
	 * Checks whether there are streaming queries registered on this datastore.
	 *
	 * @return Whether there is at least a registered streaming view.
	 */
	boolean hasViews();

	/**
	 * Registers a streamed list view for the given query.
	 *
	 * @param query A description of the query to be executed.
	 * @param listener To be notified when new results arrive.
	 * @param options Options of the registration.
	 *
	 * @return The registration of the view.
	 */

	IStreamedViewListenerRegistration registerListStreamView(
			IPreparedListQuery query,
			IStreamListViewListener listener,
			RegistrationOptions options);

}
