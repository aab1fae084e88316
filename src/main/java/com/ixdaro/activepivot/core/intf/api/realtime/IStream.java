package com.ixdaro.activepivot.core.intf.api.realtime;

import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.internal.registry.impl.VariableExtendedPlugin;

/**
 * Stream of events from an active pivot.
 *
 * <p>The purpose of the stream is to manage the events that will be received from multiple
 * listeners. Listeners are notified through
 * {@link IStreamListener#onEvent(IStream, Object, com.ixdaro.tech.mvcc.api.IEpoch)}.
 *
 */
public interface IStream<EventT> extends IExtendedPluginValue {

	/** This plugin is based on the last committed transaction. */
	String ACTIVEPIVOT_PLUGIN_KEY = "TRANSACTION";

	/**
	 * Key in the registry for the generation of a {@link IStream stream} linked to the last commit in
	 * a store. Useful for datastore with only one store containing all the information or generating
	 * one stream per store.
	 *
	 * @param storeName name of the store associated to the {@link IStream stream}
	 * @return the key for the stream linked to commit in the store
	 */
	static String createCommitOnStoreStreamPluginKey(String storeName) {
		// This uses the same "STORE_TICK" prefix as the commit-on-store handler key, so the stream
		// and handler of one store share a key. Changing the prefix on only one side breaks that
		// match.
		return VariableExtendedPlugin.createVariablePluginKey("STORE_TICK", storeName);
	}



	/** Enable this stream. */
	void enable();

	/** Disable this stream. */
	void disable();

	/**
	 * Stops the stream definitely (i.e. it can't be enabled anymore).<br>
	 * When this happens, it is guaranteed that all the listeners will have recieved all the events
	 * they need to recieve before this method returns.
	 */
	void stop();

	/** @return <code>true</code> if the stream is enabled */
	boolean getIsEnabled();

	/**
	 * Register a listener to this stream. It will create the reading agent for the stream.
	 *
	 * @param listener The listener.
	 */
	void addListener(IStreamListener listener);

	/**
	 * Removes a listener to this stream. It will close the reading agent associated to the listener
	 * in the stream.
	 *
	 * @param listener The listener.
	 */
	void removeListener(IStreamListener listener);

	/**
	 * Indicates whether or not the listener is registered.
	 * @param listener the listener to check
	 * @return {@code true} if and only if the listener is registered
	 */
	boolean isListenerRegistered(IStreamListener listener);

	/** @return The event type transmitted by the stream. */
	Class<EventT> getEventType();

	/**
	 * Creates the stream using its plugin key and the pivot.
	 *
	 * @param pluginKey the name of the plugin
	 * @param pivot the not-nullable pivot used by the version
	 * @return the newly created stream
	 */
	static <E> IStream<E> create(final String pluginKey, IMultiVersionActivePivot pivot) {
		// The unchecked conversion to IStream<E> is needed because the registry is queried with
		// the raw IStream class. Nothing here checks that E matches getEventType() of the created
		// stream.
		@SuppressWarnings("unchecked")
		final IFactoryValue<IStream<E>> handlerFactory =
				Registry.getExtendedPluginValue(IStream.class, pluginKey);
		// Unlike the handler create methods, this one has no null check on the factory, so the
		// lookup result is used directly. The pivot is passed straight to the factory, and the
		// javadoc requires it to be non-null.
		return handlerFactory.create(pivot);
	}
}
